package com.ixridex.back.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import com.ixridex.back.model.BackUser;
import com.ixridex.back.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;

/** Actividad para probar las notificaciones. Comprueba si el dispositivo puede recibirlas y envía un mensaje de prueba. */
public class CheckNotificationsActivity extends AppCompatActivity {

	/** Barra de menú superior de la actividad. */
	Toolbar toolbar;

	/** Anuncios publicitarios. */
	private AdView adView;

	/** Contexto de la aplicación. */
	Context context;

	/** Contexto SSL para las conexiones HTTPS. */
	SSLContext sslContext;

	/** Diálogo con barra de progreso. Se muestra mientras la aplicación está trabajando. */
	ProgressDialog progressDialog;

	/** Parámetros de la llamada POST al sistema web. */
	RequestParams requestParams = new RequestParams();

	/** Identificación del registro en el GMC. */
	String registrationId = "";

	/** Cuenta del usuario. */
	Account credentials = null;

	/** Datos del usuario de la cuenta. */
	BackUser userData = null;

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_notifications);
		context = getApplicationContext();			// Añadir el contexto global de la aplicación
		// Both HTTPS requests use this SSL context, so it must be set before onResume or test
		// start a request.
		sslContext = Utils.getSslContext(context);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.app_por_favor_espere));
		// The progress dialog cannot be cancelled by the user. It only goes away when the
		// background callbacks hide it or finish dismisses it.
		progressDialog.setCancelable(false);

		// Configurar toolbar
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		toolbar.setTitle(getString(R.string.test_notifications_title));
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		if(ab != null){
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
		}

		TextView textView = (TextView)findViewById(R.id.textViewTextInformacionNotificaciones);
		textView.setText(Html.fromHtml(getString(R.string.test_notifications_texto_informacion)));

		// Cargar los anuncios de Google
		adView = (AdView)findViewById(R.id.linkAdView);
		AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addTestDevice("1138CE39E531C23CE4BD8AC11778F0A5").build();
		adView.loadAd(adRequest);
	}

	/** {@inheritDoc} */
	@Override
	public void finish() {
		super.finish();
		if(adView != null)
			adView.destroy();

		// The progress dialog is dismissed here so it does not outlive the activity. Elsewhere it
		// is only hidden.
		progressDialog.dismiss();
	}

	/** {@inheritDoc} */
	@Override
	public void onBackPressed() {
		// The back key goes through finish so the ad and dialog cleanup runs. The result stays
		// whatever was set last.
		finish();
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Acción del botón de volver de la aplicación
		if(item.getItemId() == android.R.id.home){
			// The toolbar home button returns RESULT_CANCELED. The account error dialog returns
			// RESULT_FIRST_USER instead.
			setResult(RESULT_CANCELED);
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		// Comprobar si hay acceso a Internet
		if(Utils.isNetworkAvailable(CheckNotificationsActivity.this)){
			// Obtener cuenta
			Account account = null;

			// Obtener datos parámetros
			Bundle extras = getIntent().getExtras();
			// Without an email extra, nothing is loaded and the screen keeps its layout defaults.
			if(extras.getString("email") == null)
				return;

			String email = extras.getString("email");
			try{
				account = BackDatabaseHelper.getAccountByEmail(getApplicationContext(), email);
			}
			catch(DatabaseException de){
				// A database error leaves account null, so the code falls through to the error
				// branch below.
				de.printStackTrace();
			}
			// onResume runs each time the activity comes back to the front, for example on return
			// from the system settings. The account lookup and the user data request repeat every
			// time.
			if(account != null)
				login(account.getUserId(), account.getPassword());
			else{
				TextView textView = (TextView)findViewById(R.id.textViewNotificacionesActivadas);
				LinearLayout linearLayoutInformacionNotificacionesDesctivadas = (LinearLayout)findViewById(R.id.linearInformacionNotificacionesDesctivadas);
				ImageButton imageButtonTestNotificationButton = (ImageButton)findViewById(R.id.test_notification_button);
				// This is the common error state: red text, the information panel hidden and the
				// test button disabled.
				textView.setTextColor(Color.parseColor("#B71C1C"));
				textView.setText(getString(R.string.test_notifications_error_obtener_usuario));
				linearLayoutInformacionNotificacionesDesctivadas.setVisibility(View.GONE);
				imageButtonTestNotificationButton.setEnabled(false);
				// Error al obtener datos de la cuenta de usuario
				new AlertDialog.Builder(CheckNotificationsActivity.this)
						.setTitle(getString(R.string.user_data_title))
						.setMessage(getString(R.string.user_data_error_obtener_datos_usuario))
						.setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
							/** {@inheritDoc} */
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// RESULT_FIRST_USER tells the caller that the account could not be
								// loaded.
								setResult(RESULT_FIRST_USER);
								finish();
							}
						})
						.create()
						.show();
			}
		}
		else{
			TextView textView = (TextView)findViewById(R.id.textViewNotificacionesActivadas);
			LinearLayout linearLayoutInformacionNotificacionesDesctivadas = (LinearLayout)findViewById(R.id.linearInformacionNotificacionesDesctivadas);
			ImageButton imageButtonTestNotificationButton = (ImageButton)findViewById(R.id.test_notification_button);
			textView.setTextColor(Color.parseColor("#B71C1C"));
			textView.setText(getString(R.string.test_notifications_error_obtener_usuario));
			linearLayoutInformacionNotificacionesDesctivadas.setVisibility(View.GONE);
			imageButtonTestNotificationButton.setEnabled(false);
			// Mostrar mensaje de error de conexión
			new AlertDialog.Builder(CheckNotificationsActivity.this)
					.setTitle(getString(R.string.app_name))
					.setMessage(getString(R.string.app_dispositivo_no_conectado)+"\n"+
							getString(R.string.app_requiere_internet)+"\n"+
							getString(R.string.app_compruebe_conexion))
					.setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
						/** {@inheritDoc} */
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create()
					.show();
		}
	}

	/** Acción del botón de prueba. */
	public void test(View view){
		if(Utils.isNetworkAvailable(CheckNotificationsActivity.this)){
			// A fresh parameter set is built here. Without it, the id_user and p values left by
			// login would be sent along with the test message.
			requestParams = new RequestParams();

			// Obtener el idioma del móvil o tableta y posterior comprobación
			String phoneLanguage = Locale.getDefault().getLanguage();
			String language = "en";
			// Only Spanish locales keep their language; any other language falls back to English.
			// Example: "es" gives "es", "fr" gives "en", and an empty language gives "en".
			if(phoneLanguage != null && phoneLanguage.length()>=2 && phoneLanguage.startsWith("es")) language = phoneLanguage.substring(0, 2);

			// Añadir datos a la llamada HTTP POST
			requestParams.put("idioma", language);
			requestParams.put("from", "app");
			// searchCode is only sent once user data has been loaded.
			if(userData != null)
				requestParams.put("searchCode", userData.getIdBack());
			requestParams.put("nombre", "BACK");
			requestParams.put("email", "noreply@notify-service.example");
			requestParams.put("telefono", "");
			requestParams.put("mensaje", getString(R.string.test_notifications_texto_mensaje));
			requestParams.put("marca_dispositivo", Build.BRAND);
			requestParams.put("modelo_dispositivo", Build.MODEL);
			requestParams.put("id_unico_disp", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
			String deviceSerial = null;

			// Obtener el número de serie del móvil o tableta
			try {
				// Reading the property through reflection can fail on some devices. Any failure
				// leaves deviceSerial null, and null is then sent as numero_serie. A missing
				// property gives "unknown".
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class, String.class );
				deviceSerial = (String) (get.invoke( c, "ro.serialno", "unknown" ));
			}
			catch (Exception ignored) {}
			requestParams.put("numero_serie", deviceSerial);
			// Tipo de dispositivo
			if(Utils.isLargeScreen(context))
				requestParams.put("tipo_dispositivo", "ANDROID_TABLET");
			else
				requestParams.put("tipo_dispositivo", "ANDROID_MOBILE");
			// Obtener token de GMC
			fetchPushToken();
		}
		else{
			// Mostrar mensaje de error de conexión
			new AlertDialog.Builder(CheckNotificationsActivity.this)
					.setTitle(getString(R.string.app_name))
					.setMessage(getString(R.string.app_dispositivo_no_conectado)+"\n"+
							getString(R.string.app_requiere_internet)+"\n"+
							getString(R.string.app_compruebe_conexion))
					.setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
						/** {@inheritDoc} */
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create()
					.show();
		}
	}

	/** Cancelar la acción del botón y regresar a la actividad origen de la llamada. */
	public void cancel(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

    /** Solicitar el token para acceder mediante GMC a las notificaciones enviadas desde el sitio web. */
    private void fetchPushToken() {
		// Sacar un diálogo indicando que la aplicación está trabajando
		progressDialog.show();
		new AsyncTask<Void,Void,String>(){

			/**{@inheritDoc} */
			@Override
			protected String doInBackground(Void... voids) {
				// This runs off the main thread. The token is stored in the field that
				// handleRegistrationId reads on the main thread.
				registrationId = FirebaseInstanceId.getInstance().getToken();
				// This text is only used as the suffix of the error toast when the token comes
				// back empty.
				return getString(R.string.app_gmc_id_registro)+":"+registrationId;
			}

			/** {@inheritDoc} */
			@Override
			protected void onPostExecute(String errorMessage) { handleRegistrationId(errorMessage); }

			/** Procesar el token obtenido. Si no se ha obtenido token, se informa de un error.
			 * @param errorMessage Si no se obtiene token, se muestra un mensaje de error. En otro caso no se muestra. */
			protected void handleRegistrationId(String errorMessage) {

				// A null or empty token means nothing is sent. The progress dialog is hidden here
				// because no further task will hide it.
				if (!TextUtils.isEmpty(registrationId))
					sendTestMessage();
				else{
					Toast.makeText(context, getString(R.string.app_gmc_error)+errorMessage, Toast.LENGTH_LONG).show();
					progressDialog.hide();
				}
			}

		}.execute(null, null, null);
	}

	/** Enviar una notificación de prueba al teléfono móvil o tableta. */
	private void sendTestMessage() {
		// Comprobar que tenemos el código de BACK, en otro caso no se admite envío
		if(userData == null || userData.getIdBack().length() <= 0 || userData.getIdBack().equals("-1")){
			progressDialog.hide();
			return;
		}
		// Sacar un diálogo indicando que la aplicación está trabajando
		progressDialog.show();
		new AsyncTask<Void,Void,String>(){
			/**{@inheritDoc} */
			@Override
			protected String doInBackground(Void... voids) {
				StringBuilder response = new StringBuilder();
				try{
					HttpsURLConnection connection = (HttpsURLConnection) new URL("https://www.notify-service.example/send_message.php").openConnection();
					connection.setSSLSocketFactory(sslContext.getSocketFactory());

					connection.setDoOutput(true);
					// Redirects are not followed, so a 3xx response falls into the generic "-2"
					// error.
					connection.setInstanceFollowRedirects(false);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					connection.setRequestProperty("charset", "utf-8");
					connection.setRequestProperty("Content-Length", Integer.toString(requestParams.toString().getBytes().length));
					connection.setUseCaches (false);

					// Construir la llamada a partir de los datos a enviar
					String postData = requestParams.toString();

					// Realizar la llamada
					OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
					// getOutputStream already opens the connection, so the later connect() has no
					// further effect.
					wr.write(postData);
					wr.close();

					// Obtener la respuesta
					connection.connect();
					int code = connection.getResponseCode();
					// Each result starts with a code. "-1" means an error from the server, "-2"
					// means an error built here. Local errors use the form "-2;" plus the text, so
					// substring(3) drops exactly "-2;". Example: "-2;Requested resource not found"
					// becomes "Requested resource not found".
					if(code == HttpURLConnection.HTTP_OK){
						BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),"utf-8"));
						String mensaje;
						while( (mensaje = reader.readLine()) != null ){
							response.append(mensaje);
						}
						reader.close();
					}
					else if (code == HttpURLConnection.HTTP_NOT_FOUND)
						response.append("-2").append(";").append("Requested resource not found");
					else if (code == HttpURLConnection.HTTP_INTERNAL_ERROR)
						response.append("-2").append(";").append("Something went wrong at server end");
					else
						response.append("-2").append(";").append("Unexpected Error occcured! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well");

					// Desconectar la HTTP
					connection.disconnect();
					return response.toString();
				}
				catch(IOException ioe){
					ioe.printStackTrace();
					// This text carries its own "-2;" prefix, so the prefix checks take it as a
					// local error.
					return getString(R.string.error_servidor);
				}
			}

			/** {@inheritDoc} */
			@Override
			protected void onPostExecute(final String responseResult) { showMessageResult(responseResult); }

			protected void showMessageResult(final String responseResult){
				// Mostrar notificación de respuesta
				Toast.makeText(context, responseResult, Toast.LENGTH_LONG).show();
				// This branch assumes the server also puts a three-character prefix before its
				// "-1" message.
				if (responseResult.startsWith("-1")){
					String errorMessage = responseResult.substring(3);
					new AlertDialog.Builder(CheckNotificationsActivity.this)
							.setTitle(getString(R.string.send_message_title))
							.setMessage(Html.fromHtml(errorMessage))
							.setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.create()
							.show();
				}
				else{
					if (responseResult.startsWith("-2")){
						String errorMessage = responseResult.substring(3);
						Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
					}
					else{
						new AlertDialog.Builder(CheckNotificationsActivity.this)
								.setTitle(getString(R.string.send_message_title))
								.setMessage(Html.fromHtml(responseResult))
								.setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// Only a result without an error prefix closes the
										// activity after its dialog.
										finish();
									}
								})
								.create()
								.show();
					}
				}
				// The dialog is hidden rather than dismissed so the same instance can be shown
				// again on the next request.
				progressDialog.hide();
			}
		}.execute(null, null, null);
	}

	/** Obtener datos de la cuenta a partir del identificador y la contraseña.
	 * @param userId Identificador del usuario.
	 * @param password Contraseña del usuario. */
	private void login(int userId, String password){
		if(Utils.isNetworkAvailable(CheckNotificationsActivity.this)){
			// Sacar un diálogo indicando que la aplicación está trabajando
			progressDialog.show();

			requestParams = new RequestParams();
			String phoneLanguage = Locale.getDefault().getLanguage();
			String language = "en";
			if(phoneLanguage != null && phoneLanguage.length()>=2 && phoneLanguage.startsWith("es")) language = phoneLanguage.substring(0, 2);

			// Añadir datos a la llamada HTTP POST al servidor web
			requestParams.put("idioma", language);
			requestParams.put("id_user", String.valueOf(userId));
			// The password goes in the POST body as "p", inside the HTTPS request made by
			// fetchUserData.
			requestParams.put("p", password);

			// The background task reads requestParams from the field, so it must be complete
			// before this call.
			fetchUserData();
		}
	}

	/** Obtener los datos de la cuenta del servidor web. */
	private void fetchUserData() {
		new AsyncTask<Void,Void,String>(){

			/** {@inheritDoc} */
			@Override
			protected String doInBackground(Void... voids) {
				StringBuilder response = new StringBuilder();
				try{
					HttpsURLConnection connection = (HttpsURLConnection) new URL("https://www.notify-service.example/get_user_data.php").openConnection();
					connection.setSSLSocketFactory(sslContext.getSocketFactory());

					connection.setDoOutput(true);
					connection.setInstanceFollowRedirects(false);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					connection.setRequestProperty("charset", "utf-8");
					connection.setRequestProperty("Content-Length", Integer.toString(requestParams.toString().getBytes().length));
					connection.setUseCaches (false);

					// Construir la llamada a partir de los datos a enviar
					String postData = requestParams.toString();

					// Realizar la llamada
					OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
					wr.write(postData);
					wr.close();

					// Obtener la respuesta
					connection.connect();
					int code = connection.getResponseCode();
					if(code == HttpURLConnection.HTTP_OK){
						BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),"utf-8"));
						String mensaje;
						while( (mensaje = reader.readLine()) != null ){
							response.append(mensaje);
						}
						reader.close();
					}
					else if (code == HttpURLConnection.HTTP_NOT_FOUND)
						response.append("-2").append(";").append("Requested resource not found");
					else if (code == HttpURLConnection.HTTP_INTERNAL_ERROR)
						response.append("-2").append(";").append("Something went wrong at server end");
					else
						response.append("-2").append(";").append("Unexpected Error occcured! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well");

					// Desconectar la HTTP
					connection.disconnect();
					return response.toString();
				}
				catch(IOException ioe){
					ioe.printStackTrace();
					return getString(R.string.error_servidor);
				}
			}

			/** {@inheritDoc} */
			@Override
			protected void onPostExecute(final String responseResult) { showUserData(responseResult); }

			/** Procesar el resultado de la acción de mostrar datos de la cuenta. */
			protected void showUserData(final String responseResult){
				// Recuperar configuración de notificaciones actuales
				boolean notificationsEnabled = false;
				NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
				notificationsEnabled = notificationManager.areNotificationsEnabled();

				// Configurar la información
				TextView textView = (TextView)findViewById(R.id.textViewNotificacionesActivadas);
				LinearLayout linearLayoutInformacionNotificacionesDesctivadas = (LinearLayout)findViewById(R.id.linearInformacionNotificacionesDesctivadas);
				TextView textViewInformacionNotificacionesDesctivadas = (TextView)findViewById(R.id.textViewInformacionNotificacionesDesctivadas);
				// The explanatory text is set on every response, even when the panel stays hidden.
				textViewInformacionNotificacionesDesctivadas.setText(Html.fromHtml(getString(R.string.test_notifications_texto_informacion_notificaciones_desactivadas)));
				ImageButton imageButtonTestNotificationButton = (ImageButton)findViewById(R.id.test_notification_button);

				if(responseResult.startsWith("-1")){
					String errorMessage = responseResult.substring(3);
					new AlertDialog.Builder(CheckNotificationsActivity.this)
							.setTitle(getString(R.string.user_data_title))
							.setMessage(Html.fromHtml(errorMessage))
							.setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.create()
							.show();
					textView.setTextColor(Color.parseColor("#B71C1C"));
					textView.setText(getString(R.string.test_notifications_error_obtener_usuario));
					linearLayoutInformacionNotificacionesDesctivadas.setVisibility(View.GONE);
					imageButtonTestNotificationButton.setEnabled(false);
				}
				else{
					if(responseResult.startsWith("-2")){
						// This is hidden early before the toast. The hide at the end runs again,
						// which has no further effect.
						progressDialog.hide();
						String errorMessage = responseResult.substring(3);
						Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
						textView.setTextColor(Color.parseColor("#B71C1C"));
						textView.setText(getString(R.string.error_servidor));
						linearLayoutInformacionNotificacionesDesctivadas.setVisibility(View.GONE);
						imageButtonTestNotificationButton.setEnabled(false);
					}
					else{
						String errorMessage = null;
						try{
							// The result overwrites userData on every response. sendTestMessage
							// reads this field, so it only sends after a successful parse here.
							userData = Utils.parseUserData(getResources(), responseResult);
							if (userData == null) {
								textView.setTextColor(Color.parseColor("#B71C1C"));
								textView.setText(getString(R.string.test_notifications_error_obtener_usuario));
								linearLayoutInformacionNotificacionesDesctivadas.setVisibility(View.GONE);
								imageButtonTestNotificationButton.setEnabled(false);
							}
							else if (userData != null) {
								// Blocked is checked before activated, so a blocked user sees
								// the blocked text even if the account is activated.
								if (userData.isBlocked()) {
									textView.setTextColor(Color.parseColor("#B71C1C"));
									textView.setText(getString(R.string.main_usuario)+" "+getString(R.string.main_bloqueado));
									linearLayoutInformacionNotificacionesDesctivadas.setVisibility(View.GONE);
									imageButtonTestNotificationButton.setEnabled(false);
								}
								else if (userData.isActivated() && !userData.getIdBack().equals("-1")) {
									// When notifications are off, only the explanation panel is
									// shown. The test button is not disabled in this branch.
									if (notificationsEnabled) {
										textView.setTextColor(Color.parseColor("#1B5E20"));
										textView.setText(getString(R.string.test_notifications_recepcion_activada));
										linearLayoutInformacionNotificacionesDesctivadas.setVisibility(View.GONE);
									}
									else {
										textView.setTextColor(Color.parseColor("#B71C1C"));
										textView.setText(getString(R.string.test_notifications_recepcion_desactivada));
										linearLayoutInformacionNotificacionesDesctivadas.setVisibility(View.VISIBLE);
									}
								}
								else {
									// Mensaje de no activo
									textView.setTextColor(Color.parseColor("#B71C1C"));
									textView.setText(getString(R.string.user_data_no_activado));
									linearLayoutInformacionNotificacionesDesctivadas.setVisibility(View.GONE);
									imageButtonTestNotificationButton.setEnabled(false);
								}
							}
						}
						catch(JSONException je){
							errorMessage = je.getMessage();
							textView.setTextColor(Color.parseColor("#B71C1C"));
							textView.setText(getString(R.string.test_notifications_error_obtener_usuario));
							linearLayoutInformacionNotificacionesDesctivadas.setVisibility(View.GONE);
							imageButtonTestNotificationButton.setEnabled(false);
						}
						// Only a JSON parse failure fills errorMessage, so only that case opens
						// this dialog.
						if(errorMessage != null){
							new AlertDialog.Builder(CheckNotificationsActivity.this)
									.setTitle(getString(R.string.user_data_title))
									.setMessage(errorMessage)
									.setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									})
									.create()
									.show();
						}
					}
				}
				// The progress dialog is hidden on every path through this method.
				progressDialog.hide();
			}
		}.execute(null, null, null);
	}
}
