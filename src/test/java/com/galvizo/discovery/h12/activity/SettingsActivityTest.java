/*
 * Robolectric tests of the settings screen and of the two receivers behind the daily reminder.
 * Scheduled alarms are read from Robolectric's ShadowAlarmManager, and nextAlarm turns the next
 * alarm's trigger time into a Calendar. The reminder time is kept as 12-hour text under the
 * shared-preference key selected_hour: the settings screen writes it and BootReceiver reads it to
 * reschedule.
 */
package com.galvizo.discovery.h12.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.Toolbar;

import com.galvizo.discovery.h12.receiver.BootReceiver;
import com.galvizo.discovery.h12.receiver.ReminderReceiver;
import com.galvizo.discovery.scorpio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Throws NullPointerException when no alarm is scheduled, which is why the empty case is
     * asserted on peekNextScheduledAlarm directly.
     */
    private Calendar nextAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(alarm.getTriggerAtMs());
        return time;
    }

    @Test
    public void settingsSetTheReminderTimeLanguageShareAndContact() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.buttonSettings).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        // With nothing saved, the reminder time summary shows 10:00 AM.
        assertEquals("10:00 AM", settings.findPreference("settings_reminders_time").getSummary());

        CheckBoxPreference reminders = (CheckBoxPreference) settings.findPreference("settings_reminders");
        // The change listener is called directly instead of clicking. Turning reminders off
        // cancels the alarm and disables BootReceiver, so nothing is rescheduled after a reboot.
        reminders.getOnPreferenceChangeListener().onPreferenceChange(reminders, false);
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, BootReceiver.class)));

        reminders.getOnPreferenceChangeListener().onPreferenceChange(reminders, true);
        // Turning reminders on opens a time picker. The test skips the dialog and calls onTimeSet
        // itself with 20:30, which is saved and shown as 8:30 PM, scheduled for 20:30, and
        // re-enables BootReceiver.
        assertTrue(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        settings.onTimeSet(null, 20, 30);
        assertEquals("8:30 PM", settings.findPreference("settings_reminders_time").getSummary());
        assertEquals("8:30 PM", PreferenceManager.getDefaultSharedPreferences(context).getString("selected_hour", null));
        assertEquals(20, nextAlarm().get(Calendar.HOUR_OF_DAY));
        assertEquals(30, nextAlarm().get(Calendar.MINUTE));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, BootReceiver.class)));

        // The key is spelled settings_langage as it stands; choosing fr stores the code and shows
        // the restart toast.
        ListPreference language = (ListPreference) settings.findPreference("settings_langage");
        assertEquals("English", language.getSummary());
        language.getOnPreferenceChangeListener().onPreferenceChange(language, "fr");
        assertEquals("fr", PreferenceManager.getDefaultSharedPreferences(context).getString("settings_langage", null));
        assertEquals(context.getString(R.string.notification_restart_app), ShadowToast.getTextOfLatestToast());

        settings.onPreferenceTreeClick(null, settings.findPreference("settings_share"));
        // Share and contact each start an intent whose EXTRA_INTENT holds the real one; the share
        // text ends with play_url_short.
        Intent shared = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith(context.getString(R.string.play_url_short)));
        settings.onPreferenceTreeClick(null, settings.findPreference("settings_contact"));
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:contact@galvizo.com", mail.getDataString());

        // Finds the Toolbar by climbing three parents from the preference list and taking the
        // first child, then clicks its last child. This depends on the exact view nesting, and the
        // click must finish the screen.
        Toolbar toolbar = (Toolbar) ((android.view.ViewGroup) settings.findViewById(android.R.id.list)
                .getParent().getParent().getParent()).getChildAt(0);
        toolbar.getChildAt(toolbar.getChildCount() - 1).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void theReminderPostsANotificationThatOpensHome() throws Exception {
        // Calls onReceive directly; the first posted notification must carry reminder_text and a
        // content intent that opens HomeActivity.
        new ReminderReceiver().onReceive(context, new Intent(context, ReminderReceiver.class));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(context.getString(R.string.reminder_text), shadowOf(notification).getContentText());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void afterABootTheReminderIsSetAgainAtTheSavedTime() {
        // commit writes synchronously, so BootReceiver reads 7:05 PM, which must become an alarm
        // at 19:05 that repeats every AlarmManager.INTERVAL_DAY.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("selected_hour", "7:05 PM").commit();
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(19, nextAlarm().get(Calendar.HOUR_OF_DAY));
        assertEquals(5, nextAlarm().get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarms().peekNextScheduledAlarm().getIntervalMs());
    }
}
