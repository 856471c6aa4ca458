/*
 * Tests the messages screen and the unread-message notification. Two messages to ana, one
 * anonymous and one from bob, are set up on the backend. The tests check row contents and order,
 * the notification count after reloads, marking read on opening, replying to a sender with a code,
 * and removing the notification when nothing is unread.
 */
package com.ixridex.back;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixridex.back.activity.MessagesActivity;
import com.ixridex.back.activity.SendMessageActivity;
import com.ixridex.back.activity.ViewMessageActivity;

import example.backend.BackendServer;

import org.junit.Test;

public class MessagesTest extends AppTestCase {

	/**
	 * Set by openMessages, so it is only valid after that call.
	 */
	private BackendServer.User ana;

	/**
	 * Content text of the first active notification, or null when none is shown.
	 */
	private String notification() throws Exception {
		NotificationManager manager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		return manager.getActiveNotifications().length == 0 ? null
				: String.valueOf(shadowOf(manager.getActiveNotifications()[0].getNotification()).getContentText());
	}

	private MessagesActivity openMessages(int rows) throws Exception {
		ana = linkedAccount("ana@mail.example", "secret");
		BackendServer.User bob = backend.addUser("bob@mail.example", "x");
		bob.name = "Bob";
		backend.addMessage(ana, null, "", "finder@mail.example", "600000000", "Station", "Found your keys");
		// The second message comes from bob, who has a code, so he can receive a reply.
		backend.addMessage(ana, bob.idBack, "Bob", "bob@mail.example", "", "", "Found your wallet");
		MessagesActivity messages = openFromStart(R.id.btnMessages, MessagesActivity.class);
		// The two messages must have loaded before the test goes on.
		rows(messages, R.id.message_list, rows);
		return messages;
	}

	@Test
	public void listsTheMessagesAndNotifiesTheUnreadOnes() throws Exception {
		MessagesActivity messages = openMessages(2);
		ListView list = (ListView) messages.findViewById(R.id.message_list);
		TextView sender = (TextView) list.getChildAt(0).findViewById(R.id.txt_sender);
		// The message added last is listed first, and it is bold because its state is still 0.
		assertEquals("Bob", sender.getText().toString());
		assertEquals(Typeface.BOLD, sender.getTypeface().getStyle());
		assertEquals("finder@mail.example", ((TextView) list.getChildAt(1).findViewById(R.id.txt_sender)).getText().toString());
		// The date is shown as day/month/year digits followed by more text.
		assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.txt_date)).getText().toString().matches("\\d\\d/\\d\\d/\\d{4} .*"));
		waitFor(() -> "Unread messages: 2".equals(notification()));

		backend.addMessage(ana, null, "", "", "", "Bus", "Found your phone");
		// The floating button reloads the list, and a third unread message brings the notification
		// count to 3.
		messages.findViewById(R.id.fab).performClick();
		rows(messages, R.id.message_list, 3);
		waitFor(() -> "Unread messages: 3".equals(notification()));
		// Marked read on the backend only; the pull-to-refresh brings the count back to 2, while
		// the list keeps all 3 rows.
		backend.messages.get(2).state = 1;
		pullToRefresh(messages, R.id.MessagesSRLContainer);
		waitFor(() -> "Unread messages: 2".equals(notification()));
		assertEquals(3, list.getCount());
	}

	@Test
	public void readingAMessageMarksItReadAndRepliesToABackSender() throws Exception {
		MessagesActivity messages = openMessages(2);
		Intent[] started = new Intent[1];
		// Row 0 is bob's message, which the backend holds at index 1.
		shadowOf((ListView) messages.findViewById(R.id.message_list)).performItemClick(0);
		ViewMessageActivity message = openForResult(messages, ViewMessageActivity.class, started);
		assertEquals("Found your wallet", text(message, R.id.editTextMensaje));
		assertEquals("BK0002", text(message, R.id.editTextUsuario));
		assertEquals(View.VISIBLE, message.findViewById(R.id.btnReply).getVisibility());
		// Opening the message marks it read on the backend, so the notification drops to 1.
		waitFor(() -> backend.messages.get(1).state == 1);
		waitFor(() -> "Unread messages: 1".equals(notification()));

		message.findViewById(R.id.btnReply).performClick();
		Intent reply = shadowOf(message).getNextStartedActivity();
		assertEquals(SendMessageActivity.class.getName(), reply.getComponent().getClassName());
		// The reply starts the send screen with bob's code as searchCode and ana's user id as
		// idUser.
		assertEquals("BK0002", reply.getStringExtra("searchCode"));
		assertEquals(ana.id, reply.getIntExtra("idUser", 0));

		message.findViewById(R.id.btnVolver).performClick();
		// Closing the message returns result 1. Once it is delivered, the list asks for the
		// messages again after the update.
		assertEquals(1, shadowOf(message).getResultCode());
		shadowOf(messages).receiveResult(started[0], 1, null);
		waitFor(() -> backend.requests.lastIndexOf("get_messages.php") > backend.requests.indexOf("update_message.php"));
	}

	@Test
	public void theNotificationGoesWhenNothingIsUnread() throws Exception {
		MessagesActivity messages = openMessages(2);
		waitFor(() -> notification() != null);
		// The anonymous message is marked read on the backend, so opening bob's message leaves
		// nothing unread and the notification is removed.
		backend.messages.get(0).state = 1;
		Intent[] started = new Intent[1];
		shadowOf((ListView) messages.findViewById(R.id.message_list)).performItemClick(0);
		ViewMessageActivity message = openForResult(messages, ViewMessageActivity.class, started);
		waitFor(() -> notification() == null);
		// An anonymous sender gets no reply button, and its contact data shows.
		shadowOf((ListView) messages.findViewById(R.id.message_list)).performItemClick(1);
		// Row 1 is the anonymous message: no reply button, and the place it was sent from is
		// shown.
		message = openForResult(messages, ViewMessageActivity.class, started);
		assertEquals(View.GONE, message.findViewById(R.id.btnReply).getVisibility());
		assertEquals("Station", text(message, R.id.editTextLugar));
	}
}
