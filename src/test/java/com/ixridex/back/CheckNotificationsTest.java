/*
 * Tests the notification-check screen opened from the start screen. The status text tells whether
 * the default account can receive notifications and enables the test button. A test sends a
 * message from the user to the user itself; without an account it sends nothing.
 */
package com.ixridex.back;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.view.View;

import com.ixridex.back.activity.CheckNotificationsActivity;

import example.backend.BackendServer;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class CheckNotificationsTest extends AppTestCase {

	private CheckNotificationsActivity open() throws Exception {
		// The status text stays empty until the account check has finished, so waiting for any
		// text waits for that check.
		final CheckNotificationsActivity check = openFromStart(R.id.btnCheckNotifications, CheckNotificationsActivity.class);
		waitFor(() -> text(check, R.id.textViewNotificacionesActivadas).length() > 0);
		return check;
	}

	@Test
	public void anActivatedUserSendsItselfATestMessage() throws Exception {
		BackendServer.User ana = linkedAccount("ana@mail.example", "secret");
		CheckNotificationsActivity check = open();
		assertEquals(context.getString(R.string.test_notifications_recepcion_activada),
				text(check, R.id.textViewNotificacionesActivadas));
		assertTrue(check.findViewById(R.id.test_notification_button).isEnabled());

		check.findViewById(R.id.test_notification_button).performClick();
		// The test message goes to the user's own backend account with the fixed test text, and
		// the screen then closes.
		closeDialogWith("sent");
		assertEquals(ana, backend.messages.get(0).to);
		assertEquals(context.getString(R.string.test_notifications_texto_mensaje), backend.messages.get(0).text);
		assertTrue(check.isFinishing());
	}

	@Test
	public void notificationsTurnedOffShowHowToTurnThemOn() throws Exception {
		linkedAccount("ana@mail.example", "secret");
		// Notifications turned off for the app show the disabled status and the panel explaining
		// how to enable them.
		shadowOf((NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
				.setNotificationsEnabled(false);
		CheckNotificationsActivity check = open();
		assertEquals(context.getString(R.string.test_notifications_recepcion_desactivada),
				text(check, R.id.textViewNotificacionesActivadas));
		assertEquals(View.VISIBLE, check.findViewById(R.id.linearInformacionNotificacionesDesctivadas).getVisibility());
	}

	@Test
	public void aUserNotActivatedCannotTest() throws Exception {
		// Clearing activated on the backend user leaves the local account untouched; the screen
		// follows the backend and disables the button.
		linkedAccount("ana@mail.example", "secret").activated = false;
		CheckNotificationsActivity check = open();
		assertEquals(context.getString(R.string.user_data_no_activado), text(check, R.id.textViewNotificacionesActivadas));
		assertFalse(check.findViewById(R.id.test_notification_button).isEnabled());
	}

	@Test
	public void withoutAnAccountATestSendsNothingAndFreesTheScreen() throws Exception {
		// No linked account, so the button is tapped before any status is shown.
		CheckNotificationsActivity check = openFromStart(R.id.btnCheckNotifications, CheckNotificationsActivity.class);
		check.findViewById(R.id.test_notification_button).performClick();
		// Read by reflection because the screen exposes no other sign that the attempt has ended.
		final ProgressDialog progress = ReflectionHelpers.getField(check, "progressDialog");
		waitFor(() -> !progress.isShowing());
		assertTrue(backend.messages.isEmpty());
	}
}
