/*
 * Shows the three decan readings for one sign and one day, with banner and full-page ads around
 * them. On creation the activity reads the sign and type from its launching intent and prepares
 * remote configuration and the ad SDK. It then inflates the layout, registers a receiver for
 * "horoscope_decan_data" broadcasts, and starts a background fetch guarded by a progress dialog
 * and a 15-second timeout. When the broadcast arrives, the receiver fills the title, content and
 * date views and stores a share text, then cancels the timeout and closes the dialog. One static
 * interstitial is shared by all instances: it is loaded up front, reloaded after each show or
 * failure, and shown at creation only when the time-gap and launch-count rules from remote config
 * are met.
 */
package com.galvizo.discovery.h12.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galvizo.discovery.scorpio.R;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.OnCompleteListener;

import ads.AdLoadError;
import ads.AdRequest;
import ads.AdShowError;
import ads.AdSizeSpec;
import ads.AdsInitializer;
import ads.BannerAdListener;
import ads.BannerAdView;
import ads.FullPageAdCallback;

import interstitial.FullPageAd;
import interstitial.FullPageAdLoadCallback;

import base.ThemedActivityBase;

import horoscope.HoroscopeFetchTask;

import message.MessagePresenter;

import config.RemoteConfigSettings;

import menu.MenuBuilderHelper;

import preferences.AdDisplayCounter;

import utils.AppSettingsUtil;
import utils.ConnectivityChecker;
import utils.DateTextFormatter;

public class MoreOnDecansTemplateActivity extends ThemedActivityBase {

    /**
     * Set to this activity in setupScreen; the menu builder, the fetch task and the ads-enabled
     * checks all read it, so it stays null until setupScreen runs.
     */
    public Context appContext;

    private ProgressDialog progressDialog = null;
    /**
     * Created on the thread that builds the activity, so the timeout runnable posted to it runs on
     * the UI thread and can touch the dialog and views.
     */
    final Handler handler = new Handler();
    protected BroadcastReceiver dataReceiver;
    private BannerAdView bannerAdView;
    private AdDisplayCounter displayCounter;
    private FirebaseAnalytics analytics;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Static, so the most recently created instance sets the sign that every live instance uses to
     * build extra keys in showHoroscopeData.
     */
    public static int horoscopeSign;
    private String horoscopeType;

    private static FullPageAd loadedInterstitial;
    private TextView titleView;

