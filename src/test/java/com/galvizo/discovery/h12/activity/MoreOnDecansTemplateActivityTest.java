/*
 * Robolectric tests of the decans screen and of the decans fetch. Each test writes a decans JSON
 * under a day-offset path of the bucket that setUp gets from TestDevice. It then opens
 * MoreOnDecansTemplateActivity through TestDevice.open with a type extra and reads its TextViews,
 * the latest toast, or the share text kept in the AdDisplayCounter singleton. The third test skips
 * the screen: it runs HoroscopeFetchTask itself and captures the "horoscope_data" broadcast.
 */
package com.galvizo.discovery.h12.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.galvizo.discovery.h12.TestDevice;
import com.galvizo.discovery.scorpio.R;

import horoscope.HoroscopeFetchTask;
import model.HoroscopeCategory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import preferences.AdDisplayCounter;

@RunWith(RobolectricTestRunner.class)
public class MoreOnDecansTemplateActivityTest {

    /**
     * The assertions check that first_decan fills the first slot, second_decan the second and
     * third_decan the third, for example Lucky as titleForDecan3.
     */
    private static final String DECANS = "{"
            + "\"first_decan\": {\"title\": \"Bold\", \"content\": \"Act first.\"},"
            + "\"second_decan\": {\"title\": \"Calm\", \"content\": \"Wait a little.\"},"
            + "\"third_decan\": {\"title\": \"Lucky\", \"content\": \"Say yes.\"}}";

    private final Context context = RuntimeEnvironment.getApplication();
    private File bucket;

    @Before
    public void setUp() throws Exception {
        TestDevice.startProcess();
        bucket = TestDevice.useBucket();
        TestDevice.useWifi();
    }

    /**
     * An id that is missing or not a TextView ends the test with an exception rather than a failed
     * assertion.
     */
    private static String text(MoreOnDecansTemplateActivity decans, int id) {
        return ((TextView) decans.findViewById(id)).getText().toString();
    }

    @Test
    public void tomorrowsDecansAreShownDatedAndStoredForSharing() throws Exception {
        // Offset 1 is the file that the type_tomorrow screen reads; the broadcast test below uses
        // offset 0.
        TestDevice.put(bucket, TestDevice.dayPath("decans", 1), DECANS);

        MoreOnDecansTemplateActivity decans = TestDevice.open(MoreOnDecansTemplateActivity.class, "type_tomorrow");

        assertEquals("Bold", text(decans, R.id.titleForDecan1));
        assertEquals("Wait a little.", text(decans, R.id.contentForDecan2));
        assertEquals("Lucky", text(decans, R.id.titleForDecan3));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Only tomorrow's day of month is checked, as a substring, so any header format passes;
        // Calendar.add rolls over month ends, for example from the 31st to 1.
        assertTrue(text(decans, R.id.titleDateForDecans).contains(String.valueOf(tomorrow.get(Calendar.DATE))));
        String shareText = AdDisplayCounter.getInstance(context).shareText;
        // The activity stores a share text built from the decans as heading, title, newline,
        // content.
        assertTrue(shareText, shareText.contains("Third decan: Lucky\nSay yes."));
    }

    @Test
    public void withoutNetworkOrFileNoDecansAreShown() {
        TestDevice.useNoNetwork();
        TestDevice.open(MoreOnDecansTemplateActivity.class, "type_today");
        assertEquals(context.getString(R.string.no_data_connection), ShadowToast.getTextOfLatestToast());

        TestDevice.useWifi();
        MoreOnDecansTemplateActivity decans = TestDevice.open(MoreOnDecansTemplateActivity.class, "type_today");
        // With wifi but no decans file, the toast is still the earlier one at 14.9 s and the
        // timeout toast has appeared by 15.1 s, which brackets the fetch timeout.
        TestDevice.waitMillis(14900);
        assertEquals(context.getString(R.string.no_data_connection), ShadowToast.getTextOfLatestToast());
        TestDevice.waitMillis(200);
        assertEquals(context.getString(R.string.notification_horoscope_timeout), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(decans, R.id.titleForDecan1));
    }

    @Test
    public void aHoroscopeScreenRequestGetsTheDecansAsCategories() throws Exception {
        TestDevice.put(bucket, TestDevice.dayPath("decans", 0), DECANS);
        List<Intent> received = new ArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("horoscope_data"));

        new HoroscopeFetchTask(context).execute(new Intent(context, Horoscope12TemplateActivity.class)
                .putExtra("extra_sign", 8).putExtra("extra_type", "type_decan"));
        // Lets the fetch task and the broadcast to the receiver registered above finish before
        // asserting.
        TestDevice.idle();

        assertEquals("type_decan", received.get(0).getStringExtra("extra_type"));
        // The categories keep the decan order: index 1 is the second decan and index 2 the third.
        List<HoroscopeCategory> categories = (List<HoroscopeCategory>) received.get(0).getSerializableExtra("categoryArrayList");
        assertEquals(3, categories.size());
        assertEquals("Calm", categories.get(1).getTitle());
        assertEquals("Say yes.", categories.get(2).getText());
    }
}
