/*
 * Shows one fact at a time on a screen that limits how often a new fact can be requested when ads
 * are on, and shows banner, interstitial and rewarded ads around those waits. onCreate sets up
 * Remote Config, analytics and ad loading, then setupViews shows the first fact, wires the buttons
 * and resumes any stored wait. Each random-fact request clears the stored end time, works out a
 * growing delay from Remote Config parameters, and runs a one-second CountdownHandler that
 * re-enables the button at zero. Counters and times live in the shared AdDisplayCounter
 * preferences, which most helpers reload before reading or writing, and the times stored there are
 * Unix seconds. Earning a rewarded ad clears those counters and ends a running countdown early.
 */
package com.galvizo.discovery.h12.activity;

import interstitial.FullPageAd;
import interstitial.FullPageAdLoadCallback;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvizo.discovery.scorpio.R;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import base.ThemedActivityBase;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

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
import ads.RewardEarnedListener;

import rewarded.Reward;
import rewarded.RewardAd;
import rewarded.RewardAdLoadCallback;

import message.MessagePresenter;
import config.RemoteConfigSettings;
import menu.MenuBuilderHelper;
import preferences.AdDisplayCounter;
import utils.AppSettingsUtil;

public class FactsActivity extends ThemedActivityBase {
    private static final Random random = new Random();
    /**
     * Static, so a loaded interstitial is shared by every instance of this activity and outlives
     * any one instance; the load callbacks set it and onAdShown clears it.
     */
    private static FullPageAd interstitialAd;
    /**
     * Holds this activity once onCreate runs; the wait dialog casts it back to Activity to check
     * whether it is finishing.
     */
    public Context appContext;
    private TextView factTextView;
    /**
     * Raw HTML of the fact on screen; the share buttons strip its tags when clicked, so they share
     * whatever fact is currently shown.
     */
    private String factText;
    private AdDisplayCounter factPrefs;
    private BannerAdView bannerAdView;
    private FirebaseRemoteConfig remoteConfig;
    private FirebaseAnalytics analytics;
    private Button homeTodayButton;
    private RewardAd rewardedAd;
    /**
     * Set by the reward callback and consumed by the next CountdownHandler tick, which ends the
     * countdown and sets it back to false.
     */
    private boolean rewardEarned = false;
    /**
     * Kept so onDestroy can drop the pending ticks of the latest countdown.
     */
    private Handler countdownHandler;

    /**
     * Disables the random button first, so it can't be pressed again until the handler reaches
     * zero or a reward ends the wait.
     */
    private void startCountdown() {
        setRandomButtonEnabled(false);
        int countdownTime = nextDelaySeconds();

        countdownHandler = new CountdownHandler();
        // The message's what field carries the remaining seconds, not a message type; the first
        // tick runs after 10 ms and each tick then reposts what minus one a second later.
        countdownHandler.sendEmptyMessageDelayed(countdownTime, 10);
    }

    /**
     * Counts this request and returns how many seconds to wait. With a stored end time it returns
     * the time left until it; otherwise it derives the delay from the count before this increment
     * and stores now plus that delay as the new end time.
     */
    private int nextDelaySeconds() {

        factPrefs.load(this);
        int factCount = factPrefs.randomFactCount;
        int newFactCount = factCount + 1;
        factPrefs.setRandomFactCount(newFactCount);

        // Passes the incremented count, so a reset is scheduled on exactly the triggerNumber-th
        // request.
        maybeScheduleReset(newFactCount);

        int countdownTime;
        if (isWaiting()) {
            long now = System.currentTimeMillis() / 1000;
            // Can be zero or negative when the end time has already passed; the handler treats any
            // value at or below zero as finished.
            countdownTime = (int) (getWaitEndTime() - now);
        } else {
            String facts_delay_reset_parameters = remoteConfig.getString("facts_delay_reset_parameters");
            JsonObject delayParameters = new Gson().fromJson(facts_delay_reset_parameters, JsonObject.class);
            // Remote Config holds these as one JSON object whose values are parsed as integers; a
            // missing key or a non-numeric value throws here.
            int minDelay = Integer.parseInt(delayParameters.get("minDelay").getAsString());
            int maxDelay = Integer.parseInt(delayParameters.get("maxDelay").getAsString());
            int increment = Integer.parseInt(delayParameters.get("increment").getAsString());
            // Linear growth capped at maxDelay: with minDelay 30, increment 15 and maxDelay 300,
            // four earlier requests give min(30 + 60, 300) = 90 seconds, while nineteen earlier
            // requests give 30 + 285 = 315, capped to 300.
            countdownTime = Math.min(minDelay + (increment * factCount), maxDelay);
            long now = System.currentTimeMillis() / 1000;

            setWaitEndTime(now + countdownTime);
        }
        return countdownTime;
    }

