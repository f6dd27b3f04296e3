/*
 * Runs the home screen: it picks one of two layouts, wires buttons that open horoscope, facts,
 * compatibility, remove-ads and settings screens, and logs a "btn_click" analytics event for most
 * taps. onCreate calls initialize() first for Firebase, ads, language, first-run setup and the
 * launch counter, then builds the layout, syncs remote config, starts billing, asks for in-app
 * update info and routes deep links. Deep links come from an intent extra and from a dynamic link,
 * and both paths end in handleDeeplink() through the shared deeplink field. Billing state is
 * shared between restoreSubscriptions(), the subsRefreshPending flag and the listener from
 * createPurchaseListener(). Update handling spans onSuccess(), which may start a flexible flow,
 * onActivityResult(), which stores the day of a cancel, and onStateUpdate(), which offers a
 * restart once the download finishes.
 */
package com.galvizo.discovery.h12.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;

import com.galvizo.discovery.scorpio.R;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import billing.BillingError;
import billing.BillingManager;
import billing.ProductDetail;
import billing.Purchase;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import preferences.AdDisplayCounter;

import utils.AppSettingsUtil;
import utils.NotificationScheduler;

import ads.AdsInitializer;

import config.RemoteConfigSettings;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.OnCompleteListener;

/**
 * The home screen uses one of two layouts depending on the MH variant. It also receives update
 * install state through onStateUpdate() and update info through onSuccess().
 */
public class HomeActivity extends Activity implements OnSuccessListener<AppUpdateInfo>, InstallStateUpdatedListener {

    /**
     * Set to this in initialize(), then replaced in setAppLocale() on API 17+ by a context
     * carrying the chosen locale, so later toasts and AppSettingsUtil calls get that
     * configuration.
     */
    private Context context;

    private FirebaseAnalytics analytics;

    private FirebaseRemoteConfig remoteConfig;

    /**
     * AdDisplayCounter singleton; callers run load(this) before reading its fields, as in
     * setupHomeScreen() and onActivityResult().
     */
    private AdDisplayCounter settings;

    /**
     * Language code from the default preferences, or the detected one on first run; it is also
     * reported as the "appLanguage" user property.
     */
    private String language;

    private AppUpdateManager appUpdateManager;

    /**
     * Null until onCreate builds it, which restoreSubscriptions() checks for; released in
     * onDestroy().
     */
    private BillingManager billing;

    /**
     * True when a subscription query was asked for before billing was ready; the listener's
     * onBillingError() runs the query and clears it.
     */
    private boolean subsRefreshPending;

    /**
     * Latest list handed to onPurchasesUpdated(), and it may be null.
     */
    private List<Purchase> purchases;

    /**
     * Path of the pending deep link; it stays set between calls, so a later handleDeeplink() with
     * no intent extra routes the same path again.
     */
    private String deeplink;

    /**
     * The caller's intent is changed in place, so one intent can serve several buttons: each call
     * overwrites "extra_type" before starting the activity.
     */
    private void openHoroscope(Intent intent, String horoscopeType, String eventName) {

        intent.putExtra("extra_type", horoscopeType);
        startActivity(intent);

        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

        Bundle bundle = new Bundle();
        bundle.putString("app_screen", "home");
        bundle.putString("app_action", eventName);
        analytics.logEvent("btn_click",bundle);
    }

