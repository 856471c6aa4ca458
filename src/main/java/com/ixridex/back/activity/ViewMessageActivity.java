package com.ixridex.back.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixridex.back.R;
import com.ixridex.back.notification.Notifications;
import com.ixridex.back.database.BackDatabaseHelper;
import com.ixridex.back.error.DatabaseException;
import com.ixridex.back.model.Account;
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

public class ViewMessageActivity extends AppCompatActivity {
	
	//variable de la clase
	private AdView adView;
	ProgressDialog progressDialog;
	SSLContext sslContext;
	String deviceToken = "";
	RequestParams params = new RequestParams();
	Context context;
	Account user = null;
	int messageId = -1;
	Toolbar toolbar;
	
	//Datos que vienen por intent
	String senderId = null;
	String backId = null;
	
	//**********************************************************************************************
	private void markMessageAsRead() {

		progressDialog.show();
		
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... arg0) {
				return postUpdate(null);
			}
			@Override
			protected void onPostExecute(String result) {
				onUpdateDone(result);
			}

			private String postUpdate(Void ... v) {
				String res = "-2;Requested resource not found";
				try {
					URL url = new URL("https://www.service.example/update_message.php");

					HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
					con.setSSLSocketFactory(sslContext.getSocketFactory());

					//add reuqest header
					con.setDoOutput(true);
					con.setInstanceFollowRedirects(false);
					con.setRequestMethod("POST");
					con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					con.setRequestProperty("charset", "utf-8");
					con.setRequestProperty("Content-Length", Integer.toString(params.toString().getBytes().length));
					con.setUseCaches(false);

					String body = params.toString();

					OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
					wr.write(body);
					wr.close();

					con.connect();
					
					int responseCode = con.getResponseCode();
					StringBuilder response = new StringBuilder();

					if(responseCode == HttpsURLConnection.HTTP_OK){
						BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
						String l = "";

						while((l = in.readLine()) != null) {
							response.append(l);
						}
						in.close();
						res = response.toString();

					}else if(responseCode == HttpsURLConnection.HTTP_NOT_FOUND){
						res = "-2;Requested resource not found";

					} else if(responseCode == HttpsURLConnection.HTTP_INTERNAL_ERROR){	
						res = "-2;Something went wrong at server end";

					}else{
						res = "-2;Unexpected Error occcured! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well";
					}
					con.disconnect();
										
				} catch (IOException e) {
					e.printStackTrace();
					res = getString(R.string.error_servidor);
				}
				return res;
			}
		