    public MoreOnDecansTemplateActivity() {
        // Built in the constructor so the receiver exists before setupScreen registers it and
        // onDestroy unregisters it.
        this.dataReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The registered filter already limits delivery to this action; the check is
                // repeated here before the views are filled.
                if (intent.getAction().equals("horoscope_decan_data"))
                {
                    showHoroscopeData(intent);
                }
            }
        };
    }

    private void loadInterstitial() {

        // Create ad request
        AdRequest adRequest = new AdRequest.AdRequestBuilder().build();

        // Load the new ad by calling FullPageAd.load()
        FullPageAd.load(
                this,
                AppSettingsUtil.getInterstitialAdUnitId(this),
                adRequest,
                new FullPageAdLoadCallback() {
                    @Override
                    public void onAdLoaded(FullPageAd fullPageAd) {
                        // Stored in a static field, so an ad loaded here can still be shown by a
                        // later instance of this activity.
                        loadedInterstitial = fullPageAd;
                        Log.i("TAG", "onAdLoaded");
                        analytics.logEvent("interstitial_onAdLoaded",new Bundle());
                    }

                    @Override
                    public void onAdFailedToLoad(AdLoadError loadError) {
                        Log.i("TAG", loadError.getMessage());
                        analytics.logEvent("interstitial_onAdFailedToLoad",new Bundle());
                        // Clearing the field lets showInterstitialIfDue start a fresh load the
                        // next time it runs.
                        loadedInterstitial = null;
                    }
                }
        );
    }

    private AdSizeSpec computeAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to density-independent units for the adaptive size, e.g. 1080 px at
        // density 3.0 gives an ad width of 360.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSizeSpec.getAnchoredAdaptiveSize(this, adWidth);
    }

    // Remote Config
    private void fetchRemoteConfig() {

        long cacheExpiration = 43200; // 12 heures en secondes
        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(
                        new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    // Only a successful fetch is activated; on failure the values
                                    // already active, or the XML defaults, stay in use.
                                    remoteConfig.activate();
                                }
                            }
                        });
    }

    /**
     * Shows a modal dialog and arms the timeout before the fetch starts; the result comes back
     * through the broadcast receiver, not as a return value.
     */
    private void requestHoroscope() {
        if (ConnectivityChecker.isConnected(this)) {
            // A dialog cannot be shown for a finishing activity, so in that case the fetch still
            // runs with no dialog.
            if (!isFinishing()) {
                progressDialog = ProgressDialog.show(this,
                        getString(R.string.progress_dialog_title),
                        getString(R.string.progress_dialog_message), true);
            }
            // Removing first keeps only one timeout pending even when this method runs again.
            handler.removeCallbacks(timeoutRunnable);
            handler.postDelayed(timeoutRunnable, 15000L);
            // make a request
            Intent request = new Intent(this, MoreOnDecansTemplateActivity.class);
            // The type and sign travel as extras, the same keys onCreate reads from its own
            // launching intent.
            request.putExtra("extra_type", horoscopeType);
            request.putExtra("extra_sign", horoscopeSign);
            new HoroscopeFetchTask(appContext).execute(request);
        }
        else {
            MessagePresenter.show(getString(R.string.no_data_connection));
        }
    }

    /**
     * Runs only if no result arrived within 15 seconds; a delivered result removes it before it
     * fires.
     */
    protected Runnable timeoutRunnable = new Runnable() {
        public void run() {
            try {
                // Dismissing after the window is gone throws IllegalArgumentException, which is
                // ignored so the timeout message is still shown.
                progressDialog.dismiss();
            } catch (IllegalArgumentException e)
            {
                // Handler of progressDialog not associated with a window found
            }
            MessagePresenter.show(getString(R.string.notification_horoscope_timeout));
        }
    };

    /**
     * Every path ends by cancelling the timeout and dismissing the dialog, whether the data was
     * shown, missing, or threw.
     */
    private void showHoroscopeData(Intent data) {
        try {
            if (data != null) {
                String message = getString(R.string.share_horoscope_content);
                // Only the three day-based types fill the views; any other type skips straight to
                // dismissing the dialog with the screen left as inflated.
                if (horoscopeType.equalsIgnoreCase("type_today") || horoscopeType.equalsIgnoreCase("type_tomorrow") || horoscopeType.equalsIgnoreCase("type_yesterday"))
                {
                    // Keys embed the sign number, e.g. sign 8 reads
                    // "horoscope_datasign_n8_first_decan_title"; a missing extra gives null, which
                    // is set as the text.
                    String title_1 = data.getStringExtra("horoscope_datasign_n" + horoscopeSign + "_first_decan_title");
                    String title_2 = data.getStringExtra("horoscope_datasign_n" + horoscopeSign + "_second_decan_title");
                    String title_3 = data.getStringExtra("horoscope_datasign_n" + horoscopeSign + "_third_decan_title");
                    String description_1 = data.getStringExtra("horoscope_datasign_n" + horoscopeSign + "_first_decan_content");
                    String description_2 = data.getStringExtra("horoscope_datasign_n" + horoscopeSign + "_second_decan_content");
                    String description_3 = data.getStringExtra("horoscope_datasign_n" + horoscopeSign + "_third_decan_content");

                    titleView = findViewById(R.id.titleForDecan1);
                    titleView.setText(title_1);
                    // The share text grows decan by decan: a localized decan label, colon, title
                    // and newline, then the content and a blank line.
                    message = message + getString(R.string.title_first_decan) + ": " + title_1 + "\n";
                    titleView = findViewById(R.id.contentForDecan1);
                    titleView.setText(description_1);
                    message = message + description_1 + "\n\n";
                    titleView = findViewById(R.id.titleForDecan2);
                    titleView.setText(title_2);
                    message = message + getString(R.string.title_second_decan) + ": " + title_2 + "\n";
                    titleView = findViewById(R.id.contentForDecan2);
                    titleView.setText(description_2);
                    message = message + description_2 + "\n\n";
                    titleView = findViewById(R.id.titleForDecan3);
                    titleView.setText(title_3);
                    message = message + getString(R.string.title_third_decan) + ": " + title_3 + "\n";
                    titleView = findViewById(R.id.contentForDecan3);
                    titleView.setText(description_3);
                    message = message + description_3 + "\n\n";

                    Calendar calendar = Calendar.getInstance();
                    String template = getString(R.string.abbrev_wday_month_day_no_year);
                    SimpleDateFormat dayMonthFormat = new SimpleDateFormat(template, Locale.getDefault());

                    titleView = findViewById(R.id.titleDateForDecans);
                    Date displayedDay;

                    // The displayed date follows the type: one day back for yesterday, one day
                    // ahead for tomorrow, today otherwise.
                    if (horoscopeType.equalsIgnoreCase("type_yesterday")) {
                        calendar.add(Calendar.DATE, -1);
                        displayedDay = calendar.getTime();
                    } else if (horoscopeType.equalsIgnoreCase("type_tomorrow")) {
                        calendar.add(Calendar.DATE, 1);
                        displayedDay = calendar.getTime();
                    } else {
                        displayedDay = calendar.getTime();
                    }
                    titleView.setText(DateTextFormatter.capitalize(dayMonthFormat.format(displayedDay)));

                    // The assembled text is handed to the shared counter object, from which other
                    // code can read it for sharing.
                    displayCounter.setShareText(message);
                }
            } else
                MessagePresenter.show(getString(R.string.notification_horoscope_error));

            handler.removeCallbacks(timeoutRunnable);
            try {
                progressDialog.dismiss();
            }
            catch (IllegalArgumentException e) {
                // Handler of progressDialog not associated with a window found
                Log.d("DEBUG", "ERROR-1 MoreOnDecansTemplateActivity: " + e);
            }
        } catch (RuntimeException e) {
            // Any runtime failure while filling the views ends the same way as missing data: an
            // error message, no timeout, no dialog.
            MessagePresenter.show(getString(R.string.notification_horoscope_error));

            handler.removeCallbacks(timeoutRunnable);
            try {
                progressDialog.dismiss();
                Log.d("DEBUG", "ERROR-3 MoreOnDecansTemplateActivity: " + e.getCause());
            }
            catch (IllegalArgumentException e2) {
                // Handler of progressDialog not associated with a window found
                Log.d("DEBUG", "ERROR-2 MoreOnDecansTemplateActivity: " + e2);
            }

        }
    }

    /**
     * Must run after remoteConfig and analytics are set in onCreate, since showInterstitialIfDue
     * reads remote values and may start a load that logs events.
     */
    private void setupScreen() {
        appContext = this;

        // Registered before requestHoroscope sends the request, so the result broadcast has a
        // listener; onDestroy unregisters it.
        registerReceiver(dataReceiver, new IntentFilter("horoscope_decan_data"));

        displayCounter = AdDisplayCounter.getInstance(this);
        displayCounter.load(this);

        MessagePresenter.init(this);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.title_decans));

        // The layout has to be inflated here, because requestHoroscope's views and onCreate's
        // banner container are looked up after this call.
        applyLayout();

        showInterstitialIfDue();
    }

    /**
     * Two gates must pass: enough seconds since the last interstitial, and enough launches since
     * then; only then is a loaded ad shown.
     */
    private void showInterstitialIfDue() {
        // Displays interstitial
        if (AppSettingsUtil.isAdsEnabled(appContext)) {
            displayCounter.load(this);

            // Parsed with no numeric check, so the remote value must be a whole number of seconds.
            long minimumGapTimeIntersticial = Long.parseLong(remoteConfig.getString("minimum_gap_time_intersticial"));
            // Both sides are in seconds, matching the value showInterstitial stores.
            long gapTimeIntersticial = (System.currentTimeMillis() / 1000) - displayCounter.lastInterstitialTime;

            if (gapTimeIntersticial > minimumGapTimeIntersticial) {
                // An ad missing at this point is requested for later; the load is asynchronous, so
                // this call still shows nothing unless an ad was already loaded.
                if (loadedInterstitial == null) {
                    loadInterstitial();
                }

                // Fallbacks used whenever the matching remote value is not numeric.
                int FINAL_MINIMUM = 7;
                int FINAL_MAXIMUM = 14;
                int FINAL_DECAY = 2;

                int interstitialMinimum = FINAL_MINIMUM;
                int interstitialMaximum = FINAL_MAXIMUM;
                int interstitialDecay = FINAL_DECAY;

                int displayCount = displayCounter.launchCount;
                int decayCount = displayCounter.interstitialCount;

                // The key names are swapped relative to the variables:
                // "rate_max_interstitial_display" feeds the minimum, "rate_interstitial_display"
                // the maximum.
                String gap_min = remoteConfig.getString("rate_max_interstitial_display");
                String gap_max = remoteConfig.getString("rate_interstitial_display");
                String decay_rate = remoteConfig.getString("decay_factor_interstitial_display");

                if (AppSettingsUtil.isNumeric(gap_min))
                    interstitialMinimum = Integer.parseInt(gap_min);
                if (AppSettingsUtil.isNumeric(gap_max))
                    interstitialMaximum = Integer.parseInt(gap_max);
                if (AppSettingsUtil.isNumeric(decay_rate))
                    interstitialDecay = Integer.parseInt(decay_rate);

                // The launch threshold shrinks as more interstitials are shown but never drops
                // below the minimum; with 7, 14, 2 and 3 shown it is max(7, 8) = 8, and with 4
                // shown it is max(7, 6) = 7.
                int maxCount =
                        Math.max(interstitialMinimum, interstitialMaximum - (interstitialDecay * decayCount));
                if (displayCount >= maxCount) {
                    if (loadedInterstitial != null) {
                        showInterstitial();
                    }
                }
            }
        }
    }

    private void applyLayout() {
        setContentView(R.layout.screen_decans);
    }

    /**
     * Shows the shared interstitial, then resets the launch count, raises the interstitial count
     * and records the time, which tightens the next threshold.
     */
    public void showInterstitial() {

        // Show the ad if it's ready
        if (AppSettingsUtil.isAdsEnabled(appContext)) {
            if (loadedInterstitial != null) {
                loadedInterstitial.setCallback(
                        new FullPageAdCallback() {
                            @Override
                            public void onAdShown() {
                                // Clearing the static reference once shown prevents the same ad
                                // object from being shown twice.
                                loadedInterstitial = null;
                                Log.d("TAG", "The ad was shown.");
                            }

                            @Override
                            public void onAdFailedToShow(AdShowError adShowError) {
                                Log.d("TAG", "The ad failed to show.");
                                Bundle params = new Bundle();
                                params.putString("app_screen", "decans");
                                analytics.logEvent("ads_interstitial_onAdFailedToShow",params);
                                // A failed or dismissed ad triggers a new load so that one is
                                // ready for the next eligible visit.
                                loadInterstitial();
                            }

                            @Override
                            public void onAdDismissed() {
                                Log.d("TAG", "The ad was dismissed.");
                                loadInterstitial();
                            }
                        });
                loadedInterstitial.show(this);

                analytics.logEvent("ads_interstitial_show",new Bundle());

                // Update display Counters
                displayCounter.load(this);
                // Reloaded just before updating, so the increment starts from the stored count.
                int decayCount = displayCounter.interstitialCount;
                displayCounter.setLaunchCount(0);
                displayCounter.setInterstitialCount(decayCount + 1);
                displayCounter.setLastInterstitialTime(System.currentTimeMillis() / 1000);
            } else {
                Bundle params = new Bundle();
                params.putString("app_screen", "decans");
                analytics.logEvent("ads_interstitial_isLoaded_false",params);
                Log.d("TAG", "The interstitial ad wasn't ready yet.");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent request = getIntent();
        // The sign defaults to 8 when the extra is absent; the type has no default and stays null.
        horoscopeSign = request.getIntExtra("extra_sign", 8);
        horoscopeType = request.getStringExtra("extra_type");

        // Remote Config
        remoteConfig = FirebaseRemoteConfig.getInstance();

        RemoteConfigSettings configSettings = new RemoteConfigSettings.Builder()
                .build();
        // The settings and defaults are applied asynchronously, so an early remote read can still
        // return the defaults from the XML resource.
        remoteConfig.setConfigSettingsAsync(configSettings);

        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        fetchRemoteConfig();

        // Assigned before loadInterstitial, whose callbacks log through this field.
        analytics = FirebaseAnalytics.getInstance(this);


        List<String> testDeviceIds = Arrays.asList("B3EEABB8EE11C2BE770B684D95219ECB", "EE51ACC21FDF39CD1643EED464F03CCC", "CAC35D07D42A15C2F87F7186B16E4AB2");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder()
                        .setTestDeviceIds(testDeviceIds)
                        .build();
        // Applied before any ad request below, so the listed test devices are treated as test
        // devices by the ad SDK.
        AdsInitializer.setRequestConfiguration(configuration);

        // Starts an early load so an ad may be ready by the time showInterstitialIfDue runs.
        loadInterstitial();

        setupScreen();

        requestHoroscope();

        // For the banner
        final FrameLayout adContainer = findViewById(R.id.ad_view_container);

        // Create a new ad view.
        BannerAdView adView = new BannerAdView(this);
        // Kept in a field so the lifecycle methods can pause, resume and destroy the banner.
        bannerAdView = adView;
        adView.setAdListener(
                new BannerAdListener() {
                    @Override
                    public void onAdLoaded() {
                        adContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdFailedToLoad(AdLoadError loadError) {
                        // The container collapses on failure, and the error object is logged as
                        // text under errorCode.
                        adContainer.setVisibility(View.GONE);

                        Bundle params = new Bundle();
                        params.putString("app_screen", "decans");
                        params.putString("errorCode", String.valueOf(loadError));
                        analytics.logEvent("ads_banner_AdFailedToLoad", params);
                    }
                });
        adView.setAdUnitId(AppSettingsUtil.getBannerAdUnitId(this));
        adContainer.addView(adView);

        // With ads disabled the banner is hidden and never requested, so no ad listener callbacks
        // fire.
        if (AppSettingsUtil.isAdsEnabled(appContext)) {
            // Create an ad request.
            AdRequest adRequest = new AdRequest.AdRequestBuilder().build();

            // Set the adaptive ad size to the ad view.
            adView.setAdSize(computeAdSize());

            // Start loading the ad into the ad view.
            adView.loadAd(adRequest);
        }
        else {
            // Set the ad view visibility to GONE.
            adView.setVisibility(View.GONE);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Passes true to the helper; its effect depends on the helper's own code.
        MenuBuilderHelper.buildMenu(menu, appContext, this, true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        // Removing the timeout stops it from firing after the activity is destroyed.
        handler.removeCallbacks(timeoutRunnable);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
        // Unregisters the receiver registered in setupScreen.
        unregisterReceiver(dataReceiver);
    }

    // to deal with Home Button on ActionBar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                try {
                    onBackPressed();
                    return true;
                } catch (IllegalStateException e) {
                    // An IllegalStateException from back navigation is recorded in Crashlytics
                    // instead of crashing, and the click still counts as handled.
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.log("IllegalStateException when clicking on Home button on Decans Page");
                    crashlytics.recordException(e);
                    return true;
                }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        if (bannerAdView != null) {
            // Pausing the banner with the activity stops its work while off screen; onResume
            // restarts it.
            bannerAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerAdView != null) {
            bannerAdView.resume();
        }

        // Analytics
        Bundle bundle = new Bundle();
        // Logged on every resume, so returning to this screen counts as a new screen view.
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "decans");
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

    }

}