    private void openRemoveAds() {
        Bundle bundle = new Bundle();
        bundle.putString("app_screen", "home");
        bundle.putString("app_action", "remove-ads");
        analytics.logEvent("btn_click",bundle);

        // A second event with an empty bundle follows the generic click event, so both are logged
        // on every remove-ads tap.
        analytics.logEvent("IAP_infoIntention",new Bundle());

        Intent adsIntent = new Intent(getApplicationContext(), RemoveAdsActivity.class);
        startActivity(adsIntent);

        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Runs only from the success branch of syncRemoteConfig(), so the values copied are the ones
     * active after the fetch.
     */
    private void saveAdsSettings(){

        // The old ad cache is cleared before the new IDs are written, so stale IDs are not reused.
        // commit blocks until the write finishes.
        AppSettingsUtil.clearAdCache(context);

        SharedPreferences settings = getApplicationContext().getSharedPreferences("AdsSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Each preference key matches its remote config key exactly, including the spelling
        // "admob_id_interstials", so readers of "AdsSettings" must use the same names.
        editor.putString("admob_id_banners",remoteConfig.getString("admob_id_banners"));
        editor.putString("admob_id_interstials",remoteConfig.getString("admob_id_interstials"));
        editor.putString("admob_id_natives",remoteConfig.getString("admob_id_natives"));
        editor.commit();

    }

    /**
     * Routes a deep-link path to a screen by exact, case-insensitive match; for example "/Weekly"
     * opens the horoscope with "type_week" and logs "horoscope_weekly", while an unknown path such
     * as "/other" returns without opening anything.
     */
    private void handleDeeplink() {

        Log.d("deeplink", "handle deeplink - current value :" + deeplink);

        Intent intent = getIntent();
        // An intent extra overrides any value already in the field, including a path just set from
        // a dynamic link.
        if (intent.hasExtra("deeplink")) {
            Bundle extra = intent.getExtras();
            deeplink = extra.getString("deeplink");
            Log.d("deeplink", "link: " + deeplink);
        }

        // With no extra and no dynamic link the field stays null and nothing opens.
        if (deeplink  != null) {

            Intent horoscopeIntent = new Intent(getApplicationContext(), Horoscope12TemplateActivity.class);
            // The sign is fixed at 8 for every deep-link route, matching the value the non-MH home
            // buttons and openFacts() pass.
            horoscopeIntent.putExtra("extra_sign", 8);

            // "today" returns directly, while yesterday and tomorrow share the call below.
            if (deeplink.equalsIgnoreCase("/daily/yesterday") || deeplink.equalsIgnoreCase("/daily/today") || deeplink.equalsIgnoreCase("/daily/tomorrow")) {

                String type;
                if (deeplink.equalsIgnoreCase("/daily/yesterday")) {
                    type = "type_yesterday";
                } else if (deeplink.equalsIgnoreCase("/daily/today")) {
                     openHoroscope(horoscopeIntent, "type_today", "horoscope_daily");
                     return;
                } else if (deeplink.equalsIgnoreCase("/daily/tomorrow")) {
                    type = "type_tomorrow";
                } else {
                    return;
                }

                openHoroscope(horoscopeIntent, type, "horoscope_daily");
                return;
            }

            // Decans opens its own activity and logs with app_screen "horoscope" instead of
            // "home".
            if (deeplink.equalsIgnoreCase("/decans")) {

                Intent decansIntent = new Intent(getApplicationContext(), MoreOnDecansTemplateActivity.class);
                decansIntent.putExtra("extra_sign", 8);
                decansIntent.putExtra("extra_type", "type_today");

                startActivity(decansIntent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                Bundle bundle = new Bundle();
                bundle.putString("app_screen", "horoscope");
                bundle.putString("app_action", "horoscope_decan");
                analytics.logEvent("btn_click",bundle);

                return;
            }

            // Weekly and monthly fall through to the shared openHoroscope() call, while
            // "/premiumIAP" and "/facts" hand off to their own openers and return.
            String type;
            String eventName;
            if (deeplink.equalsIgnoreCase("/weekly")) {
                type = "type_week";
                eventName = "horoscope_weekly";
            } else if (deeplink.equalsIgnoreCase("/monthly")) {
                type = "type_month";
                eventName = "horoscope_monthly";
            } else if (deeplink.equalsIgnoreCase("/premiumIAP")) {
                openRemoveAds();
                return;
            } else if (deeplink.equalsIgnoreCase("/facts")) {
                openFacts();
                return;
            } else {
                return;
            }

            openHoroscope(horoscopeIntent, type, eventName);
            return;

        }

    }

    /**
     * The lookup is asynchronous, so it finishes after onCreate has already called
     * handleDeeplink() once; the listeners are tied to this activity, so they are dropped once it
     * stops.
     */
    private void fetchDynamicLink() {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        if (pendingDynamicLinkData != null) {
                            // Only the path of the link is kept; its host and query are ignored by
                            // the routing.
                            Uri uri = pendingDynamicLinkData.getLink();
                            deeplink = uri.getPath();

                            Log.d("deeplink", "link path: " + deeplink);

                            handleDeeplink();
                        }

                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                    }
                });
    }