    /**
     * Clears the request count and scheduled reset once the reset time set by maybeScheduleReset
     * has passed, so delays start again from minDelay. A reset time of 0 means none is scheduled
     * and is left alone.
     */
    private void resetWaitIfExpired() {
        if (!AppSettingsUtil.isAdsEnabled(appContext)) {
            return;
        }

        factPrefs.load(this);
        long endTime = factPrefs.delayResetTime;
        if (System.currentTimeMillis() / 1000 > endTime) {
            if (endTime != 0) {
                factPrefs.setRandomFactCount(0);
                factPrefs.setDelayResetTime(0);
            }
        }
    }

    /**
     * Requests an interstitial; on success the static field holds it until onAdShown clears it,
     * and on failure it is set to null so maybeShowInterstitial requests again.
     */
    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.AdRequestBuilder().build();
        FullPageAd.load(this, AppSettingsUtil.getInterstitialAdUnitId(appContext), adRequest, new FullPageAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(AdLoadError adError) {
                Log.i("TAG", adError.getMessage());
                analytics.logEvent("interstitial_onAdFailedToLoad", new Bundle());
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(FullPageAd ad) {
                interstitialAd = ad;
                Log.i("TAG", "onAdLoaded");
                analytics.logEvent("interstitial_onAdLoaded", new Bundle());
            }
        });
    }

    /**
     * The no-waiting button and the wait dialog offer the rewarded ad only while this field is
     * non-null, and both request a new one when it is null.
     */
    private void loadRewardedAd() {
        AdRequest adRequest = new AdRequest.AdRequestBuilder().build();
        RewardAd.load(this,
                getResources().getString(R.string.admob_rewarded_id), adRequest,
                new RewardAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(AdLoadError adError) {
                        Log.d("TAG", adError.getMessage());
                        rewardedAd = null;
                        Bundle reportErrorParams = new Bundle();
                        // Logs the error object's string form rather than a numeric code.
                        reportErrorParams.putString("errorCode", String.valueOf(adError));
                        analytics.logEvent("ads_rewards_onAdFailedToLoad", reportErrorParams);
                    }

                    @Override
                    public void onAdLoaded(RewardAd ad) {
                        rewardedAd = ad;
                        Log.d("TAG", "Ad was loaded.");
                    }
                });
    }

    private void setRandomButtonEnabled(boolean enabled) {
        Button randomButton = findViewById(R.id.buttonRandom);
        randomButton.setEnabled(enabled);
    }

    /**
     * Converts the screen width from pixels to density-independent units for the adaptive banner,
     * e.g. 1080 px at density 2.625 gives 411 after truncation.
     */
    private AdSizeSpec getBannerAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get the ad size with screen width.
        return AdSizeSpec.getAnchoredAdaptiveSize(this, adWidth);
    }

    /**
     * Zero means no wait is stored; any other value is an end time in Unix seconds.
     */
    private long getWaitEndTime() {
        factPrefs.load(this);// Makes sure the prefs are loaded
        return factPrefs.waitEndTime;
    }

    private void fetchRemoteConfig() {
        // 43200 seconds is 12 hours; fetches within that time are answered from the cache.
        long cacheExpiration = 43200; // 12 horas.
        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // Fetched values apply only once activated, so reads before this completes see
                    // the XML defaults or values activated earlier.
                    remoteConfig.activate();
                }
            }
        });
    }

    /**
     * Shows the next fact and stores its share text. The interstitial check runs before the
     * counter increment, so it compares the count of facts shown before this one.
     */
    private void showRandomFact(boolean firstFact) {
        maybeShowInterstitial();
        incrementFactCount();

        // Read after incrementFactCount has reloaded the preferences; the text itself comes from
        // AppSettingsUtil together with the first-fact flag.
        int factIndex = factPrefs.factIndex;
        factText = AppSettingsUtil.getFactText(appContext, factIndex, firstFact);
        factTextView = findViewById(R.id.moreFactButton);

        factTextView.setText(Html.fromHtml(
                factText));

        // Non-greedy tag removal, e.g. "<b>Sun</b> rises" becomes "Sun rises"; HTML entities are
        // left as they are.
        String shareText = factText.replaceAll("<.*?>", "");
        shareText += " " +
                getString(R.string.play_url_short);

        // Saved with the short store link appended, while the share buttons below build their own
        // text from factText without that link.
        factPrefs.setShareText(shareText);
    }

    /**
     * Logs three analytics events, then opens RemoveAdsActivity with a slide-left transition.
     */
    private void openPremium() {
        Bundle btnBundle = new Bundle();
        btnBundle.putString("app_screen", "facts");
        btnBundle.putString("app_action", "go-premium");
        analytics.logEvent("btn_click", btnBundle);
        analytics.logEvent("IAP_infoIntention", new Bundle());
        analytics.logEvent("facts_go_premium", new Bundle());
        Intent removeAdsIntent = new Intent(getApplicationContext(), RemoveAdsActivity.class);
        startActivity(removeAdsIntent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Any non-zero stored end time counts, even one in the past; isWaitOver decides whether it has
     * ended.
     */
    private boolean isWaiting() {
        return getWaitEndTime() != 0;
    }

    /**
     * Counts facts since the last interstitial; showInterstitial sets it back to zero.
     */
    private void incrementFactCount() {
        factPrefs.load(this);
        int factCount = factPrefs.factsSinceInterstitial;
        factCount++;
        factPrefs.setFactsSinceInterstitial(factCount);
    }

    /**
     * Runs after Remote Config, analytics and the ad loads are set up, because showing the first
     * fact already reads Remote Config and may request an interstitial.
     */
    private void setupViews() {
        // Sign index
        Intent incomeIntent = getIntent();
        // 8 is used when the intent carries no sign.
        int sign = incomeIntent.getIntExtra("extra_sign", 8);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.title_facts));

        factPrefs = AdDisplayCounter.getInstance(this);

        factPrefs.load(this);
        // Cleared before the first fact so a share text stored earlier doesn't linger.
        factPrefs.setShareText("");
        showRandomFact(true);

        // Built once and reused by the click handler, which adds the type extra and finishes this
        // activity after starting the horoscope screen.
        final Intent horoscopeIntent = new Intent(getApplicationContext(), Horoscope12TemplateActivity.class);
        horoscopeIntent.putExtra("extra_sign", sign);
        homeTodayButton = findViewById(R.id.buttonHomeToday);

        homeTodayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle btnBundle = new Bundle();
                btnBundle.putString("app_screen", "facts");
                btnBundle.putString("app_action", "horoscope_daily");
                analytics.logEvent("btn_click", btnBundle);

                horoscopeIntent.putExtra("extra_type", "type_today");
                startActivity(horoscopeIntent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                finish();
            }
        });


        Button btnRandom = findViewById(R.id.buttonRandom);
        btnRandom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the next wait before showing the fact, so the button is already disabled
                // when the new fact appears.
                onRandomFactRequested();
                showRandomFact(false);
            }
        });

        Button btnNoWaiting = findViewById(R.id.buttonNoWaiting);
        btnNoWaiting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle btnBundle = new Bundle();
                btnBundle.putString("app_screen", "facts");
                btnBundle.putString("app_action", "no-waiting");
                analytics.logEvent("btn_click", btnBundle);
                // With a loaded rewarded ad the user chooses between the ad and premium in a
                // dialog; without one, a load is requested and the premium screen opens directly.
                if (rewardedAd != null) {
                    analytics.logEvent("facts_no_waiting", new Bundle());
                    showWaitDialog();
                } else {
                    // Request a new ad if one isn't already loaded.
                    loadRewardedAd();
                    analytics.logEvent("IAP_infoIntention", new Bundle());
                    Intent removeAdsIntent = new Intent(getApplicationContext(), RemoveAdsActivity.class);
                    startActivity(removeAdsIntent);
                }
            }
        });

        // Restores the wait when the screen opens: an unexpired stored end time resumes its
        // countdown, an expired one is cleared and the button enabled, and without ads the button
        // is enabled and the no-waiting button hidden.
        if (AppSettingsUtil.isAdsEnabled(appContext)) {
            if (isWaiting()) {
                if (isWaitOver()) {
                    setRandomButtonEnabled(true);
                    setWaitEndTime(0);
                } else {
                    // Goes through nextDelaySeconds, which also counts this as a request and
                    // returns the seconds left until the stored end time.
                    startCountdown();
                }
            } else {
                setRandomButtonEnabled(true);
            }
            btnNoWaiting.setVisibility(View.VISIBLE);
        } else {
            setRandomButtonEnabled(true);
            btnNoWaiting.setVisibility(View.GONE);
        }

        ImageButton btnGeneric = findViewById(R.id.share_generic);
        btnGeneric.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle btnBundle = new Bundle();
                btnBundle.putString("app_screen", "fact");
                btnBundle.putString("app_action", "generic");
                analytics.logEvent("btn_click", btnBundle);
                // Tags are stripped at click time, so the shared text matches the fact on screen.
                AppSettingsUtil.share(appContext,
                        -1, "", null, appContext.getResources().getString(R.string.title_facts),
                        factText.replaceAll("<.*?>", ""));
            }
        });

        ImageButton btnTwitter = findViewById(R.id.share_twitter);
        // The Twitter button is shown only when at least one of these package names is installed.
        if (AppSettingsUtil.isAppInstalled(appContext, "com.twitter.android") ||
                AppSettingsUtil.isAppInstalled(appContext, "com.twitter.android.lite") ||
                AppSettingsUtil.isAppInstalled(appContext, "it.mvilla.android.fenix2") ||
                AppSettingsUtil.isAppInstalled(appContext, "com.arthurivanets.owly") ||
                AppSettingsUtil.isAppInstalled(appContext, "com.klinker.android.twitter_l") ||
                AppSettingsUtil.isAppInstalled(appContext, "in.nfnlabs.stormit") ||
                AppSettingsUtil.isAppInstalled(appContext, "com.hootsuite.droid.full") ||
                AppSettingsUtil.isAppInstalled(appContext, "com.levelup.touiteur") ||
                AppSettingsUtil.isAppInstalled(appContext, "com.twidroid") ||
                AppSettingsUtil.isAppInstalled(appContext, "com.samruston.twitter") ||
                AppSettingsUtil.isAppInstalled(appContext, "com.twitpane") ||
                AppSettingsUtil.isAppInstalled(appContext, "io.friendly.twitter") ||
                AppSettingsUtil.isAppInstalled(appContext, "com.nick.mowen.albatross") ||
                AppSettingsUtil.isAppInstalled(appContext, "com.handmark.tweetcaster")) {
            btnTwitter.setVisibility(View.VISIBLE);
            btnTwitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle btnBundle = new Bundle();
                    btnBundle.putString("app_screen", "fact");
                    btnBundle.putString("app_action", "twitter");
                    analytics.logEvent("btn_click", btnBundle);
                    AppSettingsUtil.share(appContext,
                            2, AppSettingsUtil.getTwitterShareText(appContext), null,
                            appContext.getResources().getString(R.string.title_facts),
                            factText.replaceAll("<.*?>", ""));
                }
            });
        } else {
            btnTwitter.setVisibility(View.GONE);
        }

        ImageButton btnWhatsapp = findViewById(R.id.share_whatsapp);
        // Same visibility rule, checked for a single package.
        if (AppSettingsUtil.isAppInstalled(appContext, "com.whatsapp")) {
            btnWhatsapp.setVisibility(View.VISIBLE);
            btnWhatsapp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle btnBundle = new Bundle();
                    btnBundle.putString("app_screen", "fact");
                    btnBundle.putString("app_action", "whatsapp");
                    analytics.logEvent("btn_click", btnBundle);
                    AppSettingsUtil.share(appContext,
                            3, "", null, appContext.getResources().getString(R.string.title_facts),
                            factText.replaceAll("<.*?>", ""));
                }
            });
        } else {
            btnWhatsapp.setVisibility(View.GONE);
        }
    }

    /**
     * True only once the current second is strictly after the end time, so an end time equal to
     * now still counts as waiting.
     */
    private boolean isWaitOver() {
        long currentTime = System.currentTimeMillis() / 1000;
        long waitEndTime = getWaitEndTime();
        return (currentTime - waitEndTime) > 0;
    }

    /**
     * Shows an interstitial when ads are on, more than the Remote Config minimum gap in seconds
     * has passed since the last one, and enough facts have been shown. Inside the gap it returns
     * without loading anything.
     */
    private void maybeShowInterstitial() {
        if (!AppSettingsUtil.isAdsEnabled(appContext)) {
            return;
        }

        factPrefs.load(this);
        // Unlike the three rate parameters below, this value has no numeric fallback and is parsed
        // directly.
        long minimumGapTime = Long.parseLong(
                remoteConfig.getString("minimum_gap_time_intersticial"));
        long lastInterstitialTime = factPrefs.lastInterstitialTime;

        long currentTime = System.currentTimeMillis() / 1000;
        long intervalAdsDisplay = currentTime - lastInterstitialTime;
        if (intervalAdsDisplay > minimumGapTime) {
            // Requests an ad now so one may be ready for a later fact; this call still shows only
            // an ad that is already loaded.
            if (interstitialAd == null) {
                loadInterstitial();
            }

            int adFrequency;
            int factCount = factPrefs.factsSinceInterstitial;
            int factAdsShown = factPrefs.interstitialShowCount;
            String max_interstitial_display =
                    remoteConfig.getString("rate_max_interstitial_display");

            String rate_interstitial_display =
                    remoteConfig.getString("rate_interstitial_display");

            String decay_factor_interstitial_display =
                    remoteConfig.getString("decay_factor_interstitial_display");

            // Each of these three defaults applies when its Remote Config string isn't numeric.
            int rateInterstitial = 14;
            if (AppSettingsUtil.isNumeric(rate_interstitial_display)) {
                rateInterstitial = Integer.parseInt(rate_interstitial_display);
            }

            int decayFactor = 2;
            if (AppSettingsUtil.isNumeric(decay_factor_interstitial_display)) {
                decayFactor = Integer.parseInt(decay_factor_interstitial_display);
            }

            int maxAdsShown = 7;
            if (AppSettingsUtil.isNumeric(max_interstitial_display)) {
                maxAdsShown = Integer.parseInt(max_interstitial_display);
            }

            // The required fact count falls by decayFactor per interstitial already shown but
            // never drops below maxAdsShown; with 14, 2 and 7, after 3 ads it is 14 - 6 = 8 facts,
            // and after 5 ads 14 - 10 = 4 is raised to 7.
            adFrequency = rateInterstitial - (factAdsShown * decayFactor);
            adFrequency = Math.max(maxAdsShown, adFrequency);
            if (factCount >= adFrequency) {
                if (interstitialAd != null) {
                    showInterstitial();

                }
            }
        }
    }

    /**
     * With ads on, clears an expired reset and the stored end time so nextDelaySeconds computes a
     * fresh delay instead of resuming the old one.
     */
    private void onRandomFactRequested() {
        if (AppSettingsUtil.isAdsEnabled(appContext)) {
            resetWaitIfExpired();
            setWaitEndTime(0);
            startCountdown();
        } else {
            setRandomButtonEnabled(true);
        }
    }

    /**
     * Zero clears the wait, which setupViews and onRandomFactRequested rely on.
     */
    private void setWaitEndTime(long endTime) {
        factPrefs.load(this);
        factPrefs.setWaitEndTime(endTime);
    }

    /**
     * When the incremented count equals triggerNumber exactly, schedules a counter reset at local
     * midnight daysToReset days ahead and tells the user the number of days. Counts past the
     * trigger don't reschedule.
     */
    private void maybeScheduleReset(int newFactCount) {
        String facts_delay_reset_parameters = remoteConfig.getString(
                "facts_delay_reset_parameters");
        JsonObject delayParameters = new Gson().fromJson(facts_delay_reset_parameters, JsonObject.class);

        int triggerNumber = Integer.parseInt(delayParameters.get("triggerNumber").getAsString());
        int daysToReset = Integer.parseInt(delayParameters.get("daysToReset").getAsString());

        if (newFactCount == triggerNumber) {
            factPrefs.load(this);
            Calendar calendar = Calendar.getInstance();
            // E.g. with daysToReset 2 and a trigger at 15:40, the reset time becomes 00:00:00 two
            // days later.
            calendar.add(Calendar.DATE, daysToReset);

            // Remove HORA, MINUTO, etc.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            long resettingMillis = calendar.getTimeInMillis();

            // Milliseconds left in the calendar are dropped by the division to seconds.
            factPrefs.setDelayResetTime(resettingMillis / 1000);

            MessagePresenter.show(String.format(getString(
                    R.string.notification_reset_waiting_time_facts),
                    String.valueOf(daysToReset)));
        }
    }

    /**
     * Earning the reward resets the request count and the scheduled reset time, so the next wait
     * starts from minDelay, and clears the stored end time, so reopening the screen resumes no
     * wait. It also sets rewardEarned so a running countdown ends on its next tick.
     */
    private void showRewardedAd() {
        if (AppSettingsUtil.isAdsEnabled(appContext)) {
            Bundle btnBundle = new Bundle();
            btnBundle.putString("app_screen", "facts");
            btnBundle.putString("app_action", "watch-ads");
            analytics.logEvent("btn_click", btnBundle);
            analytics.logEvent("facts_watch_ads", new Bundle());
            // Without a loaded ad nothing is shown; only an analytics event and a log line record
            // the attempt.
            if (rewardedAd != null) {
                FullPageAdCallback fullScreenContentCallback =
                        new FullPageAdCallback() {
                            @Override
                            public void onAdDismissed() {
                                // Called when ad is dismissed.
                                Log.d("TAG", "Ad was dismissed.");
                                // Don't forget to set the ad reference to null so you
                                // don't show the ad a second time.
                                rewardedAd = null;
                                // Requests a fresh ad after dismissal so the no-waiting button has
                                // one next time.
                                loadRewardedAd();
                            }

                            @Override
                            public void onAdFailedToShow(AdShowError adError) {
                                // Called when ad fails to show.
                                Log.d("TAG", "Ad failed to show.");
                                Bundle reportErrorParams = new Bundle();
                                reportErrorParams.putString("app_screen", "fact");
                                reportErrorParams.putString("errorCode", String.valueOf(adError));
                                analytics.logEvent("ads_rewarded_onAdFailedToShow", reportErrorParams);
                                loadRewardedAd();
                            }

                            @Override
                            public void onAdShown() {
                                // Called when ad is shown.
                                Log.d("TAG", "Ad was shown.");
                                // Don't forget to set the ad reference to null so you
                                // don't show the ad a second time.
                                rewardedAd = null;
                            }
                        };
                // Set before show so the ad's display events reach these callbacks.
                rewardedAd.setCallback(fullScreenContentCallback);
                RewardEarnedListener rewardListener = new RewardEarnedListener() {
                    @Override
                    public void onRewardEarned(Reward rewardItem) {
                        // Handle the reward.
                        Log.d("TAG", "The user earned the reward.");
                        rewardEarned = true;
                        factPrefs.load(appContext);
                        factPrefs.setRandomFactCount(0);
                        factPrefs.setDelayResetTime(0);
                        factPrefs.setWaitEndTime(0);
                    }
                };
                rewardedAd.show(this, rewardListener);
            } else {
                Bundle reportErrorParams = new Bundle();
                reportErrorParams.putString("app_screen", "fact");
                analytics.logEvent("ads_rewards_isLoaded_false", reportErrorParams);
                Log.d("TAG", "The rewarded ad wasn't loaded yet.");
            }
        }
    }

    /**
     * Builds the choice dialog on the activity. Watching needs a loaded rewarded ad; otherwise a
     * toast appears and a load is requested while the dialog stays open.
     */
    private void showWaitDialog() {
        final Dialog dialog = new Dialog(appContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_reward);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));

        LinearLayout viewWatchAd = dialog.findViewById(R.id.viewWatchAd);
        viewWatchAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rewardedAd != null) {
                    Bundle btnBundle = new Bundle();
                    btnBundle.putString("app_screen", "stop_wait_dialog");
                    btnBundle.putString("app_action", "watch_ad");
                    analytics.logEvent("btn_click", btnBundle);
                    showRewardedAd();
                    dialog.dismiss();
                } else {
                    Toast.makeText(appContext,
                            appContext.getString(R.string.notification_reward_unavailable),
                            Toast.LENGTH_LONG).show();
                    Log.i("TAG", "mRewardedAd is null");
                    loadRewardedAd();
                }
            }
        });
        LinearLayout viewGoPremium = dialog.findViewById(R.id.viewGoPremium);
        viewGoPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle btnBundle = new Bundle();
                btnBundle.putString("app_screen", "stop_wait_dialog");
                btnBundle.putString("app_action", "go_premium");
                analytics.logEvent("btn_click", btnBundle);
                analytics.logEvent("select_premium", new Bundle());
                openPremium();
                dialog.dismiss();
            }
        });

        // A finishing activity can't host a new dialog window, so the dialog and its analytics
        // events are skipped then.
        if (!((Activity) appContext).isFinishing()) {
            dialog.show();
            Bundle bundleEvent = new Bundle();
            bundleEvent.putString("app_screen", "stop_wait_dialog");
            analytics.logEvent("scrn_view", bundleEvent);
            analytics.logEvent("fact_stop_wait", new Bundle());
        }
    }

    /**
     * Shows the loaded interstitial and updates the counters straight away, before any callback:
     * facts since the last ad go to 0, the shown count rises by one, and the last-shown time
     * becomes now in seconds, which restarts the minimum gap.
     */
    public void showInterstitial() {
        if (AppSettingsUtil.isAdsEnabled(appContext)) {
            if (interstitialAd != null) {

                FullPageAdCallback fullScreenContentCallback =
                        new FullPageAdCallback() {
                            @Override
                            public void onAdDismissed() {
                                // Called when ad is dismissed.
                                Log.d("TAG", "The intersticial ad was dismissed.");
                                // Requests the next ad after dismissal, since onAdShown has
                                // already cleared the field.
                                loadInterstitial();
                            }

                            @Override
                            public void onAdFailedToShow(AdShowError adError) {
                                // Called when ad fails to show.
                                Log.d("TAG", "The intersticial ad failed to show.");
                                Bundle reportErrorParams = new Bundle();
                                reportErrorParams.putString("app_screen", "fact");
                                analytics.logEvent("ads_interstitial_onAdFailedToShow", reportErrorParams);
                                loadInterstitial();
                            }


                            @Override
                            public void onAdShown() {
                                // Called when ad is shown.
                                interstitialAd = null;
                                Log.d("TAG", "The intersticial ad was shown.");
                            }
                        };
                interstitialAd.setCallback(fullScreenContentCallback);
                interstitialAd.show(this);
                analytics.logEvent("ads_interstitial_show", new Bundle());
                factPrefs.load(this);
                int adViewsNum = factPrefs.interstitialShowCount + 1;
                factPrefs.setFactsSinceInterstitial(0);
                factPrefs.setInterstitialShowCount(adViewsNum);

                long currentTime = System.currentTimeMillis() / 1000;
                factPrefs.setLastInterstitialTime(currentTime);

            } else {
                Bundle reportErrorParams = new Bundle();
                reportErrorParams.putString("app_screen", "fact");
                analytics.logEvent("ads_interstitial_isLoaded_false", reportErrorParams);
                Log.d("TAG", "The interstitial ad wasn't ready yet.");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Stored in a field that the helpers, the dialog and the countdown read as the current
        // activity.
        appContext = this;

        setContentView(R.layout.screen_facts);

        // Initializes Firebase before the Remote Config and analytics instances are taken below.
        FirebaseApp.initializeApp(this);
        MessagePresenter.init(this);
        // Get Remote Config instance.
        remoteConfig = FirebaseRemoteConfig.getInstance();

        RemoteConfigSettings configSettings = new RemoteConfigSettings.Builder()
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        // Set default Remote Config parameter values.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // Completes in the background; parameters read before then come from the defaults set
        // above or values activated earlier.
        fetchRemoteConfig();

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);

        // Register the test devices for the Mobile Ads SDK.
        List<String> testDeviceIds = Arrays.asList("B3EEABB8EE11C2BE770B684D95219ECB"
                , "EEF45261084A0D1E869649EF5E667E66",
                "CAD97BA5D36FC8A7F85D4A76616791CD");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds)
                        .build();
        // Set before the load requests just below so they use this configuration.
        AdsInitializer.setRequestConfiguration(configuration);
        loadInterstitial();
        loadRewardedAd();
        // Depends on remoteConfig, analytics and appContext, all assigned above.
        setupViews();

        final FrameLayout adContainerView = findViewById(R.id.ad_view_container);
        // Create a new ad view.
        bannerAdView = new BannerAdView(this);
        bannerAdView.setAdListener(new BannerAdListener() {
            @Override
            public void onAdFailedToLoad(AdLoadError error) {
                adContainerView.setVisibility(View.GONE);
                Bundle reportErrorParams = new Bundle();
                reportErrorParams.putString("app_screen", "facts");
                reportErrorParams.putString("errorCode", String.valueOf(error));
                analytics.logEvent("ads_banner_AdFailedToLoad", reportErrorParams);
            }

            @Override
            public void onAdLoaded() {
                adContainerView.setVisibility(View.VISIBLE);
            }
        });

        // The banner is always added to the container but is sized and loaded only with ads on;
        // its listener shows the container on load and hides it on failure.
        bannerAdView.setAdUnitId(AppSettingsUtil.getBannerAdUnitId(appContext));
        adContainerView.addView(bannerAdView);


        if (AppSettingsUtil.isAdsEnabled(appContext)) {
            // Create an ad request.
            AdRequest adRequest =
                    new AdRequest.AdRequestBuilder().build();
            bannerAdView.setAdSize(getBannerAdSize());
            // Start loading the ad.
            bannerAdView.loadAd(adRequest);
        } else {
            bannerAdView.setVisibility(View.GONE);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuBuilderHelper.buildMenu(menu, appContext, this,
                false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        if (countdownHandler != null) {
            // Drops pending countdown ticks so none touches the views after the activity is
            // destroyed.
            countdownHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            ///This is the <- button from the tool bar (coming back to previous activity)
            try {
                // An IllegalStateException here is reported to Crashlytics instead of crashing,
                // and the item counts as handled either way.
                onBackPressed();
            } catch (IllegalStateException ex) {
                FirebaseCrashlytics crashReporter = FirebaseCrashlytics.getInstance();
                // Log a custom message.
                crashReporter.log("IllegalStateException when clicking on Home button on Facts Page");
                crashReporter.recordException(ex);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when leaving the activity
     */
    @Override
    public void onPause() {
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
        super.onPause();
    }

    /**
     * Called when returning to the activity
     */
    @Override
    public void onResume() {
        super.onResume();
        if (bannerAdView != null) {
            bannerAdView.resume();
        }

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "fact");
        // Logged on every resume, not only when the activity is created.
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * Inner class, so it reaches the activity's views and rewardEarned. Each message's what is the
     * seconds left: 60 and above shows whole minutes, e.g. 125 shows 2, lower values show seconds,
     * and each tick reposts what minus one until a value at or below zero restores the label and
     * enables the button.
     */
    class CountdownHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Button btn = findViewById(R.id.buttonRandom);
            if (!rewardEarned) {
                if (msg.what >= 60) {// Greater than a minute
                    int minutes = msg.what / 60;
                    String minutesStr = Integer.toString(minutes);
                    btn.setText(appContext.getResources().getString(R.string.random_fact) + " (" +
                            minutesStr + appContext.getResources().getString(R.string.minute_short) + ")");

                } else {
                    String secondsStr = Integer.toString(msg.what);
                    btn.setText(appContext.getResources().getString(R.string.random_fact) + " (" +
                            secondsStr + appContext.getResources().getString(R.string.second_short) + ")");
                }
                if (msg.what <= 0) {
                    btn.setText(appContext.getResources().getString(R.string.random_fact));
                    btn.setEnabled(true);
                } else {
                    sendEmptyMessageDelayed(msg.what - 1, 1000);
                }
            } else {
                // A reward ends the countdown at the next tick: the flag is consumed, the label
                // restored and the button enabled, and no further tick is posted.
                rewardEarned = false;
                btn.setText(appContext.getResources().getString(R.string.random_fact));
                btn.setEnabled(true);
            }

        }
    }
}
