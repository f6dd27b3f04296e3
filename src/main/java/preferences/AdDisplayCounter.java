/*
 * A process-wide holder of preference values mirrored in public fields. getInstance makes one
 * object per application context and loads it, and load copies every stored key into its field.
 * Each setter writes the field and queues the key's write with apply. Other classes read the
 * fields directly, so a value written by another instance or straight to the preferences shows
 * only after load. The time fields are stored exactly as callers pass them.
 */
package preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's settings and the counters of the app, kept in the default SharedPreferences. load
 * reads every field again; each setter stores its value and sets the field.
 */
public class AdDisplayCounter {

    /**
     * The single shared instance, replaced when it is asked for with a different application
     * context.
     */
    private static AdDisplayCounter instance;

    /**
     * The application context is kept rather than the caller's, so the static instance holds no
     * activity.
     */
    private final Context application;
    private final SharedPreferences prefs;

    public boolean firstRun = true;
    public String language = "en";
    /** The content folder of the horoscopes: the language code. */
    public String country = "en";
    public long lastCancelledUpdate;
    public int launchCount;
    public int interstitialCount;
    public long lastInterstitialTime;
    public int factsSinceInterstitial;
    public int interstitialShowCount;
    public int randomFactCount;
    public long delayResetTime;
    public long waitEndTime;
    public int factIndex;
    public String shareText = "";
    public String selectedHour;

    private AdDisplayCounter(Context context) {
        application = context.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(application);
    }

    /**
     * synchronized so that two threads calling at once create only one instance; an existing
     * instance is returned without reloading.
     */
    public static synchronized AdDisplayCounter getInstance(Context context) {
        // Compared by identity: a different application context means a new instance and a fresh
        // load.
        if (instance == null || instance.application != context.getApplicationContext()) {
            instance = new AdDisplayCounter(context);
            instance.load(context);
        }
        return instance;
    }

    public void load(Context context) {
        firstRun = prefs.getBoolean("first_run", true);
        // Reads the key "settings_langage" exactly as spelled, the same key AppSettingsUtil
        // writes.
        language = prefs.getString("settings_langage", "en");
        country = language;
        lastCancelledUpdate = prefs.getLong("last_cancelled_update", 0);
        launchCount = prefs.getInt("launch_count", 0);
        interstitialCount = prefs.getInt("interstitial_count", 0);
        lastInterstitialTime = prefs.getLong("last_interstitial_time", 0);
        factsSinceInterstitial = prefs.getInt("facts_since_interstitial", 0);
        interstitialShowCount = prefs.getInt("interstitial_show_count", 0);
        randomFactCount = prefs.getInt("random_fact_count", 0);
        delayResetTime = prefs.getLong("delay_reset_time", 0);
        waitEndTime = prefs.getLong("wait_end_time", 0);
        factIndex = prefs.getInt("fact_index", 0);
        shareText = prefs.getString("share_text", "");
        // The default "10:00 AM" matches BootReceiver's, so both use the same time when none is
        // saved.
        selectedHour = prefs.getString("selected_hour", "10:00 AM");
    }

    public void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
        // apply returns at once and writes in the background; the field already holds the new
        // value, so readers in this process see it immediately.
        prefs.edit().putBoolean("first_run", firstRun).apply();
    }

    public void setLastCancelledUpdate(long day) {
        lastCancelledUpdate = day;
        prefs.edit().putLong("last_cancelled_update", day).apply();
    }

    public void setLaunchCount(int count) {
        launchCount = count;
        prefs.edit().putInt("launch_count", count).apply();
    }

    public void setInterstitialCount(int count) {
        interstitialCount = count;
        prefs.edit().putInt("interstitial_count", count).apply();
    }

    public void setLastInterstitialTime(long seconds) {
        lastInterstitialTime = seconds;
        prefs.edit().putLong("last_interstitial_time", seconds).apply();
    }

    public void setFactsSinceInterstitial(int count) {
        factsSinceInterstitial = count;
        prefs.edit().putInt("facts_since_interstitial", count).apply();
    }

    public void setInterstitialShowCount(int count) {
        interstitialShowCount = count;
        prefs.edit().putInt("interstitial_show_count", count).apply();
    }

    public void setRandomFactCount(int count) {
        randomFactCount = count;
        prefs.edit().putInt("random_fact_count", count).apply();
    }

    public void setDelayResetTime(long seconds) {
        delayResetTime = seconds;
        prefs.edit().putLong("delay_reset_time", seconds).apply();
    }

    public void setWaitEndTime(long seconds) {
        waitEndTime = seconds;
        prefs.edit().putLong("wait_end_time", seconds).apply();
    }

    public void setFactIndex(int index) {
        factIndex = index;
        prefs.edit().putInt("fact_index", index).apply();
    }

    public void setShareText(String text) {
        shareText = text;
        prefs.edit().putString("share_text", text).apply();
    }

    public void setSelectedHour(String time) {
        selectedHour = time;
        prefs.edit().putString("selected_hour", time).apply();
    }
}
