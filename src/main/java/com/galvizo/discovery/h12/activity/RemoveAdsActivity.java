/*
 * Shows the offer screen for removing ads through a subscription with a free trial. On creation it
 * prepares remote configuration, wires a close button and a free-trial button, and creates a
 * billing manager with a listener. A ready manager is asked for existing subscriptions at once;
 * otherwise a pending flag is set and the first error callback runs the product and purchase
 * queries. Product details are matched to two product IDs and kept in fields; the free-trial
 * button buys the stored trial product. A successful purchase query turns ads off and closes the
 * screen.
 */
package com.galvizo.discovery.h12.activity;

import billing.BillingError;
import billing.ProductDetail;
import billing.Purchase;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galvizo.discovery.scorpio.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.OnCompleteListener;

import base.ThemedActivityBase;

import billing.BillingManager;

import config.RemoteConfigSettings;

import utils.AppSettingsUtil;

public class RemoveAdsActivity extends ThemedActivityBase {

    public Context appContext;

    private FirebaseRemoteConfig remoteConfig;
    private BillingManager billingManager;

    /**
     * Set only when the billing manager is not ready in onCreate; onBillingError clears it after
     * running the deferred queries once.
     */
    private boolean queryPending;

    private ProductDetail removeAdsSku;
    private ProductDetail freeTrialSku;

    private List<Purchase> purchases;

    /**
     * Posting through a main-looper handler runs view updates on the UI thread whichever thread
     * delivers the billing callback.
     */
    private Handler createMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * Always "scorpio_free_trial_1", since the fixed tag is lowercased.
     */
    private String freeTrialSkuId() {
        // Use the tag of the application
        return "Scorpio".toLowerCase() + "_free_trial_1";
    }

    // Remote Config
    private String removeAdsSkuId() {
        // The ID depends on remote config: a value of "monthly" would give
        // "scorpio_remove_ads_monthly", so a change in that value changes which product is
        // matched.
        String default_subscription_period = remoteConfig.getString("default_subscription_period");
        // Use the tag of the application
        return "Scorpio".toLowerCase() + "_remove_ads_" + default_subscription_period;
    }

