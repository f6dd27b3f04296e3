/*
 * Schedules a reminder alarm that repeats daily at a chosen hour and minute, and enables the boot
 * receiver so the alarm can be set again after a restart. buildCalendar gives today's time, and
 * scheduleReminder moves that time a day forward when it has already passed.
 */
package utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.galvizo.discovery.h12.receiver.BootReceiver;
import com.galvizo.discovery.h12.receiver.ReminderReceiver;

import java.util.Calendar;

/**
 * The daily reminder: an alarm for ReminderReceiver, set again after a reboot by BootReceiver.
 */
public class NotificationScheduler {

    /** Today at the given time, to the second. */
    public static Calendar buildCalendar(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Request code 0 and the plain ReminderReceiver intent, so the PendingIntent that Settings
     * builds to cancel the alarm matches this one. A time already past today starts tomorrow.
     */
    public static void scheduleReminder(Context context, int hour, int minute) {
        Calendar calendar = buildCalendar(hour, minute);
        // A repeating alarm whose first time is in the past fires at once, so 10:00 asked at 14:00
        // is moved to first fire at 10:00 tomorrow.
        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DATE, 1);
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, ReminderReceiver.class), 0);
        AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

        // DONT_KILL_APP keeps the running process alive while the receiver's enabled state
        // changes.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, BootReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
}
