/*
 * Static helpers built on the default SharedPreferences and a separate "AdsSettings" file. The ads
 * flag and the language live in the default preferences and are written with commit, so they are
 * on disk when the call returns. Ad unit ids come from "AdsSettings", with string resources as
 * defaults. Sharing and contact build intents and start them on the given context. The fact
 * helpers pick an entry of sign_facts and record its index through AdDisplayCounter, so the next
 * random pick can avoid it.
 */
package utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.galvizo.discovery.scorpio.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import preferences.AdDisplayCounter;

/**
 * App-wide settings and helpers: ads on or off, the ad unit ids, sharing, the language and the
 * facts.
 */
public class AppSettingsUtil {

    /** This build is the single-sign H12 app; the MH build shows the twelve signs on Home. */
    public static boolean mhVariant = false;

    /**
     * One shared generator for the random fact picks.
     */
    private static final Random random = new Random();

    public static boolean isMhVariant() {
        return mhVariant;
    }

    /**
     * Always false in this build, so callers never bypass their cache.
     */
    public static boolean shouldSkipCache() {
        return false;
    }

    /** Ads are on until a subscription turns them off. */
    public static boolean isAdsEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ads_enabled", true);
    }

    public static void setAdsEnabled(Context context, boolean enabled) {
        // commit writes synchronously, so a read made right after sees the new value on disk.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ads_enabled", enabled).commit();
    }

    /**
     * The remove-ads offer is shown exactly while ads are on.
     */
    public static boolean shouldShowRemoveAds(Context context) {
        return isAdsEnabled(context);
    }

    /** The ids that Home saves from Remote Config in "AdsSettings", else the built-in ones. */
    private static String getAdUnitId(Context context, String key, int fallbackId) {
        // Mode 0 is MODE_PRIVATE; a missing key falls back to the resource string, so clearing the
        // file brings back the built-in ids.
        return context.getSharedPreferences("AdsSettings", 0).getString(key, context.getString(fallbackId));
    }

    public static String getBannerAdUnitId(Context context) {
        return getAdUnitId(context, "admob_id_banners", R.string.admob_id_banners);
    }

    public static String getInterstitialAdUnitId(Context context) {
        return getAdUnitId(context, "admob_id_interstials", R.string.admob_id_interstials);
    }

    public static String getNativeAdUnitId(Context context) {
        return getAdUnitId(context, "admob_id_natives", R.string.admob_id_natives);
    }

    public static void clearAdCache(Context context) {
        // Removes every saved id, so the getters return the built-in ones until new ids are saved.
        context.getSharedPreferences("AdsSettings", 0).edit().clear().commit();
    }

    public static boolean isNumeric(String text) {
        // Whole integers only, with an optional leading minus: "-12" matches, while "1.5" and null
        // do not.
        return text != null && text.matches("-?\\d+");
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flag 0 asks for no extra details; only the exception shows that the package is
            // missing.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getTwitterShareText(Context context) {
        // Spaces are removed from the app name to form one hashtag, so a name "A B" gives "#AB"
        // followed by the short store link.
        return "#" + context.getString(R.string.app_name).replace(" ", "") + " " + context.getString(R.string.play_url_short);
    }

    /**
     * Target -1 lets the user choose the app; 2 sends to Twitter and 3 to WhatsApp when installed.
     * extraText follows the text; an image uri is attached when given.
     */
    public static void share(Context context, int target, String extraText, Uri uri, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(uri == null ? "text/plain" : "image/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // extraText must not be null; when it is non-empty it follows the text after one space, so
        // "Hi" and "#tag" give "Hi #tag".
        intent.putExtra(Intent.EXTRA_TEXT, extraText.isEmpty() ? text : text + " " + extraText);
        if (uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        // Targets other than 2 and 3, -1 included, go to the chooser, as does a target whose app
        // is not installed.
        String app = target == 2 ? "com.twitter.android" : target == 3 ? "com.whatsapp" : null;
        if (app != null && isAppInstalled(context, app)) {
            intent.setPackage(app);
            context.startActivity(intent);
        } else {
            context.startActivity(Intent.createChooser(intent, subject));
        }
    }

    /** The offered language whose name starts the locale's display name, else English. */
    public static String detectLanguage(Context context, String displayName) {
        for (String code : context.getResources().getStringArray(R.array.language_codes)) {
            // Each code's language name is given in the default locale's language and compared
            // case-insensitively with the start of displayName, and the first match in resource
            // order wins. With an English default locale, "English (United States)" matches "en".
            if (displayName.toLowerCase().startsWith(new Locale(code).getDisplayLanguage().toLowerCase())) {
                return code;
            }
        }
        return "en";
    }

    public static void saveLanguage(Context context, String language) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("settings_langage", language).commit();
    }

    public static String getLanguageName(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString("settings_langage", "en");
        int index = Arrays.asList(context.getResources().getStringArray(R.array.language_codes)).indexOf(language);
        // A code missing from language_codes is returned as its own name; the codes and names
        // arrays must line up index by index.
        return index < 0 ? language : context.getResources().getStringArray(R.array.language_names)[index];
    }

    /**
     * The fact of the day when first, else a random fact other than the one at index. The index
     * of the fact returned is stored as factIndex.
     */
    public static String getFactText(Context context, int index, boolean first) {
        String[] facts = context.getResources().getStringArray(R.array.sign_facts);
        int chosen;
        if (first) {
            // The fact stays the same all day: on day 45 with 30 facts it is fact 15, and the next
            // day fact 16.
            chosen = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % facts.length;
        } else {
            // Draws from length - 1 values and moves draws at or above index up by one, so every
            // fact but index is equally likely. With 5 facts and index 2, draws 0, 1, 2 and 3 give
            // 0, 1, 3 and 4.
            chosen = random.nextInt(facts.length - 1);
            if (chosen >= index) {
                chosen++;
            }
        }
        // Stored so the next random pick can skip this fact.
        AdDisplayCounter.getInstance(context).setFactIndex(chosen);
        return facts[chosen];
    }

    /** Home's fact, in the given language. */
    public static String buildSignFact(Context context, String language, boolean first) {
        // A copy of the current configuration with only the locale changed, so the facts are read
        // in that language without changing the app's own locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        Context languageContext = context.createConfigurationContext(configuration);
        // The last stored fact index is passed so a random pick differs from the fact shown last.
        return getFactText(languageContext, AdDisplayCounter.getInstance(context).factIndex, first);
    }

    public static void showFeedbackRequest(final Context context) {
        // OK opens the play_url_short link; Cancel only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setMessage(R.string.feedback_request)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> context.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.play_url_short)))))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void openContact(Context context) {
        // ACTION_SENDTO with a mailto: uri limits the choice to mail apps; the address and the
        // subject come from resources.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.contact_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        context.startActivity(Intent.createChooser(intent, null));
    }
}
