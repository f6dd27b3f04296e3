package com.galvizo.discovery.h12.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.galvizo.discovery.scorpio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void firstRunShowsTheFactAndButtonsAndSetsUpLanguageAndReminder() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();

        String fact = ((TextView) home.findViewById(R.id.signFact)).getText().toString();
        assertTrue(fact, fact.contains("Scorpio"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.buttonHomeToday).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.buttonHomeWeek).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.buttonHomeMonth).getVisibility());

        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(context).getString("settings_langage", null));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(10, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, time.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
    }
}
