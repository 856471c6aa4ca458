/*
 * Exercises the send-message screen against the in-memory backend the base class provides: an
 * anonymous finder's message to a typed BACK code, the local form checks plus a code the server
 * does not know, and a message from a linked account. The send helper types code, email and
 * message, then taps send; each test reads the backend's stored messages or its recorded request
 * paths to see what reached the server.
 */
package com.ixridex.back;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.ixridex.back.activity.SendMessageActivity;

import example.backend.BackendServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SendMessageTest extends AppTestCase {

	private void send(SendMessageActivity send, String code, String email, String message) {
		type(send, R.id.editTextSearchCode, code);
		type(send, R.id.editTextEmail, email);
		type(send, R.id.editTextMensaje, message);
		send.findViewById(R.id.btnSend).performClick();
	}

	@Test
	public void anAnonymousFinderSendsToATypedCode() throws Exception {
		// The password hash "x" plays no part here; only the owner's BACK code is typed.
		BackendServer.User owner = backend.addUser("owner@mail.example", "x");
		SendMessageActivity send = openFromStart(R.id.btnSendMessage, SendMessageActivity.class);
		// With no linked account the contact section is shown, so the finder must give an email.
		assertEquals(View.VISIBLE, send.findViewById(R.id.seccionDatosContacto).getVisibility());
		send(send, owner.idBack, "finder@mail.example", "Your bag is at the desk");
		closeDialogWith("sent");
		// RESULT_FIRST_USER, which is 1, is the result the screen sets after a successful send.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(send).getResultCode());
		BackendServer.Message sent = backend.messages.get(0);
		assertEquals(owner, sent.to);
		assertEquals("finder@mail.example", sent.email);
		// Without a posted id_user the backend stores the message with no sender code.
		assertNull(sent.senderIdBack);
	}

	@Test
	public void theFormIsCheckedBeforeAnythingIsSent() throws Exception {
		SendMessageActivity send = openFromStart(R.id.btnSendMessage, SendMessageActivity.class);
		// Each call leaves exactly one field wrong, in the order the screen checks them: code,
		// missing email, malformed email, empty message.
		send(send, "", "finder@mail.example", "Hello");
		assertEquals(context.getString(R.string.send_message_destinatario_no_valido), ShadowToast.getTextOfLatestToast());
		send(send, "BK0001", "", "Hello");
		assertEquals(context.getString(R.string.send_message_contacto_obligatorio), ShadowToast.getTextOfLatestToast());
		send(send, "BK0001", "finder@", "Hello");
		assertEquals(context.getString(R.string.send_message_email_valido), ShadowToast.getTextOfLatestToast());
		send(send, "BK0001", "finder@mail.example", "");
		assertEquals(context.getString(R.string.send_message_mensaje_obligatorio), ShadowToast.getTextOfLatestToast());
		// No request path was recorded, so every one of these failures stopped before the network.
		assertTrue(backend.requests.isEmpty());

		// BK9999 passes the local checks, but no user was added in this test, so the backend
		// answers with a -1 error, which the screen shows in a dialog.
		send(send, "BK9999", "finder@mail.example", "Hello");
		closeDialogWith("There is no BACK user with the code BK9999");
		assertTrue(backend.messages.isEmpty());
	}

	@Test
	public void anActivatedAccountSendsAsItselfWithoutContactData() throws Exception {
		BackendServer.User owner = backend.addUser("owner@mail.example", "x");
		BackendServer.User ana = linkedAccount("ana@mail.example", "secret");
		SendMessageActivity send = openFromStart(R.id.btnSendMessage, SendMessageActivity.class);
		// With a linked account the contact section is hidden and the email is left empty; the
		// backend fills the sender code and email from the posted account.
		assertEquals(View.GONE, send.findViewById(R.id.seccionDatosContacto).getVisibility());
		send(send, owner.idBack, "", "I have your keys");
		closeDialogWith("sent");
		assertEquals(ana.idBack, backend.messages.get(0).senderIdBack);
		assertEquals("ana@mail.example", backend.messages.get(0).email);
	}
}
