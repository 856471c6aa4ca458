/*
 * Fetches the device's account list from a web service, saves it to the local database and shows
 * it in a list. Two parallel chains do this. loadAccounts, registerDevice and requestAccounts run
 * under a blocking progress dialog. refreshAccounts, registerForRefresh and requestAccountsRefresh
 * run under the swipe-to-refresh spinner. Each chain rebuilds the shared params with language,
 * Android ID and serial, then fetches a Firebase token into registrationId on a background thread,
 * then POSTs params over HTTPS and, on success, rebuilds the list adapter from the database. Child
 * screens started with request code 1 trigger a reload when they return RESULT_FIRST_USER.
 */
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixridex.back.R;
import com.ixridex.back.database.BackDatabaseHelper;
import com.ixridex.back.error.DatabaseException;
import com.ixridex.back.messages.AccountListAdapter;
import com.ixridex.back.model.Account;
import com.ixridex.back.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;

public class AccountsActivity extends AppCompatActivity {
	
	Toolbar toolbar;
	/**
	 * Busy indicator for the refresh chain; the list's scroll listener enables it only while the
	 * list is at its top.
	 */
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Loaded in onCreate and destroyed in finish, so it must be assigned before finish can run.
	 */
	private AdView adView;
	/**
	 * The fab, the two rows, the sheet and the overlay are all looked up and wired together in
	 * onCreate; row1 opens the register screen and row2 opens the link screen.
	 */
	FloatingActionButton fab;
    RelativeLayout row1;
    RelativeLayout row2;
    View sheet;
    View overlay;
    
	/**
	 * Non-cancelable busy dialog of the initial-load chain: registerDevice shows it, and it is
	 * hidden either when the token is missing or at the end of requestAccounts, whichever path is
	 * taken.
	 */
	ProgressDialog progressDialog;
	/**
	 * Built once in onCreate; every request installs its socket factory on the HTTPS connection,
	 * so it must exist before any load starts.
	 */
	SSLContext sslContext;
	/**
	 * Application context, used for toasts and database calls; dialogs are built with the activity
	 * itself because they need a window.
	 */
	Context context;
	ListView accountList;
	AccountListAdapter adapter;

	/**
	 * Shared POST body. loadAccounts and refreshAccounts replace it with a fresh instance, the
	 * request step adds id_dispositivo, and the background thread serializes it, so it must be
	 * complete before the HTTP task starts.
	 */
	RequestParams params = new RequestParams();
	/**
	 * Written from the registration background thread and read in onPostExecute and the request
	 * step; an empty or null value stops either chain before any HTTP call.
	 */
	String registrationId = "";
	
	Account selectedAccount = null;

	/**
	 * Null until the first successful parse; afterwards holds the rows read back from the
	 * database. showAccounts hands it to the adapter and the item-click handler searches it.
	 */
	ArrayList<Account> accounts = null;

	/**
	 * Does nothing when offline; callers show their own offline dialog before reaching here.
	 */
	private void loadAccounts() {
		
		if (Utils.isNetworkAvailable(this)) {
			
	    	params = new RequestParams();
			
			// Obtiene el idioma del dispositivo y coloca las iniciales en los parámetros
			String idioma = Locale.getDefault().getLanguage();
			// Only a language code starting with "es" is kept, cut to two letters; any other code
			// becomes "en". For example "fr" gives "en", and "es" gives "es".
			if (idioma == null || (idioma != null && (idioma.length() < 2 || !idioma.startsWith("es")))) {
				idioma = "en"; // Usa inglés por defecto
			} else {
				idioma = idioma.substring(0, 2);
			}
			params.put("idioma", idioma);

			// Secure.ANDROID_ID, sent as the device's unique id.
			String id_unico = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
			params.put("id_unico_disp", id_unico);

	    	// Reads ro.serialno through the hidden android.os.SystemProperties class by
	    	// reflection, with "unknown" as the default when the property is absent. Any
	    	// reflection failure is swallowed, leaving serial null, and that null is still passed
	    	// to params.put.
	    	String serial = null;
	    	try {
	    		Class<?> serial_class = Class.forName("android.os.SystemProperties");
	    		Method get = serial_class.getMethod("get", String.class, String.class);
	    		serial = (String) get.invoke(serial_class, "ro.serialno", "unknown");
	    	} catch (Exception e) { }
			params.put("numero_serie", serial);
			
			// Continues the chain: token first, then the account request.
			registerDevice();
			
		}
		
	}
	
