/*
 * Tests the account data screen, opened from a row of the accounts screen, against the in-memory
 * backend: showing, validating and saving the data, making an account the default, refreshing
 * after a change made on the backend, a failed load, a blocked account and the help icons. The
 * open helper taps the row and waits until the BACK code text is filled, which the tests take as
 * the sign that the data has loaded; tap alone is used where the load is meant to fail.
 */
package com.ixridex.back;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import com.ixridex.back.activity.AccountsActivity;
import com.ixridex.back.activity.UserDataActivity;
import com.ixridex.back.database.BackDatabaseHelper;

import example.backend.BackendServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class UserDataTest extends AppTestCase {

	/**
	 * One-slot holder passed to openForResult; JUnit makes a new test instance for each test, so
	 * it never carries over between tests.
	 */
	private final Intent[] started = new Intent[1];

	/** Taps the account's row in the accounts screen and waits for its data. */
	private UserDataActivity open(int row, int rows) throws Exception {
		UserDataActivity userData = tap(row, rows);
		waitFor(() -> text(userData, R.id.textViewCodigoBack).length() > 0);
		return userData;
	}

	/** Taps the account's row in the accounts screen. */
	private UserDataActivity tap(int row, int rows) throws Exception {
		AccountsActivity accounts = openFromStart(R.id.btnAccounts, AccountsActivity.class);
		// rows gets the expected row count, 1 or 2 in these tests, before the row at that index is
		// clicked.
		shadowOf(rows(accounts, R.id.accountList, rows)).performItemClick(row);
		return openForResult(accounts, UserDataActivity.class, started);
	}

	@Test
	public void showsTheUserDataAndSavesItsChanges() throws Exception {
		BackendServer.User ana = linkedAccount("ana@mail.example", "secret");
		// Set on the backend before the screen opens, so the loaded data carries it.
		ana.name = "Ana";
		UserDataActivity userData = open(0, 1);
		assertEquals(ana.idBack, text(userData, R.id.textViewCodigoBack));
		assertEquals("Ana", text(userData, R.id.editTextNombre));
		// The only linked account shows as the default.
		assertEquals(View.VISIBLE, userData.findViewById(R.id.textViewPredeterminadaSi).getVisibility());
		assertTrue(userData.findViewById(R.id.editTextDNI).isEnabled());

		userData.findViewById(R.id.btnGuardar).performClick();
		// A first save with every document field blank is refused with this message.
		assertEquals(context.getString(R.string.user_data_localizacion_obligatorio), ShadowToast.getTextOfLatestToast());
		type(userData, R.id.editTextEmail2, "not an email");
		type(userData, R.id.editTextPasaporte, "P123");
		// The passport now satisfies that rule, so the next check, the second email's format, is
		// the one that fails.
		userData.findViewById(R.id.btnGuardar).performClick();
		assertEquals(context.getString(R.string.user_data_email2_valido), ShadowToast.getTextOfLatestToast());

		type(userData, R.id.editTextEmail2, "ana@work.example");
		userData.findViewById(R.id.btnGuardar).performClick();
		closeDialogWith("saved");
		// Result code 1 after a successful save; the backend's user now holds the typed values.
		assertEquals(1, shadowOf(userData).getResultCode());
		assertEquals("P123", ana.passport);
		assertEquals("ana@work.example", ana.email2);
	}

	@Test
	public void savingWithTheSwitchOnMakesTheAccountTheDefault() throws Exception {
		BackendServer.User ana = linkedAccount("ana@mail.example", "secret");
		linkedAccount("bob@mail.example", "other");
		// Both saved as active: the reload keeps the last one so, bob.
		UserDataActivity userData = open(0, 2);
		// Row 0 is ana, who is not the default, so the switch that makes her the default is shown.
		Switch defaultAccount = (Switch) userData.findViewById(R.id.switchCuentaActiva);
		assertEquals(View.VISIBLE, defaultAccount.getVisibility());
		defaultAccount.setChecked(true);
		// A document number is typed so the save gets past the document check.
		type(userData, R.id.editTextDNI, "D1");
		userData.findViewById(R.id.btnGuardar).performClick();
		closeDialogWith("saved");
		assertEquals(ana.id, BackDatabaseHelper.getCurrentAccount(context).getUserId());
		// Making ana the default leaves bob's local account inactive.
		assertFalse(BackDatabaseHelper.getAccountByEmail(context, "bob@mail.example").isActive());
	}

	@Test
	public void aRefreshAfterTheEmailChangedElsewhereShowsTheNewEmail() throws Exception {
		BackendServer.User ana = linkedAccount("ana@mail.example", "secret");
		final UserDataActivity userData = open(0, 1);
		// Changed on the backend after the first load; only the refresh makes the screen fetch the
		// data again.
		ana.email = "ana@new.example";
		pullToRefresh(userData, R.id.userDataSRLContainer);
		waitFor(() -> text(userData, R.id.editTextEmail).equals("ana@new.example"));
	}

	@Test
	public void savingAfterTheUserDataFailedToLoadSendsNothing() throws Exception {
		// The stored hash no longer matches what the device sends, so get_user_data answers with a
		// -1 error.
		linkedAccount("ana@mail.example", "secret").password = "changed elsewhere";
		// tap rather than open: the BACK code never fills in here, so waiting for it would fail.
		UserDataActivity userData = tap(0, 1);
		closeDialogWith("Wrong user or password");
		type(userData, R.id.editTextEmail, "ana@mail.example");
		type(userData, R.id.editTextDNI, "D1");
		userData.findViewById(R.id.btnGuardar).performClick();
		// Even with the form filled in, the save is refused because the data never loaded, and no
		// update request is sent.
		assertEquals(context.getString(R.string.user_data_error_obtener_datos_usuario), ShadowToast.getTextOfLatestToast());
		assertFalse(backend.requests.contains("update_user_data.php"));
	}

	@Test
	public void aBlockedUserSeesItsStatusAndCannotEdit() throws Exception {
		linkedAccount("ana@mail.example", "secret").blocked = true;
		UserDataActivity userData = open(0, 1);
		// The status line joins the two strings with a single space.
		assertEquals(context.getString(R.string.main_usuario) + " " + context.getString(R.string.main_bloqueado),
				text(userData, R.id.textViewEstadoUsuario));
		assertEquals(View.VISIBLE, userData.findViewById(R.id.textViewEstadoUsuario2).getVisibility());
		// A blocked user's fields are disabled.
		assertFalse(userData.findViewById(R.id.editTextDNI).isEnabled());
	}

	@Test
	public void eachHelpIconOpensItsHelp() throws Exception {
		linkedAccount("ana@mail.example", "secret");
		UserDataActivity userData = open(0, 1);
		// Icons and help texts are paired by index, so both arrays must keep the same length and
		// order.
		int[] icons = { R.id.imgAyudaCuentaActiva, R.id.imgAyudaCodigoBACK, R.id.imgAyudaDatosUsuario,
				R.id.imgAyudaDatosPersonales, R.id.imgAyudaDatosLocalizacion };
		int[] texts = { R.string.ayudaCuentaActiva, R.string.ayudaCodigoBack, R.string.ayudaDatosUsuario,
				R.string.ayudaDatosPersonales, R.string.ayudaDatosLocalizacion };
		assertHelp(userData, icons, texts);
	}
}
