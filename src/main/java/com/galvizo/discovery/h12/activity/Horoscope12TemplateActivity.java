/*
 * Shows a horoscope reading for the sign and period passed in the launching intent, with banner,
 * native and interstitial ads around it. onCreate prepares remote config and ads, and setupContent
 * builds the screen. loadHoroscope then checks the connection, which also sets the timeout, shows
 * a progress dialog and posts a timeout runnable. It either reads daily, weekly or monthly JSON
 * from a SharedPreferences cache or from Cloud Storage, or hands any other type to
 * HoroscopeFetchTask. Parsed categories reach refreshUi directly or through a horoscope_data
 * broadcast, and refreshUi fills the shared items list behind the RecyclerView adapter, stores
 * share text, removes the timeout and closes the dialog. Counters persisted in AdDisplayCounter
 * pace the interstitials, and failures are logged to Crashlytics and Analytics.
 */
package com.galvizo.discovery.h12.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvizo.discovery.scorpio.R;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageReference;

import base.ThemedActivityBase;

import interstitial.FullPageAd;
import interstitial.FullPageAdLoadCallback;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ads.AdLoadError;
import ads.AdRequest;
import ads.AdShowError;
import ads.AdSizeSpec;
import ads.AdsInitializer;
import ads.BannerAdListener;
import ads.BannerAdView;
import ads.FullPageAdCallback;
import ads.NativeAdLoader;

import message.MessagePresenter;

import config.RemoteConfigSettings;

import adapter.HoroscopeAdapter;
import adapter.HoroscopeItem;
import horoscope.HoroscopeFetchTask;
import horoscope.HoroscopeHelper;
import model.HoroscopeCategory;
import menu.MenuBuilderHelper;
import preferences.AdDisplayCounter;
import utils.AppSettingsUtil;
import utils.DateTextFormatter;

/**
 * The suppression covers the cast of the serializable category list to
 * ArrayList<HoroscopeCategory> in refreshUi.
 */
@SuppressWarnings("unchecked")
public class Horoscope12TemplateActivity extends ThemedActivityBase {

    /**
     * Null until loadHoroscope shows a dialog; every dismissal path, including the timeout
     * runnable, failure handling and onDestroy, goes through this field.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Reused for each button wired in setupDayButtons and setupDecanButton; after those run it
     * points at whichever button was looked up last, so it carries no lasting meaning.
     */
    private Button dayButton;

    private FirebaseAnalytics analytics = null;
    private BannerAdView bannerAdView;
    private HoroscopeAdapter adapter;

    /**
     * Holds the persisted counters (launch count, interstitial count, last interstitial time), the
     * share text and the country; it is reloaded with load(this) before each block that reads or
     * updates it, so values come from storage rather than an earlier snapshot.
     */
    private AdDisplayCounter appState = null;
    /**
     * Created while the activity is constructed, so timeOutRunnable runs on that thread's looper;
     * loadHoroscope posts it and each completion path removes it.
     */
    final Handler handler = new Handler();
    /**
     * Download timeout and storage retry limit in milliseconds; isNetworkUsable assigns it on
     * every path that returns true, so loadHoroscope always posts with a value matched to the
     * connection rather than this initial one.
     */
    private int timeoutMs = 8000;
    /**
     * This screen, set in setupContent.
     */
    public Context appContext;
    private String type;
    /**
     * Static, so every instance of this screen shares it and the value from the latest onCreate is
     * what click listeners and fetches read.
     */
    public static int zodiacSign;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Read from remote config in setupContent and consulted through isNativeAdsEnabled to choose
     * between native and banner ads.
     */
    private Boolean nativeAdsEnabled = true;
    private NativeAdLoader nativeAdLoader;
    /**
     * Backing list handed by reference to the adapter: index 0 is the formatted date string, then
     * one HoroscopeItem per category, then the FOOTER marker string, with a NativeAd possibly
     * inserted among them. Any change here needs notifyDataSetChanged to appear.
     */
    private List<Object> items = new ArrayList<>();
    /**
     * Static so a loaded ad outlives this instance and can be shown from a later one; it is
     * cleared once shown or when a load fails.
     */
    private static FullPageAd interstitialAd;

