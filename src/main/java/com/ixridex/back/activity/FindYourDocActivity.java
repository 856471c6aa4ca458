/*
 * Shows the signed-in user's document numbers (document id, driving licence, passport) fetched
 * from a server, and runs a documentation search for that user. onResume looks up the local
 * account by the "email" extra and calls loadUserData, which fills the shared requestParams and
 * starts fetchUserData. Pull-to-refresh follows the same path through refreshUserData and
 * fetchUserDataRefresh, and search() starts searchDocumentation. Each background task POSTs
 * requestParams through the SSL context built in onCreate, so onCreate must run first. Replies
 * starting "-1" are server errors shown as HTML, replies starting "-2" are HTTP failures shown as
 * a toast, and anything else is the payload.
 */
package com.ixridex.back.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ixridex.back.R;
import com.ixridex.back.error.DatabaseException;
import com.ixridex.back.database.BackDatabaseHelper;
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

public class FindYourDocActivity extends AppCompatActivity {

    /**
     * The application context, used only for toasts, so a toast does not hold a reference to this
     * activity.
     */
    Context context;
    /**
     * Created in onCreate and not cancelable. loadUserData and searchDocumentation show it, each
     * handleResult hides it, and finish dismisses it.
     */
    ProgressDialog progressDialog;
	/**
	 * Built once in onCreate. Each request installs its socket factory, so no request may start
	 * before onCreate has set it.
	 */
	SSLContext sslContext;
	
	private SwipeRefreshLayout swipeRefresh;
	private ScrollView scrollView;
	
	Toolbar toolbar;
	private AdView adView;
	
	private ImageView userHelpButton;
	private ImageView documentationHelpButton;	

	/**
	 * Shared request body. loadUserData, refreshUserData and search replace it before each
	 * request, and the background task reads this field when it sends, not a copy taken when the
	 * task started.
	 */
	RequestParams requestParams = new RequestParams();
	
	/**
	 * Sent as id_dispositivo by searchDocumentation. The user-data requests do not send it.
	 */
	String deviceId = "";	
	
	/**
	 * Null until a reply is parsed and its local account is found; a failed account lookup sets it
	 * back to null. search() refuses to run while it is null.
	 */
	BackUser userData = null;
	
	/**
	 * Does nothing without a network. onResume checks the network before calling, so the offline
	 * dialog is shown there and not here.
	 */
	private void loadUserData(int userId, String p)
	{		
		if (Utils.isNetworkAvailable(this))
		{
			progressDialog.show();
            requestParams = new RequestParams();
            Locale locale = Locale.getDefault();
            String lang = locale.getLanguage();
            // Only Spanish is passed through; any other language becomes "en". For example "es"
            // stays "es" and "fr" becomes "en".
            if(lang!=null  && lang.length()>=2 && lang.startsWith("es")){
                lang = lang.substring(0, 2);
            } else {
                lang = "en";
            }
            requestParams.put("idioma", lang);
            requestParams.put("id_user", String.valueOf(userId));
			// p carries the password taken from the local account.
			requestParams.put("p", p);
			
			fetchUserData();
		}
	}
	
	/**
	 * Builds the same three parameters as loadUserData, but shows the swipe spinner instead of the
	 * blocking progress dialog.
	 */
	private void refreshUserData(int userId, String p)
	{		
		if (Utils.isNetworkAvailable(this))
		{
			swipeRefresh.setRefreshing(true);
            requestParams = new RequestParams();
            Locale locale = Locale.getDefault();
            String lang = locale.getLanguage();
            if(lang!=null  && lang.length()>=2 && lang.startsWith("es")){
                lang = lang.substring(0, 2);
            } else {
                lang = "en";
            }
            requestParams.put("idioma", lang);
            requestParams.put("id_user", String.valueOf(userId));
			requestParams.put("p", p);
			
			fetchUserDataRefresh();
		}
	}
	
