/*
 * Tests the horoscope screen, which downloads a sign's JSON for a day, week or month from the
 * storage folder. It shows the categories by order, caches the text in default shared preferences,
 * and answers no network, slow links and timeouts with toasts. Each test writes files into a fresh
 * bucket on Wi-Fi, opens the screen and advances the main looper to reach the loaded, failed or
 * timed-out state.
 */
package com.galvizo.discovery.h12.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.preference.PreferenceManager;

import com.galvizo.discovery.h12.TestDevice;
import com.galvizo.discovery.scorpio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class Horoscope12TemplateActivityTest {

    /**
     * Two categories listed out of order, so the screen must sort them: Love (order 1) before Work
     * (order 2). Only Love has a rating.
     */
    private static final String JSON = "{\"categories\": ["
            + "{\"order\": 2, \"type\": \"work\", \"title\": \"Work\", \"text\": \"A good day to finish.\"},"
            + "{\"order\": 1, \"type\": \"love\", \"title\": \"Love\", \"text\": \"Talk openly.\", \"rating\": 4}]}";

    private final Context context = RuntimeEnvironment.getApplication();
    private File bucket;

    @Before
    public void setUp() throws Exception {
        bucket = TestDevice.useBucket();
        TestDevice.useWifi();
    }

    @Test
    public void todayButtonShowsTheCategoriesSortedUnderTheDateAndSharesThem() throws Exception {
        TestDevice.put(bucket, TestDevice.dayPath("daily", 0), JSON);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.buttonHomeToday).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        Horoscope12TemplateActivity horoscope = Robolectric.buildActivity(Horoscope12TemplateActivity.class, opened).setup().get();
        TestDevice.idle();

        assertTrue(horoscope.findViewById(R.id.recycler_view).getHeight() > 0);
        List<String> texts = TestDevice.texts(horoscope.findViewById(R.id.recycler_view));
        int love = texts.indexOf("Love");
        // Love must come after index 0, where the date heading sits, and before Work.
        assertTrue(texts.toString(), love > 0 && texts.indexOf("Work") > love);
        assertTrue(texts.contains("Talk openly."));
        assertTrue(texts.contains(horoscope.getString(R.string.horoscope_footer)));
        // The downloaded JSON is cached under daily_en_ plus the day of the month.
        assertEquals(JSON, PreferenceManager.getDefaultSharedPreferences(context)
                .getString("daily_en_" + Calendar.getInstance().get(Calendar.DATE), null));

        RoboMenu menu = new RoboMenu(horoscope);
        // The options menu is built by hand; its first item shares each category as its title, "
        // :", a line break and its text.
        horoscope.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.getItem(0)).click();
        Intent shared = shadowOf(horoscope).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Love :\nTalk openly."));
    }

    @Test
    public void cachedHoroscopeIsShownAndThePreviousMonthIsPruned() throws Exception {
        Calendar today = Calendar.getInstance();
        int month = today.get(Calendar.MONTH) + 1;
        int previousMonth = month == 1 ? 12 : month - 1;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The current month's cache has a year/month stamp matching today, so it is used, and the
        // previous month's entry must be deleted when the screen opens.
        prefs.edit().putString("monthly_en_" + month, JSON).putString("monthly_en_" + previousMonth, JSON)
                .putString("monthly_en_" + month + "_date", today.get(Calendar.YEAR) + "/" + month).commit();

        Horoscope12TemplateActivity horoscope = TestDevice.open(Horoscope12TemplateActivity.class, "type_month");

        assertTrue(TestDevice.texts(horoscope.findViewById(R.id.recycler_view)).contains("Talk openly."));
        assertEquals(JSON, prefs.getString("monthly_en_" + month, null));
        assertNull(prefs.getString("monthly_en_" + previousMonth, null));

        // The same day number a month ago is another day's horoscope.
        int day = today.get(Calendar.DATE);
        // Same day-of-month key but stamped with last month, so the stamp rather than the key
        // tells the screen to download the new day.
        prefs.edit().putString("daily_en_" + day, JSON.replace("Talk openly.", "Last month's."))
                .putString("daily_en_" + day + "_date", today.get(Calendar.YEAR) + "/" + previousMonth + "/" + day).commit();
        TestDevice.put(bucket, TestDevice.dayPath("daily", 0), JSON);
        horoscope = TestDevice.open(Horoscope12TemplateActivity.class, "type_today");
        assertTrue(TestDevice.texts(horoscope.findViewById(R.id.recycler_view)).contains("Talk openly."));
    }

    @Test
    public void aLateDecemberDayOfWeekOneFetchesThatWeekOfTheNextYear() throws Exception {
        // French week rules start weeks on Monday and need four days in the first week, so this
        // late-December day falls in week 1 of the next year, and the file lives under that year.
        Calendar lateDecember = Calendar.getInstance(Locale.FRANCE);
        lateDecember.set(2025, Calendar.DECEMBER, 30);
        TestDevice.put(bucket, "horoscopes/en/weekly/2026/1/8.json", JSON);

        Horoscope12TemplateActivity horoscope;
        // CALLS_REAL_METHODS keeps every other Calendar call real; only the French-locale
        // getInstance returns the fixed day, and only while the screen opens inside this block.
        try (MockedStatic<Calendar> calendar = Mockito.mockStatic(Calendar.class, Mockito.CALLS_REAL_METHODS)) {
            calendar.when(() -> Calendar.getInstance(Locale.FRANCE)).thenReturn(lateDecember);
            horoscope = TestDevice.open(Horoscope12TemplateActivity.class, "type_week");
        }
        assertTrue(TestDevice.texts(horoscope.findViewById(R.id.recycler_view)).contains("Talk openly."));
    }

    @Test
    public void noNetworkOrTooSlowACellularLinkLoadsNothing() {
        // No network gives a toast and no progress dialog, so nothing is requested.
        TestDevice.useNoNetwork();
        TestDevice.open(Horoscope12TemplateActivity.class, "type_today");
        assertEquals(context.getString(R.string.no_data_connection), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // Connected cellular at 100 kbps counts as too slow and is refused the same way.
        TestDevice.useNetwork(ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR, 100);
        TestDevice.open(Horoscope12TemplateActivity.class, "type_today");
        assertEquals(context.getString(R.string.notification_connection_too_slow), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void nothingArrivingShowsTheTimeoutAfterTheWifiWait() throws Exception {
        // On Wi-Fi the timeout comes between 5.9 and 6.1 seconds after opening, and it closes the
        // progress dialog.
        TestDevice.put(bucket, TestDevice.dayPath("daily", 0), "");
        TestDevice.open(Horoscope12TemplateActivity.class, "type_today");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        TestDevice.waitMillis(5900);
        assertNull(ShadowToast.getTextOfLatestToast());
        TestDevice.waitMillis(200);
        assertEquals(context.getString(R.string.notification_horoscope_timeout), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aSlowCellularLinkOrAnUnknownOneWaitsThirtySeconds() throws Exception {
        TestDevice.put(bucket, TestDevice.dayPath("daily", 0), "");
        // Cellular at 1000 kbps and a transport the screen does not sort by speed both get the
        // long wait: a toast on opening, then the timeout at 30 seconds.
        for (int transport : new int[] {NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_BLUETOOTH}) {
            TestDevice.useNetwork(ConnectivityManager.TYPE_MOBILE, transport, 1000);
            TestDevice.open(Horoscope12TemplateActivity.class, "type_today");
            assertEquals(context.getString(R.string.notification_timeout_increased), ShadowToast.getTextOfLatestToast());

            TestDevice.waitMillis(29900);
            assertEquals(context.getString(R.string.notification_timeout_increased), ShadowToast.getTextOfLatestToast());
            TestDevice.waitMillis(200);
            assertEquals(context.getString(R.string.notification_horoscope_timeout), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aMissingOrMalformedFileIsAFailureWithoutTimeoutOrCache() throws Exception {
        // Today's file is absent and tomorrow's has a category holding only an order. Both end
        // quietly: no timeout toast even after 7 s, the dialog closed, no footer and nothing
        // cached.
        TestDevice.put(bucket, TestDevice.dayPath("daily", 1), "{\"categories\": [{\"order\": 1}]}");
        for (String type : new String[] {"type_today", "type_tomorrow"}) {
            Horoscope12TemplateActivity horoscope = TestDevice.open(Horoscope12TemplateActivity.class, type);
            TestDevice.waitMillis(7000);

            assertNull(ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(TestDevice.texts(horoscope.findViewById(R.id.recycler_view)).contains(context.getString(R.string.horoscope_footer)));
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getAll().keySet().stream()
                .noneMatch(key -> key.startsWith("daily_")));
    }

    @Test
    public void yesterdaySwitchesDaysOpensDecansAndAsksFeedbackOnce() throws Exception {
        TestDevice.put(bucket, TestDevice.dayPath("daily", -1), JSON);
        // A launch number of 11 makes this screen ask for feedback.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("SETTINGS_APP_LAUNCH_NUMBER", 11).commit();

        Horoscope12TemplateActivity yesterday = TestDevice.open(Horoscope12TemplateActivity.class, "type_yesterday");
        // The button for the day being shown is disabled, and the action bar title names that day.
        assertFalse(yesterday.findViewById(R.id.buttonDailyHoroYesterday).isEnabled());
        assertEquals(context.getString(R.string.button_yesterday), yesterday.getActionBar().getTitle());
        assertEquals(1, feedbackDialogs());

        yesterday.findViewById(R.id.buttonDailyDecans).performClick();
        Intent decans = shadowOf(yesterday).getNextStartedActivity();
        assertEquals(MoreOnDecansTemplateActivity.class.getName(), decans.getComponent().getClassName());
        assertEquals("type_yesterday", decans.getStringExtra("extra_type"));

        yesterday.findViewById(R.id.buttonDailyHoroTomorrow).performClick();
        assertEquals("type_tomorrow", shadowOf(yesterday).getNextStartedActivity().getStringExtra("extra_type"));
        // Switching days opens a new screen and finishes this one.
        assertTrue(yesterday.isFinishing());

        TestDevice.open(Horoscope12TemplateActivity.class, "type_tomorrow");
        // Still one, because the feedback request is not repeated on the next screen.
        assertEquals(1, feedbackDialogs());
    }

    private static long feedbackDialogs() {
        // Shown dialogs add up over the whole test; progress dialogs are only the loading
        // indicator, so they are left out.
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> !(dialog instanceof ProgressDialog)).count();
    }
}
