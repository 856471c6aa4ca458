/*
 * Start screen of the app. onCreate shows the initial message unless the stored flag hides it, and
 * each button handler starts another screen. The messages, documentation and notifications screens
 * get the default account's email under the "email" extra, looked up on every click through
 * currentEmail. The send-message screen gets a "searchCode" extra: null when the user types the
 * code there, or the scanned text after the scanner started by scan returns RESULT_OK to
 * onActivityResult.
 */
package com.ixridex.back.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.client.android.Intents;
import com.ixridex.back.R;
import com.ixridex.back.database.BackDatabaseHelper;
import com.ixridex.back.error.DatabaseException;
import com.ixridex.back.model.Account;

/** Pantalla de inicio: muestra el mensaje inicial y abre cada una de las pantallas de la aplicación. */
public class MainActivity extends AppCompatActivity {

	/** Código de petición del escáner de códigos QR. */
	static final int SCAN_REQUEST = 2;

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(getString(R.string.app_name));
		// The title is set before the toolbar becomes the action bar, so the bar shows the app
		// name from the start.
		setSupportActionBar(toolbar);

		// The initial message stays until the user asks not to see it again.
		if (BackDatabaseHelper.isMessageVisible(this)) {
			// Closing with the positive button only dismisses, so the message comes back on the
			// next onCreate.
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.app_name))
					.setMessage(getString(R.string.main_mensaje_inicial))
					.setPositiveButton(getString(R.string.app_button_cerrar), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setNegativeButton(getString(R.string.main_no_volver_a_mostrar), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							try {
								// Only this button clears the flag. If storing it fails, the
								// dialog is already gone and the error shows as a toast, so the
								// message appears again next time.
								BackDatabaseHelper.setMessageVisible(getApplicationContext(), false);
							} catch (DatabaseException e) {
								Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
							}
						}
					})
					.create()
					.show();
		}
	}

	/** The accounts screen lists every account of the device and reads no extras. */
	public void accounts(View view) {
		startActivity(new Intent(this, AccountsActivity.class));
	}

	public void messages(View view) {
		// The email is read when the button is tapped, so a default account changed on the
		// accounts screen is picked up on return.
		open(MessagesActivity.class, "email", currentEmail());
	}

	public void findDocumentation(View view) {
		open(FindYourDocActivity.class, "email", currentEmail());
	}

	public void checkNotifications(View view) {
		open(CheckNotificationsActivity.class, "email", currentEmail());
	}

	/** A code typed on the screen itself: no code is handed on. */
	public void sendMessage(View view) {
		open(SendMessageActivity.class, "searchCode", null);
	}

	public void scan(View view) {
		// The scanner's answer arrives in onActivityResult, matched by SCAN_REQUEST.
		startActivityForResult(new Intent(this, CaptureActivity.class), SCAN_REQUEST);
	}

	/** {@inheritDoc} */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The scanned code is the recipient of a new message.
		if (requestCode == SCAN_REQUEST && resultCode == RESULT_OK) {
			// A cancelled scan gives another result code and opens nothing.
			open(SendMessageActivity.class, "searchCode", data.getStringExtra(Intents.Scan.RESULT));
		}
	}

	/** These screens read getIntent().getExtras(), so each is started with one. */
	private void open(Class<?> screen, String name, String value) {
		// putExtra creates the extras bundle even for a null value, so the key is present and
		// holds null.
		startActivity(new Intent(this, screen).putExtra(name, value));
	}

	/** Email of the device's default account, or null when there is none. */
	private String currentEmail() {
		Account account = BackDatabaseHelper.getCurrentAccount(this);
		return account == null ? null : account.getEmail();
	}
}