    /**
     * Must run before setContentView() and setupHomeScreen(), since both rely on analytics,
     * remoteConfig, settings and language being set here.
     */
    private void initialize() {

        context = this;

        FirebaseApp.initializeApp(this);
        analytics = FirebaseAnalytics.getInstance(this);
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Gives getString() and getBoolean() in-app fallback values until fetched values are
        // activated.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // The completion callback is empty, so nothing in this activity waits for ad setup to
        // finish.
        AdsInitializer.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {

            }
        });

        // These IDs go into the request configuration passed to AdsInitializer.
        List<String> testDeviceIds = Arrays.asList("EE51ACC21FDF39CD1643EED464F03CCC", "CAC35D07D42A15C2F87F7186B16E4AB2");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder()
                        .setTestDeviceIds(testDeviceIds)
                        .build();

        AdsInitializer.setRequestConfiguration(configuration);

        //read the saved language from the default SharedPreferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The key is spelled "settings_langage"; when it is missing the language is "en".
        String settingsLanguage = prefs.getString("settings_langage", "en");
        settings = AdDisplayCounter.getInstance(this);
        settings.load(this);

        language = settingsLanguage;

        // On first run the language comes from the device locale's display name rather than from
        // preferences, and it is saved so later launches take the else branch.
        if (settings.firstRun) {

            // AppSettingsUtil maps the display name to the code that is saved and applied.
            String detectedLanguage = AppSettingsUtil.detectLanguage(this, getResources().getConfiguration().locale.getDisplayName());
            AppSettingsUtil.saveLanguage(context, detectedLanguage);

            language = detectedLanguage;
            setAppLocale(language);

            // Both branches clear the first-run flag, so the reminder is scheduled at most once
            // per stored state.
            settings.setFirstRun(false);
            NotificationScheduler.scheduleReminder(context, 10,0);
        }
        else {
            setAppLocale(language);
            settings.setFirstRun(false);
        }

        // Launch counter; for example a stored 4 becomes 5, and a missing key counts from 0 to 1.
        // commit() writes synchronously before onCreate goes on.
        int launchNum = prefs.getInt("SETTINGS_APP_LAUNCH_NUMBER", 0);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("SETTINGS_APP_LAUNCH_NUMBER", launchNum+1);
        editor.commit();
    }

    /**
     * The (View) signature lets it be passed as this::onRestartClicked for the snackbar action.
     */
    private void onRestartClicked(View view) {
        // Triggers the completion of the update of the app for the flexible flow.
        appUpdateManager.completeUpdate();
    }

    /**
     * LENGTH_INDEFINITE keeps the prompt up until the user acts; both layouts need a view with id
     * relativeLayout, since this runs whichever variant is shown.
     */
    private void showUpdateDownloadedSnackbar() {
        Snackbar snackbar =
                Snackbar.make(
                        findViewById(R.id.relativeLayout),
                        getResources().getString(R.string.update_downloaded),
                        Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(getResources().getString(R.string.restart), this::onRestartClicked);
        snackbar.setActionTextColor(getResources().getColor(R.color.accent_color));
        snackbar.show();

    }

    /**
     * Called right after BillingManager is built and again on every onResume(); when billing is
     * not ready the query is deferred through subsRefreshPending.
     */
    private void restoreSubscriptions() {
        if (billing == null || !billing.isReady()) {
            subsRefreshPending = true;
        } else {
            billing.queryPurchases("subs");
        }
    }

    /**
     * Sets the process default locale in all cases; API 17+ builds a new context with the locale
     * and stores it in the context field, while older versions update the activity's Resources in
     * place.
     */
    private void setAppLocale(String languageCode) {
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Resources res = getResources();
        final Configuration config = new Configuration(res.getConfiguration());


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
            context = createConfigurationContext(config);
        }
        else {
            config.locale = locale;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    /**
     * Request code 2984 must match the check in onActivityResult(), or the cancel day and update
     * events will not be recorded.
     */
    private void startUpdateFlow(final AppUpdateInfo info, final int updateType) {
        final Activity activity = this;
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Request the update.
                    appUpdateManager.startUpdateFlowForResult(
                            info,
                            updateType,
                            activity,
                            2984);

                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                    // Any SendIntentException is reported to Crashlytics under a fixed message,
                    // and the flow is not retried.
                    FirebaseCrashlytics.getInstance().recordException(new Exception("SendIntentException in HomeActivity for App Update Availability"));
                }
            }
        }).start();
    }

    /**
     * Acknowledges only when b() returns 1 and f() returns false; called from onPurchasesUpdated()
     * for both active and recent purchases.
     */
    private void acknowledgeIfNeeded(final Purchase purchase) {
        if (purchase.b() == 1 && !purchase.f()) {
            billing.acknowledge(purchase);
        }
    }

    /**
     * Must follow setContentView() with the matching layout, because each branch looks up ids
     * found only in its own layout; the settings button at the end is wired in both.
     */
    private void setupHomeScreen() {

        if (!AppSettingsUtil.isMhVariant()) {

            final LinearLayout layoutFact = findViewById(R.id.layoutFact);

            layoutFact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFacts();
                }

            });

            // Values are reloaded before the language checks below, since initialize() may have
            // changed stored settings.
            settings.load(this);

            // The fact card shows only for en, fr, es and de, compared case-insensitively.
            if (!settings.language.equalsIgnoreCase("en") && !settings.language.equalsIgnoreCase("fr") && !settings.language.equalsIgnoreCase("es") && !settings.language.equalsIgnoreCase("de")) {
                layoutFact.setVisibility(View.GONE);
            } else {
                layoutFact.setVisibility(View.VISIBLE);
            }

            loadSignFact();

            // One intent shared by the today, week and month buttons, with openHoroscope()
            // overwriting "extra_type" on each click.
            final Intent intent = new Intent(getApplicationContext(), Horoscope12TemplateActivity.class);

            intent.putExtra("extra_sign", 8);

            Button todayButton = findViewById(R.id.buttonHomeToday);

            todayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openHoroscope(intent, "type_today", "horoscope_daily");
                }
            });

            final Button weekButton = findViewById(R.id.buttonHomeWeek);
            weekButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openHoroscope(intent, "type_week", "horoscope_weekly");
                }
            });

            final Button monthButton = findViewById(R.id.buttonHomeMonth);
            monthButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openHoroscope(intent, "type_month", "horoscope_monthly");
                }
            });

            // Week needs en or fr, and month needs en, fr, es or de. For example "es" shows month
            // but hides week, and "it" hides both.
            if (settings.language.equalsIgnoreCase("en")|| settings.language.equalsIgnoreCase("fr")) {
                monthButton.setVisibility(View.VISIBLE);
                weekButton.setVisibility(View.VISIBLE);
            }
            else if (settings.language.equalsIgnoreCase("es")|| settings.language.equalsIgnoreCase("de")) {
                monthButton.setVisibility(View.VISIBLE);
                weekButton.setVisibility(View.GONE);
            }

            else {
                weekButton.setVisibility(View.GONE);
                monthButton.setVisibility(View.GONE);
            }

            ImageButton buttonRemoveAds = findViewById(R.id.buttonRemoveAds);
            buttonRemoveAds.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openRemoveAds();
                }
            });


            Button buttonCompatibility = findViewById(R.id.buttonSignCompatibility);
            buttonCompatibility.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("app_screen", "home");
                    bundle.putString("app_action", "compatibility_choice");
                    analytics.logEvent("btn_click", bundle);

                    Intent compatibilityIntent = new Intent(getApplicationContext(), SignCompatibilityChoiceActivity.class);
                    startActivity(compatibilityIntent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });

            // This reads the value active at setup time, before syncRemoteConfig() in onCreate
            // fetches new values, so a change shows on a later launch.
            if (remoteConfig.getBoolean("feature_sign_compatibility")) {
                buttonCompatibility.setVisibility(View.VISIBLE);
            }
            else {
                buttonCompatibility.setVisibility(View.GONE);
            }
        }
        else {

            // Shared by the twelve sign buttons below; openSign() overwrites both extras on each
            // click. Signs are numbered 1 to 12 in zodiac order, from Aries 1 to Pisces 12.
            final Intent intent = new Intent(getApplicationContext(), Horoscope12TemplateActivity.class);

            Button buttonAquarius = findViewById(R.id.buttonAquarius);
            buttonAquarius.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSign(intent, 11);
                }
            });

            Button buttonAries = findViewById(R.id.buttonAries);
            buttonAries.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSign(intent, 1);
                }
            });


            Button buttonCancer = findViewById(R.id.buttonCancer);
            buttonCancer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSign(intent, 4);
                }
            });

            Button buttonCapricorn = findViewById(R.id.buttonCapricorn);
            buttonCapricorn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSign(intent, 10);
                }
            });

            Button buttonGemini = findViewById(R.id.buttonGemini);
            buttonGemini.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSign(intent, 3);
                }
            });
            Button buttonLeo = findViewById(R.id.buttonLeo);
            buttonLeo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSign(intent,5);
                }
            });
            Button buttonLibra = findViewById(R.id.buttonLibra);
            buttonLibra.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSign(intent,7);
                }
            });

            Button buttonPisces = findViewById(R.id.buttonPisces);
            buttonPisces.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSign(intent,12);
                }
            });
            Button buttonSagittarius = findViewById(R.id.buttonSagittarius);
            buttonSagittarius.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSign(intent,9);
                }
            });
            Button buttonScorpio = findViewById(R.id.buttonScorpio);
            buttonScorpio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSign(intent,8);
                }
            });
            Button buttonTaurus = findViewById(R.id.buttonTaurus);
            buttonTaurus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSign(intent,2);
                }
            });
            Button buttonVirgo = findViewById(R.id.buttonVirgo);
            buttonVirgo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSign(intent,6);
                }
            });
        }


        AppCompatImageButton buttonSettings = findViewById(R.id.buttonSettings);
        buttonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);

                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
    }

    /**
     * Uses the context field, so the text follows the locale set in setAppLocale(); the result is
     * HTML and is parsed before display.
     */
    private void loadSignFact() {

        String fact = AppSettingsUtil.buildSignFact(context, settings.language, true);
        TextView signFact = findViewById(R.id.signFact);
        signFact.setText(Html.fromHtml(fact));

    }

    /**
     * The listener is tied to this activity, so it is dropped once the activity stops.
     */
    private void syncRemoteConfig(){

        remoteConfig.fetchAndActivate().addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                // Task success gates the write, not its Boolean result, so the ad IDs are
                // rewritten even when no new values were activated.
                if (task.isSuccessful()) {
                    //Update the cache with the new remote config values
                    saveAdsSettings();
                }
            }
        });
    }

    /**
     * Every sign button opens the daily view and logs "horoscope_daily"; only the sign number
     * differs.
     */
    private void openSign(Intent intent, int sign) {
        intent.putExtra("extra_sign", sign);
        intent.putExtra("extra_type", "type_today");
        startActivity(intent);

        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

        Bundle bundle = new Bundle();
        bundle.putString("app_screen", "home");
        bundle.putString("app_action", "horoscope_daily");
        analytics.logEvent("btn_click",bundle);
    }

    private void openFacts() {

        Bundle bundle = new Bundle();
        bundle.putString("app_screen", "home");
        bundle.putString("app_action", "more_facts");
        analytics.logEvent("btn_click",bundle);

        Intent intent = new Intent(getApplicationContext(), FactsActivity.class);
        // Unlike the other openers, no slide transition is applied after starting the facts
        // screen.
        intent.putExtra("extra_sign", 8);

        startActivity(intent);
    }

    /**
     * Receives install updates through registerListener(this) in onCreate; only DOWNLOADED leads
     * to any action.
     */
    @Override
    public void onStateUpdate(InstallState state) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            // After the update is downloaded, show a notification
            // and request user confirmation to restart the app.
            showUpdateDownloadedSnackbar();

        } else {
            final int installStatus = state.installStatus();
        }
    }

    /**
     * Callback for getAppUpdateInfo(). A finished download gets the restart prompt; otherwise an
     * available flexible update starts only when the day gap is larger than the remote minimum.
     * For example, with a minimum of "3" and a cancel on day 19000, day 19002 gives a gap of 2 and
     * is skipped, while day 19004 gives 4 and starts the flow.
     */
    @Override
    public void onSuccess(final AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateDownloadedSnackbar();

        } else if(appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {

            // The remote value must be a whole-number string; anything else makes parseLong throw
            // NumberFormatException.
            long minimumGapTimeCancelledUpdate = Long.parseLong(remoteConfig.getString("minimum_gap_time_cancelled_update"));
            long lastCancelledUpdateTimestamp = settings.lastCancelledUpdate;

            // days since the epoch
            long currentTimestamp = System.currentTimeMillis()/1000/60/60/24;
            // Both values are whole days, so the gap is a day count comparable with the remote
            // minimum.
            long timestampGap = currentTimestamp - lastCancelledUpdateTimestamp;

            // The type checked here and the one passed to startUpdateFlow must stay the same
            // update type.
            if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                // only offer the update if the user did not cancel one too recently
                if (timestampGap > minimumGapTimeCancelledUpdate){
                    // Only the flexible type is handled; if the update allows only immediate
                    // updates, nothing happens.
                    startUpdateFlow(appUpdateInfo, AppUpdateType.FLEXIBLE);
                }
                else{
                    Log.d("DEBUG","currentTimestamp: "+currentTimestamp);
                    Log.d("DEBUG","lastCancelledUpdateTimestamp: "+lastCancelledUpdateTimestamp);
                    Log.d("DEBUG","timestampGap: "+timestampGap);
                    Log.d("DEBUG","minimumGapTimeCancelledUpdate: "+minimumGapTimeCancelledUpdate);
                    Log.d("DEBUG","In-App Update not allowed for now due to user choice");
                }
            }

        }
    }

    /**
     * Handles results for code 2984: OK logs a validation event, CANCELED stores today's day
     * number for the gap check, and any other code is logged as a failure; other request codes go
     * to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2984) {

            if (resultCode == Activity.RESULT_OK) {
                Log.i(HomeActivity.class.getSimpleName(),
                        "Update flow completed! Result code: " + resultCode);

                Bundle bundle = new Bundle();
                analytics.logEvent("IAU_validated_app_update",bundle);

            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i(HomeActivity.class.getSimpleName(),
                        "Update flow cancelled! Result code: " + resultCode);
                // The counter is reloaded before writing, so its other stored fields are not
                // replaced with stale copies.
                settings.load(this);
                // This uses the same day count as the gap check in onSuccess. Changing the unit here
                // without changing it there breaks the gap check.
                settings.setLastCancelledUpdate(System.currentTimeMillis()/1000/60/60/24);

                Bundle bundle = new Bundle();
                analytics.logEvent("IAU_cancelled_app_update",bundle);


            } else {
                Log.e(HomeActivity.class.getSimpleName(),
                        "Update flow failed! Result code: " + resultCode);
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The order matters: initialize() before the layout, the layout before setupHomeScreen(),
     * billing before restoreSubscriptions(), and the update manager before its listeners are
     * attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //initialize analytics, remoteconfig, settings, language, adconfiguration
        initialize();

        // This choice must agree with the isMhVariant() branch in setupHomeScreen(), since each
        // branch looks up ids from its own layout.
        Integer screenId;
        if (AppSettingsUtil.isMhVariant())
            screenId = R.layout.screen_home_mh;
        else
            screenId = R.layout.screen_home_h12;

        setContentView(screenId);
        setupHomeScreen();

        // Stays 0 if the package lookup fails, and that 0 is still sent as "appVersion".
        int versionCode = 0;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        analytics.setUserProperty("appVersion", String.valueOf(versionCode));
        analytics.setUserProperty("appLanguage", language);

        // 43200 seconds is 12 hours between remote config fetches.
        RemoteConfigSettings remoteConfigSettings = new RemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(43200)
                .build();

        remoteConfig.setConfigSettingsAsync(remoteConfigSettings);

        syncRemoteConfig();

        //Initialization of IAP
        billing = new BillingManager(this, createPurchaseListener());
        // Billing is usually not ready this early, so this mostly sets subsRefreshPending.
        restoreSubscriptions();

        //App Update Manager
        appUpdateManager = AppUpdateManagerFactory.create(this);
        // onSuccess() above receives the update info, and registerListener(this) routes install
        // states to onStateUpdate().
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(this);
        appUpdateManager.registerListener(this);

        // The dynamic link lookup starts first, but handleDeeplink() below runs at once for an
        // intent extra, while the dynamic path arrives later through its listener.
        fetchDynamicLink();

        handleDeeplink();
    }

    /**
     * Releasing billing here stops its callbacks from reaching a destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billing != null) {
            billing.destroy();
        }
    }

    /**
     * Logs a screen view and rechecks subscriptions on every resume, so a purchase made in
     * RemoveAdsActivity is picked up on return.
     */
    @Override
    public void onResume() {
        super.onResume();

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "home");
        analytics.logEvent("screen_view",bundle);

        restoreSubscriptions();


        // The remove-ads button is shown or hidden again here only for the non-MH layout.
        if (! AppSettingsUtil.isMhVariant()) {
            ImageButton buttonRemoveAds = findViewById(R.id.buttonRemoveAds);
            buttonRemoveAds.setVisibility(AppSettingsUtil.shouldShowRemoveAds(context) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Billing callbacks decide whether ads are enabled and hide the remove-ads button.
     */
    public BillingManager.BillingListener createPurchaseListener() {
        return new BillingManager.BillingListener() {
            @Override
            public void onProductDetailsLoaded(List<ProductDetail> productDetails) {

            }

            @Override
            public void onPurchaseAcknowledged() {
                Toast.makeText(context, getResources().getString(R.string.notification_purchase_acknowledged), Toast.LENGTH_SHORT).show();
            }

            // Any billing error while a query is pending triggers one subs query and clears the
            // flag, so it does not repeat on the next error.
            @Override
            public void onBillingError(final BillingError billingError) {
                if (subsRefreshPending) {
                    billing.queryPurchases("subs");
                    subsRefreshPending = false;
                }
            }

            // Null or empty enables ads. Otherwise the loop stops at the first purchase where g()
            // is true, which disables ads, hides the button and acknowledges. A purchase where g()
            // is false still disables ads within five minutes of c(); after that it enables them.
            @Override
            public void onPurchasesUpdated(final List<Purchase> listedPurchases) {
                purchases = listedPurchases;

                //if no subscription actually, enable the ads
                if (listedPurchases == null || listedPurchases.size() == 0) {
                    AppSettingsUtil.setAdsEnabled(context, true);
                }
                //else disable the ads while a subscription is active or was bought less than five minutes ago
                else {
                    // Once an active purchase is found, later entries in the list are skipped.
                    boolean subscriptionFound = false;
                    for (Purchase purchase : listedPurchases) {
                        if (!subscriptionFound) {
                            boolean isActive = purchase.g();

                            ImageButton buttonRemoveAds = findViewById(R.id.buttonRemoveAds);

                            if (isActive) {
                                AppSettingsUtil.setAdsEnabled(context, false);
                                buttonRemoveAds.setVisibility(View.INVISIBLE);

                                acknowledgeIfNeeded(purchase);
                                subscriptionFound = true;
                            }
                            else {
                                // Example: if c() gives 10:00:00, the window ends at 10:05:00; at
                                // 10:03 ads stay disabled, and at 10:06 they are enabled.
                                Calendar exp = Calendar.getInstance();
                                exp.setTimeInMillis(purchase.c());
                                exp.add(Calendar.MINUTE, 5);
                                Calendar today = Calendar.getInstance();

                                // The window ends strictly at c() plus five minutes, compared
                                // against the current time.
                                if (today.before(exp)) {
                                    acknowledgeIfNeeded(purchase);
                                    AppSettingsUtil.setAdsEnabled(context, false);
                                    buttonRemoveAds.setVisibility(View.INVISIBLE);
                                }
                                else {
                                    AppSettingsUtil.setAdsEnabled(context, true);
                                }
                            }
                        }

                    }
                }

            }

            // Only response code 0 with a null list changes state here, enabling ads; other
            // results leave the current setting alone.
            @Override
            public void onPurchasesQueryResult(final int responseCode, final List<Purchase> listedPurchases) {
                if (responseCode == 0) {
                    if (listedPurchases == null) {
                        AppSettingsUtil.setAdsEnabled(context, true);
                    }
                }
            }

        };
    }
}