	/**
	 * The reply is read on a background thread and handled on the UI thread by handleResult.
	 * Transport outcomes are folded into the same string protocol the server uses, so handleResult
	 * sees a single string either way.
	 */
	private void fetchUserData()
	{
		new AsyncTask<Void, Void, String>()
				{
					@Override
					protected String doInBackground(Void ... params) 
					{
						String resultado = new String();
						
						try{
							URL url = new URL("https://www.service.example/get_user_data.php");
							HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
							// Needs sslContext from onCreate; a null context here throws instead
							// of falling back to the default factory.
							con.setSSLSocketFactory(sslContext.getSocketFactory());
							con.setDoOutput(true);
							// Redirects are not followed, so a 3xx status reaches the last else
							// branch and becomes the generic "-2;" message.
							con.setInstanceFollowRedirects(false);
							con.setRequestMethod("POST");
							con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
							con.setRequestProperty("charset", "utf-8");
							// The length is the byte count of the same encoded string that is
							// written below, in the platform default charset used by both calls.
							con.setRequestProperty("Content-Length",  Integer.toString(requestParams.toString().getBytes().length) );
							con.setUseCaches(false);	
	
							String body = requestParams.toString();
																						
							// getOutputStream opens the connection, so the later connect() call
							// has no further effect.
							OutputStreamWriter wr= new OutputStreamWriter(con.getOutputStream());							
				            wr.write(body);
				            wr.close();	

				            con.connect();

							int responseCode = con.getResponseCode();
				            
				            StringBuilder stringBuilder = new StringBuilder();
				            if(responseCode == HttpsURLConnection.HTTP_OK){
				            	
				            	BufferedReader responseStream = new BufferedReader(new InputStreamReader(con.getInputStream(),"utf-8"));
				            	String line = "";
				            	// readLine strips line terminators, so a multi-line reply is
				            	// joined into one string; "a\nb" becomes "ab".
				            	while((line = responseStream.readLine()) != null){
				            		stringBuilder.append(line);
				            	}				            
				            	responseStream.close();
				            	resultado = stringBuilder.toString();
	
				            } else if (responseCode == HttpsURLConnection.HTTP_NOT_FOUND){
				            	
				            	resultado = "-2;"+"Requested resource not found";
				            	
				            } else if (responseCode == HttpsURLConnection.HTTP_INTERNAL_ERROR){
				            	
				            	resultado = "-2;"+"Something went wrong at server end";
				            } else {
				            	
				            	resultado = "-2;"+"Unexpected Error occcured! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well";
				            }
				            
				            // Reached only when no IOException was thrown.
				            con.disconnect();
				            
						} catch (IOException e) 
						{
							e.printStackTrace();
							
							// No "-2;" prefix is added here: the text carries its own, so
							// handleResult shows it as a transport failure.
							resultado = getString(R.string.error_servidor);
						}
						
						return resultado;
					}

					@Override
					protected void onPostExecute(String s) 
					{
						handleResult(s);
					}

					protected void handleResult(String s) 
					{
						// The prefix decides the branch. "-1" is an error reported by the server,
						// "-2" is an HTTP status failure built above, and any other text is parsed
						// as user data.
						if(s.startsWith("-1"))
						{
							String error = s.substring(3); // "-1;"
							new AlertDialog.Builder(FindYourDocActivity.this)
							.setTitle(getString(R.string.user_data_title))
							.setMessage(Html.fromHtml(error)) // Set Html formatted message to our AlertDialog
							.setNeutralButton(getString(R.string.app_button_cerrar),new DialogInterface.OnClickListener() 
							{
									public void onClick(DialogInterface dialog, int which) 
									{												
										dialog.dismiss();
									}
							}).create().show();
						}
						else if (s.startsWith("-2"))
						{
							// Drops the three characters "-2;", so "-2;Requested resource not
							// found" toasts "Requested resource not found".
							String error = s.substring(3);
							
							Toast.makeText(context, error, Toast.LENGTH_LONG).show();
						} else  {
							
							String error = null;
							
							try {
								
								// A malformed reply throws JSONException here, which skips the
								// field filling below and reaches the catch.
								userData = Utils.parseUserData(getResources(), s);
								
								Account accountDB = null;
								// The server reply carries no password or active flag; both are
								// copied from the local account matched by user id. A database
								// failure discards the whole reply and leads to the error dialog
								// below.
								try {
									accountDB = BackDatabaseHelper.getAccount(getApplicationContext(), userData.getUserId());
				        	    	userData.setPassword(accountDB.getPassword());
				        	    	userData.setActive(accountDB.isActive());
								} catch (DatabaseException e) {
									e.printStackTrace();
									
									userData = null;
								}				
								
								if (userData != null)
								{
									EditText editText;
									editText = (EditText) FindYourDocActivity.this.findViewById(R.id.editTextDNI);
									
									// Both a Java null and the literal text "null" count as
									// missing. In that case the field keeps what it held, so a
									// reload does not clear a value the server no longer sends.
									if (!(userData.getDocumentId() == null || userData.getDocumentId().equals("null"))){
										editText.setText(userData.getDocumentId());
									}
									
									editText = (EditText) FindYourDocActivity.this.findViewById(R.id.editTextCarneConducir);
									if (!(userData.getDrivingLicense() == null || userData.getDrivingLicense().equals("null"))){
										editText.setText(userData.getDrivingLicense());
									}
									
									editText = (EditText) FindYourDocActivity.this.findViewById(R.id.editTextPasaporte);
									if (!(userData.getPassport() == null || userData.getPassport().equals("null"))){
										editText.setText(userData.getPassport());
									}
								} else {
									error = getString(R.string.user_data_error_obtener_datos_usuario);
								}
							} catch (JSONException e) {
								
								// A parse failure shows the exception message, and closing that
								// dialog finishes the screen with RESULT_FIRST_USER, like a failed
								// account lookup.
								error = e.getMessage();
							}
							
							// Error is set only by a failed account lookup or a parse failure. The
							// screen stays open until the user closes this dialog.
							if (error != null)
							{
								new AlertDialog.Builder(FindYourDocActivity.this)
								.setTitle(getString(R.string.find_documentation_title))
								.setMessage(error)
								.setNeutralButton(getString(R.string.app_button_cerrar),new DialogInterface.OnClickListener() 
								{
										public void onClick(DialogInterface dialog, int which) 
										{												
											dialog.dismiss();
											setResult(RESULT_FIRST_USER);
											finish();
										}
								}).create().show();
							}
						}
						
						// Runs after every branch, including "-1" and "-2", so the progress dialog
						// never stays up after a reply. hide keeps the dialog for reuse; finish
						// dismisses it.
						progressDialog.hide();
					}
				}.execute(null, null, null);
	}
	
