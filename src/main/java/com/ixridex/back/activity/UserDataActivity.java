/*
 * Shows the profile of a locally stored account and lets the user edit and save it. onResume
 * disables the form, finds the local account by the "email" intent extra and calls fetchUserData,
 * which posts the language, user id and password to get_user_data.php on a background task. The
 * reply is a "-1;" or "-2;" error or user JSON; the JSON becomes currentUser, gets its password
 * and active flag from the local database, and is copied into the form. Pull-to-refresh runs the
 * same lookup with the swipe indicator instead of the wait dialog. guardar validates the form and
 * rebuilds the shared requestParams, then startSaveTask posts them to update_user_data.php and
 * writes the account to the local database.
 */
package com.ixridex.back.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ixridex.back.R;
import com.ixridex.back.database.BackDatabaseHelper;
import com.ixridex.back.error.DatabaseException;
import com.ixridex.back.model.Account;
import com.ixridex.back.model.BackUser;
import com.ixridex.back.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;

public class UserDataActivity extends AppCompatActivity {

    Toolbar toolbar;
    Context appContext;
    /**
     * Built once in onCreate and read by all three background tasks to give each connection its
     * socket factory, so it must be set before any task starts.
     */
    SSLContext sslContext;
    /**
     * Shared request body: fetchUserData, refreshUserData and guardar each replace it with a new
     * object, and the task they start serializes it in the background, so a request has to be
     * fully built before its task starts.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Added to every save request as id_dispositivo by startSaveTask.
     */
    String deviceId = "";
    /**
     * Modal wait dialog created in onCreate, shown by fetchUserData and startSaveTask, hidden when
     * their replies are handled and dismissed in finish.
     */
    ProgressDialog progressDialog;
    /**
     * Swipe container whose spinner shows progress during a refresh; the scroll listener in
     * onCreate enables it only while the scroll view is at its top.
     */
    private SwipeRefreshLayout refreshLayout;
    private ScrollView scrollView;
    /**
     * User built from the last successful fetch or refresh; it stays null until then and becomes
     * null again when the local account lookup fails. guardar refuses to save while it is null,
     * and the active switch and the save task write into it.
     */
    BackUser currentUser = null;

    private AdView adView;

    /**
     * Each help icon opens the help dialog with a fixed id from 0 to 4, set in onCreate, and
     * onCreateDialog maps that id to its text.
     */
    private ImageView helpAccountIcon;
    private ImageView helpCodeIcon;
    private ImageView helpUserDataIcon;
    private ImageView helpPersonalIcon;
    private ImageView helpLocationIcon;

    /**
     * Builds the get_user_data request and starts the fetch task with the wait dialog up. When the
     * device is offline it does nothing, so the form stays as onResume left it: disabled and empty
     * of new data.
     */
    private void fetchUserData(int userId, String pwd){
        String idioma;

        // Si hay internet disponible y está activado, intenta recoger los datos.
        if (Utils.isNetworkAvailable(UserDataActivity.this)) {
            progressDialog.show();

            // A new object drops any fields left from an earlier request, such as the edited
            // values of a save.
            requestParams = new RequestParams();

            // Only two values can leave this step: a language starting with "es" is cut to its
            // first two letters, "es", while any other, such as "fr" or "de", becomes "en".
            idioma = Locale.getDefault().getLanguage();
            if (idioma == null || idioma.length() < 2 || !idioma.startsWith("es")) {
                idioma = "en";
            } else {
                idioma = idioma.substring(0,2);
            }

            requestParams.put("idioma", idioma);
            // The user id goes as decimal text, so 42 is sent as "42"; p is the password stored
            // with the local account.
            requestParams.put("id_user", String.valueOf(userId));
            requestParams.put("p", pwd);

            startFetchTask();
        }
    }

    /**
     * Builds the same request as fetchUserData but turns on the swipe spinner instead of the modal
     * dialog, so the form stays visible during a pull-to-refresh. Only called from onRefresh,
     * which has already checked the network.
     */
    private void refreshUserData(int userId, String pwd){
        String idioma;

        // Si hay internet disponible y está activado, intenta recoger los datos.
        if (Utils.isNetworkAvailable(UserDataActivity.this)) {

            // The spinner is stopped again at the end of the refresh task's showUserData.
            refreshLayout.setRefreshing(true);

            requestParams = new RequestParams();

            idioma = Locale.getDefault().getLanguage();
            if (idioma == null || idioma.length() < 2 || !idioma.startsWith("es")) {
                idioma = "en";
            } else {
                idioma = idioma.substring(0,2);
            }

            requestParams.put("idioma", idioma);
            requestParams.put("id_user", String.valueOf(userId));
            requestParams.put("p", pwd);

            startRefreshTask();
        }
    }

