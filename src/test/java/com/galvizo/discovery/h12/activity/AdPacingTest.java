/*
 * Checks when the full-screen ad appears and how banner and native ads fall back, using counters
 * kept in default shared preferences. launch_count rises each time a horoscope screen opens. The
 * decans screen compares it with a threshold that drops as interstitial_count grows, and it also
 * needs a gap since last_interstitial_time.
 */
package com.galvizo.discovery.h12.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

import com.galvizo.discovery.h12.TestDevice;
import com.galvizo.discovery.scorpio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import utils.AppSettingsUtil;

@RunWith(RobolectricTestRunner.class)
public class AdPacingTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void setUp() throws Exception {
        // Process providers, an empty storage folder and Wi-Fi, so every screen loads as on a
        // connected device.
        TestDevice.startProcess();
        TestDevice.useBucket();
        TestDevice.useWifi();
    }

    private View banner(Activity screen) {
        // The ad view is the container's first child.
        return ((FrameLayout) screen.findViewById(R.id.ad_view_container)).getChildAt(0);
    }

    @Test
    public void horoscopeScreensCountTheLaunchesThatTheDecansScreenPacesOn() {
        // With no interstitial shown, 13 launches are not enough but 14 are. Opening decans does
        // not add a launch.
        prefs.edit().putInt("launch_count", 13).commit();
        TestDevice.open(MoreOnDecansTemplateActivity.class, "type_week");
        assertEquals(0, prefs.getInt("interstitial_count", 0));

        Horoscope12TemplateActivity horoscope = TestDevice.open(Horoscope12TemplateActivity.class, "type_week");
        // The native ad's label in the list shows that the native ad loaded there.
        assertTrue(TestDevice.texts(horoscope.findViewById(R.id.recycler_view)).contains(context.getString(R.string.ad_label)));
        assertEquals(14, prefs.getInt("launch_count", -1));

        MoreOnDecansTemplateActivity decans = TestDevice.open(MoreOnDecansTemplateActivity.class, "type_week");
        // Showing the interstitial resets launch_count to 0 and stamps the time in seconds.
        assertEquals(0, prefs.getInt("launch_count", -1));
        assertEquals(1, prefs.getInt("interstitial_count", 0));
        assertEquals(System.currentTimeMillis() / 1000, prefs.getLong("last_interstitial_time", 0), 1);
        assertTrue(banner(decans).getHeight() > 0);
    }

    @Test
    public void theThresholdFallsWithEachInterstitialShownAndAGapMustPass() {
        // With 4 already shown the threshold is 7, so 6 launches show nothing however often decans
        // opens.
        prefs.edit().putInt("interstitial_count", 4).putInt("launch_count", 6).commit();
        TestDevice.open(MoreOnDecansTemplateActivity.class, "type_week");
        TestDevice.open(MoreOnDecansTemplateActivity.class, "type_week");
        assertEquals(4, prefs.getInt("interstitial_count", 0));

        prefs.edit().putInt("launch_count", 7).commit();
        TestDevice.open(MoreOnDecansTemplateActivity.class, "type_week");
        assertEquals(5, prefs.getInt("interstitial_count", 0));
        assertEquals(0, prefs.getInt("launch_count", -1));

        // Only 119 seconds have passed since the last one, so the gap has not run out and the
        // count stays at 5.
        prefs.edit().putInt("launch_count", 7).putLong("last_interstitial_time", System.currentTimeMillis() / 1000 - 119).commit();
        TestDevice.open(MoreOnDecansTemplateActivity.class, "type_week");
        assertEquals(5, prefs.getInt("interstitial_count", 0));
    }

    @Test
    public void aFailedNativeAdFallsBackToTheBannerAndAdsOffShowsNone() {
        // With the stored native unit id overwritten, no native ad appears and the banner takes
        // its place.
        context.getSharedPreferences("AdsSettings", 0).edit().putString("admob_id_natives", "").commit();
        Horoscope12TemplateActivity horoscope = TestDevice.open(Horoscope12TemplateActivity.class, "type_week");
        assertFalse(TestDevice.texts(horoscope.findViewById(R.id.recycler_view)).contains(context.getString(R.string.ad_label)));
        assertTrue(banner(horoscope).getHeight() > 0);

        AppSettingsUtil.setAdsEnabled(context, false);
        prefs.edit().putInt("launch_count", 50).commit();
        horoscope = TestDevice.open(Horoscope12TemplateActivity.class, "type_week");
        assertEquals(View.GONE, banner(horoscope).getVisibility());
        assertEquals(0, prefs.getInt("interstitial_count", 0));
    }
}
