/*
 * When the reminder alarm fires, creates the notification channel and posts one notification.
 * Touching it opens HomeActivity in a new task, and the touch also removes it.
 */
package com.galvizo.discovery.h12.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvizo.discovery.h12.activity.HomeActivity;
import com.galvizo.discovery.scorpio.R;

/**
 * Posts the daily reminder; touching it opens Home.
 */
public class ReminderReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "daily_reminder";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel with an existing id does not add a second one, so this can run on
        // every alarm; the channel is named after the reminders setting title.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.settings_reminders_title), NotificationManager.IMPORTANCE_DEFAULT));

        // A new task is needed because the activity is started from a receiver, not from another
        // activity.
        Intent home = new Intent(context, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent each day;
        // FLAG_IMMUTABLE stops whoever fires it from changing the wrapped intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, home,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.sign_8)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.reminder_text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        // The fixed id 1 replaces any earlier reminder still shown instead of stacking a new one.
        manager.notify(1, notification);
    }
}
