package com.ixridex.back.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixridex.back.R;
import com.ixridex.back.database.BackDatabaseHelper;
import com.ixridex.back.error.DatabaseException;
import com.ixridex.back.messages.MessageAdapter;
import com.ixridex.back.model.Account;
import com.ixridex.back.model.Message;
import com.ixridex.back.notification.Notifications;
import com.ixridex.back.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;

@SuppressWarnings({ "unchecked", "deprecation", "rawtypes" })
public class MessagesActivity extends AppCompatActivity {

	ProgressDialog progressDialog;
	ListView messageList;
	Toolbar toolbar;
	Context context;
	SSLContext sslContext;

	MessageAdapter adapter;

	RequestParams params = new RequestParams();
	ArrayList<Message> messages = null;
	private AdView adView;
	String registrationId = "";
	FloatingActionButton fab;
	private InterstitialAd interstitialAd;

	Account user = null;
	private SwipeRefreshLayout refreshLayout;

	private void loadMessages(){
		if (Utils.isNetworkAvailable(this)) {
			progressDialog.show();
			params = new RequestParams();

			String language = Locale.getDefault().getLanguage();
			if (!(language != null && language.length() >= 2 && language.startsWith("es"))) language = "en";
			params.put("idioma", language.substring(0,2));
			params.put("id_user", String.valueOf(user.getUserId()));
			params.put("p", user.getPassword());

			fetchMessages();
		}
	}

	private void fetchMessages(){
		new AsyncTask<Void, Void, String>() {

			protected String request(Void... arg0) {
				HttpsURLConnection connection;
				URL url;
				final String urlString = "https://www.messaging-service.example/get_messages.php";

				String result = new String();
				int responseCode;

				try {
					url = new URL(urlString);
					connection = (HttpsURLConnection) url.openConnection();
					connection.setSSLSocketFactory(sslContext.getSocketFactory());

					connection.setDoOutput(true);
					connection.setInstanceFollowRedirects(false);

					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					connection.setRequestProperty("charset", "utf-8");
					connection.setRequestProperty("Content-Length", Integer.toString(params.toString().getBytes().length));
					connection.setUseCaches(false);

					String urlParameters = params.toString();
					OutputStreamWriter outputStreamWriter = new OutputStreamWriter(connection.getOutputStream());
					outputStreamWriter.write(urlParameters);
					outputStreamWriter.close();

					connection.connect();

					responseCode = connection.getResponseCode();

					StringBuilder response = new StringBuilder();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
						String line = null;
						while ((line = reader.readLine()) != null) {
							response.append(line);
						}
						reader.close();

						result = response.toString();
					} else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
						result = "-2;Requested resource not found";
					} else if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
						result = "-2;Something went wrong at server end";
					} else {
						result = "-2;Unexpected Error occcured! [Most common Error: Device might not be connected to Internet or remote "
								+ "server is not up and running], check for other errors as well";
					}
					connection.disconnect();
				} catch (final IOException e) {
					e.printStackTrace();

					result = getString(R.string.error_servidor);
				}

