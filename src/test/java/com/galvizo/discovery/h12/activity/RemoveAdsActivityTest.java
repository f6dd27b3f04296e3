/*
 * Robolectric tests of the remove-ads screen and of the subscription check that runs when
 * HomeActivity starts. Static BillingClient calls seed the products, the purchases, whether a
 * purchase goes through and how many connections fail, all before any activity is built. The
 * outcome is read back through AppSettingsUtil.isAdsEnabled, the remove-ads button and the latest
 * toast. TestDevice.idle lets queued billing work finish.
 */
package com.galvizo.discovery.h12.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import billing.BillingClient;
import billing.ProductDetail;
import billing.Purchase;

import com.galvizo.discovery.h12.TestDevice;
import com.galvizo.discovery.scorpio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import utils.AppSettingsUtil;

@RunWith(RobolectricTestRunner.class)
public class RemoveAdsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestDevice.startProcess();
    }

    /**
     * Opens the premium screen the way a user does: it clicks Home's remove-ads button and builds
     * RemoveAdsActivity from the intent Home started, so any extras that Home adds are present.
     */
    private RemoveAdsActivity openFromHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.buttonRemoveAds).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(RemoveAdsActivity.class, opened).setup().get();
    }

    @Test
    public void theFreeTrialShowsItsPriceAndAPurchaseTurnsAdsOff() {
        BillingClient.addProduct(context, new ProductDetail("scorpio_remove_ads_monthly", "€2.99", "P1M"));
        BillingClient.addProduct(context, new ProductDetail("scorpio_free_trial_1", "€0.00", "P1W"));
        // Without this call a purchase does not complete, as the second test shows.
        BillingClient.allowPurchases(context);

        RemoveAdsActivity premium = openFromHome();
        assertFalse(premium.getActionBar().isShowing());
        TextView description = premium.findViewById(R.id.textFreeTryDescription);
        assertEquals(View.VISIBLE, description.getVisibility());
        // The description quotes the monthly product's price, €2.99, not the trial's €0.00.
        assertEquals("Free for the trial period, then €2.99.", description.getText().toString());

        premium.findViewById(R.id.removeAdsFreeTryButton).performClick();
        TestDevice.idle();
        assertFalse(AppSettingsUtil.isAdsEnabled(context));
        assertTrue(premium.isFinishing());
    }

    @Test
    public void withoutDetailsOrWithACancelledPurchaseNothingChanges() {
        RemoveAdsActivity premium = openFromHome();
        // No product was added in this test, so the click only shows the retry toast and the
        // description stays hidden.
        premium.findViewById(R.id.removeAdsFreeTryButton).performClick();
        TestDevice.idle();
        assertEquals(context.getString(R.string.notification_wait_retry), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, premium.findViewById(R.id.textFreeTryDescription).getVisibility());

        BillingClient.addProduct(context, new ProductDetail("scorpio_free_trial_1", "€0.00", "P1W"));
        // This screen is built without Home's intent. The trial product now exists but purchases
        // were never allowed, so ads stay on and the screen stays open.
        premium = Robolectric.buildActivity(RemoveAdsActivity.class).setup().get();
        premium.findViewById(R.id.removeAdsFreeTryButton).performClick();
        TestDevice.idle();
        assertTrue(AppSettingsUtil.isAdsEnabled(context));
        assertFalse(premium.isFinishing());

        premium.findViewById(R.id.closeButton).performClick();
        assertTrue(premium.isFinishing());
    }

    @Test
    public void homeRestoresAnActiveSubscriptionAndAcknowledgesIt() {
        // Bought a day (86400000 ms) ago and passed true, which the test name calls an active
        // subscription.
        Purchase subscription = new Purchase(System.currentTimeMillis() - 86400000L, true);
        BillingClient.addPurchase(context, subscription);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestDevice.idle();

        assertFalse(AppSettingsUtil.isAdsEnabled(context));
        assertFalse(home.findViewById(R.id.buttonRemoveAds).isShown());
        assertTrue(subscription.f());
        // Home turns ads off, hides its remove-ads button and reports the acknowledgement in a
        // toast.
        assertEquals(context.getString(R.string.notification_purchase_acknowledged), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEndedSubscriptionKeepsAdsOffOnlyForFiveMinutesAfterItsPurchase() {
        // An ended purchase made 6 minutes ago leaves ads on, while one made 4 minutes ago turns
        // them off, so the cutoff lies between the two.
        BillingClient.addPurchase(context, new Purchase(System.currentTimeMillis() - 6 * 60000L, false));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(AppSettingsUtil.isAdsEnabled(context));
        assertTrue(home.findViewById(R.id.buttonRemoveAds).isShown());

        Purchase recent = new Purchase(System.currentTimeMillis() - 4 * 60000L, false);
        BillingClient.addPurchase(context, recent);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertFalse(AppSettingsUtil.isAdsEnabled(context));
        assertFalse(home.findViewById(R.id.buttonRemoveAds).isShown());
        assertTrue(recent.f());
    }

    @Test
    public void aStoreErrorRetriesThePendingQueryOnce() {
        BillingClient.addPurchase(context, new Purchase(System.currentTimeMillis(), true));
        // One failed connection is retried and the active purchase is still found, so ads go off.
        BillingClient.failConnections(context, 1);
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertFalse(AppSettingsUtil.isAdsEnabled(context));

        AppSettingsUtil.setAdsEnabled(context, true);
        // After three failures ads stay on, and they are still on once failures are cleared and
        // the queue has run.
        BillingClient.failConnections(context, 3);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(AppSettingsUtil.isAdsEnabled(context));
        BillingClient.failConnections(context, 0);
        TestDevice.idle();
        assertTrue(AppSettingsUtil.isAdsEnabled(context));
    }
}