	/**
	 * Sends the same request and handles the reply the same way as fetchUserData; only the last
	 * step differs. The two copies share no code, so a change to the reply protocol has to be made
	 * in both.
	 */
	private void fetchUserDataRefresh()
	{
		new AsyncTask<Void, Void, String>()
				{
					@Override
					protected String doInBackground(Void ... params) 
					{
						String resultado = new String();
						
						try{
							URL url = new URL("https://www.service.example/get_user_data.php");
							HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
							con.setSSLSocketFactory(sslContext.getSocketFactory());
							con.setDoOutput(true);
							con.setInstanceFollowRedirects(false);
							con.setRequestMethod("POST");
							con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
							con.setRequestProperty("charset", "utf-8");
							con.setRequestProperty("Content-Length",  Integer.toString(requestParams.toString().getBytes().length) );
							con.setUseCaches(false);	
	
							String body = requestParams.toString();
																						
							OutputStreamWriter wr= new OutputStreamWriter(con.getOutputStream());							
				            wr.write(body);
				            wr.close();	

				            con.connect();

							int responseCode = con.getResponseCode();
				            
				            StringBuilder stringBuilder = new StringBuilder();
				            if(responseCode == HttpsURLConnection.HTTP_OK){
				            	
				            	BufferedReader responseStream = new BufferedReader(new InputStreamReader(con.getInputStream(),"utf-8"));
				            	String line = "";
				            	while((line = responseStream.readLine()) != null){
				            		stringBuilder.append(line);
				            	}				            
				            	responseStream.close();
				            	resultado = stringBuilder.toString();
	
				            } else if (responseCode == HttpsURLConnection.HTTP_NOT_FOUND){
				            	
				            	resultado = "-2;"+"Requested resource not found";
				            	
				            } else if (responseCode == HttpsURLConnection.HTTP_INTERNAL_ERROR){
				            	
				            	resultado = "-2;"+"Something went wrong at server end";
				            } else {
				            	
				            	resultado = "-2;"+"Unexpected Error occcured! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well";
				            }
				            
				            con.disconnect();
				            
						} catch (IOException e) 
						{
							e.printStackTrace();
							
							resultado = getString(R.string.error_servidor);
						}
						
						return resultado;
					}

					@Override
					protected void onPostExecute(String s) 
					{
						handleResult(s);
					}

					protected void handleResult(String s) 
					{
						if(s.startsWith("-1"))
						{
							String error = s.substring(3); // "-1;"
							new AlertDialog.Builder(FindYourDocActivity.this)
							.setTitle(getString(R.string.user_data_title))
							.setMessage(Html.fromHtml(error)) // Set Html formatted message to our AlertDialog
							.setNeutralButton(getString(R.string.app_button_cerrar),new DialogInterface.OnClickListener() 
							{
									public void onClick(DialogInterface dialog, int which) 
									{												
										dialog.dismiss();
									}
							}).create().show();
						}
						else if (s.startsWith("-2"))
						{
							String error = s.substring(3);
							
							Toast.makeText(context, error, Toast.LENGTH_LONG).show();
						} else  {
							
							String error = null;
							
							try {
								
								userData = Utils.parseUserData(getResources(), s);
								
								Account accountDB = null;
								try {
									accountDB = BackDatabaseHelper.getAccount(getApplicationContext(), userData.getUserId());
				        	    	userData.setPassword(accountDB.getPassword());
				        	    	userData.setActive(accountDB.isActive());
								} catch (DatabaseException e) {
									e.printStackTrace();
									
									userData = null;
								}				
								
								if (userData != null)
								{
									EditText editText;
									editText = (EditText) FindYourDocActivity.this.findViewById(R.id.editTextDNI);
									
									if (!(userData.getDocumentId() == null || userData.getDocumentId().equals("null"))){
										editText.setText(userData.getDocumentId());
									}
									
									editText = (EditText) FindYourDocActivity.this.findViewById(R.id.editTextCarneConducir);
									if (!(userData.getDrivingLicense() == null || userData.getDrivingLicense().equals("null"))){
										editText.setText(userData.getDrivingLicense());
									}
									
									editText = (EditText) FindYourDocActivity.this.findViewById(R.id.editTextPasaporte);
									if (!(userData.getPassport() == null || userData.getPassport().equals("null"))){
										editText.setText(userData.getPassport());
									}
								} else {
									error = getString(R.string.user_data_error_obtener_datos_usuario);
								}
							} catch (JSONException e) {
								
								error = e.getMessage();
							}
							
							if (error != null)
							{
								new AlertDialog.Builder(FindYourDocActivity.this)
								.setTitle(getString(R.string.find_documentation_title))
								.setMessage(error)
								.setNeutralButton(getString(R.string.app_button_cerrar),new DialogInterface.OnClickListener() 
								{
										public void onClick(DialogInterface dialog, int which) 
										{												
											dialog.dismiss();
											setResult(RESULT_FIRST_USER);
											finish();
										}
								}).create().show();
							}
						}
						
						// Clears the spinner on every outcome, including error replies.
						swipeRefresh.setRefreshing(false);
					}
				}.execute(null, null, null);
	}
	