	/**
	 * Shows the progress dialog before starting the task, so the user is blocked for the whole
	 * token-plus-request sequence.
	 */
	private void registerDevice() {
		
		progressDialog.show();
		
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... params)
			{
				String regId = "";
				
				// Stores the raw token in the shared field; onPostExecute tests that field rather
				// than the prefixed string this method returns.
				regId = FirebaseInstanceId.getInstance().getToken();
				registrationId = regId;
				regId = getString(R.string.app_gmc_id_registro) + ":" + regId;

				return regId;
			}

			@Override
			protected void onPostExecute(String regId)
			{
				// A token moves on to requestAccounts with the dialog still up; a null or empty
				// token hides the dialog and shows the registration error toast.
				if (!TextUtils.isEmpty(registrationId)) {
					requestAccounts();
				} else {
					progressDialog.hide();
					Toast.makeText(context, getString(R.string.app_gmc_error), Toast.LENGTH_LONG).show();
				}					
			}
		};
		
		task.execute(null, null, null);
		
	}
	
	/**
	 * Re-checks the token because this method reads the shared field directly; without a token it
	 * only hides the dialog.
	 */
	private void requestAccounts() {
		
		if (!TextUtils.isEmpty(registrationId)) {
			params.put("id_dispositivo", registrationId);
		} else {
			progressDialog.hide();
			return;
		}

		// Crea la tarea asíncrona para obtener el resultado del servicio web
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>()
		{
			@SuppressWarnings("deprecation")
			@Override
			protected String doInBackground(Void... params)
			{
				// Every path below leaves output non-null, so onPostExecute can call startsWith on
				// it.
				String output = new String();
				
				try {
					
					// The POST is form-encoded. Redirects are not followed, so a 3xx reply falls
					// through to the generic "-2;" error message below.
					URL url = new URL("https://www.server.example/get_accounts.php");
					HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
					con.setSSLSocketFactory(sslContext.getSocketFactory());
					con.setDoOutput(true);
					con.setInstanceFollowRedirects(false);
					con.setRequestMethod("POST");
					con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					con.setRequestProperty("charset", "utf-8");
					// The length is taken from the same serialized string that is written below,
					// and both String.getBytes and OutputStreamWriter use the platform default
					// charset, so the declared length matches the bytes sent.
					con.setRequestProperty("Content-Length", Integer.toString(AccountsActivity.this.params.toString().getBytes().length));
					con.setUseCaches(false);

					String urlParameters = AccountsActivity.this.params.toString();
					OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream());
					writer.write(urlParameters);
					writer.close();

					con.connect();
					
					int status = con.getResponseCode();
					StringBuilder sb = new StringBuilder();

					// On 200 the body lines are joined without separators, so a reply "abc\ndef"
					// becomes "abcdef". The other statuses are turned into "-2;"-prefixed text so
					// that onPostExecute shows them as a toast.
					if (status == HttpsURLConnection.HTTP_OK) {
					    BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(),"utf-8"));
					    String line = null;
					    while ((line = reader.readLine()) != null) {
					        sb.append(line);
					    }
					    reader.close();
					    output = sb.toString();
					} else if (status == HttpsURLConnection.HTTP_NOT_FOUND) {
						output = "-2;" + "Requested resource not found";
					} else if (status == HttpsURLConnection.HTTP_INTERNAL_ERROR) {
						output = "-2;" + "Something went wrong at server end";
					} else {
						output = "-2;" + "Unexpected Error occcured! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well"; 
					}
					con.disconnect();
					
				} catch (IOException e) {
					e.printStackTrace();
					// The localized server-error string becomes output and is then sorted by its
					// leading characters like any reply.
					output = getString(R.string.error_servidor);
				}

				return output;
			}

			@Override
			protected void onPostExecute(String output)
			{		
				AlertDialog alerta = null;
				AlertDialog.Builder builder = null;

				// Si ocurrió algún error reportado por el servicio web
				if (output.startsWith("-1")) {
					// Reply protocol: a leading "-1" is an error reported by the service. The
					// first three characters are dropped and the rest is shown as HTML in a
					// dialog, so "-1;<b>No</b>" shows a bold "No".
					String mensaje = output.substring(3);
					// Muestra el mensaje de error
					builder = new AlertDialog.Builder(AccountsActivity.this)
					.setTitle(getString(R.string.accounts_obtener_cuentas))
			    	.setMessage(Html.fromHtml(mensaje));
					builder.setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int id) {
			    			dialog.dismiss();
			    		}
			    	});
					alerta = builder.create();
					alerta.show();
				} else if (output.startsWith("-2")) {
					// Muestra el mensaje de error
					String mensaje = output.substring(3);
					// A leading "-2" is a transport error. The text after the first three
					// characters is toasted, so "-2;Requested resource not found" shows "Requested
					// resource not found".
					Toast.makeText(AccountsActivity.this.context, mensaje, Toast.LENGTH_LONG).show();
				} else {
		            // Any other reply is treated as the account list.
		            String errorMessage = null;
					try {
						// Obtiene la lista de cuentas proporcionada por el servicio web
						AccountsActivity.this.accounts = Utils.parseAccounts(output);
					
						// Reemplaza las cuentas de la base de datos por las obtenidas del servicio web
						BackDatabaseHelper.replaceAccounts(AccountsActivity.this.context, accounts);
						// Obtiene la lista de cuentas de la base de datos
						AccountsActivity.this.accounts = BackDatabaseHelper.getAccounts(AccountsActivity.this.context);
					
						// Muestra la lista de cuentas en la pantalla
						showAccounts();

					} catch (JSONException | DatabaseException e) {
						// showAccounts still runs on failure. If parsing failed, the previous
						// accounts (possibly null) are shown. If the database step failed, the
						// freshly parsed list is shown instead of the stored rows.
						errorMessage = e.getMessage();
						showAccounts();
					}
					// Si ocurrió algún error al procesar la lista de cuentas
					if (errorMessage != null) {
						// Muestra el mensaje de error
						builder = new AlertDialog.Builder(AccountsActivity.this)
						.setTitle(getString(R.string.accounts_obtener_cuentas))
				    	.setMessage(errorMessage);
						builder.setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int id) {
				    			dialog.dismiss();
				    		}
				    	});
						alerta = builder.create();
						alerta.show();
					} 
				}
				
				// Reached on all three branches, so the dialog never stays up after a reply.
				progressDialog.hide();
			}
		}; 

		task.execute(null, null, null);
	}

    /**
     * Builds the same params as loadAccounts but leads into the swipe-refresh chain, so the
     * spinner rather than the modal dialog marks the work.
     */
    private void refreshAccounts() {

        if (Utils.isNetworkAvailable(this)) {

            params = new RequestParams();

            // Obtiene el idioma del dispositivo y coloca las iniciales en los parámetros
            String idioma = Locale.getDefault().getLanguage();
            if (idioma == null || (idioma != null && (idioma.length() < 2 || !idioma.startsWith("es")))) {
                idioma = "en"; // Usa inglés por defecto
            } else {
                idioma = idioma.substring(0, 2);
            }
            params.put("idioma", idioma);

            String id_unico = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            params.put("id_unico_disp", id_unico);

            String serial = null;
            try {
                Class<?> serial_class = Class.forName("android.os.SystemProperties");
                Method get = serial_class.getMethod("get", String.class, String.class);
                serial = (String) get.invoke(serial_class, "ro.serialno", "unknown");
            } catch (Exception e) { }
            params.put("numero_serie", serial);

            registerForRefresh();

        }
    }

    private void registerForRefresh() {

        // Turns the spinner on even when it is already spinning from a swipe.
        swipeRefresh.setRefreshing(true);

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                String regId = "";

                regId = FirebaseInstanceId.getInstance().getToken();
                registrationId = regId;
                regId = getString(R.string.app_gmc_id_registro) + ":" + regId;

                return regId;
            }

            @Override
            protected void onPostExecute(String regId)
            {
                // Without a token the spinner stops and the registration error toast is shown;
                // otherwise the spinner keeps running through the request.
                if (!TextUtils.isEmpty(registrationId)) {
                    requestAccountsRefresh();
                } else {
                    swipeRefresh.setRefreshing(false);
                    Toast.makeText(context, getString(R.string.app_gmc_error), Toast.LENGTH_LONG).show();
                }
            }
        };

        task.execute(null, null, null);

    }

    /**
     * Same request and reply handling as requestAccounts; the only difference is that completion
     * and failure stop the swipe spinner instead of hiding the dialog.
     */
    private void requestAccountsRefresh() {

        if (!TextUtils.isEmpty(registrationId)) {
            params.put("id_dispositivo", registrationId);
        } else {
            swipeRefresh.setRefreshing(false);
            return;
        }

        // Crea la tarea asíncrona para obtener el resultado del servicio web
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>()
        {
            @SuppressWarnings("deprecation")
            @Override
            protected String doInBackground(Void... params)
            {
                // Non-null on every path, as onPostExecute relies on.
                String output = new String();

                try {

                    URL url = new URL("https://www.server.example/get_accounts.php");
                    HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                    con.setSSLSocketFactory(sslContext.getSocketFactory());
                    con.setDoOutput(true);
                    // A 3xx reply is not followed and ends in the generic "-2;" message.
                    con.setInstanceFollowRedirects(false);
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    con.setRequestProperty("charset", "utf-8");
                    // The declared length and the written bytes both use the platform default
                    // charset, so they agree.
                    con.setRequestProperty("Content-Length", Integer.toString(AccountsActivity.this.params.toString().getBytes().length));
                    con.setUseCaches(false);

                    String urlParameters = AccountsActivity.this.params.toString();
                    OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream());
                    writer.write(urlParameters);
                    writer.close();

                    con.connect();

                    int status = con.getResponseCode();
                    StringBuilder sb = new StringBuilder();

                    // Only 200 yields a body, joined line by line without newlines; the other
                    // statuses become "-2;" toasts.
                    if (status == HttpsURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(),"utf-8"));
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        reader.close();
                        output = sb.toString();
                    } else if (status == HttpsURLConnection.HTTP_NOT_FOUND) {
                        output = "-2;" + "Requested resource not found";
                    } else if (status == HttpsURLConnection.HTTP_INTERNAL_ERROR) {
                        output = "-2;" + "Something went wrong at server end";
                    } else {
                        output = "-2;" + "Unexpected Error occcured! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well";
                    }
                    con.disconnect();

                } catch (IOException e) {
                    e.printStackTrace();
                    // The localized server-error text is classified by its prefix in onPostExecute
                    // like any reply.
                    output = getString(R.string.error_servidor);
                }

                return output;
            }

            @Override
            protected void onPostExecute(String output)
            {
                AlertDialog alerta = null;
                AlertDialog.Builder builder = null;

                // Si ocurrió algún error reportado por el servicio web
                if (output.startsWith("-1")) {
                    // "-1" means the service reported an error; the text after three characters is
                    // rendered as HTML in a dialog.
                    String mensaje = output.substring(3);
                    // Muestra el mensaje de error
                    builder = new AlertDialog.Builder(AccountsActivity.this)
                            .setTitle(getString(R.string.accounts_obtener_cuentas))
                            .setMessage(Html.fromHtml(mensaje));
                    builder.setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    alerta = builder.create();
                    alerta.show();
                } else if (output.startsWith("-2")) {
                    // Muestra el mensaje de error
                    String mensaje = output.substring(3);
                    // "-2" means a transport error, toasted without its three-character prefix.
                    Toast.makeText(AccountsActivity.this.context, mensaje, Toast.LENGTH_LONG).show();
                } else {
                    String errorMessage = null;
                    try {
                        // Obtiene la lista de cuentas proporcionada por el servicio web
                        AccountsActivity.this.accounts = Utils.parseAccounts(output);

                        // Reemplaza las cuentas de la base de datos por las obtenidas del servicio web
                        BackDatabaseHelper.replaceAccounts(AccountsActivity.this.context, accounts);
                        // Obtiene la lista de cuentas de la base de datos
                        AccountsActivity.this.accounts = BackDatabaseHelper.getAccounts(AccountsActivity.this.context);

                        // Muestra la lista de cuentas en la pantalla
                        showAccounts();

                    } catch (JSONException | DatabaseException e) {
                        // On a parse or database error the list is still redrawn from whatever
                        // accounts currently holds, and the error dialog follows.
                        errorMessage = e.getMessage();
                        showAccounts();
                    }
                    // Si ocurrió algún error al procesar la lista de cuentas
                    if (errorMessage != null) {
                        // Muestra el mensaje de error
                        builder = new AlertDialog.Builder(AccountsActivity.this)
                                .setTitle(getString(R.string.accounts_obtener_cuentas))
                                .setMessage(errorMessage);
                        builder.setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        alerta = builder.create();
                        alerta.show();
                    }
                }

                // Stops the spinner on every branch.
                swipeRefresh.setRefreshing(false);
            }
        };

        task.execute(null, null, null);
    }

    /**
     * Creates a new adapter on every call, and with it new click and scroll listeners, so the list
     * always reflects the current accounts field.
     */
    private void showAccounts() {

		accountList = (ListView) findViewById(R.id.accountList);
		adapter = new AccountListAdapter(this, this.accounts);
		
		accountList.setAdapter(adapter);
		
		accountList.setClickable(true);
		accountList.setLongClickable(true);
		
		accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		    	int cuenta_id = -1;
		    	// Matches the tapped row to an account by its email text. Only the first account
		    	// with that email and a non-null password counts; cuenta_id serves only as a found
		    	// flag.
		    	String cuenta = ((TextView) view.findViewById(R.id.txt_account)).getText().toString();
		    	for (int a = 0; a < accounts.size(); a ++) {
		    		if (accounts.get(a).getEmail().equals(cuenta) && accounts.get(a).getPassword() != null) {
		    			cuenta_id = accounts.get(a).getUserId();
		    			break;
		    		}
		    	}
		    	// When no match is found nothing opens. For example, a row whose account has a
		    	// null password is inert. A match opens UserDataActivity with request code 1, so a
		    	// returning RESULT_FIRST_USER reloads the list.
		    	if (cuenta_id > -1) {
			    	Intent mainIntent = new Intent(AccountsActivity.this, UserDataActivity.class);
			    	mainIntent.putExtra("email", ((TextView) view.findViewById(R.id.txt_account)).getText().toString());
			    	startActivityForResult(mainIntent, 1);
		    	}
		    }
		});
		
		accountList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Solo permite refrescar cuando la lista está en su parte superior
                int topRowVerticalPosition =
                        (view == null || view.getChildCount() == 0) ?
                                0 : accountList.getChildAt(0).getTop();
                // Pull-to-refresh is allowed only when the first visible row's top is at or below
                // the list's top; an empty list counts as at the top. A first row at -40 px
                // disables it.
                swipeRefresh.setEnabled(topRowVerticalPosition >= 0);
            }

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}
        });

	}

	/**
	 * Takes a View so it can serve as a layout click handler; it returns RESULT_FIRST_USER, like
	 * the back key and the home button.
	 */
	public void cancel(View v) {
		this.setResult(RESULT_FIRST_USER);
		finish();
	}

    /**
     * Cleanup runs for every finish call: the ad view is destroyed and the progress dialog is
     * dismissed rather than hidden, so its window goes away with the activity.
     */
    public void finish() {
        super.finish();
        if (adView != null) {
            adView.destroy();
        }
        progressDialog.dismiss();
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	super.onActivityResult(requestCode, resultCode, data);
    	// The user-data, register and link screens are all started with request code 1. A result
    	// of RESULT_FIRST_USER from any of them reloads the accounts from the server.
    	if(requestCode == 1 && resultCode == RESULT_FIRST_USER) {

        	// Offline, only the dialog appears and the list is left as it was.
        	if (Utils.isNetworkAvailable(this)) {
        		loadAccounts();
        	} else {
        		AlertDialog.Builder builder = new AlertDialog.Builder(this)
        		.setTitle(getString(R.string.app_name))
        		.setMessage(getString(R.string.app_dispositivo_no_conectado) + "\n" +
    				getString(R.string.app_requiere_internet) + "\n" +
    				getString(R.string.app_compruebe_conexion));
        		builder.setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
        				dialog.dismiss();
        			}
        		});
        		AlertDialog alerta = builder.create();
        		alerta.show();
        	}
    	}
    }

    /**
     * Skips the default back handling so the result is always RESULT_FIRST_USER before finishing.
     */
    public void onBackPressed() {
        this.setResult(RESULT_FIRST_USER);
        finish();
    }

	/**
	 * Order matters here: context, sslContext and progressDialog must be set before the final
	 * loadAccounts call, and swipeRefresh must be set before any showAccounts call installs its
	 * scroll listener.
	 */
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accounts);
        
        context = getApplicationContext();
        sslContext = Utils.getSslContext(context);
        
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.app_por_favor_espere));
        progressDialog.setCancelable(false);
    	
        toolbar = (Toolbar)findViewById(R.id.toolbar);
		toolbar.setTitle(getString(R.string.accounts_title));
		this.setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
        	actionBar.setDisplayHomeAsUpEnabled(true);
        	actionBar.setHomeButtonEnabled(true);
        	actionBar.setDisplayShowHomeEnabled(true);
        }

        // The two registered devices receive test ads; every other device gets normal ads.
        adView = (AdView) this.findViewById(R.id.accountsAdView);
        AdRequest adRequest = new AdRequest.Builder()
    	.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
    	.addTestDevice("113D5C0FEE258F8211DD15ABFF3C8B74")
    	.build();
        adView.loadAd(adRequest);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.AccountsSRLContainer);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimaryDark);
        // Offline, the spinner started by the swipe is stopped at once and the offline dialog is
        // shown; online, refreshAccounts runs and stops the spinner itself when finished.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                if (Utils.isNetworkAvailable(AccountsActivity.this)) {
                    refreshAccounts();
                } else {
                    swipeRefresh.setRefreshing(false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(AccountsActivity.this)
                            .setTitle(getString(R.string.app_name))
                            .setMessage(getString(R.string.app_dispositivo_no_conectado) + "\n" +
                                    getString(R.string.app_requiere_internet) + "\n" +
                                    getString(R.string.app_compruebe_conexion));
                    builder.setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alerta = builder.create();
                    alerta.show();
                }
            }

        });

        fab = (FloatingActionButton) findViewById(R.id.fab);
        row1 = (RelativeLayout) findViewById(R.id.row_1);
        row2 = (RelativeLayout) findViewById(R.id.row_2);
        sheet = findViewById(R.id.sheet);
        overlay = findViewById(R.id.overlay);

        // The fab handler acts only while the fab is visible, and the overlay and row handlers act
        // only while it is not, so each call runs only in its matching state.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fab.getVisibility() == View.VISIBLE) {
                    com.a.a.a_2.a(fab).a(overlay).b(sheet);
                }
            }
        });

        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fab.getVisibility() != View.VISIBLE) {
                    com.a.a.a_2.a(fab).a(overlay).c(sheet);
                }
            }
        });

        // Both rows first run the same hidden-fab call as the overlay, then open their screen with
        // request code 1, so a returning RESULT_FIRST_USER reloads the list.
        row1.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		if (fab.getVisibility() != View.VISIBLE) {
                    com.a.a.a_2.a(fab).a(overlay).c(sheet);
                }
            	if (Utils.isNetworkAvailable(AccountsActivity.this)) {
    		    	Intent mainIntent = new Intent(AccountsActivity.this, RegisterActivity.class);
    		    	startActivityForResult(mainIntent, 1);
            	} else {
            		AlertDialog.Builder builder = new AlertDialog.Builder(AccountsActivity.this)
            		.setTitle(getString(R.string.app_name))
            		.setMessage(getString(R.string.app_dispositivo_no_conectado) + "\n" +
        				getString(R.string.app_requiere_internet) + "\n" +
        				getString(R.string.app_compruebe_conexion));
            		builder.setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int id) {
            				dialog.dismiss();
            			}
            		});
            		AlertDialog alerta = builder.create();
            		alerta.show();
            	}
        	}
        });
        
        row2.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		if (fab.getVisibility() != View.VISIBLE) {
                    com.a.a.a_2.a(fab).a(overlay).c(sheet);
                }
            	if (Utils.isNetworkAvailable(AccountsActivity.this)) {
    		    	Intent mainIntent = new Intent(AccountsActivity.this, LinkActivity.class);
    		    	startActivityForResult(mainIntent, 1);
            	} else {
            		AlertDialog.Builder builder = new AlertDialog.Builder(AccountsActivity.this)
            		.setTitle(getString(R.string.app_name))
            		.setMessage(getString(R.string.app_dispositivo_no_conectado) + "\n" +
        				getString(R.string.app_requiere_internet) + "\n" +
        				getString(R.string.app_compruebe_conexion));
            		builder.setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int id) {
            				dialog.dismiss();
            			}
            		});
            		AlertDialog alerta = builder.create();
            		alerta.show();
            	}
        	}
        });
        
    	// Initial load. When offline, only a dialog is shown, and the list stays empty until a
    	// swipe refresh or a child screen returns RESULT_FIRST_USER.
    	if (Utils.isNetworkAvailable(this)) {
    		loadAccounts();
    	} else {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this)
    		.setTitle(getString(R.string.app_name))
    		.setMessage(getString(R.string.app_dispositivo_no_conectado) + "\n" +
				getString(R.string.app_requiere_internet) + "\n" +
				getString(R.string.app_compruebe_conexion));
    		builder.setNeutralButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				dialog.dismiss();
    			}
    		});
    		AlertDialog alerta = builder.create();
    		alerta.show();
    	}
        
	}

	/**
	 * The toolbar's up button exits like the back key, with RESULT_FIRST_USER; any other item
	 * falls through to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			this.setResult(RESULT_FIRST_USER);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
