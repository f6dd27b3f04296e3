/*
 * Exercises the home screen: first run, deep links, remote ad ids and features, the in-app update
 * flow, and the variant that opens each sign's horoscope. The update tests swap the Play update
 * manager for a fake by mocking its static factory while the screen is built. tearDown resets the
 * global property and the static flag that tests change.
 */
package com.galvizo.discovery.h12.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import billing.BillingClient;
import billing.Purchase;

import com.galvizo.discovery.h12.TestDevice;
import com.galvizo.discovery.scorpio.R;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import utils.AppSettingsUtil;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Both are process-wide, so a value left here would carry into later tests.
        System.clearProperty("firebase.remoteconfig.file");
        AppSettingsUtil.mhVariant = false;
    }

    /** Home, opened on a device whose Play Store answers through the given update manager. */
    private HomeActivity openHome(FakeAppUpdateManager updates) {
        // The static mock lasts only inside this block, so the screen must be created and idled
        // here for its update check to receive the fake.
        try (MockedStatic<AppUpdateManagerFactory> factory = Mockito.mockStatic(AppUpdateManagerFactory.class)) {
            factory.when(() -> AppUpdateManagerFactory.create(Mockito.any())).thenReturn(updates);
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            TestDevice.idle();
            return home;
        }
    }

    /** The update flow starts from a thread of its own: waits a little for its dialog. */
    private static boolean updateDialogShown(FakeAppUpdateManager updates) throws InterruptedException {
        // Polls up to 50 times at 20 ms, about one second at most.
        for (int tries = 0; tries < 50 && !updates.isConfirmationDialogVisible(); tries++) {
            Thread.sleep(20);
        }
        return updates.isConfirmationDialogVisible();
    }

    @Test
    public void firstRunShowsTheFactAndButtonsAndSetsUpLanguageAndReminder() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();

        String fact = ((TextView) home.findViewById(R.id.signFact)).getText().toString();
        assertTrue(fact, fact.contains("Scorpio"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.buttonHomeToday).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.buttonHomeWeek).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.buttonHomeMonth).getVisibility());

        // First run stores the default language and sets the daily reminder.
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(context).getString("settings_langage", null));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(alarm.getTriggerAtMs());
        // The default reminder fires daily at 10:00; the shadow alarm manager keeps the scheduled
        // alarm for inspection.
        assertEquals(10, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, time.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
    }

    @Test
    public void deepLinksOpenTheirScreensAndOtherPathsNothing() {
        // A deeplink extra of /weekly opens the week horoscope.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(context, HomeActivity.class).putExtra("deeplink", "/weekly")).setup().get();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Horoscope12TemplateActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("type_week", opened.getStringExtra("extra_type"));

        // A view intent whose path is /decans opens the decans screen for today.
        home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://scorpio.page.link/decans"))).setup().get();
        opened = shadowOf(home).getNextStartedActivity();
        assertEquals(MoreOnDecansTemplateActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("type_today", opened.getStringExtra("extra_type"));

        home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(context, HomeActivity.class).putExtra("deeplink", "/PremiumIAP")).setup().get();
        assertEquals(RemoveAdsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // An unknown path starts nothing.
        home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(context, HomeActivity.class).putExtra("deeplink", "/horoscope")).setup().get();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void fetchedRemoteValuesGiveTheAdIdsAndTheCompatibilityFeature() throws Exception {
        File values = File.createTempFile("remote", ".json");
        Files.write(values.toPath(), ("{\"admob_id_banners\": \"banner-7\", \"admob_id_interstials\": \"full-7\","
                + " \"admob_id_natives\": \"native-7\", \"feature_sign_compatibility\": \"false\"}").getBytes());
        System.setProperty("firebase.remoteconfig.file", values.getPath());

        // The first screen's fetch stores the ad ids once idled. The second screen is built after
        // that, so it sees the feature turned off.
        Robolectric.buildActivity(HomeActivity.class).setup();
        TestDevice.idle();
        assertEquals("banner-7", AppSettingsUtil.getBannerAdUnitId(context));
        assertEquals("full-7", AppSettingsUtil.getInterstitialAdUnitId(context));
        assertEquals("native-7", AppSettingsUtil.getNativeAdUnitId(context));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.GONE, home.findViewById(R.id.buttonSignCompatibility).getVisibility());
    }

    @Test
    public void anOfferedUpdateStartsTheFlexibleFlowUntilTheUserCancelsIt() throws Exception {
        FakeAppUpdateManager updates = new FakeAppUpdateManager(context);
        updates.setUpdateAvailable(2, AppUpdateType.FLEXIBLE);
        HomeActivity home = openHome(updates);
        assertTrue(updateDialogShown(updates));

        updates.userRejectsUpdate();
        // Reporting the flow as cancelled records today's day number: epoch seconds divided down
        // to whole days.
        home.onActivityResult(2984, Activity.RESULT_CANCELED, null);
        assertEquals(System.currentTimeMillis() / 1000 / 60 / 60 / 24,
                PreferenceManager.getDefaultSharedPreferences(context).getLong("last_cancelled_update", 0));

        // Reopening on the same day does not offer the update again.
        openHome(updates);
        assertFalse(updateDialogShown(updates));
    }

    @Test
    public void aDownloadedUpdateOffersARestartThatInstallsIt() throws Exception {
        FakeAppUpdateManager updates = new FakeAppUpdateManager(context);
        updates.setUpdateAvailable(2, AppUpdateType.FLEXIBLE);
        HomeActivity home = openHome(updates);
        assertTrue(updateDialogShown(updates));
        updates.userAcceptsUpdate();
        updates.downloadStarts();

        // Once the download completes, a new home screen shows the restart button, and clicking it
        // on the first screen starts the install.
        updates.downloadCompletes();
        HomeActivity reopened = openHome(updates);
        assertTrue(findButton(reopened.getWindow().getDecorView(), home.getString(R.string.restart)).isShown());

        findButton(home.getWindow().getDecorView(), home.getString(R.string.restart)).performClick();
        assertTrue(updates.isInstallSplashScreenVisible());
    }

    private static Button findButton(View view, String text) {
        // Depth-first search for the first button whose text equals the given one; it returns null
        // when none matches.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theMhVariantOpensEachSignsDailyHoroscopeAndStandsForASubscriber() {
        AppSettingsUtil.mhVariant = true;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.buttonLeo).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        // Leo opens sign 5's horoscope for today.
        assertEquals(5, opened.getIntExtra("extra_sign", 0));
        assertEquals("type_today", opened.getStringExtra("extra_type"));

        // A recorded active purchase turns ads off on the next home screen without closing it.
        BillingClient.addPurchase(context, new Purchase(System.currentTimeMillis(), true));
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestDevice.idle();
        assertFalse(AppSettingsUtil.isAdsEnabled(context));
        assertFalse(home.isFinishing());
    }
}