    /**
     * Posts the shared requestParams to get_user_data.php off the UI thread and passes the reply,
     * always as a string, to showUserData on the UI thread. The string is the body on HTTP 200, a
     * "-2;" message for other status codes, or the error_servidor string on an I/O failure.
     */
    private void startFetchTask() {
        new AsyncTask<Void, Void, String>() {

            protected String doInBackground(Void... voids) {
                String result = new String();
                try {
                    // Redirects are not followed, so a 3xx answer falls into the default case
                    // below and becomes a "-2;" error.
                    HttpsURLConnection conn = (HttpsURLConnection) new URL("https://api.service.example/get_user_data.php").openConnection();
                    // Uses the context built in onCreate, so every connection of this screen
                    // shares the same TLS setup.
                    conn.setSSLSocketFactory(sslContext.getSocketFactory());
                    conn.setDoOutput(true);
                    conn.setInstanceFollowRedirects(false);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("charset", "utf-8");
                    // The length is taken from the same serialized parameters that are written to
                    // the stream below.
                    conn.setRequestProperty("Content-Length",Integer.toString(requestParams.toString().getBytes().length));
                    conn.setUseCaches(false);
                    String paramString = requestParams.toString();

                    // Writing and closing the body before reading the status code sends the whole
                    // request first.
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(paramString);
                    wr.close();
                    conn.connect();
                    // Blocks until the server answers; only 200, 404 and 500 get their own cases,
                    // and every other code gets the generic message.
                    int stat = conn.getResponseCode();
                    StringBuilder sb = new StringBuilder();

                    switch (stat) {
                        case HttpsURLConnection.HTTP_OK:
                            // Lines are appended without separators, so a body spread over several
                            // lines reaches showUserData as one line.
                            BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream()),"utf-8"));
                            String strCurrentLine;
                            while ((strCurrentLine = br.readLine()) != null) {
                                sb.append(strCurrentLine);
                            }
                            br.close();
                            result = sb.toString();
                            break;
                        case HttpsURLConnection.HTTP_NOT_FOUND:
                            // showUserData drops the first three characters, so this yields the
                            // toast text "Requested resource not found".
                            result = "-2;Requested resource not found";
                            break;

                        case HttpsURLConnection.HTTP_INTERNAL_ERROR:
                            result = "-2;Something went wrong at server end";
                            break;
                        default:
                            result = "-2;Unexpected Error occcured! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well";
                            break;
                    }
                    conn.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                    // showUserData picks its branch from the first two characters, so this message
                    // is handled by whichever branch its prefix selects.
                    result = getString(R.string.error_servidor);
                }
                return result;
            }

            // Runs on the UI thread, which is why the reply handling below can touch views and
            // show dialogs.
            protected void onPostExecute(String resultado) {
                showUserData(resultado);
            }

            // Picks a branch from the reply's prefix: "-1" is a message for the user, "-2" a
            // system error that closes the screen, and anything else is user JSON copied into the
            // form. The prefix and its separator are three characters, so "-1;Wrong data" shows as
            // "Wrong data".
            void showUserData(String resultado) {
                String error = null;

                //Resultado de "get_user_data.php".
                //1. -1: Error con mensaje.
                if (resultado.startsWith("-1")) {
                    resultado = resultado.substring(3);
                    // The message may carry HTML markup, so it is rendered through Html.fromHtml;
                    // closing the dialog leaves the screen open with the form still disabled.
                    new AlertDialog.Builder(UserDataActivity.this).setTitle(getString(R.string.user_data_title)).setMessage( Html.fromHtml(resultado) )
                            .setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
                //2. -2: Error de sistema.
                else if (resultado.startsWith("-2")) {
                    // The activity is finished before the toast, which can still show because it
                    // uses the application context rather than the activity.
                    progressDialog.hide();
                    setResult(RESULT_FIRST_USER);
                    finish();

                    error = resultado.substring(3);
                    Toast.makeText(appContext, error, Toast.LENGTH_LONG).show();
                }
                //3. JSON: A tratar.
                else {
                    try {
                        // Only the password and the active flag come from the device, from the
                        // local account found by the user id in the reply. The other values come
                        // from the server.
                        currentUser = Utils.parseUserData(getResources(), resultado);
                        try {
                            // A DatabaseException here sets currentUser to null, which the check
                            // below turns into the generic user-data error dialog.
                            Account account = BackDatabaseHelper.getAccount(getApplicationContext(), currentUser.getUserId());
                            currentUser.setPassword(account.getPassword());
                            currentUser.setActive(account.isActive());
                        } catch (DatabaseException dbe) {
                            dbe.printStackTrace();
                            currentUser = null;
                        }

                        if (currentUser != null) {
                            Switch switchCuentaActiva = (Switch) findViewById(R.id.switchCuentaActiva);
                            TextView no = (TextView) findViewById(R.id.textViewPredeterminadaNo);
                            TextView si = (TextView) findViewById(R.id.textViewPredeterminadaSi);
                            // An active account shows the "yes" label and hides the switch, so it
                            // can't be turned off here; an inactive one shows the switch so the
                            // user can mark it active before saving.
                            if (currentUser.isActive()) {
                                switchCuentaActiva.setChecked(true);
                                switchCuentaActiva.setEnabled(false);
                                switchCuentaActiva.setVisibility(View.GONE);
                                no.setVisibility(View.GONE);
                                si.setVisibility(View.VISIBLE);
                            } else {
                                switchCuentaActiva.setChecked(false);
                                switchCuentaActiva.setEnabled(true);
                                switchCuentaActiva.setVisibility(View.VISIBLE);
                                no.setVisibility(View.VISIBLE);
                                si.setVisibility(View.GONE);
                            }

                            TextView textViewCodigoBack = (TextView) findViewById(R.id.textViewCodigoBack);
                            String codigoBack;
                            // An id of "-1" means no code is assigned: the not-activated text is
                            // shown in a fixed color instead of the code.
                            if (currentUser.getIdBack().equals("-1")) {
                                textViewCodigoBack.setTextColor(Color.parseColor("#B71C1C"));
                                codigoBack = getString(R.string.user_data_no_activado);
                            } else {
                                textViewCodigoBack.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                                codigoBack = currentUser.getIdBack();
                            }
                            textViewCodigoBack.setText(codigoBack);

                            EditText editTextEmail = (EditText) findViewById(R.id.editTextEmail);
                            // The primary email is always written; the optional fields below are
                            // only written when present.
                            editTextEmail.setText(currentUser.getEmail());
                            EditText editTextEmail2 = (EditText) findViewById(R.id.editTextEmail2);
                            // Each optional field is filled only when it is neither null nor the
                            // literal text "null"; otherwise the box keeps what it already held.
                            if (currentUser.getSecondaryEmail() != null && !currentUser.getSecondaryEmail().equals("null")) {
                                editTextEmail2.setText(currentUser.getSecondaryEmail());
                            }
                            EditText editTextNombre = (EditText) findViewById(R.id.editTextNombre);
                            if (currentUser.getName() != null && !currentUser.getName().equals("null")) {
                                editTextNombre.setText(currentUser.getName());
                            }
                            EditText editTextApellidos = (EditText) findViewById(R.id.editTextApellidos);
                            if (currentUser.getSurname() != null && !currentUser.getSurname().equals("null")) {
                                editTextApellidos.setText(currentUser.getSurname());
                            }
                            EditText editTextDNI = (EditText) findViewById(R.id.editTextDNI);
                            if (currentUser.getDocumentId() != null && !currentUser.getDocumentId().equals("null")) {
                                editTextDNI.setText(currentUser.getDocumentId());
                            }
                            EditText editTextCarneConducir = (EditText) findViewById(R.id.editTextCarneConducir);
                            if (currentUser.getDrivingLicense() != null && !currentUser.getDrivingLicense().equals("null")) {
                                editTextCarneConducir.setText(currentUser.getDrivingLicense());
                            }
                            EditText editTextPasaporte = (EditText) findViewById(R.id.editTextPasaporte);
                            if (currentUser.getPassport() != null && !currentUser.getPassport().equals("null")) {
                                editTextPasaporte.setText(currentUser.getPassport());
                            }

                            // Not activated, blocked or in password restore each keep the fields
                            // disabled and show one status line; only a user in none of these
                            // states gets editable fields. The primary email box is never enabled
                            // here, so it stays read-only after onResume.
                            if (!currentUser.isActivated() || currentUser.isBlocked() | currentUser.isPasswordRestore()) {
                                TextView textViewEstado = (TextView) findViewById(R.id.textViewEstadoUsuario);
                                TextView textViewEstado2 = (TextView) findViewById(R.id.textViewEstadoUsuario2);
                                // Checked in this order, so a user who is both not activated and
                                // blocked sees only the not-activated text.
                                if (!currentUser.isActivated()) {
                                    textViewEstado.setText(getString(R.string.main_usuario) + " " + getString(R.string.main_no_activado));
                                    textViewEstado.setVisibility(View.VISIBLE);
                                    textViewEstado2.setVisibility(View.VISIBLE);
                                } else if (currentUser.isBlocked()) {
                                    textViewEstado.setText(getString(R.string.main_usuario) + " " + getString(R.string.main_bloqueado));
                                    textViewEstado.setVisibility(View.VISIBLE);
                                    textViewEstado2.setVisibility(View.VISIBLE);
                                } else if (currentUser.isPasswordRestore()) {
                                    textViewEstado.setText(getString(R.string.main_usuario) + " " + getString(R.string.main_restaurar_password));
                                    textViewEstado.setVisibility(View.VISIBLE);
                                    textViewEstado2.setVisibility(View.VISIBLE);
                                }
                            } else {
                                editTextEmail2.setEnabled(true);
                                editTextNombre.setEnabled(true);
                                editTextApellidos.setEnabled(true);
                                editTextDNI.setEnabled(true);
                                editTextCarneConducir.setEnabled(true);
                                editTextPasaporte.setEnabled(true);
                            }
                        }
                        else {
                            // Reached only when the local account lookup above failed.
                            error = getString(R.string.user_data_error_obtener_datos_usuario);
                        }
                    } catch (JSONException jsone) {
                        // A body that Utils.parseUserData can't parse ends here, and the parser's
                        // message is shown in the closing dialog below.
                        error = jsone.getMessage();
                    }

                    // Closing this dialog finishes the screen with RESULT_FIRST_USER, since there
                    // is no user data to show.
                    if (error != null) {
                        new AlertDialog.Builder(UserDataActivity.this).setTitle(getString(R.string.user_data_title)).setMessage(error)
                            .setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    setResult(RESULT_FIRST_USER);
                                    finish();
                                }
                            }).create().show();
                    }
                }
                // Runs after every branch, so the wait dialog goes away whether the reply was a
                // message, an error or data.
                progressDialog.hide();
            }
        }.execute(null, null, null);
    }

    /**
     * Sends the same request and handles the reply the same way as startFetchTask, except that
     * progress is shown by the swipe spinner, which is stopped at the end of showUserData instead
     * of hiding the wait dialog.
     */
    private void startRefreshTask() {
        new AsyncTask<Void, Void, String>() {

            protected String doInBackground(Void... voids) {
                String result = new String();
                try {
                    // Same endpoint, headers and status mapping as the fetch task.
                    HttpsURLConnection conn = (HttpsURLConnection) new URL("https://api.service.example/get_user_data.php").openConnection();
                    conn.setSSLSocketFactory(sslContext.getSocketFactory());
                    conn.setDoOutput(true);
                    conn.setInstanceFollowRedirects(false);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("charset", "utf-8");
                    conn.setRequestProperty("Content-Length",Integer.toString(requestParams.toString().getBytes().length));
                    conn.setUseCaches(false);
                    String paramString = requestParams.toString();

                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(paramString);
                    wr.close();
                    conn.connect();
                    int stat = conn.getResponseCode();
                    StringBuilder sb = new StringBuilder();

                    switch (stat) {
                        case HttpsURLConnection.HTTP_OK:
                            BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream()),"utf-8"));
                            String strCurrentLine;
                            while ((strCurrentLine = br.readLine()) != null) {
                                sb.append(strCurrentLine);
                            }
                            br.close();
                            result = sb.toString();
                            break;
                        case HttpsURLConnection.HTTP_NOT_FOUND:
                            result = "-2;Requested resource not found";
                            break;

                        case HttpsURLConnection.HTTP_INTERNAL_ERROR:
                            result = "-2;Something went wrong at server end";
                            break;
                        default:
                            result = "-2;Unexpected Error occcured! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well";
                            break;
                    }
                    conn.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                    // As in the fetch task, this string is handled by whichever branch its first
                    // two characters select.
                    result = getString(R.string.error_servidor);
                }
                return result;
            }

            protected void onPostExecute(String resultado) {
                showUserData(resultado);
            }

            // Same prefix dispatch as the fetch task; views are found again and overwritten, so a
            // refresh replaces what the first fetch showed.
            void showUserData(String resultado) {
                String error = null;

                //Resultado de "get_user_data.php".
                //1. -1: Error con mensaje.
                if (resultado.startsWith("-1")) {
                    resultado = resultado.substring(3);
                    // Closing this dialog keeps the screen open with the values from the earlier
                    // fetch still in the form.
                    new AlertDialog.Builder(UserDataActivity.this).setTitle(getString(R.string.user_data_title)).setMessage( Html.fromHtml(resultado) )
                            .setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
                //2. -2: Error de sistema.
                else if (resultado.startsWith("-2")) {
                    // As in the fetch task, a system error stops the indicator and finishes with
                    // RESULT_FIRST_USER before the toast is shown.
                    refreshLayout.setRefreshing(false);
                    setResult(RESULT_FIRST_USER);
                    finish();

                    error = resultado.substring(3);
                    Toast.makeText(appContext, error, Toast.LENGTH_LONG).show();
                }
                //3. JSON: A tratar.
                else {
                    try {
                        // currentUser is replaced by the refreshed user, so a switch change made
                        // before the refresh is lost unless it was saved.
                        currentUser = Utils.parseUserData(getResources(), resultado);
                        try {
                            Account account = BackDatabaseHelper.getAccount(getApplicationContext(), currentUser.getUserId());
                            currentUser.setPassword(account.getPassword());
                            currentUser.setActive(account.isActive());
                        } catch (DatabaseException dbe) {
                            dbe.printStackTrace();
                            // As in the fetch task, a database failure turns into the generic
                            // error dialog below.
                            currentUser = null;
                        }

                        if (currentUser != null) {
                            Switch switchCuentaActiva = (Switch) findViewById(R.id.switchCuentaActiva);
                            TextView no = (TextView) findViewById(R.id.textViewPredeterminadaNo);
                            TextView si = (TextView) findViewById(R.id.textViewPredeterminadaSi);
                            if (currentUser.isActive()) {
                                switchCuentaActiva.setChecked(true);
                                switchCuentaActiva.setEnabled(false);
                                switchCuentaActiva.setVisibility(View.GONE);
                                no.setVisibility(View.GONE);
                                si.setVisibility(View.VISIBLE);
                            } else {
                                switchCuentaActiva.setChecked(false);
                                switchCuentaActiva.setEnabled(true);
                                switchCuentaActiva.setVisibility(View.VISIBLE);
                                no.setVisibility(View.VISIBLE);
                                si.setVisibility(View.GONE);
                            }

                            TextView textViewCodigoBack = (TextView) findViewById(R.id.textViewCodigoBack);
                            String codigoBack;
                            // Same rule as the fetch task: "-1" shows the not-activated text
                            // instead of a code.
                            if (currentUser.getIdBack().equals("-1")) {
                                textViewCodigoBack.setTextColor(Color.parseColor("#B71C1C"));
                                codigoBack = getString(R.string.user_data_no_activado);
                            } else {
                                textViewCodigoBack.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                                codigoBack = currentUser.getIdBack();
                            }
                            textViewCodigoBack.setText(codigoBack);

                            EditText editTextEmail = (EditText) findViewById(R.id.editTextEmail);
                            editTextEmail.setText(currentUser.getEmail());
                            EditText editTextEmail2 = (EditText) findViewById(R.id.editTextEmail2);
                            // Absent values leave the box unchanged, so an old value from the
                            // earlier fetch stays visible.
                            if (currentUser.getSecondaryEmail() != null && !currentUser.getSecondaryEmail().equals("null")) {
                                editTextEmail2.setText(currentUser.getSecondaryEmail());
                            }
                            EditText editTextNombre = (EditText) findViewById(R.id.editTextNombre);
                            if (currentUser.getName() != null && !currentUser.getName().equals("null")) {
                                editTextNombre.setText(currentUser.getName());
                            }
                            EditText editTextApellidos = (EditText) findViewById(R.id.editTextApellidos);
                            if (currentUser.getSurname() != null && !currentUser.getSurname().equals("null")) {
                                editTextApellidos.setText(currentUser.getSurname());
                            }
                            EditText editTextDNI = (EditText) findViewById(R.id.editTextDNI);
                            if (currentUser.getDocumentId() != null && !currentUser.getDocumentId().equals("null")) {
                                editTextDNI.setText(currentUser.getDocumentId());
                            }
                            EditText editTextCarneConducir = (EditText) findViewById(R.id.editTextCarneConducir);
                            if (currentUser.getDrivingLicense() != null && !currentUser.getDrivingLicense().equals("null")) {
                                editTextCarneConducir.setText(currentUser.getDrivingLicense());
                            }
                            EditText editTextPasaporte = (EditText) findViewById(R.id.editTextPasaporte);
                            if (currentUser.getPassport() != null && !currentUser.getPassport().equals("null")) {
                                editTextPasaporte.setText(currentUser.getPassport());
                            }

                            // Same status rules as the fetch task; the first matching status sets
                            // the text.
                            if (!currentUser.isActivated() || currentUser.isBlocked() | currentUser.isPasswordRestore()) {
                                TextView textViewEstado = (TextView) findViewById(R.id.textViewEstadoUsuario);
                                TextView textViewEstado2 = (TextView) findViewById(R.id.textViewEstadoUsuario2);
                                if (!currentUser.isActivated()) {
                                    textViewEstado.setText(getString(R.string.main_usuario) + " " + getString(R.string.main_no_activado));
                                    textViewEstado.setVisibility(View.VISIBLE);
                                    textViewEstado2.setVisibility(View.VISIBLE);
                                } else if (currentUser.isBlocked()) {
                                    textViewEstado.setText(getString(R.string.main_usuario) + " " + getString(R.string.main_bloqueado));
                                    textViewEstado.setVisibility(View.VISIBLE);
                                    textViewEstado2.setVisibility(View.VISIBLE);
                                } else if (currentUser.isPasswordRestore()) {
                                    textViewEstado.setText(getString(R.string.main_usuario) + " " + getString(R.string.main_restaurar_password));
                                    textViewEstado.setVisibility(View.VISIBLE);
                                    textViewEstado2.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // Fields disabled by onResume are enabled again only when the user
                                // has none of the blocking statuses.
                                editTextEmail2.setEnabled(true);
                                editTextNombre.setEnabled(true);
                                editTextApellidos.setEnabled(true);
                                editTextDNI.setEnabled(true);
                                editTextCarneConducir.setEnabled(true);
                                editTextPasaporte.setEnabled(true);
                            }
                        }
                        else {
                            // Reached only when the local account lookup failed.
                            error = getString(R.string.user_data_error_obtener_datos_usuario);
                        }
                    } catch (JSONException jsone) {
                        error = jsone.getMessage();
                    }

                    if (error != null) {
                        // Closing this dialog finishes with RESULT_FIRST_USER, as in the fetch
                        // task.
                        new AlertDialog.Builder(UserDataActivity.this).setTitle(getString(R.string.user_data_title)).setMessage(error)
                            .setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    setResult(RESULT_FIRST_USER);
                                    finish();
                                }
                            }).create().show();
                    }
                }
                // Stops the spinner that onRefresh or refreshUserData started, on every path
                // through this method.
                refreshLayout.setRefreshing(false);
            }
        }.execute(null, null, null);
    }



    /**
     * Adds the device id to the request guardar built, shows the wait dialog and posts to
     * update_user_data.php off the UI thread. Any reply that is neither "-1" nor "-2" counts as
     * success: the local database is updated from currentUser, the reply is shown, and closing it
     * finishes with RESULT_FIRST_USER.
     */
    private void startSaveTask() {
        progressDialog.show();

        // Must run after guardar created the new RequestParams, so the id is sent together with
        // the edited fields.
        requestParams.put("id_dispositivo", deviceId);

        new AsyncTask<Void, Void, String>() {

            protected String doInBackground(Void... voids) {
                String result = new String();
                try {
                    // Same connection setup and status mapping as the fetch tasks, only the
                    // endpoint differs.
                    HttpsURLConnection conn = (HttpsURLConnection) new URL("https://api.service.example/update_user_data.php").openConnection();
                    conn.setSSLSocketFactory(sslContext.getSocketFactory());
                    conn.setDoOutput(true);
                    conn.setInstanceFollowRedirects(false);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("charset", "utf-8");
                    conn.setRequestProperty("Content-Length",Integer.toString(requestParams.toString().getBytes().length));
                    conn.setUseCaches(false);
                    String paramString = requestParams.toString();

                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(paramString);
                    wr.close();
                    conn.connect();
                    int stat = conn.getResponseCode();
                    StringBuilder sb = new StringBuilder();

                    switch (stat) {
                        case HttpsURLConnection.HTTP_OK:
                            BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream()),"utf-8"));
                            String strCurrentLine;
                            while ((strCurrentLine = br.readLine()) != null) {
                                sb.append(strCurrentLine);
                            }
                            br.close();
                            result = sb.toString();
                            break;
                        case HttpsURLConnection.HTTP_NOT_FOUND:
                            result = "-2;Requested resource not found";
                            break;

                        case HttpsURLConnection.HTTP_INTERNAL_ERROR:
                            result = "-2;Something went wrong at server end";
                            break;
                        default:
                            result = "-2;Unexpected Error occcured! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well";
                            break;
                    }
                    conn.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                    // The I/O message goes through the same prefix dispatch as a server reply.
                    result = getString(R.string.error_servidor);
                }
                return result;
            }

            // Runs on the UI thread after the post, so it can update the database and show
            // dialogs.
            protected void onPostExecute( String resultado) {
                showUserData(resultado);
            }

            void showUserData (String resultado) {
                String error = null;

                //Resultado de "update_user_data.php".
                //1. -1: Error con mensaje.
                if (resultado.startsWith("-1")) {
                    // Closing this dialog keeps the screen open, so the user can correct the form
                    // and save again.
                    resultado = resultado.substring(3);
                    new AlertDialog.Builder(UserDataActivity.this).setTitle(getString(R.string.user_data_title)).setMessage( Html.fromHtml(resultado) )
                            .setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
                //2. -2: Error de sistema.
                else if (resultado.startsWith("-2")) {
                    // Unlike the fetch tasks, a system error here keeps the screen open, with the
                    // edited values still in the form.
                    error = resultado.substring(3);
                    Toast.makeText(appContext, error, Toast.LENGTH_LONG).show();
                }
                //3. Otro resultado: datos actualizados.
                else {
                    try {
                        // Only the email is copied from the form into currentUser before it is
                        // written to the database; the other edited fields are not copied into it.
                        EditText editTextEmail = (EditText) findViewById(R.id.editTextEmail);
                        currentUser.setEmail(editTextEmail.getText().toString());

                        // If the user marked this account active, the account the database holds
                        // as current is first set inactive and stored, and only then is
                        // currentUser written with its active flag.
                        if (currentUser.isActive()) {
                            Account account = BackDatabaseHelper.getCurrentAccount(getApplicationContext());
                            account.setActive(false);
                            BackDatabaseHelper.updateAccount(getApplicationContext(), account);
                        }

                        BackDatabaseHelper.updateAccount(getApplicationContext(), currentUser);
                    } catch (DatabaseException dbe) {
                        dbe.printStackTrace();
                    }

                    // The whole reply is shown as the success message, rendered as HTML.
                    new AlertDialog.Builder(UserDataActivity.this).setTitle(getString(R.string.user_data_title)).setMessage(Html.fromHtml(resultado))
                            .setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    setResult(RESULT_FIRST_USER);
                                    finish();
                                }
                            }).create().show();
                }
                progressDialog.hide();
            }
        }.execute(null, null, null);
    }

    /**
     * Result codes: RESULT_CANCELED when the user leaves by cancel or the home arrow, and
     * RESULT_FIRST_USER on back, after errors and after a save.
     */
    public void cancel(View view) {
        // Public with a View parameter, the shape Android uses for click handlers declared on a
        // view.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Each call to finish in this class goes through this override, so the ad is destroyed and the
     * wait dialog is dismissed however the screen is left.
     */
    @Override
    public void finish(){
        super.finish();
        // adView is null only if onCreate has not yet reached its lookup.
        if(adView != null) {
            adView.destroy();
        }

        // dismiss, unlike the hide calls elsewhere, removes the dialog window so it does not
        // outlive the activity.
        progressDialog.dismiss();
    }

    /**
     * Validates the form and, when it is valid and the device is online, posts the edited data.
     * Only the first failed check is reported, because each check runs only while error is still
     * empty. The order is email, secondary email, identity documents, then the loaded user data.
     */
    public void guardar(View view) {
        String error = "";
        String email, email2, nombre, apellidos, dni, carnet, pasaporte;

        EditText editText = (EditText) findViewById(R.id.editTextEmail);
        email = editText.getText().toString();

        // The primary email is required and must pass Utils.isValidEmail.
        if (error.length() == 0 && (TextUtils.isEmpty(email) || !Utils.isValidEmail(email))) {
            error = getString(R.string.user_data_email_valido);
        }

        editText = (EditText) findViewById(R.id.editTextEmail2);
        email2 = editText.getText().toString();
        // The secondary email is optional: empty passes, anything else must be a valid address.
        if (error.length() == 0 && email2.length() > 0 && !Utils.isValidEmail(email2)) {
            error = getString(R.string.user_data_email2_valido);
        }

        editText = (EditText) findViewById(R.id.editTextNombre);
        nombre = editText.getText().toString();

        editText = (EditText) findViewById(R.id.editTextApellidos);
        apellidos = editText.getText().toString();

        editText = (EditText) findViewById(R.id.editTextDNI);
        dni = editText.getText().toString();

        editText = (EditText) findViewById(R.id.editTextCarneConducir);
        carnet = editText.getText().toString();

        editText = (EditText) findViewById(R.id.editTextPasaporte);
        pasaporte = editText.getText().toString();

        // At least one of the three documents is needed; only a passport filled passes, all three
        // empty fails.
        if (error.length() == 0 && (TextUtils.isEmpty(dni) && TextUtils.isEmpty(carnet) && TextUtils.isEmpty(pasaporte))) {
            error = getString(R.string.user_data_localizacion_obligatorio);
        }

        // Protects the currentUser reads below; it is null until a fetch or refresh has succeeded.
        if (error.length() == 0 && currentUser == null) {
            error = getString(R.string.user_data_error_obtener_datos_usuario);
        }

        if (error.length() == 0) {
            // Si hay internet disponible y activado, se puede intentar recoger los datos.
            if (Utils.isNetworkAvailable(UserDataActivity.this)) {
                // The password comes from currentUser, which the fetch filled from the local
                // account rather than from the server.
                String pwd = currentUser.getPassword();
                int userId = currentUser.getUserId();
                String idioma;

                // A new object drops the fields of the last fetch before the save fields are
                // added.
                requestParams = new RequestParams();

                idioma = Locale.getDefault().getLanguage();
                if (idioma == null || idioma.length() < 2 || !idioma.startsWith("es")) {
                    idioma = "en";
                } else {
                    idioma = idioma.substring(0,2);
                }

                // Every field is sent even when empty, so a cleared optional field reaches the
                // server as an empty string.
                requestParams.put("idioma", idioma);
                requestParams.put("id_user", String.valueOf(userId));
                requestParams.put("email", email);
                requestParams.put("email2", email2);
                requestParams.put("p", pwd);
                requestParams.put("nombre", nombre);
                requestParams.put("apellidos", apellidos);
                requestParams.put("docId", dni);
                requestParams.put("permisoConducir", carnet);
                requestParams.put("pasaporte", pasaporte);

                // startSaveTask adds the device id to these parameters before posting them.
                startSaveTask();
            }
            else {
                // Offline, the dialog only informs; the edits stay in the form and nothing is
                // sent.
                new AlertDialog.Builder(UserDataActivity.this).setTitle(getString(R.string.app_name))
                        .setMessage(getString(R.string.app_dispositivo_no_conectado) + "\n" + getString(R.string.app_requiere_internet) + "\n" + getString(R.string.app_compruebe_conexion))
                        .setNeutralButton(getString(R.string.app_button_cerrar),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .create().show();
            }

        } else {
            // Only the first failed rule's message is shown, since later checks are skipped once
            // error is set.
            Toast.makeText(appContext, error, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onBackPressed() {
        // Setting the result before finish makes back return RESULT_FIRST_USER instead of the
        // default cancel.
        setResult(RESULT_FIRST_USER);
        finish();
    }

    /**
     * Sets up everything later callbacks rely on: the SSL context and wait dialog used by the
     * tasks, the refresh and scroll listeners, the toolbar, the ad, the active switch and the help
     * icons. No data is loaded here; onResume does that after this returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pone el layout de la activity.
        setContentView(R.layout.user_data);

        // The application context outlives the activity, which is why the toasts use it even after
        // finish.
        appContext = getApplicationContext();

        // Obtenemos el SSL contexto.
        sslContext = Utils.getSslContext(appContext);

        // Creamos la progressDialog.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.app_por_favor_espere));
        // Not cancelable, so back can't remove it while a request runs; only hide or dismiss in
        // code do.
        progressDialog.setCancelable(false);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.userDataSRLContainer);
        refreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);
        // Pull-to-refresh repeats the lookup done in onResume but goes through refreshUserData. A
        // missing account, or a DatabaseException, shows an error dialog that finishes with
        // RESULT_FIRST_USER.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Si hay internet disponible y activado, se puede intentar recoger los datos.
                if (Utils.isNetworkAvailable(UserDataActivity.this)) {
                    // The account is read from the database again on each refresh, so the request
                    // uses the password stored at that moment.
                    Bundle bundle = getIntent().getExtras();

                    String email = null;
                    // Recoge el email.
                    if (bundle.getString("email") != null) {
                        email = bundle.getString("email");
                    } else return;

                    Account account = null;
                    try {
                        account = BackDatabaseHelper.getAccountByEmail(getApplicationContext(), email);
                    } catch (DatabaseException dbe) {
                        dbe.printStackTrace();
                    }
                    if (account != null) {
                        // refreshUserData sends the request through the refresh task, which stops
                        // the spinner when the reply is handled.
                        refreshUserData(account.getUserId(), account.getPassword());
                    } else {
                        new AlertDialog.Builder(UserDataActivity.this).setTitle(getString(R.string.user_data_title)).setMessage(getString(R.string.user_data_error_obtener_datos_usuario))
                                .setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        setResult(RESULT_FIRST_USER);
                                        finish();
                                    }
                                }).create().show();
                    }
                }
                else {
                    // The swipe gesture starts the spinner itself, so it has to be stopped here
                    // when no request follows.
                    refreshLayout.setRefreshing(false);
                    new AlertDialog.Builder(UserDataActivity.this).setTitle(getString(R.string.app_name))
                            .setMessage(getString(R.string.app_dispositivo_no_conectado) + "\n" + getString(R.string.app_requiere_internet) + "\n" + getString(R.string.app_compruebe_conexion))
                            .setNeutralButton(getString(R.string.app_button_cerrar),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .create().show();
                }
            }
        });

        scrollView = (ScrollView) findViewById(R.id.scrollViewUserData);
        // Fires on every scroll of the form, so the refresh gesture is only possible while the
        // scroll view is at its top.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                //Habilita la capa de refresco si la vista de scroll está al tope de arriba.
                refreshLayout.setEnabled(scrollView.getScrollY() == 0);
            }
        });

        // Pone la barra de herramientas.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.user_data_title));
        setSupportActionBar(toolbar);

        // Habilitamos el botón de home (para la “flecha hacia atrás”).
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            actionBar.setDisplayShowHomeEnabled(true);
        }

        adView = (AdView) findViewById(R.id.userDataAdView);
        // The two listed test devices get test ads instead of live ones.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("113D5C0FEE258F8211DD15ABFF3C8B74")
                .build();
        adView.loadAd(adRequest);

        final Switch switchCuentaActiva = (Switch) findViewById(R.id.switchCuentaActiva);
        // Only updates currentUser; the change reaches the database when a save succeeds. It also
        // fires when showUserData sets the switch, which writes back the flag just loaded.
        switchCuentaActiva.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    currentUser.setActive(true);
                }
                else {
                    currentUser.setActive(false);
                }
            }
        });

        helpAccountIcon = (ImageView) findViewById(R.id.imgAyudaCuentaActiva);

        helpAccountIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // showDialog calls onCreateDialog with this id the first time and reuses the
                // dialog until removeDialog drops it.
                showDialog(0);
            }});

        helpCodeIcon = (ImageView) findViewById(R.id.imgAyudaCodigoBACK);

        helpCodeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showDialog(1);
            }});

        helpUserDataIcon = (ImageView) findViewById(R.id.imgAyudaDatosUsuario);

        helpUserDataIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showDialog(2);
            }});

        helpPersonalIcon = (ImageView) findViewById(R.id.imgAyudaDatosPersonales);

        helpPersonalIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showDialog(3);
            }});

        helpLocationIcon = (ImageView) findViewById(R.id.imgAyudaDatosLocalizacion);

        helpLocationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showDialog(4);
            }});
    }

    /**
     * Builds a help dialog without a title for ids 0 to 4, using the message_help layout with the
     * text chosen by the id; any other id returns null and no dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        final String helpString;
        final int helpId;

        // Accede al Display para obtener el tamaño de la pantalla.
        final Display display = getWindowManager().getDefaultDisplay();

        // Obtiene la anchura de la pantalla.
        final Point point = new Point();
        display.getSize(point);
        // Read before the switch so the window width below can be set from it.
        final int screenWidth = point.x;

        switch(id) {
            case 0:
                // helpId keeps the id in a final local so the close and cancel handlers can remove
                // this managed dialog.
                helpString = getString(R.string.ayudaCuentaActiva); helpId = 0;
                break;
            case 1:
                helpString = getString(R.string.ayudaCodigoBack); helpId = 1;
                break;
            case 2:
                helpString = getString(R.string.ayudaDatosUsuario); helpId = 2;
                break;
            case 3:
                helpString = getString(R.string.ayudaDatosPersonales); helpId = 3;
                break;
            case 4:
                helpString = getString(R.string.ayudaDatosLocalizacion); helpId = 4;
                break;
            default:
                return null;
        }

        // Crea la dialog box.
        dialog = new Dialog(this);

        // Indica al sistema que no queremos título.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Asigna un layout a nuestra dialog box.
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent because the dialog becomes its parent through setContentView
        // below.
        View dialogoCreado = inflater.inflate(R.layout.message_help, null);

        // Asigna el texto de ayuda.
        TextView help = (TextView) dialogoCreado.findViewById(R.id.MH_texto);
        help.setText(helpString);

        dialog.setContentView(dialogoCreado);

        // Indica si queremos poder pulsar BACK para quitar la dialog box.
        dialog.setCancelable(true);

        Button cerrar = (Button) dialogoCreado.findViewById(R.id.MH_cerrar);
        // Both the close button and cancelling call removeDialog, so the next tap on an icon
        // builds a fresh dialog.
        cerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                // removeDialog drops the cached dialog that showDialog would otherwise reuse.
                removeDialog(helpId);
            }});

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Runs when the dialog is cancelled, such as with back, and cleans up the same way as
            // the close button.
            public void onCancel(DialogInterface arg0) {
                dialog.dismiss();
                removeDialog(helpId);
            }
        });

        final Window window = dialog.getWindow();
        // Width is the screen width minus 50 pixels, so 1080 becomes 1030; height follows the
        // content.
        window.setLayout( (screenWidth - 50), LinearLayout.LayoutParams.WRAP_CONTENT);
        // Removes the default window background so only the inflated layout is drawn.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow counts as a cancel and returns RESULT_CANCELED, unlike the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
        // The super call still runs for the home item after finish has been requested.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every return to the screen, so the form is disabled and the status lines cleared
     * before each fetch; the fetch reply enables the fields again when the user's status allows
     * it.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Deshabilita los campos hasta obtener los datos.
        EditText editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        EditText editTextEmail2 = (EditText) findViewById(R.id.editTextEmail2);
        EditText editTextNombre = (EditText) findViewById(R.id.editTextNombre);
        EditText editTextApellidos = (EditText) findViewById(R.id.editTextApellidos);
        EditText editTextDNI = (EditText) findViewById(R.id.editTextDNI);
        EditText editTextCarneConducir = (EditText) findViewById(R.id.editTextCarneConducir);
        EditText editTextPasaporte = (EditText) findViewById(R.id.editTextPasaporte);
        editTextEmail.setEnabled(false);
        editTextEmail2.setEnabled(false);
        editTextNombre.setEnabled(false);
        editTextApellidos.setEnabled(false);
        editTextDNI.setEnabled(false);
        editTextCarneConducir.setEnabled(false);
        editTextPasaporte.setEnabled(false);

        TextView textViewEstado = (TextView) findViewById(R.id.textViewEstadoUsuario);
        TextView textViewEstado2 = (TextView) findViewById(R.id.textViewEstadoUsuario2);
        // Clears the status from the last fetch so a user whose status changed does not keep an
        // old line.
        textViewEstado.setText("");
        textViewEstado.setVisibility(View.GONE);
        textViewEstado2.setVisibility(View.GONE);

        // Si hay internet disponible y activado, se puede intentar recoger los datos.
        if (Utils.isNetworkAvailable(UserDataActivity.this)) {
            // The email extra is the key to the local account, which supplies the id and password
            // for the request.
            Bundle bundle = getIntent().getExtras();

            String email = null;
            // Recoge el email.
            if (bundle.getString("email") != null) {
                email = bundle.getString("email");
            } else return;

            // A DatabaseException leaves account null and is handled like a missing account: an
            // error dialog that finishes with RESULT_FIRST_USER.
            Account account = null;
            try {
                account = BackDatabaseHelper.getAccountByEmail(getApplicationContext(), email);
            } catch (DatabaseException dbe) {
                dbe.printStackTrace();
            }
            if (account != null) {
                // Shows the wait dialog and starts the fetch; the form stays disabled until the
                // reply is handled.
                fetchUserData(account.getUserId(), account.getPassword());
            } else {
                new AlertDialog.Builder(UserDataActivity.this).setTitle(getString(R.string.user_data_title)).setMessage(getString(R.string.user_data_error_obtener_datos_usuario))
                        .setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                setResult(RESULT_FIRST_USER);
                                finish();
                            }
                        }).create().show();
            }
        }
        else {
            // Offline, the dialog only informs; the form stays disabled and nothing is requested
            // until the next resume or a refresh.
            new AlertDialog.Builder(UserDataActivity.this).setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.app_dispositivo_no_conectado) + "\n" + getString(R.string.app_requiere_internet) + "\n" + getString(R.string.app_compruebe_conexion))
                    .setNeutralButton(getString(R.string.app_button_cerrar),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .create().show();
        }
    }

}
