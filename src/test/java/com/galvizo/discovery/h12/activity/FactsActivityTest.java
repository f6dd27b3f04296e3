/*
 * Drives the facts screen through its random-fact button, the growing wait between requests, the
 * no-waiting dialog, sharing and its own interstitial pacing. The screen keeps its state in
 * default shared preferences. random_fact_count sets the next wait, and wait_end_time and
 * delay_reset_time are held in seconds. Tests preset these keys, then open the screen and read
 * them back.
 */
package com.galvizo.discovery.h12.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galvizo.discovery.h12.TestDevice;
import com.galvizo.discovery.scorpio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import utils.AppSettingsUtil;

@RunWith(RobolectricTestRunner.class)
public class FactsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    private FactsActivity open() {
        // Built with no intent, then idled so that work posted while opening has run before the
        // test clicks.
        FactsActivity facts = Robolectric.buildActivity(FactsActivity.class).setup().get();
        TestDevice.idle();
        return facts;
    }

    private static Button random(FactsActivity facts) {
        return facts.findViewById(R.id.buttonRandom);
    }

    private static String fact(FactsActivity facts) {
        return ((TextView) facts.findViewById(R.id.moreFactButton)).getText().toString();
    }

    @Test
    public void homesFactOpensFactsWhereRandomShowsAnotherAndStartsTheWait() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.layoutFact).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        // Robolectric only records started activities, so the intent home sent is opened here by
        // hand.
        FactsActivity facts = Robolectric.buildActivity(FactsActivity.class, opened).setup().get();

        String first = fact(facts);
        // The shown fact is plain text, with the markup stripped before it reaches the view.
        assertTrue(first, first.contains("Scorpio") && !first.contains("<b>"));
        TestDevice.idle();
        assertTrue(facts.findViewById(R.id.moreFactButton).getHeight() > 0);
        random(facts).performClick();
        // 10 ms lets the first countdown tick run. With no earlier requests the wait is 30
        // seconds, and the button stays disabled for it.
        TestDevice.waitMillis(10);
        assertNotEquals(first, fact(facts));
        assertFalse(random(facts).isEnabled());
        assertEquals("Random fact (30s)", random(facts).getText().toString());

        TestDevice.waitMillis(30000);
        assertTrue(random(facts).isEnabled());
        assertEquals("Random fact", random(facts).getText().toString());

        facts.findViewById(R.id.share_generic).performClick();
        // Sharing goes through a chooser, so the text sits in the wrapped EXTRA_INTENT.
        Intent shared = shadowOf(facts).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(fact(facts), shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(View.GONE, facts.findViewById(R.id.share_twitter).getVisibility());

        facts.findViewById(R.id.buttonHomeToday).performClick();
        assertEquals("type_today", shadowOf(facts).getNextStartedActivity().getStringExtra("extra_type"));
        assertTrue(facts.isFinishing());
    }

    @Test
    public void theWaitGrowsWithEachRequestUpToTheMaximum() {
        FactsActivity facts = open();
        // Set after opening, so the count is read at click time. A count of 2 gives 90 seconds,
        // shown as 1min, and after 89 s one second remains.
        prefs.edit().putInt("random_fact_count", 2).commit();
        random(facts).performClick();
        TestDevice.waitMillis(10);
        assertEquals("Random fact (1min)", random(facts).getText().toString());
        TestDevice.waitMillis(89000);
        assertEquals("Random fact (1s)", random(facts).getText().toString());

        prefs.edit().putInt("random_fact_count", 25).commit();
        // At 25 the wait has reached its 600 second maximum, checked through the stored end time
        // with one second of slack.
        facts = open();
        random(facts).performClick();
        TestDevice.waitMillis(10);
        assertEquals(prefs.getLong("wait_end_time", 0) - System.currentTimeMillis() / 1000, 600, 1);
    }

    @Test
    public void theTriggeringRequestSchedulesTheResetWhichThenRestartsFromTheMinimum() {
        FactsActivity facts = open();
        // A count of 9 makes this request the one that schedules the reset, at the next local
        // midnight in seconds, with a toast giving the days left.
        prefs.edit().putInt("random_fact_count", 9).commit();
        random(facts).performClick();

        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DATE, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        assertEquals(midnight.getTimeInMillis() / 1000, prefs.getLong("delay_reset_time", 0));
        assertEquals("The waiting time will be reset in 1 day(s).", ShadowToast.getTextOfLatestToast());

        // A reset time one second in the past, with no wait running, makes the next click start
        // again from the 30 second minimum and set delay_reset_time back to 0.
        prefs.edit().putLong("delay_reset_time", System.currentTimeMillis() / 1000 - 1).putLong("wait_end_time", 0).commit();
        facts = open();
        random(facts).performClick();
        TestDevice.waitMillis(10);
        assertEquals("Random fact (30s)", random(facts).getText().toString());
        assertEquals(0, prefs.getLong("delay_reset_time", -1));
    }

    @Test
    public void reopeningResumesAStoredWait() {
        // A stored end 45 s ahead is picked up on open; the label reads 44 or 45 depending on when
        // the second ticks over.
        prefs.edit().putLong("wait_end_time", System.currentTimeMillis() / 1000 + 45).commit();
        FactsActivity facts = open();
        TestDevice.waitMillis(10);
        assertFalse(random(facts).isEnabled());
        assertTrue(random(facts).getText().toString(), random(facts).getText().toString().matches("Random fact \\(4[45]s\\)"));
    }

    @Test
    public void withAdsOffThereIsNoWaitAndNoWaitingButton() {
        // With ads off, the no-waiting button is hidden and clicks store no end time.
        AppSettingsUtil.setAdsEnabled(context, false);
        FactsActivity facts = open();
        assertEquals(View.GONE, facts.findViewById(R.id.buttonNoWaiting).getVisibility());
        random(facts).performClick();
        TestDevice.waitMillis(10);
        assertTrue(random(facts).isEnabled());
        assertEquals(0, prefs.getLong("wait_end_time", 0));
    }

    @Test
    public void noWaitingEndsTheWaitWithARewardOrOpensPremium() throws Exception {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Installing a package of this name makes its share button visible, so the share row
        // follows what is installed.
        shadowOf(context.getPackageManager()).installPackage(whatsapp);
        FactsActivity facts = open();
        assertEquals(View.VISIBLE, facts.findViewById(R.id.share_whatsapp).getVisibility());
        random(facts).performClick();
        TestDevice.waitMillis(1000);

        facts.findViewById(R.id.buttonNoWaiting).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.viewWatchAd).performClick();
        // After the reward, the next no-waiting click opens the premium screen. A second later the
        // button works, the count is back to 0, and a newly opened screen starts with no wait.
        facts.findViewById(R.id.buttonNoWaiting).performClick();
        assertEquals(RemoveAdsActivity.class.getName(), shadowOf(facts).getNextStartedActivity().getComponent().getClassName());
        TestDevice.waitMillis(1000);
        assertTrue(random(facts).isEnabled());
        assertEquals(0, prefs.getInt("random_fact_count", -1));
        assertTrue(random(open()).isEnabled());

        facts.findViewById(R.id.buttonNoWaiting).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.viewGoPremium).performClick();
        assertEquals(RemoveAdsActivity.class.getName(), shadowOf(facts).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void interstitialsFollowFactsOwnPacing() {
        // With 13 facts counted, opening alone shows no interstitial. The next random fact shows
        // one, and the count starts again at 1 for that fact.
        prefs.edit().putInt("facts_since_interstitial", 13).putInt("interstitial_show_count", 0).commit();
        FactsActivity facts = open();
        assertEquals(0, prefs.getInt("interstitial_show_count", -1));

        random(facts).performClick();
        assertEquals(1, prefs.getInt("interstitial_show_count", -1));
        assertEquals(1, prefs.getInt("facts_since_interstitial", -1));
        assertEquals(System.currentTimeMillis() / 1000, prefs.getLong("last_interstitial_time", 0), 1);
    }
}