	/**
	 * Expects search() to have just filled requestParams with idioma, id_user and p; this adds
	 * id_dispositivo to that same object before the task reads it.
	 */
	private void searchDocumentation()
	{		
		progressDialog.show();
		// The device id is added on the UI thread before execute, so the background thread sees
		// the complete parameter set.
		requestParams.put("id_dispositivo", deviceId);
		new AsyncTask<Void, Void, String>()
				{
					@Override
					protected String doInBackground(Void ... params) 
					{
						String resultado = new String();
						
						try{
							URL url = new URL("https://www.service.example/search_documentation.php");
							HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
							con.setSSLSocketFactory(sslContext.getSocketFactory());
							con.setDoOutput(true);
							con.setInstanceFollowRedirects(false);
							con.setRequestMethod("POST");
							con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
							con.setRequestProperty("charset", "utf-8");
							con.setRequestProperty("Content-Length",  Integer.toString(requestParams.toString().getBytes().length) );
							con.setUseCaches(false);	
	
							String body = requestParams.toString();
																						
							OutputStreamWriter wr= new OutputStreamWriter(con.getOutputStream());							
				            wr.write(body);
				            wr.close();	

				            con.connect();

							int responseCode = con.getResponseCode();
				            
				            StringBuilder stringBuilder = new StringBuilder();
				            if(responseCode == HttpsURLConnection.HTTP_OK){
				            	
				            	BufferedReader responseStream = new BufferedReader(new InputStreamReader(con.getInputStream(),"utf-8"));
				            	String line = "";
				            	while((line = responseStream.readLine()) != null){
				            		stringBuilder.append(line);
				            	}				            
				            	responseStream.close();
				            	resultado = stringBuilder.toString();
	
				            } else if (responseCode == HttpsURLConnection.HTTP_NOT_FOUND){
				            	
				            	resultado = "-2;"+"Requested resource not found";
				            	
				            } else if (responseCode == HttpsURLConnection.HTTP_INTERNAL_ERROR){
				            	
				            	resultado = "-2;"+"Something went wrong at server end";
				            } else {
				            	
				            	resultado = "-2;"+"Unexpected Error occcured! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well";
				            }
				            
				            con.disconnect();
				            
						} catch (IOException e) 
						{
							e.printStackTrace();
							
							resultado = getString(R.string.error_servidor);
						}
						
						return resultado;
					}

					@Override
					protected void onPostExecute(String s) 
					{
						handleResult(s);
					}

					protected void handleResult(String s) 
					{
						// The same prefix protocol as the user-data fetches, but with the
						// documentation title on the error dialog.
						if(s.startsWith("-1"))
						{
							String error = s.substring(3); // "-1;"
							new AlertDialog.Builder(FindYourDocActivity.this)
							.setTitle(getString(R.string.find_documentation_title))
							.setMessage(Html.fromHtml(error)) // Set Html formatted message to our AlertDialog
							.setNeutralButton(getString(R.string.app_button_cerrar),new DialogInterface.OnClickListener() 
							{
									public void onClick(DialogInterface dialog, int which) 
									{												
										dialog.dismiss();
									}
							}).create().show();
						}
						else if (s.startsWith("-2"))
						{
							String error = s.substring(3);
							
							Toast.makeText(context, error, Toast.LENGTH_LONG).show();
						} else  {
							
							// A successful reply is not parsed. The whole text is the search
							// result and is rendered as HTML in a dialog.
							new AlertDialog.Builder(FindYourDocActivity.this)
							.setTitle(getString(R.string.find_documentation_title))
							.setMessage(Html.fromHtml(s))
							.setNeutralButton(getString(R.string.app_button_cerrar),new DialogInterface.OnClickListener() 
							{
									public void onClick(DialogInterface dialog, int which) 
									{												
										dialog.dismiss();
									}
							}).create().show();
						}
						
						// Hides the progress dialog after any of the three outcomes.
						progressDialog.hide();
					}
				}.execute(null, null, null);
	}
	
