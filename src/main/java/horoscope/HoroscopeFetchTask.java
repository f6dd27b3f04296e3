/*
 * Builds a Cloud Storage path from the storage root, the horoscope folder, the saved language, the
 * requested day and the sign number. It downloads that JSON file, capped at 1 MiB, and turns its
 * three decan objects into a broadcast limited to this app's package. execute returns at once, and
 * the result arrives later through the listeners. Parse and download failures are only logged to
 * Crashlytics.
 */
package horoscope;

import android.content.Context;
import android.content.Intent;

import com.galvizo.discovery.h12.activity.Horoscope12TemplateActivity;
import com.galvizo.discovery.scorpio.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.storage.FirebaseStorage;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;

import model.HoroscopeCategory;
import preferences.AdDisplayCounter;

/**
 * Downloads the day's decans of the request's sign from Cloud Storage and broadcasts them:
 * "horoscope_decan_data" for the decans screen, or "horoscope_data" with the three decans as
 * categories when the request comes from the horoscope screen. A failed download broadcasts
 * nothing, so the screen's timeout tells the user.
 */
public class HoroscopeFetchTask {

    /**
     * Keys of the three objects each file must hold; their array order also gives the categories
     * orders 1 to 3.
     */
    private static final String[] DECANS = {"first_decan", "second_decan", "third_decan"};

    private final Context context;

    public HoroscopeFetchTask(Context context) {
        this.context = context;
    }

    public void execute(Intent request) {
        // Sign 8 is used when the request carries none.
        final int sign = request.getIntExtra("extra_sign", 8);
        final String type = request.getStringExtra("extra_type");
        // The class the request intent targets decides the output form, so the intent must be the
        // one addressed to the screen.
        final boolean forHoroscope = request.getComponent() != null
                && request.getComponent().getClassName().equals(Horoscope12TemplateActivity.class.getName());

        Calendar day = Calendar.getInstance();
        // Any type other than yesterday or tomorrow means today, including null, which
        // equalsIgnoreCase on the constant accepts.
        if ("type_yesterday".equalsIgnoreCase(type)) {
            day.add(Calendar.DATE, -1);
        } else if ("type_tomorrow".equalsIgnoreCase(type)) {
            day.add(Calendar.DATE, 1);
        }

        AdDisplayCounter settings = AdDisplayCounter.getInstance(context);
        // The saved language is read again here, so a language change made since the last request
        // goes into this path.
        settings.load(context);
        // The month is one-based and nothing is zero-padded: day 5 of month 3 with sign 8 gives
        // .../decans/<year>/3/5/8.json.
        final String url = context.getString(R.string.firebase_storage_url) + "/"
                + context.getString(R.string.custom_horoscope_firebase_storage_folder) + "/"
                + settings.country + "/decans/" + day.get(Calendar.YEAR) + "/" + (day.get(Calendar.MONTH) + 1) + "/"
                + day.get(Calendar.DATE) + "/" + sign + ".json";

        // getBytes fails rather than return a file larger than 1024 * 1024 bytes; the listeners
        // run on the main thread.
        FirebaseStorage.getInstance().getReferenceFromUrl(url).getBytes(1024 * 1024)
                .addOnSuccessListener(bytes -> {
                    try {
                        JSONObject decans = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                        // A missing decan or field throws JSONException before any broadcast is
                        // sent, so either all three decans go out or nothing does.
                        context.sendBroadcast(forHoroscope ? asCategories(decans, type) : asDecans(decans, sign));
                    } catch (JSONException e) {
                        FirebaseCrashlytics.getInstance().log("HoroscopeFetchTask - Parsing KO: " + url);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                })
                .addOnFailureListener(exception -> {
                    FirebaseCrashlytics.getInstance().log("HoroscopeFetchTask - Download error: " + url);
                    FirebaseCrashlytics.getInstance().recordException(exception);
                });
    }

    private Intent asDecans(JSONObject decans, int sign) throws JSONException {
        // setPackage keeps the broadcast within this app.
        Intent result = new Intent("horoscope_decan_data").setPackage(context.getPackageName());
        for (String decan : DECANS) {
            JSONObject part = decans.getJSONObject(decan);
            // Extra names carry sign and decan: sign 8 gives
            // "horoscope_datasign_n8_first_decan_title" and "..._first_decan_content".
            result.putExtra("horoscope_datasign_n" + sign + "_" + decan + "_title", part.getString("title"));
            result.putExtra("horoscope_datasign_n" + sign + "_" + decan + "_content", part.getString("content"));
        }
        return result;
    }

    private Intent asCategories(JSONObject decans, String type) throws JSONException {
        ArrayList<HoroscopeCategory> categories = new ArrayList<>();
        for (int i = 0; i < DECANS.length; i++) {
            JSONObject part = decans.getJSONObject(DECANS[i]);
            HoroscopeCategory category = new HoroscopeCategory();
            // Orders 1 to 3 follow the DECANS array; setRating is never called, so each rating
            // stays null.
            category.setOrder(i + 1);
            category.setType(DECANS[i]);
            category.setTitle(part.getString("title"));
            category.setText(part.getString("content"));
            categories.add(category);
        }
        // extra_type goes back with the categories so the receiver can tell which day it got.
        return new Intent("horoscope_data").setPackage(context.getPackageName())
                .putExtra("extra_type", type)
                .putExtra("categoryArrayList", categories);
    }
}
