/*
 * Base class of the app tests. Each test gets a fresh test backend and the Robolectric application
 * context. Screens are opened by clicking on the start screen and then building the intent it
 * started. waitFor pumps the main looper while background tasks reach the backend, so lists,
 * dialogs and texts can be awaited. Dialogs are found by their message text and closed through
 * their neutral button.
 */
package com.ixridex.back;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ixridex.back.activity.MainActivity;
import com.ixridex.back.database.BackDatabaseHelper;
import com.ixridex.back.model.Account;

import example.backend.BackendServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/** The app under Robolectric, talking to the backend stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected BackendServer backend;
	protected Context context;

	@Before
	public void startBackend() throws Exception {
		// A new backend for every test, so users, messages and requests never carry over between
		// tests.
		backend = BackendServer.start();
		context = RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper while the app's background tasks talk to the backend, until condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 30 seconds of polling.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Runs tasks posted to the main thread, such as the callbacks of finished background
			// requests, before each check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// Lets background threads move on between checks.
			Thread.sleep(20);
		}
	}

	/** A backend user linked to this device and kept on it as its default account, as a link leaves it. */
	protected BackendServer.User linkedAccount(String email, String password) throws Exception {
		// The backend stores the SHA-512 of the password, and the local account gets the same
		// hash.
		BackendServer.User user = backend.addUser(email, BackendServer.sha512(password));
		// Links the user to this device's Firebase token, which the app sends as its device id.
		backend.link(FirebaseInstanceId.getInstance().getToken(), user);
		Account account = new Account();
		account.setUserId(user.id);
		account.setEmail(email);
		account.setPassword(user.password);
		account.setActivated(true);
		account.setActive(true);
		// Saved both active and activated. The account saved last becomes the device's default.
		BackDatabaseHelper.saveAccount(context, account);
		return user;
	}

	/** Clicks a button of the start and sets up the screen that it opens. */
	protected static <T extends Activity> T openFromStart(int buttonId, Class<T> screen) {
		// setupActivity runs create, start and resume, so the start screen's initial message may
		// be showing.
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(buttonId).performClick();
		return open(main, screen);
	}

	/** Sets up the screen that activity started last. */
	protected static <T extends Activity> T open(Activity activity, Class<T> screen) {
		// Takes the intent off the queue of started activities and checks that it targets the
		// expected screen.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Sets up the screen that activity started last for a result, and gives its intent. */
	protected static <T extends Activity> T openForResult(Activity activity, Class<T> screen, Intent[] started) {
		// The intent is handed back through started, so a test can later deliver a result to it
		// with receiveResult.
		started[0] = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(screen, started[0]).setup().get();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Waits until the list holds count rows, and lays them out. */
	protected static ListView rows(Activity activity, int id, final int count) throws Exception {
		final ListView list = (ListView) activity.findViewById(id);
		// Waits for the adapter to be set and hold exactly count items. A wrong count fails only
		// when waitFor times out.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		// Lays out the rows so getChildAt returns views for every item.
		shadowOf(list).populateItems();
		return list;
	}

	/** The pull-to-refresh gesture. */
	protected static void pullToRefresh(Activity activity, int id) {
		// Calls the layout's refresh listener directly instead of performing a swipe.
		SwipeRefreshLayout layout = (SwipeRefreshLayout) activity.findViewById(id);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
	}

	/** The alert dialog on screen whose message holds text, or null. */
	protected static AlertDialog dialogWith(String text) {
		// A substring match on the message of every alert dialog still showing; the first match
		// wins.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).contains(text)) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	/** Each help icon opens the help with its text, and the help's button closes it. */
	protected static void assertHelp(Activity activity, int[] icons, int[] texts) {
		// icons and texts are parallel arrays: each icon's dialog must show the string at the same
		// index.
		for (int i = 0; i < icons.length; i++) {
			activity.findViewById(icons[i]).performClick();
			Dialog help = ShadowDialog.getLatestDialog();
			assertTrue(help.isShowing());
			assertEquals(activity.getString(texts[i]), ((TextView) help.findViewById(R.id.MH_texto)).getText().toString());
			help.findViewById(R.id.MH_cerrar).performClick();
			assertFalse(help.isShowing());
		}
	}

	/** Waits for the alert dialog whose message holds text, then closes it with its neutral button. */
	protected static void closeDialogWith(final String text) throws Exception {
		// Waits until the dialog appears. Clicking its neutral button and idling the looper then
		// lets the screen react before the test goes on.
		waitFor(() -> dialogWith(text) != null);
		dialogWith(text).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
