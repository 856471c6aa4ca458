/*
 * Links this device to a user account on a remote service. The link handler validates email and
 * password, hashes the password with SHA-512, builds form fields describing the device, saves the
 * account locally and starts registerDevice. That step fetches a Firebase token in the background,
 * and sendLinkRequest then posts the form over HTTPS with the SSL context made in onCreate and
 * sorts the reply by its prefix. The fields params, deviceId and credentials carry state from link
 * through both background tasks, so link must run first. Cancel, back and home finish with
 * RESULT_CANCELED, while a successful link finishes with RESULT_FIRST_USER once its dialog closes.
 */
package com.ixridex.back.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixridex.back.R;
import com.ixridex.back.database.BackDatabaseHelper;
import com.ixridex.back.error.DatabaseException;
import com.ixridex.back.model.Account;
import com.ixridex.back.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class LinkActivity extends AppCompatActivity {

    /**
     * Built in onCreate; its socket factory is set on every link connection, so it must exist
     * before sendLinkRequest runs.
     */
    SSLContext sslContext;
    /**
     * Not cancelable by the user; shown when registration starts, hidden once the registration
     * error or the server reply has been handled, and dismissed in finish.
     */
    ProgressDialog progressDialog;
    private AdView adView;
    /**
     * Form fields for the link POST: replaced on each attempt in link, extended with the token in
     * sendLinkRequest, then serialised by toString as the request body.
     */
    RequestParams params = new RequestParams();
    Context context;
    /**
     * Written by the registration task on a background thread and read on the UI thread
     * afterwards; a null or empty value stops the link request.
     */
    String deviceId = "";
    Toolbar toolbar;
    /**
     * Account saved locally before the request is sent; its user id is used to delete that record
     * when the server rejects the link.
     */
    Account credentials = null;
    String linkUrl = "https://www.link-service.example/link.php";

    /**
     * The token lookup runs off the UI thread, and the result is handled back on the UI thread in
     * onPostExecute.
     */
    private void registerDevice() {
        progressDialog.show();
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                return fetchRegistrationId(voids);
            }

            @Override
            protected void onPostExecute(String result) {
                handleRegistrationResult(result);
            }

            protected String fetchRegistrationId(Void... voids) {

                // Obtain the Firebase registration id used to receive push messages
                FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();

                // getToken can return null when no token exists yet; TextUtils.isEmpty below
                // treats null the same as empty.
                deviceId = instanceID.getToken();

                // This string only reaches the user, appended to the error toast when no token was
                // obtained.
                return getString(R.string.app_gmc_id_registro) + ":" + deviceId;
            }

            protected void handleRegistrationResult(String result) {

                // With a token the chain continues into sendLinkRequest, which keeps the progress
                // dialog showing; without one the dialog is hidden here because no later step
                // would hide it.
                if (!TextUtils.isEmpty(deviceId)) {
                    sendLinkRequest();
                } else {
                    progressDialog.hide();
                    Toast toast = Toast.makeText(context, getString(R.string.app_gmc_error) + result, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Adds the token to the fields that link built, posts them in the background and interprets
     * the reply on the UI thread.
     */
    private void sendLinkRequest() {
        if (!TextUtils.isEmpty(deviceId)) {

            params.put("id_dispositivo", deviceId);

            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... voids) {
                    return postLinkRequest(voids);
                }

                @Override
                protected void onPostExecute(String result) {
                    handleLinkResponse(result);
                }

                // Returns the body of a 200 reply joined line by line without newlines, a string
                // starting with "-2;" for other HTTP statuses, or the server error resource on an
                // IOException.
                protected String postLinkRequest(Void... voids) {

                    String result = null;

                    try {

                        URL url = new URL(linkUrl);
                        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                        conn.setSSLSocketFactory(sslContext.getSocketFactory());
                        conn.setDoOutput(true);
                        // Redirects are not followed, so a 3xx reply falls into the final else
                        // branch as an unexpected error.
                        conn.setInstanceFollowRedirects(false);
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        conn.setRequestProperty("charset", "utf-8");

                        // The length is taken from the same params.toString() text that is written
                        // as the body below.
                        conn.setRequestProperty( "Content-Length", Integer.toString( params.toString().getBytes().length));
                        conn.setUseCaches(false);


                        String linkContent = params.toString();
                        OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                        writer.write(linkContent);
                        writer.close();

                        // getOutputStream above has already opened the connection, so this call
                        // has no further effect.
                        conn.connect();

                        int responseCode = conn.getResponseCode();

                        final StringBuilder output = new StringBuilder();
                        // Example: a 404 yields "-2;Requested resource not found", which
                        // handleLinkResponse treats as a rejection and shows as "Requested
                        // resource not found" after dropping the first three characters.
                        if (responseCode == HttpsURLConnection.HTTP_OK) {
                            String line;
                            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                            while ((line = br.readLine()) != null) {
                                output.append(line);
                            }
                            br.close();
                            result = output.toString();
                        } else if (responseCode == HttpsURLConnection.HTTP_NOT_FOUND) {
                            result = "-2;Requested resource not found";
                        } else if (responseCode == HttpsURLConnection.HTTP_INTERNAL_ERROR) {
                            result = "-2;Something went wrong at server end";
                        } else {
                            result = "-2;Unexpected Error occcured! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well";
                        }
                        conn.disconnect();


                    } catch (IOException e) {
                        e.printStackTrace();
                        // The resource text is passed on unchanged, so which branch of
                        // handleLinkResponse handles it depends on how that text begins.
                        result = getString(R.string.error_servidor);
                    }

                    return result;
                }

                // Replies carry a two-character code, a separator and a message; substring(3)
                // keeps only the message, so "-1;Wrong password" becomes "Wrong password".
                protected void handleLinkResponse(String result) {

                    if (result.startsWith("-1")) {
                        String mensaje = result.substring(3);
                        try {
                            // A "-1" message containing the already-linked text is replaced by the
                            // success text and keeps the local account; any other "-1" message
                            // deletes the account saved in link. Both paths clear the email and
                            // password fields.
                            if (!mensaje.trim().contains(getString(R.string.link_dispositivo_ya_vinculado))) {
                                BackDatabaseHelper.deleteAccount(getApplicationContext(), credentials.getUserId());
                            } else {
                                mensaje = getString(R.string.dispositivo_vinculado_correctamente);
                            }
                        } catch (DatabaseException e) {
                            e.printStackTrace();
                        }
                        EditText et = (EditText) findViewById(R.id.editTextEmail);
                        et.setText("");
                        et = (EditText) findViewById(R.id.editTextPassword);
                        et.setText("");

                        // The message is rendered as HTML, so the reply text may carry formatting
                        // tags.
                        new AlertDialog.Builder(LinkActivity.this)
                                .setTitle(getString(R.string.link_dispositivo))
                                .setMessage(Html.fromHtml(mensaje))
                                .setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                                .create().show();
                    } else if (result.startsWith("-2")) {
                        // A "-2" reply always removes the locally saved account and clears only
                        // the password, leaving the email in place for another attempt.
                        try {
                            BackDatabaseHelper.deleteAccount(getApplicationContext(), credentials.getUserId());
                        } catch (DatabaseException e) {
                            e.printStackTrace();
                        }
                        EditText et = (EditText) findViewById(R.id.editTextPassword);
                        et.setText("");
                        String mensaje = result.substring(3);
                        Toast toast = Toast.makeText(context, mensaje, Toast.LENGTH_LONG);
                        toast.show();

                    } else {

                        // Any reply without a "-1" or "-2" prefix counts as a successful link;
                        // closing the dialog returns RESULT_FIRST_USER to the caller.
                        new AlertDialog.Builder(LinkActivity.this)
                                .setTitle(getString(R.string.link_dispositivo))
                                .setMessage(Html.fromHtml(result))
                                .setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        setResult(RESULT_FIRST_USER);
                                        finish();
                                    }
                                })
                                .create().show();
                    }
                    // Runs after every branch, including the success branch whose dialog is still
                    // open.
                    progressDialog.hide();
                }

            }.execute(null, null, null);
        }
    }

    /**
     * Bound to the cancel button; RESULT_CANCELED tells the caller that nothing was linked.
     */
    public void cancel(View view) {
        // RESULT_CANCELED means no device was linked; the back key and the toolbar home button
        // return the same.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Releases the ad view and the progress dialog after super.finish; every exit from this
     * activity goes through here.
     */
    public void finish() {
        super.finish();
        if (adView != null) {
            adView.destroy();
        }
        progressDialog.dismiss();
    }

    /**
     * Checks stop at the first failure: errorMsg gates each later check, and the closing toast
     * shows only that first message. With both fields empty, only the email message appears.
     */
    public void link(View view) {
        String errorMsg = "";

        EditText et = (EditText) findViewById(R.id.editTextEmail);
        // Trimming and lowercasing mean that case and surrounding spaces do not change which
        // account is sent and saved.
        String email = et.getText().toString().trim().toLowerCase();

        if (errorMsg.length() == 0) {
            if (TextUtils.isEmpty(email)) {
                errorMsg = getString(R.string.link_email_obligatorio);
            }
        }

        et = (EditText) findViewById(R.id.editTextPassword);
        // The password is not trimmed, so spaces count as part of the hashed value.
        String password = et.getText().toString();

        if (errorMsg.length() == 0) {
            if (TextUtils.isEmpty(password)) {
                errorMsg = getString(R.string.link_password_obligatorio);
            }
        }

        if (errorMsg.length() == 0) {
            if (Utils.isNetworkAvailable(LinkActivity.this) == false) {
                new AlertDialog.Builder(LinkActivity.this)
                        .setTitle(getString(R.string.app_name))
                        .setMessage(getString(R.string.app_dispositivo_no_conectado) + "\n" + getString(R.string.app_requiere_internet) + "\n" + getString(R.string.app_compruebe_conexion))
                        .setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
                // Without a network nothing is stored or sent, and the error toast at the end is
                // skipped.
                return;
            } else {
                try {
                    // The password is sent as a lowercase hex SHA-512 digest
                    MessageDigest digest = MessageDigest.getInstance("SHA-512");
                    byte[] hash = digest.digest(password.getBytes("UTF-8"));
                    StringBuffer hexString = new StringBuffer();

                    for (int i = 0; i < hash.length; i++) {
                        // Adding 0x100 forces three hex digits and substring(1) drops the leading
                        // 1, keeping a leading zero: byte 0x0a gives 0x10a, "10a", then "0a". The
                        // 64-byte digest becomes 128 characters.
                        hexString.append(Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1));
                    }
                    password = hexString.toString();

                    // A fresh RequestParams on every attempt keeps fields from an earlier attempt
                    // out of this request.
                    params = new RequestParams();

                    String lang = Locale.getDefault().getLanguage();
                    // Only Spanish is kept; any other language, or a code shorter than two
                    // letters, is sent as "en". So "es" stays "es" while "fr" becomes "en".
                    if (lang == null || lang.length() < 2 || lang.startsWith("es") == false) {
                        lang = "en";
                    } else {
                        lang = lang.substring(0, 2);
                    }

                    params.put("idioma", lang);
                    params.put("email", email);
                    params.put("p", password);
                    params.put("marca_dispositivo", Build.BRAND);
                    params.put("modelo_dispositivo", Build.MODEL);

                    String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    params.put("id_unico_disp", androidId);

                    // Hardware serial number read through the hidden SystemProperties API
                    String serialnum = null;
                    try {
                        Class<?> c = Class.forName("android.os.SystemProperties");
                        Method get = c.getMethod("get", String.class, String.class);
                        // Any reflection failure leaves serialnum null, which is still put into
                        // the form; "unknown" is returned when the property is unset.
                        serialnum = (String) (get.invoke(c, "ro.serialno", "unknown"));
                    } catch (Exception ignored) {
                    }

                    params.put("numero_serie", serialnum);

                    // The device type sent depends only on Utils.isLargeScreen.
                    if (Utils.isLargeScreen(context) == true) {
                        params.put("tipo_dispositivo", "ANDROID_TABLET");
                    } else {
                        params.put("tipo_dispositivo", "ANDROID_MOBILE");
                    }

                    credentials = new Account();
                    credentials.setEmail(email);
                    // The stored password is the hex digest, the same value sent as field "p".
                    credentials.setPassword(password);

                    try {
                        // Registration starts only if the local save succeeds; a DatabaseException
                        // ends the attempt without any message to the user.
                        BackDatabaseHelper.saveAccount(getApplicationContext(), credentials);
                        registerDevice();
                    } catch (DatabaseException e) {
                        e.printStackTrace();
                    }
                    return;
                } catch (NoSuchAlgorithmException e) {
                    // Both hashing exceptions show the same message and send nothing.
                    Toast t = Toast.makeText(context, "Could not load MessageDigest: SHA-512", Toast.LENGTH_LONG);
                    t.show();
                    return;
                } catch (UnsupportedEncodingException e) {
                    Toast t = Toast.makeText(context, "Could not load MessageDigest: SHA-512", Toast.LENGTH_LONG);
                    t.show();
                    return;
                }
            }
        }
        // Reached only when a validation check set errorMsg, since every other path returns
        // earlier.
        Toast toast = Toast.makeText(context, errorMsg, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * The back key cancels the same way as the cancel button.
     */
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Sets up sslContext and progressDialog before any button can trigger link, because the
     * request chain uses both.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.link);

        context = getApplicationContext();
        sslContext = Utils.getSslContext(context);
        progressDialog = new ProgressDialog(LinkActivity.this);
        progressDialog.setMessage(getString(R.string.app_por_favor_espere));
        progressDialog.setCancelable(false);

        // Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.link_title));
        setSupportActionBar(toolbar);

        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        TextView textViewInformacionLink = (TextView) findViewById(R.id.textViewTextInformacionLink);
        textViewInformacionLink.setText(Html.fromHtml(getString(R.string.informacion_link)));

        // Two fixed test device ids are registered on the ad request before it is loaded into the
        // banner.
        adView = (AdView) this.findViewById(R.id.linkAdView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addTestDevice("113D5C0FEE258F8211DD15ABFF3C8B74")
                .build();

        adView.loadAd(adRequest);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home acts like cancel; with no break, control then still reaches the superclass call
            // below.
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Warns each time the screen resumes while offline but does not block input; link repeats the
     * network check before sending.
     */
    protected void onResume() {
        super.onResume();

        if (Utils.isNetworkAvailable(LinkActivity.this) == false) {
            new AlertDialog.Builder(LinkActivity.this)
                .setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.app_dispositivo_no_conectado) + "\n" + getString(R.string.app_requiere_internet) + "\n" + getString(R.string.app_compruebe_conexion))
                .setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create().show();
            return;
        }
    }
}