	/**
	 * Takes a View, as a click handler does, and closes the screen without setting a result. The
	 * result stays as set before, which is RESULT_CANCELED unless an error dialog set
	 * RESULT_FIRST_USER.
	 */
	public void cancel(View v)
	{
		finish();
	}
	
	/**
	 * Back, the toolbar home button, cancel and every error dialog end here, so the ad is
	 * destroyed and the progress dialog dismissed on each exit.
	 */
	@Override
	public void finish()
	{
		super.finish();
		if (adView != null)
			adView.destroy();
		// progressDialog is created in onCreate, so this relies on onCreate having run.
		progressDialog.dismiss();
	}
	
	@Override
	public void onBackPressed(){
		// Routes the back key through the overridden finish, so the same cleanup happens.
		finish();
	}
	
	/**
	 * Builds the SSL context and progress dialog that later requests need. onResume, which runs
	 * after this, starts the first fetch.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_documentation);
		
	    context = this.getApplicationContext();
	    		        		        
	    sslContext = Utils.getSslContext(context);
        
	    progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.app_por_favor_espere));
        // The user cannot dismiss it while a request runs; only handleResult or finish removes it.
        progressDialog.setCancelable(false);
                
        swipeRefresh = (SwipeRefreshLayout) this.findViewById(R.id.userDataSRLContainer);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimaryDark);
        // Repeats onResume's account lookup but reloads through refreshUserData, so the data is
        // shown with the swipe spinner and without the blocking dialog.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
    	        AlertDialog.Builder builder = null;
    			        	        
                if(Utils.isNetworkAvailable(FindYourDocActivity.this))
                {
                	Account account = null;
                	
        			Bundle extras = getIntent().getExtras();	
            	    
            	    // Without an email extra the refresh returns without starting a request.
            	    String email = extras.getString("email");
            	    
            	    if (email == null)
            	    {
            	    	return;
            	    }
            	    
            	    TextView tv = (TextView) FindYourDocActivity.this.findViewById(R.id.textViewUsuario);
            	    tv.setText(email);
            	    
                	try {
        				// A DatabaseException is only logged and leaves account null, which leads
        				// to the error dialog below.
        				account = BackDatabaseHelper.getAccountByEmail(getApplicationContext(), email);
        			} catch (DatabaseException e) 
            		{
        				e.printStackTrace();
        			}
                    
                    if (account != null)
                    {    	
                        // The stored password goes to the server as the p parameter.
                        refreshUserData(account.getUserId(), account.getPassword());
                    } else {
                    
	    					builder = new AlertDialog.Builder(FindYourDocActivity.this)
	        			    .setTitle(getString(R.string.user_data_title))
	        			    .setMessage(getString(R.string.user_data_error_obtener_datos_usuario))
	        			    .setNeutralButton(getString(R.string.app_button_cerrar),new DialogInterface.OnClickListener() 
	        			     {
	        			         public void onClick(DialogInterface dialog, int which) 
	        			         {	
	        			        	 	dialog.dismiss();
	        			        	 	// No local account for this email ends the screen with
	        			        	 	// RESULT_FIRST_USER once the dialog is closed.
	        			        	 	setResult(RESULT_FIRST_USER);
	        		    			 	finish();
	        			         }
	        			     });
	    					
	    					builder.show();
                    }
                }else{	    			
                		// No request is started offline, so the spinner that the pull started is
                		// stopped here.
                		swipeRefresh.setRefreshing(false);
			         	builder = new AlertDialog.Builder(FindYourDocActivity.this)
			             .setTitle(getString(R.string.app_name))
			             .setMessage(getString(R.string.app_dispositivo_no_conectado)+"\n"+getString(R.string.app_requiere_internet)+"\n"+getString(R.string.app_compruebe_conexion));
			            
	    			 	builder.setNeutralButton(getString(R.string.app_button_cerrar),new DialogInterface.OnClickListener() 
	    			 					        {
	    					public void onClick(DialogInterface dialog, int which) 
	    						        	{
	    								        dialog.dismiss();
	    					                }
					       					 })
					       					 .create();
						
						builder.show();    			
	    		}
            }
        });
        
        scrollView = (ScrollView) this.findViewById(R.id.scrollViewFindDoc);
        // Pull-to-refresh is enabled only while the scroll view is at its top. At scrollY 0 a pull
        // refreshes; at scrollY 120 the same gesture scrolls the content instead.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if(scrollView.getScrollY() == 0){
                    swipeRefresh.setEnabled(true);
                }else{
                    swipeRefresh.setEnabled(false);
                }

            }
        });

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.find_documentation_title));
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // Shows the up arrow, whose android.R.id.home click onOptionsItemSelected turns into
            // finish.
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
        
        adView = (AdView)this.findViewById(R.id.userDataAdView);

        // The ad request is built with two registered test devices and loaded into adView, which
        // finish destroys.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addTestDevice("113D5C0FEE258F8211DD15ABFF3C8B74").build();
        // Start loading the ad in the background.
        adView.loadAd(adRequest);

        userHelpButton = (ImageView)this.findViewById(R.id.imgAyudaUsuario);
        userHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Managed dialog id 0 is the user help text and id 1 is the documentation help
                // text; onCreateDialog maps each id to its text.
                FindYourDocActivity.this.showDialog(0);
            }
        });

        documentationHelpButton = (ImageView)this.findViewById(R.id.imgAyudaDocumentacion);
        documentationHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FindYourDocActivity.this.showDialog(1);
            }
        });
	}
	
	/**
	 * Builds the help dialog for ids 0 and 1 and returns null for any other id. Closing it calls
	 * removeDialog, so the next showDialog builds it again instead of reusing a cached instance.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        LayoutInflater li;
        View layout;
        String text;
        TextView tv;
        Button btn;

        switch (id) {
            case 0:
                text = getString(R.string.ayudaUsuario);
                break;
            case 1:
                text = getString(R.string.ayudaDocumentacion);
                break;
            default:
                return null;
        }

        // The screen width is read to size the dialog; on a 1080-pixel-wide display the dialog is
        // 1030 pixels wide.
        Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);

        // Copied to a final local so the listeners below can remove this dialog by its id.
        final int dialogId = id;
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        li = LayoutInflater.from(this);
        layout = li.inflate(R.layout.message_help, null);

        tv = (TextView)layout.findViewById(R.id.MH_texto);
        tv.setText(text);

        dialog.setContentView(layout);
        dialog.setCancelable(true);

        btn = (Button)layout.findViewById(R.id.MH_cerrar);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                removeDialog(dialogId);
            }
        });
        // Back or a touch outside cancels the dialog, and cancelling does the same cleanup as the
        // close button.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                removeDialog(dialogId);
            }
        });

        Window window = dialog.getWindow();
        window.setLayout(size.x - 50, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        window.setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;

    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch(id){
            // The toolbar's up arrow closes the screen through finish.
            case android.R.id.home:
                finish();
                break;
        }

        // The item is still passed to the superclass after home is handled.
        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Runs on every return to the screen, so the user data is reloaded each time, not only on
	 * first start. An account missing from the local database closes the screen with
	 * RESULT_FIRST_USER.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
    	
	    AlertDialog.Builder builder = null;
		        	        
        if(Utils.isNetworkAvailable(this))
        {
        	Account account = null;
        	
			Bundle extras = getIntent().getExtras();	
    	    
    	    // The email extra is required; when it is missing, the method returns without loading
    	    // data or showing a dialog.
    	    String email = extras.getString("email");
    	    
    	    if (email == null)
    	    {
    	    	return;
    	    }
    	    
    	    TextView tv = (TextView) this.findViewById(R.id.textViewUsuario);
    	    tv.setText(email);
    	    
        	try {
				// A database failure is only logged, so it takes the same path as an unknown
				// email.
				account = BackDatabaseHelper.getAccountByEmail(getApplicationContext(), email);
			} catch (DatabaseException e) 
    		{
				e.printStackTrace();
			}
            
            if(account != null)
            {    	
                // The local account supplies both the user id and the password sent as p.
                loadUserData(account.getUserId(), account.getPassword());
            } else {
            
				builder = new AlertDialog.Builder(this)
			    .setTitle(getString(R.string.find_documentation_title))
			    .setMessage(getString(R.string.user_data_error_obtener_datos_usuario))
			    .setNeutralButton(getString(R.string.app_button_cerrar),new DialogInterface.OnClickListener() 
			     {
			         public void onClick(DialogInterface dialog, int which) 
			         {	
			        	 	dialog.dismiss();
			        	 	setResult(RESULT_FIRST_USER);
		    			 	finish();
			         }
			     });
				
				builder.show();
            }
        }else{	    			
         	// The offline dialog only informs the user; unlike the missing-account dialog it
         	// leaves the screen open.
         	builder = new AlertDialog.Builder(this)
             .setTitle(getString(R.string.app_name))
             .setMessage(getString(R.string.app_dispositivo_no_conectado)+"\n"+getString(R.string.app_requiere_internet)+"\n"+getString(R.string.app_compruebe_conexion));
            
			 	builder.setNeutralButton(getString(R.string.app_button_cerrar),new DialogInterface.OnClickListener() 
			 					        {
					public void onClick(DialogInterface dialog, int which) 
						        	{
							        dialog.dismiss();
				                }
				       					 })
				       					 .create();
				
				builder.show();    			
		}
	}
		
	/**
	 * Needs userData from a completed fetch, because the user id and password are read from it.
	 * Before the first successful load it is null, and the search is refused.
	 */
	public void search(View v)
	{
		// An empty string means no problem was found; any text is shown as a toast instead of
		// searching.
		String error = "";
		if (userData == null)
			error = getString(R.string.user_data_error_obtener_datos_usuario);
		
		if (error.length() != 0)
		{
			Toast.makeText(context, error, Toast.LENGTH_LONG).show();
		} else {
			
	        if(Utils.isNetworkAvailable(this))
	        {
	            // This password was copied from the local account when the user data was loaded,
	            // because the server reply does not carry one.
	            String password = userData.getPassword();
	            int userId = userData.getUserId();
	            // A fresh parameter object replaces the one from the last fetch, so
	            // searchDocumentation adds id_dispositivo to a clean set.
	            requestParams = new RequestParams();
	            Locale locale = Locale.getDefault();
	            String lang = locale.getLanguage();
	            if(lang!=null  && lang.length()>=2 && lang.startsWith("es")){
	                lang = lang.substring(0, 2);
	            } else {
	                lang = "en";
	            }
	            requestParams.put("idioma", lang);
	            requestParams.put("id_user", String.valueOf(userId));
	            requestParams.put("p", password);
	            
				searchDocumentation();
	        }else{	    			
	    		 new AlertDialog.Builder(this)
	             .setTitle(getString(R.string.app_name))
	             .setMessage(getString(R.string.app_dispositivo_no_conectado)+"\n"+getString(R.string.app_requiere_internet)+"\n"+getString(R.string.app_compruebe_conexion))
	             .setNeutralButton(getString(R.string.app_button_cerrar),new DialogInterface.OnClickListener() 
	             {
	                     public void onClick(DialogInterface dialog, int which) 
	                     {                                            
	                             dialog.dismiss();
	                     }
	             }).create().show();		    		
	    	}
		}
	}
}