			private void onUpdateDone(String response) {
				collectDeviceInfo();  	
				progressDialog.hide();
			}

		}.execute(null, null, null);
    }
	//**********************************************************************************************
	
	//**********************************************************************************************
    private void collectDeviceInfo(){
    	if(Utils.isNetworkAvailable(this)){	
			//Parámetros enviados por el cuerpo de la petición
			params = new RequestParams();
			String language = Locale.getDefault().getLanguage();
			if(!(language == null || language.length() < 2 || !language.startsWith("es"))){
				language = language.substring(0, 2);
			}else{
				language = "en";
			}
				
			params.put("idioma", language);
				
			String id_unico_disp = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
			params.put("id_unico_disp", id_unico_disp);
				
			String numero_serie = null;
			try{
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class, String.class);
				numero_serie = (String)(get.invoke( c, "ro.serialno", "unknown" ));	
			}catch(Exception e){
			}
				
			params.put("numero_serie", numero_serie);
			
			fetchPushToken();			
		}
    }

    private void fetchPushToken(){
    	new AsyncTask<Void, Void, String>() {
    		@Override
    		protected String doInBackground(Void... arg0) {
    			return fetchToken(null);
    		}
    		@Override
    		protected void onPostExecute(String result) {
    			onTokenFetched(result);
    		}
    	    
    		private String fetchToken(Void... params) {
    			deviceToken = FirebaseInstanceId.getInstance().getToken();
    			return getString(R.string.app_gmc_id_registro) + ":" + deviceToken;
    		}

    		private void onTokenFetched(String result) {
    			if(!TextUtils.isEmpty(deviceToken)) {
    				fetchUnreadMessages();			
    			}else{
    				Toast.makeText(getApplicationContext(), getString(R.string.app_gmc_error), Toast.LENGTH_LONG).show();
    			}
    		}

    	}.execute(null, null, null);
    }
    
    private void fetchUnreadMessages(){
    	if(TextUtils.isEmpty(deviceToken)) {
    		return;
    	}
    	
    	params.put("id_dispositivo", deviceToken);

    	new AsyncTask<Void, Void, String>() {
    		@Override
    		protected String doInBackground(Void... arg0) {
    			return postRequest(null);
    		}
    		@Override
    		protected void onPostExecute(String result) {
    			onMessagesFetched(result);				

    		}
    		
    		private String postRequest(Void... params) {
    			String myurl = "https://www.service.example/get_unread_messages_by_device.php";
    			String res = ""; 

    			try {
    				URL url = new URL(myurl);

    				HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
    				con.setSSLSocketFactory(sslContext.getSocketFactory());

    				//add reuqest header
    				con.setDoOutput(true);
    				con.setInstanceFollowRedirects(false);
    				con.setRequestMethod("POST");
    				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    				con.setRequestProperty("charset", "utf-8");
    				con.setRequestProperty("Content-Length", Integer.toString(ViewMessageActivity.this.params.toString().getBytes().length));
    				con.setUseCaches(false);

    				String body = ViewMessageActivity.this.params.toString();

    				OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
    				wr.write(body);
    				wr.close();

    				con.connect();
    				
    				int responseCode = con.getResponseCode();
    				StringBuilder response = new StringBuilder();

    				if(responseCode == HttpURLConnection.HTTP_OK){
    					BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
    					String l = "";

    					while((l = in.readLine()) != null) {
    						response.append(l);
    					}
    					in.close();
    					res = response.toString();

    				}else if(responseCode == HttpURLConnection.HTTP_NOT_FOUND){
    					res = "-2;Requested resource not found";

    				}else if(responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR){	
    					res = "-2;Something went wrong at server end";

    				}else{
    					res = "-2;Unexpected Error occcured! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well";
    				}
    				con.disconnect();

    			} catch (IOException e) {
    				e.printStackTrace();
    				res = getString(R.string.error_servidor);
    			}

    			return res;
    		}
    		
			private void onMessagesFetched(String result) {
				if(result.startsWith("-1") || result.startsWith("-2")){
					result = result.substring(3);
					Toast.makeText(context, Html.fromHtml(result), Toast.LENGTH_LONG).show();							

				}else {
					try {
						int newMessages = Integer.valueOf(result);
						Notifications.showUnreadMessages(getApplicationContext(), newMessages);
						
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}

    	}.execute(null, null, null);
    }
    //**********************************************************************************************

	@Override
    public void finish(){
		super.finish();
        if (adView != null) {
            adView.destroy();
        }
		progressDialog.dismiss();
	}
	
    /**
     * Called when the user presses the back button.
     */
	@Override
    public void onBackPressed() {   
		setResult(RESULT_FIRST_USER);
        finish();
    }
	
	/** *******************************************************************************************************
     * Called when the activity is first created. You should initialize the activity (e.g. create views
     * and populate lists here). The method is passed a Bundle object containing the activity's previous
     * state if that state was captured.
     * 
     * @param savedInstanceState
     *            The state of the UI components of the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.message);
        
        context = getApplicationContext();
		
        sslContext = Utils.getSslContext(context);
        
        //**********************************************************************************************************
		progressDialog = new ProgressDialog(this);  
		progressDialog.setMessage(getString(R.string.app_por_favor_espere));
		progressDialog.setCancelable(false);
		//**********************************************************************************************************

        Bundle message = this.getIntent().getExtras();
	
		if (message.getInt("idMessage")!=-1 && message.getInt("idMessage")!=0) {//Si es un mensaje recibido
			messageId = message.getInt("idMessage");
		}

        // Se obtienen algunas referencias.
        EditText editTextFecha = (EditText)findViewById(R.id.editTextFecha);
        
        if (message.getString("date")!=null) {
        	editTextFecha.setText(message.getString("date"));
        }

        editTextFecha.setEnabled(false);
        
        EditText editTextDestinatario = (EditText) findViewById(R.id.editTextDestinatario);
        
        if (message.getString("receiver")!=null) {
        	String receiver = message.getString("receiver");
        	editTextDestinatario.setText(receiver);
        	
        	try{
				user = BackDatabaseHelper.getAccountByEmail(getApplicationContext(),receiver);
				if(user != null){
					params = new RequestParams();
					String language = Locale.getDefault().getLanguage();
					if(!(language == null || language.length() < 2 || !language.startsWith("es"))){
						language = language.substring(0, 2);
					}else{
						language = "en";
					}
						
					params.put("idioma", language);
					params.put("id_user", String.valueOf(user.getUserId()));
					params.put("p", user.getPassword());
					params.put("id_mensaje", String.valueOf(messageId));
					params.put("estado", String.valueOf(1));
					markMessageAsRead();
				}

			}catch(DatabaseException e1){
			}
        }
        
        editTextDestinatario.setEnabled(false);

        EditText editTextRemitente = (EditText)findViewById(R.id.editTextRemitente);
        
        if (message.getString("sender")!=null) {
        	String sender = message.getString("sender");
        	if (sender.length()==0) {
        		sender = " ";
        	}
        	editTextRemitente.setText(sender);
        }
        
        editTextRemitente.setEnabled(false);
        
        EditText editTextEmail = (EditText)findViewById(R.id.editTextEmail);
        
        if (message.getString("email")!=null) {
        	String email = message.getString("email");
        	if (email.length()==0) {
        		email = " ";
        	}
        	editTextEmail.setText(email);
        }
        
        editTextEmail.setEnabled(false);
        
        EditText editTextTelefono = (EditText)findViewById(R.id.editTextTelefono);
        
        if (message.getString("phone")!=null) {
        	String phone = message.getString("phone");
        	if (phone.length()==0) {
        		phone = " ";
        	}
        	editTextTelefono.setText(phone);
        }
        
        editTextTelefono.setEnabled(false);
        
        EditText editTextLugar = (EditText)findViewById(R.id.editTextLugar);
        
        if (message.getString("place")!=null) {
        	String place = message.getString("place");
        	if (place.length()==0) {
        		place = " ";
        	}
        	editTextLugar.setText(place);        	
        }
        
        editTextLugar.setEnabled(false);
        
        EditText editTextUsuario = (EditText) findViewById(R.id.editTextUsuario);
        
        if (message.getString("idBackSender")!=null) {
        	editTextUsuario.setText(message.getString("idBackSender"));        	
        }
        
        editTextUsuario.setEnabled(false);
        
        EditText editTextMensaje = (EditText)findViewById(R.id.editTextMensaje);
        
        if (message.getString("message")!=null) {
        	editTextMensaje.setText(Html.fromHtml(message.getString("message")));
        }
        
        editTextMensaje.setFocusable(false);
        
        // Rendre le texte scrollable 
        editTextMensaje.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.editTextMensaje) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK){
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    }
                }
                return false;
            }
        });
        //*********************************************************
        
     // Se obtienen las referencias de los relative layouts
        RelativeLayout relativeLayoutRemitente = (RelativeLayout) findViewById(R.id.relativeLayoutRemitente);
        RelativeLayout relativeLayoutEmail = (RelativeLayout) findViewById(R.id.relativeLayoutEmail);
        RelativeLayout relativeLayoutTelefono = (RelativeLayout) findViewById(R.id.relativeLayoutTelefono);
        RelativeLayout relativeLayoutLugar = (RelativeLayout) findViewById(R.id.relativeLayoutLugar);
        RelativeLayout relativeLayoutUsuario = (RelativeLayout) findViewById(R.id.relativeLayoutUsuario);


        if (message.getString("idBackSender")!=null && !message.getString("idBackSender").equals("-1")) {//Si el remitente es de Back
            
        	if (message.getInt("idUser")!=-1 && message.getInt("idUser")!=0 && message.getString("idBack")!=null) {//Si el destinatario es de Back
        		
        		senderId = message.getString("idBackSender");
        		backId = message.getString("idBack");
        		
        		Button btnReply = (Button) findViewById(R.id.btnReply);
        		btnReply.setEnabled(true);
        		btnReply.setVisibility(View.VISIBLE);
        		
        		//Se ocultan las etiquetas
        		relativeLayoutRemitente.setVisibility(View.GONE);
        		relativeLayoutEmail.setVisibility(View.GONE);
        		relativeLayoutTelefono.setVisibility(View.GONE);
        		relativeLayoutLugar.setVisibility(View.GONE);
        		relativeLayoutUsuario.setVisibility(View.VISIBLE);

        	}
        }
        else {//Si el remitente no es de Back
        	
        	//Ajusto el tamaño del boton volver
        	Button btnVolver = (Button)findViewById(R.id.btnVolver);
        	ViewGroup.LayoutParams layoutParams =  btnVolver.getLayoutParams();
        	layoutParams.width=ViewGroup.LayoutParams.MATCH_PARENT;
        	btnVolver.setLayoutParams(layoutParams);
        	
        	//Se muestran u ocultan campos según corresponda
        	relativeLayoutRemitente.setVisibility(View.GONE);
        	
        	if (message.getString("sender")!=null) {
                String sender = message.getString("sender");
                if (sender.length()>0) {
                	relativeLayoutRemitente.setVisibility(View.VISIBLE);
                }
            }
        	relativeLayoutEmail.setVisibility(View.VISIBLE);
        	relativeLayoutTelefono.setVisibility(View.VISIBLE);
        	relativeLayoutLugar.setVisibility(View.VISIBLE);
        	relativeLayoutUsuario.setVisibility(View.GONE);
        }

         // Se obtiene el toolbar.

         this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
         this.toolbar.setTitle(getString(R.string.message_title));
         this.setSupportActionBar(this.toolbar);
         
         // Se obtiene la referencia a la action bar (barra de título de la app).
         ActionBar ab = this.getSupportActionBar();
         
         // Seteo el botón back de la action bar.
         if (ab != null) {
           ab.setDisplayHomeAsUpEnabled(true);
           ab.setHomeButtonEnabled(true);
           ab.setDisplayShowHomeEnabled(true);
         }
         
         // Se obtiene el adView
         this.adView = (AdView) this.findViewById(R.id.messageAdView);

         // Crear un objeto para la solicitud Ad.
         AdRequest adRequest = new AdRequest.Builder()
                 .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                 .addTestDevice("1138CE39E531C23CE4BD8AC11778F0A5")
                 .build();

         // Iniciar la carga de la visualización de anuncios.
         this.adView.loadAd(adRequest);
     }
    //********************************************************************************************************

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            case android.R.id.home:
    			setResult(RESULT_FIRST_USER);
    	        finish();
                break;
        }
        return super.onOptionsItemSelected(item);
	}
    
    /** Called when the user clicks the Reply button */
    public void reply(View view) {
    	
    	Intent sendMessageIntent = new Intent(this, SendMessageActivity.class);
    	sendMessageIntent.putExtra("idUser", this.user != null ? this.user.getUserId() : getIntent().getExtras().getInt("idUser"));
    	sendMessageIntent.putExtra("searchCode", senderId);
        startActivity(sendMessageIntent);
    }
    
    /** Called when the user clicks the ¡Volver! button */
    public void volver(View view) {
    	
    	setResult(RESULT_FIRST_USER);
        finish();
    }
}
