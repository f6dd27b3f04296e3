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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import utils.AppSettingsUtil;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        System.clearProperty("firebase.remoteconfig.file");
        AppSettingsUtil.mhVariant = false;
    }

    /** The update flow starts from a thread of its own: waits a little for it. */
    private static ShadowActivity.IntentForResult startedForResultBy(Activity activity) throws InterruptedException {
        for (int tries = 0; tries < 50; tries++) {
            Thread.sleep(20);
            TestDevice.idle();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                return started;
            }
        }
        return null;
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

        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(context).getString("settings_langage", null));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(10, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, time.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
    }

    @Test
    public void deepLinksOpenTheirScreensAndOtherPathsNothing() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(context, HomeActivity.class).putExtra("deeplink", "/weekly")).setup().get();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Horoscope12TemplateActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("type_week", opened.getStringExtra("extra_type"));

        home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://scorpio.page.link/decans"))).setup().get();
        opened = shadowOf(home).getNextStartedActivity();
        assertEquals(MoreOnDecansTemplateActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("type_today", opened.getStringExtra("extra_type"));

        home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(context, HomeActivity.class).putExtra("deeplink", "/PremiumIAP")).setup().get();
        assertEquals(RemoveAdsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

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
        h5.c_2.a(context).offerUpdate();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowActivity.IntentForResult flow = startedForResultBy(home);
        assertEquals("market://details?id=" + context.getPackageName(), flow.intent.getDataString());
        assertEquals(2984, flow.requestCode);

        shadowOf(home).receiveResult(flow.intent, Activity.RESULT_CANCELED, null);
        assertEquals(System.currentTimeMillis() / 1000 / 60 / 60 / 24,
                PreferenceManager.getDefaultSharedPreferences(context).getLong("last_cancelled_update", 0));

        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNull(startedForResultBy(home));
    }

    @Test
    public void aDownloadedUpdateOffersARestartThatInstallsIt() {
        h5.b_2 updates = h5.c_2.a(context);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        List<Integer> states = new ArrayList<>();
        updates.registerListener(state -> states.add(state.c()));

        updates.reportInstallStatus(11);
        Button restart = findButton(home.getWindow().getDecorView(), home.getString(R.string.restart));
        restart.performClick();
        assertEquals(List.of(11, 4), states);

        updates.reportInstallStatus(11);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(findButton(home.getWindow().getDecorView(), home.getString(R.string.restart)).isShown());
    }

    private static Button findButton(View view, String text) {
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
        assertEquals(5, opened.getIntExtra("extra_sign", 0));
        assertEquals("type_today", opened.getStringExtra("extra_type"));

        BillingClient.addPurchase(context, new Purchase(System.currentTimeMillis(), true));
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestDevice.idle();
        assertFalse(AppSettingsUtil.isAdsEnabled(context));
        assertFalse(home.isFinishing());
    }
}
