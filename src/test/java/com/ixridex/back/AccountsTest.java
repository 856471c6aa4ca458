/*
 * Drives the accounts screen from the start screen against the test backend. It checks the listing
 * and refresh, the choice of a new default account when the stored one is unlinked, registering
 * and linking through the sheet behind the floating button, and the offline case. Results of the
 * register and link screens are fed back by hand with receiveResult.
 */
package com.ixridex.back;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.ixridex.back.activity.AccountsActivity;
import com.ixridex.back.activity.LinkActivity;
import com.ixridex.back.activity.RegisterActivity;
import com.ixridex.back.database.BackDatabaseHelper;
import com.ixridex.back.model.Account;

import example.backend.BackendServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountsTest extends AppTestCase {

	/**
	 * Only works on a list already laid out by rows().
	 */
	private static String row(ListView list, int position) {
		return ((android.widget.TextView) list.getChildAt(position).findViewById(R.id.txt_account)).getText().toString();
	}

	@Test
	public void listsTheLinkedAccountsAndSkipsThoseWithoutAPasswordOnRefresh() throws Exception {
		// Stored locally and linked on the backend, so the first load shows one row.
		linkedAccount("ana@mail.example", "secret");
		AccountsActivity accounts = openFromStart(R.id.btnAccounts, AccountsActivity.class);
		assertEquals("ana@mail.example", row(rows(accounts, R.id.accountList, 1), 0));

		// Linked from another device: this one holds no password for it.
		backend.link(com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken(),
				backend.addUser("bob@mail.example", BackendServer.sha512("other")));
		// The refresh asks the backend again; its report lists bob, whose password this device
		// never had.
		pullToRefresh(accounts, R.id.AccountsSRLContainer);
		closeDialogWith(" - bob@mail.example");
		// The list shows both backend accounts, but only ana is kept in the local database and
		// stays the default.
		assertEquals(2, rows(accounts, R.id.accountList, 2).getCount());
		assertEquals(1, BackDatabaseHelper.getAccounts(context).size());
		assertTrue(BackDatabaseHelper.getCurrentAccount(context).getEmail().equals("ana@mail.example"));
	}

	@Test
	public void whenTheNewDefaultCannotBeStoredTheFirstStoredAccountTakesItsPlace() throws Exception {
		String device = com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken();
		backend.link(device, backend.addUser("ana@mail.example", BackendServer.sha512("secret")));
		linkedAccount("cy@mail.example", "other");
		// The default account, unlinked from another device.
		backend.devices.get(device).remove(linkedAccount("bob@mail.example", "third"));
		openFromStart(R.id.btnAccounts, AccountsActivity.class);
		closeDialogWith(" - ana@mail.example");
		// Loading the screen replaces the unlinked default with cy, the account stored first.
		assertEquals("cy@mail.example", BackDatabaseHelper.getCurrentAccount(context).getEmail());
	}

	@Test
	public void registersAnAccountFromTheFabSheet() throws Exception {
		AccountsActivity accounts = openFromStart(R.id.btnAccounts, AccountsActivity.class);
		// Waits for the empty list to load before the sheet is used.
		rows(accounts, R.id.accountList, 0);
		accounts.findViewById(R.id.fab).performClick();
		assertEquals(View.VISIBLE, accounts.findViewById(R.id.sheet).getVisibility());
		// The first sheet row starts the register screen and hides the sheet.
		accounts.findViewById(R.id.row_1).performClick();
		assertEquals(View.GONE, accounts.findViewById(R.id.sheet).getVisibility());

		// One-element array that openForResult fills with the started intent, so the result can be
		// sent back to it later.
		Intent[] started = new Intent[1];
		RegisterActivity register = openForResult(accounts, RegisterActivity.class, started);
		assertEquals(context.getString(R.string.register_title), ((android.support.v7.widget.Toolbar) register
				.findViewById(R.id.toolbar)).getTitle().toString());
		// Mixed-case email and a password containing a space.
		type(register, R.id.editTextEmail, "Carla@Mail.example");
		type(register, R.id.editTextPassword, "pass word");
		register.findViewById(R.id.btnLink).performClick();
		closeDialogWith("registered");
		assertEquals(1, shadowOf(register).getResultCode());
		// The backend keeps the email in lower case and the SHA-512 of the password with its
		// space.
		assertEquals(BackendServer.sha512("pass word"), backend.userByEmail("carla@mail.example").password);

		// Result code 1 sent back makes the accounts screen reload and show the new account.
		shadowOf(accounts).receiveResult(started[0], 1, null);
		assertEquals("carla@mail.example", row(rows(accounts, R.id.accountList, 1), 0));
		Account saved = BackDatabaseHelper.getCurrentAccount(context);
		assertEquals(backend.userByEmail("carla@mail.example").id, saved.getUserId());
		// The local account keeps the backend user id and the same hash that the backend holds.
		assertEquals(BackendServer.sha512("pass word"), saved.getPassword());
	}

	@Test
	public void linksThisDeviceToAnExistingAccount() throws Exception {
		backend.addUser("dan@mail.example", BackendServer.sha512("right"));
		AccountsActivity accounts = openFromStart(R.id.btnAccounts, AccountsActivity.class);
		rows(accounts, R.id.accountList, 0);
		accounts.findViewById(R.id.fab).performClick();
		accounts.findViewById(R.id.row_2).performClick();
		Intent[] started = new Intent[1];
		LinkActivity link = openForResult(accounts, LinkActivity.class, started);

		// With no email typed, a toast asks for one before any request is sent.
		link.findViewById(R.id.btnLink).performClick();
		assertEquals(context.getString(R.string.link_email_obligatorio), ShadowToast.getTextOfLatestToast());

		type(link, R.id.editTextEmail, "dan@mail.example");
		type(link, R.id.editTextPassword, "wrong");
		link.findViewById(R.id.btnLink).performClick();
		// A refused password stores nothing and leaves the link screen open for another try.
		closeDialogWith("Wrong email or password");
		assertTrue(BackDatabaseHelper.getAccounts(context).isEmpty());
		assertFalse(link.isFinishing());

		type(link, R.id.editTextEmail, "dan@mail.example");
		type(link, R.id.editTextPassword, "right");
		link.findViewById(R.id.btnLink).performClick();
		closeDialogWith("has been linked");
		assertEquals(1, shadowOf(link).getResultCode());
		shadowOf(accounts).receiveResult(started[0], 1, null);
		assertEquals("dan@mail.example", row(rows(accounts, R.id.accountList, 1), 0));

		// Linking it again is told apart from a refusal: the account stays.
		accounts.findViewById(R.id.fab).performClick();
		accounts.findViewById(R.id.row_2).performClick();
		link = openForResult(accounts, LinkActivity.class, started);
		type(link, R.id.editTextEmail, "dan@mail.example");
		type(link, R.id.editTextPassword, "right");
		link.findViewById(R.id.btnLink).performClick();
		// A second link ends with a device-linked message, and the stored account is kept.
		closeDialogWith(context.getString(R.string.dispositivo_vinculado_correctamente));
		assertNotNull(BackDatabaseHelper.getAccountByEmail(context, "dan@mail.example"));
	}

	@Test
	public void offlineTheScreenAsksForAConnectionAndSendsNothing() throws Exception {
		// A null active network makes the device count as offline.
		shadowOf((ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		openFromStart(R.id.btnAccounts, AccountsActivity.class);
		assertNotNull(dialogWith(context.getString(R.string.app_dispositivo_no_conectado)));
		// The screen shows the no-connection dialog and the backend receives no request at all.
		assertTrue(backend.requests.isEmpty());
	}
}
