package org.nordania.android.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.nordania.android.activity.PostShelfActivity;
import org.nordania.android.base.R;

/**
 * Utility class for creating, sending and cancelling Notifications.
 *
 */
public class NotificationUtils {
	
	/**
	 * Sends a new Notification to the systems notification manager.
	 * @param context
	 * @param title 
	 * @param message 
	 * @param id id of the notification
	 */
	public static void sendNotification(final Context context, final CharSequence title, final CharSequence message, final int id) {
		
		//get the notification manager
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		//create a new notification
		final Notification notification = new Notification(R.drawable.icon, message, System.currentTimeMillis());
		//create an intent, which is called when the notification is clicked
		final Intent notificationIntent = new Intent(context, PostShelfActivity.class);
	    // Request code 0 and no flags mean all notifications share one PendingIntent.
	    final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	    notification.setLatestEventInfo(context, title, message, contentIntent);
	    // Reusing an id replaces the notification shown under that id.
	    notificationManager.notify(id, notification);
		
	}

	public static void cancelNotification(final Context context, final int id) {
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling an id that is not shown has no effect.
		notificationManager.cancel(id);
	}
}
