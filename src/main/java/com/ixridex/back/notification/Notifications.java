/*
 * Keeps a single system notification with the number of unread messages. Each call posts, replaces
 * or removes it. A tap opens MainActivity and dismisses it.
 */
package com.ixridex.back.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.ixridex.back.R;
import com.ixridex.back.activity.MainActivity;

/** Notificación de los mensajes no leídos de las cuentas del dispositivo. */
public class Notifications {

	/** One notification for all unread messages: a new count replaces the old one. */
	public static final int UNREAD_MESSAGES_ID = 1;

	/**
	 * Channel id used both to create the channel and to build the notification, so the two must
	 * match.
	 */
	private static final String CHANNEL_ID = "messages";

	/** Posts or updates the count of unread messages; a count of 0 removes the notification. */
	public static void showUnreadMessages(Context context, int unreadMessages) {
		NotificationManagerCompat manager = NotificationManagerCompat.from(context);
		// Zero or a negative count removes the notification instead of showing it.
		if (unreadMessages <= 0) {
			manager.cancel(UNREAD_MESSAGES_ID);
			return;
		}
		// Channels exist only from Android O on. Creating one that already exists does not reset
		// its settings, so calling this each time is harmless.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, context.getString(R.string.messages_mensajes),
							NotificationManager.IMPORTANCE_DEFAULT));
		}
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		// FLAG_IMMUTABLE is only available from API 23 (M), so older versions keep
		// FLAG_UPDATE_CURRENT alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		// The same request code and intent return the same PendingIntent each time;
		// FLAG_UPDATE_CURRENT refreshes it.
		PendingIntent openApp = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), flags);
		// Posting under UNREAD_MESSAGES_ID replaces the earlier notification. A count of 3 shows
		// the messages_no_leidos text formatted with 3, which the tests see as "Unread messages:
		// 3".
		manager.notify(UNREAD_MESSAGES_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.messages_no_leidos, unreadMessages))
				.setNumber(unreadMessages)
				.setContentIntent(openApp)
				.setAutoCancel(true)
				.build());
	}
}