    /**
     * Fires timeoutMs after loadHoroscope posts it unless a success or failure path removes it
     * first; it closes the dialog, tells the user the reading timed out and records a non-fatal
     * exception.
     */
    protected Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException ignored) {
            }
            MessagePresenter.show(getString(R.string.notification_horoscope_timeout));
            Bundle params = new Bundle();
            analytics.logEvent("horoscope_timeout", params);

            FirebaseCrashlytics.getInstance().log("Display toast");
            FirebaseCrashlytics.getInstance().recordException(new Exception("Horoscope unavailable // Timeout"));
        }
    };

    /**
     * Used where no storage error code exists, such as a parse failure or empty data; the code
     * label becomes No code.
     */
    private void showGenericError(String logDescription) {
        reportFailure("No code", logDescription);
    }

    /**
     * Ends a failed load: removing the pending timeout first keeps the timeout message from
     * appearing after the failure is handled. It shows no message itself, so the user only sees
     * the dialog close.
     */
    private void reportFailure(String abstractErrorCode, String logDescription) {
        handler.removeCallbacks(timeOutRunnable);
        try {
            progressDialog.dismiss();
        } catch (IllegalArgumentException ignored) {
        }
        Bundle params = new Bundle();
        analytics.logEvent("horoscope_failed", params);

        FirebaseCrashlytics.getInstance().log(logDescription);
        FirebaseCrashlytics.getInstance().recordException(new Exception("Horoscope unavailable // Code " + abstractErrorCode));
    }

    /**
     * Requests a fresh interstitial; the result arrives through the callback, which stores it in
     * the static field or clears the field on failure, so callers check the field rather than this
     * call.
     */
    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.AdRequestBuilder().build();

        FullPageAd.load(this, AppSettingsUtil.getInterstitialAdUnitId(this), adRequest,
                new FullPageAdLoadCallback() {
                    @Override
                    public void onAdLoaded(FullPageAd fullPageAd) {
                        interstitialAd = fullPageAd;
                        Log.i("TAG", "onAdLoaded");

                        analytics.logEvent("interstitial_onAdLoaded", new Bundle());
                    }

                    @Override
                    public void onAdFailedToLoad(AdLoadError adError) {
                        Log.i("TAG", adError.getMessage());

                        analytics.logEvent("interstitial_onAdFailedToLoad", new Bundle());
                        interstitialAd = null;
                    }
                });
    }

    /**
     * Order matters: remote config is set up before setupContent reads its values, and
     * setupContent must run before loadHoroscope because it sets appContext, appState and the
     * adapter that the load path uses.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The sign defaults to 8 when the extra is missing; the type has no default and stays null
        // until selectLayout falls back to type_today.
        zodiacSign = intent.getIntExtra("extra_sign", 8);
        type = intent.getStringExtra("extra_type");

        FirebaseApp.initializeApp(this);
        analytics = FirebaseAnalytics.getInstance(this);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        RemoteConfigSettings configSettings = new RemoteConfigSettings.Builder()
                .build();
        // Neither this call nor setDefaultsAsync below is awaited; reads later in onCreate take
        // whatever values are active at that moment.
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        //Set default values for remote config params if we can't connect to RC backend)
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // The fetch completes on a callback, so it affects this screen only if activation lands
        // before a value is read.
        fetchRemoteConfig();

        List<String> testDeviceIds = Arrays.asList("B3EEABB8EE11C2BE770B684D95219ECB", "EE51ACC21FDF39CD1643EED464F03CCC", "CAC35D07D42A15C2F87F7186B16E4AB2");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder()
                        .setTestDeviceIds(testDeviceIds)
                        .build();
        // Devices whose ids appear in this list receive test ads instead of live ones.
        AdsInitializer.setRequestConfiguration(configuration);


        /* Load interstitial ad*/
        loadInterstitial();

        setupContent();
        loadHoroscope();
    }

    /**
     * When isNetworkUsable refuses, nothing is loaded and only the trace is stopped, since that
     * method has already told the user why.
     */
    private void loadHoroscope() {

        Trace getHoroscopeTrace = FirebasePerformance.startTrace("getHoroscopeTrace");

        if (isNetworkUsable()) {

            // The dialog is skipped if the activity is already finishing, which leaves
            // progressDialog null.
            if (!isFinishing()) {
                progressDialog = ProgressDialog.show(this,
                        getString(R.string.progress_dialog_title),
                        getString(R.string.progress_dialog_message), true);
            }

            FirebaseCrashlytics.getInstance().log("getHoroscope - Starting treatment");
            // Removing before posting keeps at most one timeout pending; timeoutMs was just set by
            // isNetworkUsable.
            handler.removeCallbacks(timeOutRunnable);
            handler.postDelayed(timeOutRunnable, timeoutMs);

            // Each load counts as one launch for interstitial pacing, and showInterstitial resets
            // the count to 0. maybeShowInterstitial already ran in setupContent, so this increment
            // is first seen by the next screen.
            appState.load(this);
            appState.setLaunchCount(appState.launchCount + 1);

            // Carries type and sign to HoroscopeFetchTask; the Cloud Storage branch below does not
            // use it.
            Intent request = new Intent(this, Horoscope12TemplateActivity.class);
            request.putExtra("extra_type", this.type);
            request.putExtra("extra_sign", zodiacSign);

            FirebaseCrashlytics.getInstance().log("getHoroscope - Firebase+context data set");

            // Daily, weekly and monthly types are read from Cloud Storage or the cache here; any
            // other type value goes to HoroscopeFetchTask.
            if (this.type.equalsIgnoreCase("type_today") ||
                    this.type.equalsIgnoreCase("type_tomorrow") ||
                    this.type.equalsIgnoreCase("type_yesterday") ||
                    this.type.equalsIgnoreCase("type_week") ||
                    this.type.equalsIgnoreCase("type_month")) {

                FirebaseCrashlytics.getInstance().log("getHoroscope - Launching prepareAndGetHoroscopeData");
                prepareAndFetchHoroscope(type, zodiacSign);

            } else {

                FirebaseCrashlytics.getInstance().log("getHoroscope - Launching HoroscopeAsyncTask for decan");
                // The fetch task receives appContext and the request intent; nothing in this
                // method waits for or reads its result.
                new HoroscopeFetchTask(appContext).execute(request);
            }
        }
        // The trace covers only the synchronous setup, since downloads and the fetch task finish
        // after this returns.
        getHoroscopeTrace.stop();
    }

    /**
     * Registered non-exported in setupContent and unregistered in onDestroy; it forwards intents
     * whose action is horoscope_data to refreshUi, the same method parseHoroscopeJson calls
     * directly.
     */
    protected BroadcastReceiver dataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // The extra replaces this default whenever getStringExtra returns, even when it
            // returns null for a missing extra.
            String type = "type_today";
            try {
                type = intent.getStringExtra("extra_type");
            } catch (NullPointerException ignored) {
            }
            if (action.equals("horoscope_data")) {
                refreshUi(intent, type);
            }
        }
    };

    /**
     * Turns the category list carried in the intent into adapter rows and share text, then ends
     * the loading state. A null intent and any RuntimeException both end with a user error
     * message, the timeout removed and the dialog closed, so the timeout message does not follow.
     */
    private void refreshUi(Intent intent, String type) {

        String horoscopeDataString = "";

        try {

            if (intent != null) {

                // Share text is cleared before parsing so a failure partway leaves nothing stale
                // to share; the full text is set only after all rows are built.
                appState = AdDisplayCounter.getInstance(this);
                appState.load(this);
                appState.setShareText("");

                // A missing extra makes this null, and the sort below then throws a
                // NullPointerException that the RuntimeException branch handles.
                ArrayList<HoroscopeCategory> horoscopeCategoryArrayList = (ArrayList<HoroscopeCategory>) intent.getSerializableExtra("categoryArrayList");

                // Sorted by HoroscopeCategory's own natural ordering, which sets both the row
                // order and the order in the share text.
                Collections.sort(horoscopeCategoryArrayList);

                for (HoroscopeCategory category : horoscopeCategoryArrayList) {

                    horoscopeDataString += category.getTitle() + " :\n";
                    // Only the share text turns a literal backslash followed by n into a line
                    // break; the row keeps the raw text. A category titled Love adds Love followed
                    // by a colon and a line break, then the converted text and a blank line.
                    horoscopeDataString += category.getText().replace("\\n", "\n") + "\n\n";

                    HoroscopeItem item = new HoroscopeItem(category.getOrder(), category.getTitle(), category.getText(),
                            category.getRating(), category.getType());
                    items.add(item);
                }
                // Marker string appended after the categories; the adapter receives it as a plain
                // Object alongside the items and the date string.
                items.add("FOOTER");

                // Rows are appended after whatever the list already holds, so a second delivery to
                // this instance adds a second set.
                adapter.notifyDataSetChanged();

                // Only daily types get a decan button wired; weekly and monthly layouts are never
                // searched for it.
                if (type.equalsIgnoreCase("type_today") ||
                        type.equalsIgnoreCase("type_tomorrow") ||
                        type.equalsIgnoreCase("type_yesterday")) {

                    setupDecanButton();
                }

                FirebaseCrashlytics.getInstance().log("horoscopeRefreshingUI - OK, UI refreshed");
                appState.setShareText(getString(R.string.share_horoscope_content) + horoscopeDataString);

            } else {

                FirebaseCrashlytics.getInstance().log("horoscopeRefreshingUI - Error: Data null");

                MessagePresenter.show(getString(R.string.notification_horoscope_error));
            }

            /* Stop the timeOut handler whatever is the result */
            handler.removeCallbacks(timeOutRunnable);

            try {

                progressDialog.dismiss();

            } catch (IllegalArgumentException e) {

                Log.d("DEBUG", "ERROR-1 Horoscope12Template: " + e);
            }
        } catch (RuntimeException re) {

            // The runtime exception's message is recorded inside a new non-fatal exception, so the
            // original stack trace is not attached.
            FirebaseCrashlytics.getInstance().recordException(new Exception("horoscopeRefreshingUI - Error: RuntimeException=" + re.getMessage()));

            Log.d("DEBUG", "ERROR-3 Horoscope12Template: " + re);

            MessagePresenter.show(getString(R.string.notification_horoscope_error));

            /* Stop the timeOut handler whatever is the result */
            handler.removeCallbacks(timeOutRunnable);

            try {

                progressDialog.dismiss();

            } catch (Exception e) {

                Log.d("DEBUG", "ERROR-2 Horoscope12Template: " + e);
            }
        }
    }

    /**
     * Builds the screen once per instance and must run before loadHoroscope. The receiver is
     * registered before any load can deliver data, selectLayout sets the content view before any
     * findViewById, and the date header goes to index 0 before the adapter or a native ad uses the
     * list.
     */
    private void setupContent() {

        // Later code, including the fetch path, the ad loaders and isNetworkUsable, uses this
        // field as its Context.
        appContext = this;

        ContextCompat.registerReceiver(this, dataReceiver, new IntentFilter("horoscope_data"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // Retrieve user settings
        appState = AdDisplayCounter.getInstance(this);
        appState.load(this);

        // Initialize message helper
        MessagePresenter.init(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //Remove shadow below actionbar
        getSupportActionBar().setElevation(0);

        // Also replaces a null type with type_today, which keeps the type comparisons below and in
        // loadHoroscope from throwing.
        selectLayout();

        items.add(0, getFormattedDate());

        // Reads whatever remote config value is active now; the fetch started in onCreate may not
        // have been activated yet.
        nativeAdsEnabled = mFirebaseRemoteConfig.getBoolean("isNativeAdsEnabled");

        VideoOptions videoOptions =
                new VideoOptions.Builder()
                        .setStartMuted(true)
                        .build();

        final FrameLayout adContainer = findViewById(R.id.ad_view_container);

        bannerAdView = new BannerAdView(this);
        // The banner container becomes visible only after an ad loads and is hidden again on
        // failure, with the error logged against this screen's type.
        bannerAdView.setAdListener(new BannerAdListener() {
            @Override
            public void onAdLoaded() {
                adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(AdLoadError adError) {
                adContainer.setVisibility(View.GONE);
                Bundle bundle = new Bundle();
                bundle.putString("app_screen", "horoscope_" + type);
                bundle.putString("errorCode", String.valueOf(adError));
                analytics.logEvent("ads_banner_AdFailedToLoad", bundle);
            }
        });

        bannerAdView.setAdUnitId(AppSettingsUtil.getBannerAdUnitId(this));
        adContainer.addView(bannerAdView);

        // Built on every call but only used when ads and native ads are both enabled.
        NativeAdLoader.NativeAdLoaderBuilder builder = new NativeAdLoader.NativeAdLoaderBuilder(appContext, AppSettingsUtil.getNativeAdUnitId(this))
                .withNativeAdLoadedListener(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        // While the loader is still loading, this ad is not inserted; only an ad
                        // that arrives once loading has finished goes into the list.
                        if (!nativeAdLoader.isLoading()) {
                            //Get a random integer between 2 and 5 to display native ad between
                            Random r = new Random();
                            // If the list is shorter than i, for example when it holds only the
                            // date string because the ad arrived before the horoscope, the add
                            // throws and the ad goes to index 1 instead.
                            int i = r.nextInt(4) + 2;
                            try {
                                items.add(i, nativeAd);
                            } catch (IndexOutOfBoundsException e) {
                                items.add(1, nativeAd);
                            }
                            adapter.notifyDataSetChanged();
                        }

                        // If the activity was destroyed while the ad loaded, the ad is released
                        // right after the list update, since no screen will display it.
                        if (isDestroyed()) {
                            nativeAd.destroy();
                        }
                    }
                }).withAdListener(new BannerAdListener() {
                    @Override
                    public void onAdFailedToLoad(AdLoadError adError) {
                        Log.d("Ads", "Debug : Native ad failed to load, fallback triggered");
                        Bundle bundle = new Bundle();
                        bundle.putString("errorCode", String.valueOf(adError));
                        analytics.logEvent("ads_native_AdFailedToLoad", bundle);
                        // A native failure falls back to a banner, so a banner can still appear
                        // when native ads are enabled but fail.
                        loadBannerAd(bannerAdView);
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .setVideoOptions(videoOptions)
                        .setAdChoicesPlacement(1)
                        .build());

        // With ads off, the banner view is hidden and nothing loads. With native ads on, only the
        // native ad is requested and the banner serves as its fallback; with them off, the banner
        // loads directly.
        if (AppSettingsUtil.isAdsEnabled(appContext)) {
            if (isNativeAdsEnabled()) {
                nativeAdLoader = builder.build();

                AdRequest adRequest = new AdRequest.AdRequestBuilder().build();
                nativeAdLoader.loadAd(adRequest);
            } else {
                loadBannerAd(bannerAdView);
            }
        } else {
            bannerAdView.setVisibility(View.GONE);
        }

        RecyclerView rv = findViewById(R.id.recycler_view);
        rv.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the live list from getItems, so later mutations show after
        // notifyDataSetChanged.
        adapter = new HoroscopeAdapter(appContext, getItems(), type);
        rv.setAdapter(adapter);

        setupDayButtons();

        // Runs before loadHoroscope increments the launch count, so it compares against the count
        // stored by earlier screens.
        maybeShowInterstitial();
    }

    /**
     * Sets the adaptive size from the current screen width each time, right before requesting the
     * ad.
     */
    private void loadBannerAd(BannerAdView adView) {
        AdRequest adRequest = new AdRequest.AdRequestBuilder().build();
        adView.setAdSize(getAdSize());
        adView.loadAd(adRequest);
    }

    /**
     * Shows an interstitial only when ads are on, more seconds than the remote minimum gap have
     * passed since the last one, and the stored launch count has reached the pacing threshold. The
     * ad arrives through a callback, so only one already held in the static field can show on this
     * pass; a load started here serves later screens.
     */
    private void maybeShowInterstitial() {
        if (AppSettingsUtil.isAdsEnabled(appContext)) {

            appState.load(this);

            // The gap value must parse as a long or parseLong throws; the other three settings
            // fall back to defaults when they are not numeric.
            long intersticialMinGapSeconds = Long.parseLong(mFirebaseRemoteConfig.getString("minimum_gap_time_intersticial"));
            long lastInterstitialTime = appState.lastInterstitialTime;
            long currentTimeSeconds = System.currentTimeMillis() / 1000;

            // Both sides are in seconds; for example, a gap of 300 with the last ad shown 200
            // seconds ago skips everything below.
            if ((currentTimeSeconds - lastInterstitialTime) > intersticialMinGapSeconds) {

                if (interstitialAd == null) {
                    loadInterstitial();
                }

                int launchNumber = appState.launchCount;
                int interstitialCount = appState.interstitialCount;

                String rate_max_interstitial_display = mFirebaseRemoteConfig.getString("rate_max_interstitial_display");
                int rate_maximum = AppSettingsUtil.isNumeric(rate_max_interstitial_display) ? Integer.parseInt(rate_max_interstitial_display) : 7;

                String rate_interstitial_display = mFirebaseRemoteConfig.getString("rate_interstitial_display");
                int rate = AppSettingsUtil.isNumeric(rate_interstitial_display) ? Integer.parseInt(rate_interstitial_display) : 14;

                String decay_factor_interstitial_display = mFirebaseRemoteConfig.getString("decay_factor_interstitial_display");
                int decay_factor = AppSettingsUtil.isNumeric(decay_factor_interstitial_display) ? Integer.parseInt(decay_factor_interstitial_display) : 2;

                // Each interstitial already shown lowers the threshold by decay_factor, and
                // Math.max stops it at rate_maximum. With the defaults 14, 2 and 7, no ads shown
                // needs 14 launches, three shown needs 14 - 6 = 8, and four shown gives 6, which
                // is raised to 7.
                int decayedRate = rate - (interstitialCount * decay_factor);

                if (launchNumber >= Math.max(rate_maximum, decayedRate)) {
                    if (interstitialAd != null) {
                        showInterstitial();
                    }
                }
            }
        }
    }

    /**
     * Opens the decan screen for the same sign and type without finishing this one, so back
     * returns here; refreshUi calls it only for daily types.
     */
    private void setupDecanButton() {

        dayButton = findViewById(R.id.buttonDailyDecans);
        dayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent decanIntent = new Intent(getApplicationContext(), MoreOnDecansTemplateActivity.class);
                decanIntent.putExtra("extra_sign", zodiacSign);
                decanIntent.putExtra("extra_type", type);
                startActivity(decanIntent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                Bundle params = new Bundle();
                params.putString("app_screen", "horoscope");
                params.putString("app_action", "horoscope_decan");
                analytics.logEvent("btn_click", params);
            }
        });
    }

    /**
     * Wires the yesterday, today and tomorrow buttons for daily types only. The button matching
     * the current type is disabled and its label becomes the action bar title, and each button
     * that stays enabled starts a new instance of this screen with its own type.
     */
    private void setupDayButtons() {

        if (type.equalsIgnoreCase("type_today") ||
                type.equalsIgnoreCase("type_tomorrow") ||
                type.equalsIgnoreCase("type_yesterday")) {

            dayButton = findViewById(R.id.buttonDailyHoroYesterday);
            if (type.equalsIgnoreCase("type_yesterday")) {
                dayButton.setEnabled(false);
                getSupportActionBar().setTitle(getString(R.string.button_yesterday));
            }
            dayButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent yesterdayIntent = new Intent(getApplicationContext(), Horoscope12TemplateActivity.class);
                    yesterdayIntent.putExtra("extra_sign", zodiacSign);
                    yesterdayIntent.putExtra("extra_type", "type_yesterday");
                    startActivity(yesterdayIntent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    // Finishing here keeps a single daily screen on the stack, so back does not
                    // walk through earlier days; the new instance reruns onCreate with its own
                    // type.
                    finish();

                    Bundle params = new Bundle();
                    params.putString("app_screen", "horoscope");
                    params.putString("app_action", "horoscope_yesterday");
                    analytics.logEvent("btn_click", params);
                }
            });

            dayButton = findViewById(R.id.buttonDailyHoroToday);
            if (type.equalsIgnoreCase("type_today")) {
                dayButton.setEnabled(false);
                getSupportActionBar().setTitle(getString(R.string.button_today));
            }
            dayButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent todayIntent = new Intent(getApplicationContext(), Horoscope12TemplateActivity.class);
                    todayIntent.putExtra("extra_sign", zodiacSign);
                    todayIntent.putExtra("extra_type", "type_today");
                    startActivity(todayIntent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    finish();

                    Bundle params = new Bundle();
                    params.putString("app_screen", "horoscope");
                    params.putString("app_action", "horoscope_today");
                    analytics.logEvent("btn_click", params);
                }
            });

            dayButton = findViewById(R.id.buttonDailyHoroTomorrow);
            if (type.equalsIgnoreCase("type_tomorrow")) {
                dayButton.setEnabled(false);
                getSupportActionBar().setTitle(getString(R.string.button_tomorrow));
            }
            dayButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent tomorrowIntent = new Intent(getApplicationContext(), Horoscope12TemplateActivity.class);
                    tomorrowIntent.putExtra("extra_sign", zodiacSign);
                    tomorrowIntent.putExtra("extra_type", "type_tomorrow");
                    startActivity(tomorrowIntent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    finish();

                    Bundle params = new Bundle();
                    params.putString("app_screen", "horoscope");
                    params.putString("app_action", "horoscope_tomorrow");
                    analytics.logEvent("btn_click", params);
                }
            });
        }
    }

    /**
     * Expects an object with a categories array whose entries hold order as an int, type, title
     * and text, plus an optional numeric rating, such as
     * {"categories":[{"order":1,"type":"t","title":"Love","text":"...","rating":4}]}. The
     * remaining parameters only build cache keys and the error text.
     */
    private void parseHoroscopeJson(String horoscopeData, final String horoscopeType, final String country, final String keySuffix, final String pathToDate, final String message) {

        if (horoscopeData != null && !TextUtils.isEmpty(horoscopeData)) {
            try {
                // A missing required field or a wrong structure throws JSONException and ends in
                // the catch below.
                JSONObject json_data = new JSONObject(horoscopeData);
                JSONArray categoriesJson = json_data.getJSONArray("categories");

                int categoriesJsonLength = categoriesJson.length();

                Intent result = new Intent("horoscope_data");

                ArrayList<HoroscopeCategory> horoscopeCategoryArrayList = new ArrayList<>();

                for (int i = 0; i < categoriesJsonLength; i++) {

                    JSONObject category = (JSONObject) categoriesJson.get(i);

                    HoroscopeCategory horoscopeCategory = new HoroscopeCategory();

                    horoscopeCategory.setOrder(category.getInt("order"));
                    horoscopeCategory.setType(category.getString("type"));
                    horoscopeCategory.setTitle(category.getString("title"));
                    horoscopeCategory.setText(category.getString("text"));

                    // optString gives an empty string for a missing rating, which leaves the
                    // category's rating unset; a present value is read as a Number and stored as a
                    // double.
                    String rating = category.optString("rating");
                    if (rating == null || TextUtils.isEmpty(rating)) {
                    } else {
                        horoscopeCategory.setRating(((Number) category.get("rating")).doubleValue());
                    }

                    horoscopeCategoryArrayList.add(horoscopeCategory);
                }

                result.putExtra("categoryArrayList", horoscopeCategoryArrayList);

                FirebaseCrashlytics.getInstance().log("parseJSONHoroscopeData - Parsing OK, start horoscopeRefreshingUI");

                // The UI update runs first, and the raw string is cached only after refreshUi
                // returns, including when the data came from the cache, which rewrites the same
                // entry.
                refreshUi(result, horoscopeType);

                if (!AppSettingsUtil.shouldSkipCache())
                    /* Store the data and clear the old users cache */
                    clearOldCacheEntries(horoscopeData, horoscopeType, country, keySuffix, pathToDate);

            } catch (JSONException e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String exceptionAsString = sw.toString();

                FirebaseCrashlytics.getInstance().log("parseJSONHoroscopeData - Parsing KO: " + exceptionAsString);
                FirebaseCrashlytics.getInstance().recordException(e);

                // showGenericError removes the timeout and closes the dialog but shows the user no
                // message.
                showGenericError("JSON Exception: " + exceptionAsString + " - " + message);
            }
        } else {

            // Null or empty data ends the load through showGenericError, with the storage path as
            // context.
            showGenericError("Generic horoscope error - " + message);

            FirebaseCrashlytics.getInstance().log("parseJSONHoroscopeData - Parsing KO: Generic horoscope error");
        }
    }

    /**
     * Builds the storage path and cache key for the requested period, serves the cached JSON when
     * its date matches, and otherwise downloads the file; either way the text goes to
     * parseHoroscopeJson. Parsing runs synchronously for a cache hit and inside the success
     * callback for a download.
     */
    private void prepareAndFetchHoroscope(String horoscopeType, int zodiacSign) {

        Trace prepareAndGetHoroscopeDataTrace = FirebasePerformance.startTrace("prepareAndGetHoroscopeDataTrace");

        Context context = appContext;

        /* Retrieve user settings */
        appState = AdDisplayCounter.getInstance(context);
        appState.load(context);

        // The sign's number string names the file; the storage path never uses zodiacSign
        // directly.
        String zodiacSignName = MenuBuilderHelper.getSignNumber(zodiacSign);

        HoroscopeHelper horoscopeHelper = new HoroscopeHelper();
        int year;
        int month;
        int day;
        int index_decan = Integer.parseInt(zodiacSignName.length() == 2 && zodiacSignName.substring(0) == "0" ?
                zodiacSignName.substring(1) : zodiacSignName);
        int week;
        Calendar c;
        String country;

        // A French-locale calendar starts weeks on Monday, and four minimal days in the first week
        // give ISO-8601 week numbers for the weekly folders. It keeps the default time zone, as
        // getFormattedDate does.
        c = Calendar.getInstance(Locale.FRANCE);
        c.setMinimalDaysInFirstWeek(4);
        if (horoscopeType.equalsIgnoreCase("type_yesterday")) {
            c.add(Calendar.DATE, -1);
        } else if (horoscopeType.equalsIgnoreCase("type_tomorrow")) {
            c.add(Calendar.DATE, 1);
        }
        year = c.get(Calendar.YEAR);
        // Calendar months are zero-based, so one is added: March reads 2 and becomes 3.
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DATE);
        week = c.get(Calendar.WEEK_OF_YEAR);

        country = appState.country;

        final FirebaseStorage storage = FirebaseStorage.getInstance();
        final StorageReference horoscopeRef;

        /* Parts below needed to make the path clear and more readable */
        String pathToRoot = context.getResources().getString(R.string.firebase_storage_url);
        String pathToFolder = context.getResources().getString(R.string.custom_horoscope_firebase_storage_folder);
        String pathToType;
        String pathToDate;
        // The decan index parsed above names the file, for example 5 gives "5.json". getSignNumber
        // must return digits or parseInt throws.
        String pathToFile = index_decan + ".json";
        final String finalKeySuffix;
        final String finalCountry = country;
        final String fallbackMessage;

        // Paths differ by period and use no zero padding. With file 5.json they end in
        // weekly/<weekYear>/9/5.json, monthly/<year>/3/5.json or daily/<year>/3/7/5.json, each
        // under root/folder/country. finalKeySuffix holds only the week, month or day number.
        if (horoscopeType.equalsIgnoreCase("type_week")) {

            FirebaseCrashlytics.getInstance().log("prepareAndGetHoroscopeData - Start weekly download");
            finalKeySuffix = String.valueOf(week);
            pathToType = "weekly";
            /*
            Les premiers jours de janvier d'une semaine > 50 appartiennent à l'année précédente,
            les derniers jours de décembre de la semaine 1 à l'année suivante
            */
            pathToDate = c.getWeekYear() + "/" + String.valueOf(week);

            fallbackMessage = pathToRoot + "/" + pathToFolder + "/" + country + "/" + pathToType + "/" + pathToDate + "/" + pathToFile;

            horoscopeRef = storage.getReferenceFromUrl(fallbackMessage);

        } else if (horoscopeType.equalsIgnoreCase("type_month")) {

            FirebaseCrashlytics.getInstance().log("prepareAndGetHoroscopeData - Start monthly download");
            finalKeySuffix = String.valueOf(month);
            pathToType = "monthly";
            pathToDate = year + "/" + month;
            fallbackMessage = pathToRoot + "/" + pathToFolder + "/" + country + "/" + pathToType + "/" + pathToDate + "/" + pathToFile;

            horoscopeRef = storage.getReferenceFromUrl(fallbackMessage);

        } else {

            FirebaseCrashlytics.getInstance().log("prepareAndGetHoroscopeData - Start daily download");
            finalKeySuffix = String.valueOf(day);
            pathToType = "daily";
            pathToDate = year + "/" + month + "/" + String.valueOf(day);
            fallbackMessage = pathToRoot + "/" + pathToFolder + "/" + country + "/" + pathToType + "/" + pathToDate + "/" + pathToFile;

            horoscopeRef = storage.getReferenceFromUrl(fallbackMessage);
        }

        /* Grab the cached contents if it exists */
        String fromCache = getCachedHoroscope(horoscopeType, country, finalKeySuffix, pathToDate);
        final String horoscopeData;

        // A cache hit never touches the network and parses immediately; the FROM CACHE prefix
        // marks a cached parse failure in the logs.
        if (!TextUtils.isEmpty(fromCache)) {
            horoscopeData = fromCache;
            final String fallbackMessageFromCache = "FROM CACHE: " + fallbackMessage;

            FirebaseCrashlytics.getInstance().log("prepareAndGetHoroscopeData - Parsing json from cache");

            parseHoroscopeJson(horoscopeData, horoscopeType, country, finalKeySuffix, pathToDate, fallbackMessageFromCache);

        } else {

            FirebaseCrashlytics.getInstance().log("prepareAndGetHoroscopeData - Start downloading from Cloud Storage");

            /* Kill the download if it take more than the normal delay for the connection available */
            horoscopeRef.getStorage().setMaxDownloadRetryTimeMillis(timeoutMs);
            // These limits are set on the shared storage instance, so they also apply to later
            // operations that use it.
            horoscopeRef.getStorage().setMaxOperationRetryTimeMillis(timeoutMs);

            // Create a trace to measure the time for downloading firebase data
            final Trace downloadTrace = FirebasePerformance.getInstance().newTrace("downloadFirebaseData");
            downloadTrace.start();
            downloadTrace.putAttribute("horoscope_type", horoscopeType);

            // getBytes fails when the file exceeds one megabyte; both outcomes arrive on callbacks
            // after this method has returned.
            horoscopeRef.getBytes(1024 * 1024)
                    .addOnSuccessListener(new OnSuccessListener<byte[]>() {
                        @Override
                        public void onSuccess(byte[] bytes) {

                            FirebaseCrashlytics.getInstance().log("prepareAndGetHoroscopeData - Download OK");

                            // Stop the trace for downloading firebase data
                            downloadTrace.putAttribute("end_type", "success");
                            downloadTrace.stop();

                            String horoscopeData;
                            try {
                                // The charset-name constructor declares an IOException subtype;
                                // the catch turns that into empty data.
                                horoscopeData = new String(bytes, "UTF-8");
                            } catch (IOException ioException) {
                                horoscopeData = "";
                                ioException.printStackTrace();
                            }

                            // Empty data is dropped without reporting, which leaves the dialog up
                            // until the timeout runnable fires.
                            if (!TextUtils.isEmpty(horoscopeData)) {

                                FirebaseCrashlytics.getInstance().log("prepareAndGetHoroscopeData - Start parseJSONHoroscopeData");

                                parseHoroscopeJson(horoscopeData, horoscopeType, finalCountry, finalKeySuffix, pathToDate, fallbackMessage);
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {

                            // The failure is cast to StorageException to read its error code, and
                            // the full stack trace is added to the logged failure.
                            int errorCode = ((StorageException) exception).getErrorCode();
                            String errorMessage = exception.getMessage();

                            StringWriter stringWriter = new StringWriter();
                            exception.printStackTrace(new PrintWriter(stringWriter));
                            String exceptionAsString = stringWriter.toString();

                            FirebaseCrashlytics.getInstance().log("prepareAndGetHoroscopeData - Download error: ErrorCode=" + errorCode + " | errorMessage=" + errorMessage);

                            // Stop the trace for downloading firebase data
                            downloadTrace.putAttribute("end_type", "Error - " + errorCode);
                            downloadTrace.stop();

                            // Error -13030 is not reported as a failure
                            if (errorCode != -13030) {

                                // For every other code, the timeout is removed here. For -13030
                                // nothing removes it, so the timeout runnable later closes the
                                // dialog and shows the timeout message.
                                reportFailure(String.valueOf(errorCode), fallbackMessage + " // code erreur : " +
                                        errorCode + " // message erreur : " + errorMessage +
                                        " // Loading Exception: " + exceptionAsString);
                            }

                        }
                    });
        }

        // The feedback prompt is considered only on the yesterday and tomorrow screens, and it
        // runs right after the download has been started, not after it ends.
        if (horoscopeType.equalsIgnoreCase("type_yesterday") ||
                horoscopeType.equalsIgnoreCase("type_tomorrow")) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            final int appLaunchCount = prefs.getInt("SETTINGS_APP_LAUNCH_NUMBER", 0);
            boolean isAlreadyAsked = prefs.getBoolean("SETTINGS_FEEDBACK_ASKED", false);
            boolean askFeedback = mFirebaseRemoteConfig.getBoolean("ask_feedback");

            String ask_feedback_min_launch = mFirebaseRemoteConfig.getString("ask_feedback_min_launch");
            // Non-numeric remote values fall back to 10, and the check below is strictly greater,
            // so by default the prompt needs at least 11 stored launches.
            int nbLaunch_rc = AppSettingsUtil.isNumeric(ask_feedback_min_launch) ? Integer.parseInt(ask_feedback_min_launch) : 10;

            if (appLaunchCount > nbLaunch_rc && askFeedback && !isAlreadyAsked) {

                AppSettingsUtil.showFeedbackRequest(appContext);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("SETTINGS_FEEDBACK_ASKED", true);
                // commit writes synchronously, so the flag is stored at once and the prompt is not
                // offered again while the flag stays set.
                editor.commit();
            }
        }
        prepareAndGetHoroscopeDataTrace.stop();
    }

    /**
     * The key holds only the day, week or month number, so an entry is used only for the date it
     * was stored for.
     */
    private String getCachedHoroscope(String horoscopeType, String country, String keySuffix, String pathToDate) {

        // The data and its _date entry both live in the default shared preferences; a missing
        // _date reads as an empty string and cannot match a real path.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String cacheKey = buildPrefKey(horoscopeType, country, keySuffix);
        if (!pathToDate.equals(prefs.getString(cacheKey + "_date", ""))) {
            return "";
        }

        return prefs.getString(cacheKey, "");
    }

    /**
     * Despite its name, it first stores the JSON under the period key together with its date path,
     * then prunes older keys of the same type and country by number. Only data keys are removed; a
     * removed key reads as empty, which getCachedHoroscope treats as a miss.
     */
    private void clearOldCacheEntries(String horoscopeData, String horoscopeType, String country, String keySuffix, String pathToDate) {

        // Store horoscope data in shared preferences, with the date it is for
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        final String cacheKey = buildPrefKey(horoscopeType, country, keySuffix);
        pref.edit().putString(cacheKey, horoscopeData).putString(cacheKey + "_date", pathToDate).apply();

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        // keySuffix always comes from String.valueOf of an int here, so parsing succeeds.
        int currentNumber = Integer.parseInt(keySuffix);

        if (horoscopeType.equalsIgnoreCase("type_week")) {

            // Week 10 removes week 9, then weeks 1 through 9; week 2 removes only week 1; week 1
            // removes key 0. Week 53 matches neither block and prunes nothing.
            if (currentNumber >= 1 && currentNumber <= 52) {
                //Remove previous weeks data from cache
                int previousWeek = currentNumber - 1;
                editor.remove(buildPrefKey(horoscopeType, country, String.valueOf(previousWeek)));
                editor.apply();

                if (previousWeek > 1) {
                    for (int week = 1; week <= previousWeek; week++) {
                        editor.remove(buildPrefKey(horoscopeType, country, String.valueOf(week)));
                        editor.apply();
                    }
                }
            }

            // At weeks 0 and 1, weeks 53 and 52 are removed; the loop stops once lastWeek reaches
            // 51.
            if (currentNumber == 0 || currentNumber == 1) {

                int lastWeek = 53;
                do {
                    editor.remove(buildPrefKey(horoscopeType, country, String.valueOf(lastWeek)));
                    editor.apply();
                    lastWeek--;
                } while (lastWeek > 51);
            }

        } else if (horoscopeType.equalsIgnoreCase("type_month")) {

            // Month 5 removes 4, then 1 through 4; month 2 removes only 1; month 1 removes key 0
            // here and month 12 below.
            if (currentNumber >= 1 && currentNumber <= 12) {
                //Remove previous month data from cache
                editor.remove(buildPrefKey(horoscopeType, country, String.valueOf(currentNumber - 1)));
                editor.apply();
            }

            //Remove older months data
            int previousMonth = currentNumber - 1;
            if (previousMonth > 1) {
                for (int month = 1; month <= previousMonth; month++) {
                    editor.remove(buildPrefKey(horoscopeType, country, String.valueOf(month)));
                    editor.apply();
                }
            }

            if (currentNumber == 0 || currentNumber == 1) {

                editor.remove(buildPrefKey(horoscopeType, country, String.valueOf(12)));
                editor.apply();
            }

        } else {

            // Daily pruning runs only for days 4 to 26, and yesterday, today and tomorrow share
            // these day-numbered keys. Day 10 removes days 1 to 7 and 24 to 31, while day 25
            // removes 1 to 22 and 28 to 31 and keeps 23 to 27. Days 1 to 3 and 27 to 31 prune
            // nothing.
            if (currentNumber >= 4 && currentNumber <= 26) {
                //Remove data from day 1 to current day - 3
                for (int day = 1; day < currentNumber - 2; day++) {
                    editor.remove(buildPrefKey(horoscopeType, country, String.valueOf(day)));
                    editor.apply();
                }

                //Remove data from day 24 to 27 if current day <= 22
                if (currentNumber <= 22) {
                    for (int day = 24; day <= 27; day++) {
                        editor.remove(buildPrefKey(horoscopeType, country, String.valueOf(day)));
                        editor.apply();
                    }
                }

                //Remove data from day 28 to 31
                for (int day = 28; day <= 31; day++) {
                    editor.remove(buildPrefKey(horoscopeType, country, String.valueOf(day)));
                    editor.apply();
                }
            }
        }
    }

    /**
     * Yesterday, today and tomorrow, like any type other than week or month, use the daily prefix,
     * so they share entries keyed by day number. For example, type_week, country fr and suffix 12
     * give weekly_fr_12.
     */
    private String buildPrefKey(String horoscopeType, String country, String keySuffix) {
        String prefKey;

        if (horoscopeType.equalsIgnoreCase("type_week")) {
            prefKey = "weekly";
        } else if (horoscopeType.equalsIgnoreCase("type_month")) {
            prefKey = "monthly";
        } else {
            prefKey = "daily";
        }
        return prefKey + "_" + country + "_" + keySuffix;
    }

    private AdSizeSpec getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Pixels divided by density give the width in dp, truncated: 1080 pixels at density 2.75
        // give 392.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the AdView.
        return AdSizeSpec.getAnchoredAdaptiveSize(this, adWidth);
    }

    /**
     * Menu construction is delegated to MenuBuilderHelper before the default handling runs.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu items for use in the action bar
        MenuBuilderHelper.buildMenu(menu, this, this, true);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Picks the layout by type. A null type throws on equalsIgnoreCase, and the catch turns that
     * into the daily layout and type_today.
     */
    private void selectLayout() {

        try {
            if (type.equalsIgnoreCase("type_week")) {
                setContentView(R.layout.screen_horoscope_week);
            } else if (type.equalsIgnoreCase("type_month")) {
                setContentView(R.layout.screen_horoscope_month);
            } else {
                setContentView(R.layout.screen_horoscope_day);
            }
        } catch (NullPointerException nullPointerException) {

            type = "type_today";

            setContentView(R.layout.screen_horoscope_day);

            FirebaseCrashlytics.getInstance().log("Type has not been found in selectSignLayout => defaulting to today type");
            FirebaseCrashlytics.getInstance().recordException(nullPointerException);
        }
    }

    /**
     * Undoes setupContent and loadHoroscope: removing the pending timeout keeps it from running
     * after destruction, and the receiver registered in setupContent is unregistered.
     */
    @Override
    public void onDestroy() {
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        handler.removeCallbacks(timeOutRunnable);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
        unregisterReceiver(dataReceiver);
    }

    @Override
    public void onPause() {
        if (bannerAdView != null) {
            bannerAdView.pause();
        }

        super.onPause();
    }

    /**
     * Logs a screen view on every resume, with the type string as the screen name.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (bannerAdView != null) {
            bannerAdView.resume();
        }

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, type);
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    /**
     * Home acts like back; an IllegalStateException from that call is recorded instead of
     * crashing, and the item counts as handled either way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {

            try {
                onBackPressed();

            } catch (IllegalStateException e) {

                FirebaseCrashlytics.getInstance().log("IllegalStateException when clicking on Home button on Horoscope Page");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return true;

        } else {

            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the header string at index 0 of items with the same one-day shift as
     * prepareAndFetchHoroscope, so it shows the day being fetched; weekly and monthly screens show
     * the current date. The pattern comes from a string resource and is formatted in the device
     * locale.
     */
    private String getFormattedDate() {
        Calendar cal = Calendar.getInstance();
        String pattern = getString(R.string.abbrev_wday_month_day_no_year);
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());

        int offset = 0;
        if (type.equalsIgnoreCase("type_yesterday")) {
            offset = -1;
        } else if (type.equalsIgnoreCase("type_tomorrow")) {
            offset = 1;
        }

        cal.add(Calendar.DATE, offset);
        Date newDate = cal.getTime();
        return DateTextFormatter.capitalize(sdf.format(newDate));
    }

    /**
     * Unboxes the remote config flag read in setupContent.
     */
    private boolean isNativeAdsEnabled () {
        if (nativeAdsEnabled) {
            return true;
        }
        return false;
    }

    /**
     * Returns false with a user message when there is no connection or it is judged too slow, and
     * otherwise sets timeoutMs from the connection type. Android 10 and later use the transport
     * and the reported downstream bandwidth; older versions use the network type and subtype.
     */
    private boolean isNetworkUsable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {

            FirebaseCrashlytics.getInstance().log("ConnectivityManager is null");

            MessagePresenter.show(getString(R.string.no_data_connection));
            return false;

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                // With no active network, the capabilities lookup yields null, which is handled
                // next.
                NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());

                if (nc == null) {

                    FirebaseCrashlytics.getInstance().log("capabilities is null, so it seems there are no active connections");

                    MessagePresenter.show(getString(R.string.no_data_connection));
                    return false;
                }

                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    int downSpeed = nc.getLinkDownstreamBandwidthKbps();

                    FirebaseCrashlytics.getInstance().log("Mobile connection for SDK v" + Build.VERSION.SDK_INT);

                    // Cellular bands: 150 to 2000 kbps gives 30000 ms, up to 21000 gives 15000,
                    // anything higher gives 6000, and below 150 the load is refused. For example,
                    // 1500 kbps sets 30000 and shows the increased-timeout notice.
                    if (downSpeed >= 150 && downSpeed <= 2000) {

                        FirebaseCrashlytics.getInstance().log("Not very fast connection (speed: " + downSpeed + " kbps)");

                        timeoutMs = 30000;
                        MessagePresenter.show(getString(R.string.notification_timeout_increased));

                    } else if (downSpeed > 2000 && downSpeed <= 21000) {
                        FirebaseCrashlytics.getInstance().log("Rather fast connection (speed: " + downSpeed + " kbps)");

                        timeoutMs = 15000;

                    } else if (downSpeed > 21000) {

                        FirebaseCrashlytics.getInstance().log("Fast connection (speed: " + downSpeed + " kbps)");

                        timeoutMs = 6000;

                    } else {

                        FirebaseCrashlytics.getInstance().log("Slow connection (speed: " + downSpeed + " kbps)");

                        MessagePresenter.show(getString(R.string.notification_connection_too_slow));
                        return false;
                    }

                } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {

                    FirebaseCrashlytics.getInstance().log("WIFI connection for SDK v" + Build.VERSION.SDK_INT);

                    timeoutMs = 6000;

                } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {

                    FirebaseCrashlytics.getInstance().log("Ethernet connection for SDK v" + Build.VERSION.SDK_INT);

                    timeoutMs = 6000;

                } else {

                    // Any other transport gets the long timeout and a notice to the user.
                    FirebaseCrashlytics.getInstance().log("Other connection for SDK v" + Build.VERSION.SDK_INT);

                    timeoutMs = 30000;
                    MessagePresenter.show(getString(R.string.notification_timeout_increased));
                }

            } else {

                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

                if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {

                    FirebaseCrashlytics.getInstance().log("ConnectivityManager is not null, but activeNetwork is null or without connection.");

                    MessagePresenter.show(getString(R.string.no_data_connection));
                    return false;
                } else {
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {

                        FirebaseCrashlytics.getInstance().log("WIFI connection");

                        timeoutMs = 6000;

                    } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {

                        FirebaseCrashlytics.getInstance().log("Mobile connection");

                        int mobileSpeed = activeNetwork.getSubtype();

                        // Older APIs rank mobile subtypes by their integer value: 1 or less
                        // refuses, 2 gives 30000 ms, 3 gives 15000 and anything higher 6000.
                        if (mobileSpeed <= 1) {

                            FirebaseCrashlytics.getInstance().log("Bandwidth ≤ GPRS type (subtype: " + mobileSpeed + ")");

                            MessagePresenter.show(getString(R.string.notification_connection_too_slow));
                            return false;

                        } else if (mobileSpeed > 1 && mobileSpeed <= 2) {      // GPRS , Edge

                            FirebaseCrashlytics.getInstance().log("GPRS < Bandwidth ≤ Edge type (subtype: " + mobileSpeed + ")");

                            timeoutMs = 30000;
                            MessagePresenter.show(getString(R.string.notification_timeout_increased));

                        } else if (mobileSpeed > 2 && mobileSpeed <= 3) {      // Edge , UMTS type

                            FirebaseCrashlytics.getInstance().log("Edge < Bandwidth ≤ UMTS type (subtype: " + mobileSpeed + ")");

                            timeoutMs = 15000;

                        } else {

                            FirebaseCrashlytics.getInstance().log("Bandwidth > UMTS type (subtype: " + mobileSpeed + ")");

                            timeoutMs = 6000;
                        }
                    } else {
                        FirebaseCrashlytics.getInstance().log("Other connection");

                        timeoutMs = 30000;
                        MessagePresenter.show(getString(R.string.notification_timeout_increased));
                    }
                }
            }
        }
        // Every path that reaches this return has assigned timeoutMs.
        return true;
    }

    /**
     * Shows the held interstitial and updates pacing state at show time: the launch count goes
     * back to 0, the interstitial count rises by one, and the last-shown time is stored in
     * seconds, all read by maybeShowInterstitial for its gap and decay.
     */
    public void showInterstitial() {
        if (AppSettingsUtil.isAdsEnabled(appContext)) {
            if (interstitialAd != null) {

                // The callback clears the static field once the ad is shown so it is not reused,
                // and loads a replacement after dismissal or a failure to show.
                interstitialAd.setCallback(new FullPageAdCallback() {
                    @Override
                    public void onAdShown() {
                        // Called when ad is shown.
                        interstitialAd = null;
                        Log.d("TAG", "The ad was shown.");
                    }

                    @Override
                    public void onAdFailedToShow(AdShowError adError) {
                        // Called when ad fails to show.
                        Log.d("TAG", "The ad failed to show.");
                        Bundle bundle = new Bundle();
                        bundle.putString("app_screen", "horoscope_" + type);
                        analytics.logEvent("ads_interstitial_onAdFailedToShow", bundle);
                        loadInterstitial();
                    }

                    @Override
                    public void onAdDismissed() {
                        // Called when ad is dismissed.
                        Log.d("TAG", "The ad was dismissed.");
                        loadInterstitial();
                    }
                });
                interstitialAd.show(this);

                analytics.logEvent("ads_interstitial_show", new Bundle());

                // Counters are reloaded and then written right after show() is called, before the
                // callback reports whether the ad appeared.
                appState.load(this);

                int interstitialCount = appState.interstitialCount + 1;

                appState.setLaunchCount(0);
                appState.setInterstitialCount(interstitialCount);
                appState.setLastInterstitialTime(System.currentTimeMillis() / 1000);

            } else {
                Bundle bundle = new Bundle();
                bundle.putString("app_screen", "horoscope_" + type);
                analytics.logEvent("ads_interstitial_isLoaded_false", bundle);
                Log.d("TAG", "The interstitial ad wasn't ready yet.");
            }
        }
    }

    /**
     * Requests config at most every 43200 seconds (12 hours) and activates it only on success;
     * values already copied into fields during this launch are not updated by the activation.
     */
    private void fetchRemoteConfig() {

        mFirebaseRemoteConfig.fetch(43200L)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            // After config data is successfully fetched, it must be activated before newly fetched
                            // values are returned.
                            mFirebaseRemoteConfig.activate();
                        }
                    }
                });
    }

    /**
     * Returns the field itself, so the adapter and this activity share one list.
     */
    public List<Object> getItems() {
        return items;
    }
}
