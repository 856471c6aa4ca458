/*
 * Lets the user send a message tied to a search code to the server and shows the server's reply.
 * onCreate loads the account from the idUser extra or the current account, keeps it only if it is
 * usable, and hides the contact fields when one is kept. send validates the form, fills the shared
 * formParams and calls submitMessage. submitMessage's background task posts the form over HTTPS
 * using the sslContext built in onCreate, then hands the reply text to showResult. The reply's
 * leading code picks an alert that stays, a toast, or an alert that closes the screen with
 * RESULT_FIRST_USER; back, cancel and home close it with RESULT_CANCELED.
 */
package com.ixridex.back.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ixridex.back.R;
import com.ixridex.back.database.BackDatabaseHelper;
import com.ixridex.back.error.DatabaseException;
import com.ixridex.back.model.Account;
import com.ixridex.back.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class SendMessageActivity extends AppCompatActivity {
	ProgressDialog progressDialog;
	/**
	 * Replaced with a fresh instance on each send, so no value from an earlier attempt carries
	 * over; the background task reads it when it runs.
	 */
	RequestParams formParams = new RequestParams();
	
	SSLContext sslContext;
	Toolbar toolbar;
	Context appContext;
	private AdView adView;
	
	/**
	 * Stays null unless onCreate finds an account that is activated, not blocked and not in
	 * password restore; when non-null, the user id is sent instead of email, phone and place.
	 */
	Account user = null;
	String searchCode = null;
	
	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	public void cancel(View v) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Checks run in order and each runs only while errorMessage is still empty, so only the first
	 * failure is shown as a toast; for example, an empty code and an empty message yield just the
	 * destination error.
	 */
	public void send(View v) {
		String errorMessage = "";
		
		searchCode = ((EditText)findViewById(R.id.editTextSearchCode)).getText().toString();
		if ((errorMessage.length() == 0) && (TextUtils.isEmpty(searchCode))) {
			errorMessage = getString(R.string.send_message_destinatario_no_valido);
		}
		
		String email = ((EditText)findViewById(R.id.editTextEmail)).getText().toString();
		String telefono = ((EditText)findViewById(R.id.editTextTelefono)).getText().toString();
		String lugar = ((EditText)findViewById(R.id.editTextLugar)).getText().toString();
		// Contact data is needed only without a usable account, and any one of email, phone or
		// place is enough; a given email must still pass Utils.isValidEmail.
		if ((errorMessage.length() == 0) && (user == null) && (TextUtils.isEmpty(email)) && (TextUtils.isEmpty(telefono)) && (TextUtils.isEmpty(lugar))) {
			errorMessage = getString(R.string.send_message_contacto_obligatorio);
		}
		if ((errorMessage.length() == 0) && (!TextUtils.isEmpty(email)) && (!Utils.isValidEmail(email))) {
			errorMessage = getString(R.string.send_message_email_valido);
		}

		String mensaje = ((EditText)findViewById(R.id.editTextMensaje)).getText().toString();
		if ((errorMessage.length() == 0) && (TextUtils.isEmpty(mensaje))) {
			errorMessage = getString(R.string.send_message_mensaje_obligatorio);
		}
		
		if (errorMessage.length() == 0) {
			boolean connected = Utils.isNetworkAvailable(this);
			if (connected) {
				formParams = new RequestParams();
				
				// Only Spanish is passed through: "es" stays "es", while anything else, such as
				// "fr", becomes "en".
				String idioma = Locale.getDefault().getLanguage();
				if ((idioma != null) && (idioma.length() >= 2) && (idioma.startsWith("es"))) {
					idioma = idioma.substring(0, 2);
				} else {
					idioma = "en";
				}
				
				formParams.put("idioma", idioma);
				formParams.put("from", "app");
				formParams.put("searchCode", searchCode);
				formParams.put("mensaje", mensaje);
				if (user != null) {
					formParams.put("id_user", String.valueOf(user.getUserId()));
				} else {
					formParams.put("email", email);
					formParams.put("telefono", telefono);
					formParams.put("lugar", lugar);
				}
				formParams.put("marca_dispositivo", android.os.Build.BRAND);
				formParams.put("modelo_dispositivo", android.os.Build.MODEL);
				
				String android_id = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID); 
				formParams.put("id_unico_disp", android_id);
				
				// Read the serial number through the hidden SystemProperties API
				String serialnum = null;
				// The property's own default is "unknown"; if the reflective lookup or call
				// throws, the exception is swallowed and serialnum stays null.
				try {
					Class<?> c = Class.forName("android.os.SystemProperties");
					Method get = c.getMethod("get", String.class, String.class );
					serialnum = (String) (get.invoke(c, "ro.serialno", "unknown" ));
				} catch ( Exception ignored ) {
				}
				formParams.put("numero_serie", serialnum);
				
				// Utils.isLargeScreen on the application context chooses the device type label
				// sent to the server.
				if (Utils.isLargeScreen(appContext)) {
					formParams.put("tipo_dispositivo", "ANDROID_TABLET");
				} else {
					formParams.put("tipo_dispositivo", "ANDROID_MOBILE");
				}
				
				submitMessage();
			} else {
				// Offline, nothing is sent and the form keeps its contents; the alert only
				// informs.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.app_name))
					   .setMessage(getString(R.string.app_dispositivo_no_conectado) + "\n" +
							       getString(R.string.app_requiere_internet) + "\n" +
							       getString(R.string.app_compruebe_conexion))
					   .setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							   dialog.dismiss();
					   }})
					   .create()
					   .show();
			}
		} else {
			Toast toast = Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		if (adView != null) {
			adView.destroy();
		}
		progressDialog.dismiss();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_message);
		
		appContext = getApplicationContext();
		sslContext = Utils.getSslContext(appContext);
		
		// getExtras() is used without a null check, so the screen must be started with extras; a
		// missing searchCode extra leaves the field for the user to fill.
		Bundle extras = getIntent().getExtras(); 
		if (extras.getString("searchCode") != null) {
			searchCode = extras.getString("searchCode");
			((EditText)findViewById(R.id.editTextSearchCode)).setText(searchCode);
		}
		
		LinearLayout layout = (LinearLayout) this.findViewById(R.id.seccionDatosContacto);

		try {
			// getInt returns 0 for a missing key, so both an absent idUser and -1 fall back to the
			// current account.
			if ((extras.getInt("idUser") != -1) && (extras.getInt("idUser") != 0)) {
				int idUser = extras.getInt("idUser");
				
				user = BackDatabaseHelper.getAccount(getApplicationContext(), idUser);
			} else {
				user = BackDatabaseHelper.getCurrentAccount(appContext);
			}

			// An account that is not activated, is blocked or is in password restore is dropped,
			// so the user must give contact data instead.
			if (user != null) {
				if ((user.isActivated()) && (!user.isBlocked()) && (!user.isPasswordRestore())) {
				} else {
					user = null;
				}
			}
			
			if (user != null) {
				layout.setVisibility(View.GONE);
			} else {
				layout.setVisibility(View.VISIBLE);
			}
		} catch (DatabaseException de) {
			// On a database error the contact section is shown, so the form can still be sent with
			// contact data.
			layout.setVisibility(View.VISIBLE);
		}
			
		// Not cancelable, so the user cannot dismiss it while the request runs; showResult hides
		// it when the reply arrives.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.app_por_favor_espere));
		progressDialog.setCancelable(false);
		
		// ActionBar setup
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(getString(R.string.send_message_title));
		
		setSupportActionBar(toolbar);
		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.setDisplayHomeAsUpEnabled(true);
			supportActionBar.setHomeButtonEnabled(true);
			supportActionBar.setDisplayShowHomeEnabled(true);
		}
		
		adView = (AdView)this.findViewById(R.id.sendMessageAdView);
		AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addTestDevice("113D5C0FEE258F8211DD15ABFF3C8B74").build();
		// Ad loading starts here; finish destroys this view.
		adView.loadAd(adRequest);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemID = item.getItemId();
		// Home behaves like back; the super call still runs afterwards.
		if (itemID == android.R.id.home) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Verificamos que el dispositivo tenga conexión a Internet
		boolean isConnected = Utils.isNetworkAvailable(this);
		
		// Si el dispositivo no está conectado mostramos alerta
		if (!isConnected) {
			 // Shown on each resume while offline, including the first one after onCreate; it does
			 // not block sending, because send checks the network again.
			 new AlertDialog.Builder(this)
			   .setTitle(getString(R.string.app_name))
			   .setMessage(getString(R.string.app_dispositivo_no_conectado) + "\n" +
					       getString(R.string.app_requiere_internet) + "\n" +
					       getString(R.string.app_compruebe_conexion))
			   .setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   dialog.dismiss();
			   }})
			   .create()
			   .show();
		}
	}
	
	private void submitMessage() {
		// searchCode is the code in editTextSearchCode when send ran, typed or handed in as the
		// searchCode extra; send has already refused an empty one.
		if (!TextUtils.isEmpty(searchCode)) {
			progressDialog.show();
			
			// Network I/O runs in doInBackground off the main thread; onPostExecute then runs
			// showResult on the main thread, where dialogs and toasts can be shown.
			AsyncTask<Void, Void, String> sendTask = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... arg0) {
					// Every path below replaces this with a string for showResult to interpret.
					String responseMessage = new String();
					
					try {
						URL url = new URL("https://www.messaging-host.example/send_message.php");
					
						HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
						conn.setSSLSocketFactory(sslContext.getSocketFactory());
						
						conn.setDoOutput(true);
						// Redirects are not followed, so a 3xx reply ends in the generic "-2"
						// branch below.
						conn.setInstanceFollowRedirects(false);
						conn.setRequestMethod("POST");
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						conn.setRequestProperty("charset", "utf-8");
						// The length is taken from the same toString() text that is written as the
						// body.
						conn.setRequestProperty("Content-Length", Integer.toString(formParams.toString().getBytes().length));
						conn.setUseCaches(false);    
						
						String postParams = formParams.toString();
						
						OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
						wr.write(postParams);
						wr.close();
						
						// The connection is already open after getOutputStream, so this call has
						// no further effect.
						conn.connect();
						
						int responseCode = conn.getResponseCode();
						
						StringBuilder sb = new StringBuilder();
						
						// Only a 200 reply reads the body; readLine drops line breaks, so a
						// multi-line reply is joined into one string before the prefix checks.
						if (responseCode == HttpsURLConnection.HTTP_OK) {
							BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
							
							String line = null;
							while ((line = br.readLine()) != null) {
								sb.append(line);
							}
							
							br.close();
							
							responseMessage = sb.toString();
						} else {
							// Local failures use the "-2;" prefix so showResult shows them as a
							// toast.
							if (responseCode == HttpsURLConnection.HTTP_NOT_FOUND) {
								responseMessage = "-2;Requested resource not found";
							}   
							else if (responseCode == HttpsURLConnection.HTTP_INTERNAL_ERROR)
							{
								responseMessage="-2;Something went wrong at server end";
							}   
							else
							{
								responseMessage="-2;Unexpected Error occcured! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well";
							}
						}
						
						conn.disconnect();
					} catch (IOException e1) {
						e1.printStackTrace();
						
						// An I/O failure returns the error_servidor resource text, which goes
						// through the same prefix checks as a server reply.
						responseMessage = getString(R.string.error_servidor);
					}
					
					return responseMessage;
				}
	
				@Override
				protected void onPostExecute(String result) {
					showResult(result);
				}
				
				protected void showResult(String responseMessage) {
					// A reply starts with a two-character code and one separator, which
					// substring(3) cuts, so "-1;Code not found" leaves "Code not found"; a "-1"
					// reply shows an alert that keeps the screen open so the user can correct the
					// form and resend.
					if (responseMessage.startsWith("-1")) {
						responseMessage = responseMessage.substring(3);
						
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(SendMessageActivity.this)
							.setTitle(getString(R.string.send_message_title))
							.setMessage(Html.fromHtml(responseMessage));
						alertDialog.setNeutralButton(getString(R.string.app_button_cerrar),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
						alertDialog.create().show();
					} else if (responseMessage.startsWith("-2")) {
						responseMessage = responseMessage.substring(3);
						
						Toast toast = Toast.makeText(appContext, responseMessage, Toast.LENGTH_LONG);
						toast.show();
					} else {
						// Any other reply counts as success: the HTML text is shown, and closing
						// the alert returns RESULT_FIRST_USER to the caller.
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(SendMessageActivity.this)
							.setTitle(getString(R.string.send_message_title))
							.setMessage(Html.fromHtml(responseMessage));
						alertDialog.setNeutralButton(getString(R.string.app_button_cerrar),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										
										setResult(Activity.RESULT_FIRST_USER);
										finish();
									}
								});
						alertDialog.create().show();
					}
					
					// hide() keeps the dialog object for a later send; finish dismisses it.
					progressDialog.hide();
				}
			};
			sendTask.execute(null, null, null);
		}
	}
}
