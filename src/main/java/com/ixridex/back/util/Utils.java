/*
 * Static helpers used around the app: parsing JSON server responses into BackUser, Account and
 * Message objects, and checking network, screen size and email format. Others save a view as a
 * JPEG on external storage and build an SSLContext that trusts one bundled certificate. The
 * helpers share no state except the cached SSLContext, which is created on first request and
 * reused afterwards.
 */
package com.ixridex.back.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StrictMode;
import android.view.View;
import android.widget.Toast;

import com.ixridex.back.R;
import com.ixridex.back.model.Account;
import com.ixridex.back.model.BackUser;
import com.ixridex.back.model.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;

public class Utils {

	private static SSLContext sslContext;

	/**
	 * Expects a JSON array with exactly one object; zero or several elements raise a JSONException
	 * with a localized message, which is logged and rethrown just like a parse error.
	 */
	public static BackUser parseUserData(Resources resources, String serverResponse)
			throws JSONException {
		try {
			JSONArray jsonArray = new JSONArray(serverResponse);
			if (jsonArray.length() != 1) {
				throw new JSONException(resources.getString(R.string.qr_code_error_recuperar_datos_usuario));
			}
			return new BackUser(jsonArray.getJSONObject(0));
		}
		catch (JSONException ex) {
			ex.printStackTrace();
			throw ex;
		}
	}

	private static boolean isExternalStorageMounted() {
		return (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
	}

	public static boolean isNetworkAvailable(Activity activity) {
		ConnectivityManager connectivityManager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when no network is active, which the check below treats as
		// unavailable.
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
	}

	public static boolean isLargeScreen(Context context) {
		// Masks out the size bits of screenLayout; the size constants grow with screen size, so
		// both large and extra-large screens pass.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Returns true and shows a toast naming the directory once the file is written; otherwise
	 * shows an error toast and returns false.
	 */
	public static boolean exportQrImage(Context context, View view, String filename) {
		int messageResId;
		if (isExternalStorageMounted()) {

			// For example a filename of "abc" becomes "abc_qrcode.jpg" inside a BACK folder at the
			// root of external storage.
			filename += "_" + "qrcode" + ".jpg";

			File directory = new File(Environment.getExternalStorageDirectory(), "BACK");
			File file = new File(directory, filename);

			// mkdir creates only this last folder level.
			if (!directory.exists()) {
				directory.mkdir();
			}

			// The drawing cache is enabled only while the bitmap is taken from it.
			view.setDrawingCacheEnabled(true);
			Bitmap b = Bitmap.createBitmap(view.getDrawingCache());
			view.setDrawingCacheEnabled(false);

			// Preset to the export error so that any exception caught below falls through to the
			// error toast at the end.
			messageResId = R.string.qr_code_error_exportar_imagen;
			try {
				FileOutputStream fos = new FileOutputStream(file);
				// Quality 90 on the 0 to 100 JPEG scale.
				b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				fos.flush();
				fos.close();
				Toast.makeText(context, context.getString(R.string.qr_code_imagen_exportada_correctamente) + " "
						+ directory, Toast.LENGTH_LONG).show();
				return true;
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		else {
			messageResId = R.string.qr_code_error_tarjeta_sd_no_detectada;
		}
		Toast.makeText(context, context.getString(messageResId), Toast.LENGTH_LONG).show();
		return false;
	}

	public static boolean isValidEmail(String email) {
		Pattern pattern = Pattern
				.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
		return pattern.matcher(email).matches();
	}

	/**
	 * A null or empty response gives an empty list; any other text must be a JSON array of
	 * objects, each turned into one Account in array order.
	 */
	public static ArrayList<Account> parseAccounts(String serverResponse)
			throws JSONException {
		ArrayList<Account> accounts = new ArrayList<Account>();
		if (serverResponse != null) {
			if (serverResponse.length() > 0) {
				try {
					JSONArray jsonArray = new JSONArray(serverResponse);
					for (int i = 0; i < jsonArray.length(); i++) {
						accounts.add(new Account(jsonArray.getJSONObject(i)));
					}
				}
				catch (JSONException ex) {
					ex.printStackTrace();
					throw ex;
				}
			}
		}
		return accounts;
	}

	/**
	 * Builds the context once and caches it in the static field; if an exception is caught before
	 * the field is assigned, it is printed, null is returned, and the next call tries again.
	 */
	public static SSLContext getSslContext(Context context) {
		if (sslContext == null) {
			try {
				StrictMode
						.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
								.permitAll().build());
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				InputStream caInput = context.getResources().openRawResource(
						R.raw.encryption_everywhere);
				Certificate ca;
				try {
					ca = cf.generateCertificate(caInput);
					System.out.println("ca="
							+ ((X509Certificate) ca).getSubjectDN());
				} finally {
					caInput.close();
				}

				// An empty keystore of the platform default type holding only the bundled
				// certificate, so the trust manager built from it trusts only that certificate as
				// a root.
				KeyStore keyStore = KeyStore.getInstance(KeyStore
						.getDefaultType());
				keyStore.load(null, null);
				keyStore.setCertificateEntry("ca", ca);

				// Create a TrustManager that trusts the CAs in our KeyStore
				String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
				TrustManagerFactory tmf = TrustManagerFactory
						.getInstance(tmfAlgorithm);
				tmf.init(keyStore);

				// Create an SSLContext that uses our TrustManager
				sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, tmf.getTrustManagers(), null);
			} catch (CertificateException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (KeyManagementException e) {
				e.printStackTrace();
			}
		}
		return sslContext;
	}

	/**
	 * Unlike parseAccounts there is no null or empty check, so the response must already be a JSON
	 * array; each object becomes one Message in array order.
	 */
	public static ArrayList<Message> parseMessages(String serverResponse)
			throws JSONException {
		ArrayList<Message> messages = new ArrayList<Message>();
		try {
			JSONArray jsonArray = new JSONArray(serverResponse);

			for (int i = 0; i < jsonArray.length(); i++) {
				messages.add(new Message(jsonArray.getJSONObject(i)));
			}
		}
		catch (JSONException ex) {
			ex.printStackTrace();
			throw ex;
		}
		return messages;
	}
}