				return result;
			}

			protected void handle(String response) {
				if (response.startsWith("-1")) {
					response = response.substring(3);

					new AlertDialog.Builder(MessagesActivity.this)
					.setTitle(getString(R.string.messages_mensajes))
					.setMessage(Html.fromHtml(response))
					.setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create()
					.show();
				} else if (response.startsWith("-2")) {
					response = response.substring(3);
					Toast.makeText(context, response, Toast.LENGTH_LONG).show();
				} else {
					String errorMessage = null;
					try {
						messages = Utils.parseMessages(response);
						setupMessageList();

						registerDeviceInfo();
					} catch (final JSONException e) {
						errorMessage = e.getMessage();
					}

					if (errorMessage != null) {
						new AlertDialog.Builder(MessagesActivity.this)
						.setTitle(getString(R.string.messages_mensajes))
						.setMessage(errorMessage)
						.setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.create()
						.show();
					}
				}

				progressDialog.hide();
			}

			@Override
			protected String doInBackground(Void... args) {
				return request(args);
			}

			@Override
			protected void onPostExecute(String response) {
				handle(response);
			}

		}.execute(null, null, null);
	}

	private void refreshMessages(){
		if (Utils.isNetworkAvailable(this)) {
			refreshLayout.setRefreshing(true);

			params = new RequestParams();

			String language = Locale.getDefault().getLanguage();
			if (!(language != null && language.length() >= 2 && language.startsWith("es"))) language = "en";
			params.put("idioma", language.substring(0,2));
			params.put("id_user", String.valueOf(user.getUserId()));
			params.put("p", user.getPassword());

			fetchRefreshedMessages();
		}
	}

	private void fetchRefreshedMessages(){
		new AsyncTask<Void, Void, String>() {

			protected String request(Void... arg0) {
				HttpsURLConnection connection;
				URL url;
				final String urlString = "https://www.messaging-service.example/get_messages.php";

				String result = new String();
				int responseCode;

				try {
					url = new URL(urlString);
					connection = (HttpsURLConnection) url.openConnection();
					connection.setSSLSocketFactory(sslContext.getSocketFactory());

					connection.setDoOutput(true);
					connection.setInstanceFollowRedirects(false);

					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					connection.setRequestProperty("charset", "utf-8");
					connection.setRequestProperty("Content-Length", Integer.toString(params.toString().getBytes().length));
					connection.setUseCaches(false);

					String urlParameters = params.toString();
					OutputStreamWriter outputStreamWriter = new OutputStreamWriter(connection.getOutputStream());
					outputStreamWriter.write(urlParameters);
					outputStreamWriter.close();

					connection.connect();

					responseCode = connection.getResponseCode();

					StringBuilder response = new StringBuilder();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
						String line = null;
						while ((line = reader.readLine()) != null) {
							response.append(line);
						}
						reader.close();

						result = response.toString();
					} else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
						result = "-2;Requested resource not found";
					} else if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
						result = "-2;Something went wrong at server end";
					} else {
						result = "-2;Unexpected Error occcured! [Most common Error: Device might not be connected to Internet or remote "
								+ "server is not up and running], check for other errors as well";
					}
					connection.disconnect();
				} catch (final IOException e) {
					e.printStackTrace();

					result = getString(R.string.error_servidor);
				}

				return result;
			}

			protected void handle(String response) {
				if (response.startsWith("-1")) {
					response = response.substring(3);

					new AlertDialog.Builder(MessagesActivity.this)
					.setTitle(getString(R.string.messages_mensajes))
					.setMessage(Html.fromHtml(response))
					.setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create()
					.show();
				} else if (response.startsWith("-2")) {
					response = response.substring(3);
					Toast.makeText(context, response, Toast.LENGTH_LONG).show();
				} else {
					String errorMessage = null;
					try {
						messages = Utils.parseMessages(response);
						setupMessageList();

						registerDeviceInfo();
					} catch (final JSONException e) {
						errorMessage = e.getMessage();
					}

					if (errorMessage != null) {
						new AlertDialog.Builder(MessagesActivity.this)
						.setTitle(getString(R.string.messages_mensajes))
						.setMessage(errorMessage)
						.setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.create()
						.show();
					}
				}

				refreshLayout.setRefreshing(false);
			}

			@Override
			protected String doInBackground(Void... args) {
				return request(args);
			}

			@Override
			protected void onPostExecute(String response) {
				handle(response);
			}

		}.execute(null, null, null);
	}

	private void registerDeviceInfo(){
		if (Utils.isNetworkAvailable(this)) {
			params = new RequestParams();		

			String language = Locale.getDefault().getLanguage();
			if (!(language != null && language.length() >= 2 && language.startsWith("es"))) language = "en";

			params.put("idioma", language.substring(0,2));
			params.put("id_unico_disp", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

			// Hardware serial number read through the hidden SystemProperties class
			String serialNumber = null;
			try{
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class, String.class );
				serialNumber = (String)( get.invoke( c, "ro.serialno", "unknown" ) );
			} catch (final Exception e){}

			params.put("numero_serie", serialNumber);

			registerGcmId();
		}
	}

	private void registerGcmId() {
		new AsyncTask<Void, Void, String>() {

			protected String request(Void... arg0) {
				registrationId = FirebaseInstanceId.getInstance().getToken();

				return getString(R.string.app_gmc_id_registro) + ":" + registrationId;
			}

			protected void handle(String response) {
				if (!TextUtils.isEmpty(registrationId)) {
					fetchUnreadBadge();
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.app_gmc_error), Toast.LENGTH_LONG).show();
				}
			}

			@Override
			protected String doInBackground(Void... args) {
				return request(args);
			}

			@Override
			protected void onPostExecute(String response) {
				handle(response);
			}

		}.execute(null, null, null);
	}

	private void fetchUnreadBadge(){
		if (!TextUtils.isEmpty(registrationId)) {
			params.put("id_dispositivo", registrationId);

			new AsyncTask<Void, Void, String>() {

				protected String request(Void... arg0) {
					HttpsURLConnection connection;
					URL url;
					final String urlString = "https://www.messaging-service.example/get_unread_messages_by_device.php";

					String result = new String();
					int responseCode;

					try {
						url = new URL(urlString);
						connection = (HttpsURLConnection) url.openConnection();
						connection.setSSLSocketFactory(sslContext.getSocketFactory());

						connection.setDoOutput(true);
						connection.setInstanceFollowRedirects(false);

						connection.setRequestMethod("POST");
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						connection.setRequestProperty("charset", "utf-8");
						connection.setRequestProperty("Content-Length", Integer.toString(params.toString().getBytes().length));
						connection.setUseCaches(false);

						String urlParameters = params.toString();
						OutputStreamWriter outputStreamWriter = new OutputStreamWriter(connection.getOutputStream());
						outputStreamWriter.write(urlParameters);
						outputStreamWriter.close();

						connection.connect();

						responseCode = connection.getResponseCode();

						StringBuilder response = new StringBuilder();
						if (responseCode == HttpURLConnection.HTTP_OK) {
							BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
							String line = null;
							while ((line = reader.readLine()) != null) {
								response.append(line);
							}
							reader.close();

							result = response.toString();
						} else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
							result = "-2;Requested resource not found";
						} else if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
							result = "-2;Something went wrong at server end";
						} else {
							result = "-2;Unexpected Error occcured! [Most common Error: Device might not be connected to Internet or remote "
									+ "server is not up and running], check for other errors as well";
						}
						connection.disconnect();
					} catch (final IOException e) {
						e.printStackTrace();

						result = getString(R.string.error_servidor);
					}

					return result;
				}

				protected void handle(String response) {
					if (response.startsWith("-1") || response.startsWith("-2")) {
						response = response.substring(3);
						Toast.makeText(context, Html.fromHtml(response), Toast.LENGTH_LONG).show();
					} else {
						try{
							int unreadMessages = Integer.valueOf(response);

							Notifications.showUnreadMessages(getApplicationContext(), unreadMessages);
						} catch (NumberFormatException e){
							e.printStackTrace();
						}
					}
				}

				@Override
				protected String doInBackground(Void... args) {
					return request(args);
				}

				@Override
				protected void onPostExecute(String response) {
					handle(response);
				}

			}.execute(null, null, null);
		}
	}

	private void setupMessageList(){
		messageList = (ListView) findViewById(R.id.message_list);

		adapter = new MessageAdapter(MessagesActivity.this, messages);
		messageList.setAdapter(adapter);

		messageList.setClickable(true);
		messageList.setLongClickable(true);

		messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				int idMessage = Integer.valueOf(v.findViewById(R.id.img_message).getTag().toString());
				if (idMessage > -1) {
					Intent i = new Intent(MessagesActivity.this, ViewMessageActivity.class);
					Message message = messages.get(position);

					i.putExtra("idMessage", idMessage);
					i.putExtra("date", message.getDate());
					i.putExtra("sender", message.getName());
					i.putExtra("receiver", user.getEmail());
					i.putExtra("idUser", user.getUserId());
					i.putExtra("idBack", message.getBackId());
					i.putExtra("email", message.getEmail());
					i.putExtra("phone", message.getPhone());
					i.putExtra("place", message.getPlace());
					i.putExtra("message", message.getText());
					i.putExtra("idBackSender", message.getSenderReceiverBackId());

					startActivityForResult(i, 1);
				}
			}
		});

		messageList.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Pull-to-refresh only when the list is scrolled to the top
				int topRowVerticalPosition = 
						(view == null || view.getChildCount() == 0) ?
								0 : messageList.getChildAt(0).getTop();
				refreshLayout.setEnabled(topRowVerticalPosition >= 0);
			}
		});
	}

	public void cancel(View view){
		finish();
	}

	public void finish(){
		super.finish();

		this.interstitialAd = null;

		if (adView != null)
			adView.destroy();

		progressDialog.dismiss();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages);

        context = getApplicationContext();
        sslContext = Utils.getSslContext(context);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.app_por_favor_espere));
		progressDialog.setCancelable(false);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(getString(R.string.messages_mensajes));
		setSupportActionBar(toolbar);

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
		}

		adView = (AdView)findViewById(R.id.messagesAdView);
		AdRequest adRequest = new AdRequest.Builder()
	    	.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
	    	.addTestDevice("1138CE39E531C23CE4BD8AC11778F0A5")
		    .build();
	    adView.loadAd(adRequest);

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.MessagesSRLContainer);
		refreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (Utils.isNetworkAvailable(MessagesActivity.this)){
					refreshMessages();
				} else {
					refreshLayout.setRefreshing(false);

					new AlertDialog.Builder(MessagesActivity.this)
					.setTitle(getString(R.string.app_name))
					.setMessage(getString(R.string.app_dispositivo_no_conectado) + "\n" + getString(R.string.app_requiere_internet) + "\n" + getString(R.string.app_compruebe_conexion))
					.setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create()
					.show();
				}
			}
		});

		fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (Utils.isNetworkAvailable(MessagesActivity.this)) {
					if (user != null) {
						String email = user.getEmail();
						if (email.contains("@")) email = user.getEmail().substring(0, user.getEmail().indexOf("@"));
						toolbar.setTitle(getString(R.string.messages_title) + " " + email);
						loadMessages();
					} else {
						new AlertDialog.Builder(MessagesActivity.this)
						.setTitle(getString(R.string.messages_mensajes))
						.setMessage(getString(R.string.messages_error_obtener_mensajes))
						.setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.create()
						.show();
					}
				} else {
					new AlertDialog.Builder(MessagesActivity.this)
					.setTitle(getString(R.string.app_name))
					.setMessage(getString(R.string.app_dispositivo_no_conectado) + "\n" + getString(R.string.app_requiere_internet) + "\n" + getString(R.string.app_compruebe_conexion))
					.setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create()
					.show();
				}
			}
		});

		if (Utils.isNetworkAvailable(this)) {

			try {
				Bundle bundle = getIntent().getExtras();
				String userEmail = null;

				if (bundle.getString("email") != null)
					userEmail = bundle.getString("email");

				user = BackDatabaseHelper.getAccountByEmail(getApplicationContext(), userEmail);
			} catch (DatabaseException e) {
				e.printStackTrace();
			}

			if (user != null) {
				String email = user.getEmail();
				if (email.contains("@")) email = user.getEmail().substring(0, user.getEmail().indexOf("@"));
				toolbar.setTitle(getString(R.string.messages_title) + " " + email);
				loadMessages();
			} else {
				new AlertDialog.Builder(this)
				.setTitle(getString(R.string.messages_mensajes))
				.setMessage(getString(R.string.messages_error_obtener_mensajes))
				.setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create()
				.show();
			}
		} else {
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.app_name))
			.setMessage(getString(R.string.app_dispositivo_no_conectado) + "\n" + getString(R.string.app_requiere_internet) + "\n" + getString(R.string.app_compruebe_conexion))
			.setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create()
			.show();
		}
	}

    @Override
    protected void onResume() {
    	super.onResume();
    }

    @Override
    public void onBackPressed() {
    	finish();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == 1 && resultCode == RESULT_FIRST_USER) {
			if (Utils.isNetworkAvailable(this)) {
				loadMessages();
			} else {
				new AlertDialog.Builder(this)
				.setTitle(getString(R.string.app_name))
				.setMessage(getString(R.string.app_dispositivo_no_conectado) + "\n" + getString(R.string.app_requiere_internet) + "\n" + getString(R.string.app_compruebe_conexion))
				.setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create()
				.show();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() ==  android.R.id.home)
			finish();

		return super.onOptionsItemSelected(item);
	}
}