    private void fetchRemoteConfig() {
        long cacheExpiration = 43200; // 12 heures en secondes
        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(
                        new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    remoteConfig.activate();
                                }
                            }
                        });
    }

    /**
     * Returns null, with a toast asking the user to retry, while the trial details have not yet
     * arrived.
     */
    private ProductDetail getFreeTrialDetails() {
        if (freeTrialSku != null) {
            return freeTrialSku;
        } else {
            // Toast ou une gestion d'erreur pour informer l'utilisateur que les détails ne sont pas encore chargés
            Toast.makeText(appContext, getResources().getString(R.string.notification_wait_retry), Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics.getInstance().log("RemoveAdsActivity - Free Trial SkuDetails not yet loaded");
            return null;
        }
    }

    /**
     * Every purchase passed in has the same effect: an analytics event and ads turned off in the
     * app settings; the purchase's own fields are not read.
     */
    private void onPurchaseCompleted(Purchase purchase) {
        // To alert the Analytics
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(appContext);
        Bundle firebaseBundle = new Bundle();
        analytics.logEvent("IAP_purchaseOK", firebaseBundle);

        // To remove ads
        AppSettingsUtil.setAdsEnabled(appContext, false);
    }

    public BillingManager.BillingListener createBillingListener() {
        return new BillingManager.BillingListener() {
            @Override
            public void onProductDetailsLoaded(List<ProductDetail> details) {
                // Each detail is matched by case-insensitive product ID; a detail matching neither
                // ID is ignored.
                if (details != null) {
                    for (ProductDetail detail : details) {
                        String sku = detail.getProductId();
                        if (sku.equalsIgnoreCase(removeAdsSkuId())) {
                            removeAdsSku = detail;
                            String formattedPrice = detail.getFormattedPrice();
                            String billingPeriod = detail.getBillingPeriod();

                            String subscriptionDurationText;

                            // Maps the billing period, an ISO 8601 duration, to a localized label;
                            // any other value gets the one-month label.
                            switch (billingPeriod) {
                                case "P1W":
                                    subscriptionDurationText = getResources().getString(R.string.P1W);
                                    break;
                                case "P1M":
                                    subscriptionDurationText = getResources().getString(R.string.P1M);
                                    break;
                                case "P3M":
                                    subscriptionDurationText = getResources().getString(R.string.P3M);
                                    break;
                                case "P6M":
                                    subscriptionDurationText = getResources().getString(R.string.P6M);
                                    break;
                                case "P1Y":
                                    subscriptionDurationText = getResources().getString(R.string.P1Y);
                                    break;
                                // hebdomadaire, mensuel, trimestriel, semestriel, annuel
                                default:
                                    subscriptionDurationText = getResources().getString(R.string.P1M);
                            }

                            // Pour éviter l’erreur en rendant les appels UI plus sûrs sur le thread principal

                            createMainHandler().post(() -> showFreeTryDescription(formattedPrice));

                        } else if (sku.equalsIgnoreCase(freeTrialSkuId())) {
                            freeTrialSku = detail;
                        }
                    }
                }
            }

            @Override
            public void onPurchasesUpdated(List<Purchase> loadedPurchases) {
                purchases = loadedPurchases;
            }

            @Override
            public void onPurchasesQueryResult(int responseCode, List<Purchase> updatedPurchases) {
                // Code 0 with a non-null list counts as success; every purchase listed turns ads
                // off, and the screen closes even when the list is empty.
                if (responseCode == 0 && updatedPurchases != null) {
                    for (Purchase purchase : updatedPurchases) {
                        onPurchaseCompleted(purchase);
                    }
                    finish();
                }
            }

            @Override
            public void onBillingError(BillingError response) {
                // Runs the queries that could not run in onCreate, then clears the flag so later
                // errors do not repeat them.
                if (queryPending) {
                    List<String> productIds = new ArrayList<>();
                    productIds.add(removeAdsSkuId());
                    productIds.add(freeTrialSkuId());

                    billingManager.queryProductDetails(productIds, "subs");
                    billingManager.queryPurchases("subs");

                    queryPending = false;
                }
            }

            @Override
            public void onPurchaseAcknowledged() {
                Toast.makeText(appContext, getResources().getString(R.string.notification_purchase_acknowledged), Toast.LENGTH_SHORT).show();
            }

            // Inserts the formatted price into the localized description and reveals the text
            // view, which the layout can keep hidden until a price is known.
            private void showFreeTryDescription(String formattedPrice) {
                TextView textFreeTryDescription = findViewById(R.id.textFreeTryDescription);

                String descriptionText = String.format(getResources().getString(R.string.iap_free_try_description), formattedPrice);

                textFreeTryDescription.setText(descriptionText);
                textFreeTryDescription.setVisibility(View.VISIBLE);
            }
        };
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = this;

        // Remote Config
        remoteConfig = FirebaseRemoteConfig.getInstance();

        RemoteConfigSettings configSettings = new RemoteConfigSettings.Builder()
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);

        // Defaults from the XML resource cover the subscription period until a fetch is activated,
        // so removeAdsSkuId can use them before any fetch completes.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        fetchRemoteConfig();

        getSupportActionBar().hide();

        setContentView(R.layout.screen_remove_ads_incitement);

        ImageButton closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(appContext);

        Button freeTryButton = findViewById(R.id.removeAdsFreeTryButton);
        freeTryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytics.logEvent("IAP_Free_Trial_purchaseIntention", new Bundle());

                // getFreeTrialDetails returns null when the details are not loaded, and that null
                // is what the purchase call then receives.
                billingManager.purchase(getFreeTrialDetails());
            }
        });

        // The listener is built before the manager exists, but its methods use billingManager only
        // through the field, which is set by this line.
        billingManager = new BillingManager(appContext, createBillingListener());

        // A ready manager can be queried at once; otherwise the queries are deferred to
        // onBillingError through queryPending.
        if (billingManager.isReady()) {
            billingManager.queryPurchases("subs");
        } else {
            queryPending = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingManager != null) {
            // Destroyed after the activity's own teardown; the null check covers a failure before
            // the manager was created.
            billingManager.destroy();
        }
    }
}
