/*
 * Static helpers keyed by sign numbers 1 to 12: each one indexes with sign - 1 into the logo
 * array, the sign_names resource array or the package endings. A number outside 1 to 12 throws
 * ArrayIndexOutOfBoundsException. buildMenu adds the share action, which reads its text from
 * AdDisplayCounter when tapped, not when the menu is built.
 */
package menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import com.galvizo.discovery.scorpio.R;

import preferences.AdDisplayCounter;

/**
 * The action bar's menu and the twelve signs, numbered 1 (Aries) to 12 (Pisces).
 */
public class MenuBuilderHelper {

    /**
     * Logos in sign order; index 0 belongs to sign 1.
     */
    private static final int[] SIGN_LOGOS = {
            R.drawable.sign_1, R.drawable.sign_2, R.drawable.sign_3, R.drawable.sign_4,
            R.drawable.sign_5, R.drawable.sign_6, R.drawable.sign_7, R.drawable.sign_8,
            R.drawable.sign_9, R.drawable.sign_10, R.drawable.sign_11, R.drawable.sign_12};

    /** The last part of each sign's app package, com.galvizo.discovery.<sign>. */
    private static final String[] SIGN_APPS = {
            "aries", "taurus", "gemini", "cancer", "leo", "virgo",
            "libra", "scorpio", "sagittarius", "capricorn", "aquarius", "pisces"};

    /** A shareable screen gets a Share action that sends the text the screen stored last. */
    public static void buildMenu(Menu menu, final Context context, final Activity activity, boolean shareable) {
        // A screen that is not shareable gets no items from here.
        if (!shareable) {
            return;
        }
        MenuItem share = menu.add(R.string.share);
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        share.setOnMenuItemClickListener(item -> {
            AdDisplayCounter counter = AdDisplayCounter.getInstance(context);
            // Reloaded on every tap so the text the screen saved after the menu was built is the
            // one sent.
            counter.load(context);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, counter.shareText);
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
            // Returning true marks the click as handled.
            return true;
        });
    }

    public static int getSignLogo(int sign) {
        return SIGN_LOGOS[sign - 1];
    }

    public static String getSignName(Context context, int sign) {
        return context.getResources().getStringArray(R.array.sign_names)[sign - 1];
    }

    public static void openSignApp(Context context, int sign) {
        // Opens the store page through a market: link; with no app to handle it, startActivity
        // throws ActivityNotFoundException.
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.galvizo.discovery." + SIGN_APPS[sign - 1])));
    }

    /** The sign's number as text, which names its horoscope file. */
    public static String getSignNumber(int sign) {
        // Sign 8 gives "8", which HoroscopeFetchTask puts before ".json".
        return String.valueOf(sign);
    }
}
