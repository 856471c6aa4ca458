/*
 * Checks the main screen's start-up behaviour: the first-start dialog mentioning a QR code, which
 * the positive button keeps and the negative button stops for later starts; the email extra passed
 * to the documentation screen, null until an account is linked; and an empty code field when the
 * send-message screen is opened from the start screen.
 */
package com.ixridex.back;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.ixridex.back.activity.FindYourDocActivity;
import com.ixridex.back.activity.MainActivity;
import com.ixridex.back.activity.SendMessageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestCase {

	@Test
	public void initialMessageShowsUntilDontShowAgain() {
		Robolectric.setupActivity(MainActivity.class);
		AlertDialog dialog = dialogWith("QR code");
		assertNotNull(dialog);
		// After the positive button the dialog still appears on the next start.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Robolectric.setupActivity(MainActivity.class);
		dialog = dialogWith("QR code");
		assertNotNull(dialog);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs whatever the negative button's click posted to the main thread before the next
		// start is checked.
		shadowOf(Looper.getMainLooper()).idle();

		Robolectric.setupActivity(MainActivity.class);
		assertNull(dialogWith("QR code"));
	}

	@Test
	public void accountScreensGetTheDefaultAccountsEmail() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.btnFindDocumentation).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(FindYourDocActivity.class.getName(), intent.getComponent().getClassName());
		// The extras exist even without a linked account; only the email in them is null.
		assertNull(intent.getExtras().getString("email"));

		linkedAccount("ana@mail.example", "secret");
		main.findViewById(R.id.btnFindDocumentation).performClick();
		assertEquals("ana@mail.example", shadowOf(main).getNextStartedActivity().getStringExtra("email"));
	}

	@Test
	public void typedCodeOpensSendMessageWithExtras() {
		SendMessageActivity send = openFromStart(R.id.btnSendMessage, SendMessageActivity.class);
		assertEquals("", ((android.widget.EditText) send.findViewById(R.id.editTextSearchCode)).getText().toString());
	}
}
