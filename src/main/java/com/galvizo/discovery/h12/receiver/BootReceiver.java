/*
 * On boot completed, reads the saved reminder time from the default preferences and parses it in
 * either the 24-hour or the AM/PM form. It then passes the hour and minute to
 * NotificationScheduler.scheduleReminder.
 */
package com.galvizo.discovery.h12.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import utils.NotificationScheduler;

/**
 * Alarms do not survive a reboot: this sets the daily reminder again at the time Settings saved.
 * Settings enables it with the reminder and disables it when the reminder is off.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast is ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        String time = PreferenceManager.getDefaultSharedPreferences(context).getString("selected_hour", "10:00 AM");
        // Read as Settings reads it: "14:30" has no AM/PM marker, "7:05 PM" has one.
        String format = (time.length() < 6) ? "HH:mm" : "hh:mm a";
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new SimpleDateFormat(format, Locale.ENGLISH).parse(time));
        } catch (ParseException e) {
            // A value that will not parse schedules the reminder at 10:00, the same time as the
            // default.
            calendar = NotificationScheduler.buildCalendar(10, 0);
        }
        // Only hour of day and minute are passed on: "7:05 PM" gives 19 and 5, whatever date the
        // parse produced.
        NotificationScheduler.scheduleReminder(context, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }
}
