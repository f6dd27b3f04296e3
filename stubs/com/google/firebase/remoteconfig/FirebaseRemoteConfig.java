/*
 * Stand-in for Firebase Remote Config, which is not served here. Defaults come from the XML
 * resource the app gives. A fetch reads the JSON object in the file named by the system property
 * firebase.remoteconfig.file (without it, the fetch fails as on an offline device), and activate
 * makes the fetched values current.
 */
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import config.RemoteConfigSettings;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final Context context;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private RemoteConfigSettings settings;

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    /** One instance per application, as Firebase keeps one per app. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        if (instance == null || instance.context != context) {
            instance = new FirebaseRemoteConfig(context);
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(RemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    defaults.put(key, parser.getText());
                }
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        // The interval is ignored, so every call reads the file again, while Firebase serves
        // cached values until the interval has passed.
        String file = System.getProperty("firebase.remoteconfig.file");
        if (file == null) {
            return Tasks.forException(new IOException("The Remote Config server cannot be reached"));
        }
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, json.getString(key));
            }
            fetched = values;
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public Task<Boolean> activate() {
        boolean changed = fetched != null;
        if (changed) {
            // Keys missing from the new fetch keep their old active value here, while Firebase
            // replaces the whole active set with the fetched one.
            active.putAll(fetched);
            fetched = null;
        }
        return Tasks.forResult(changed);
    }

    public Task<Boolean> fetchAndActivate() {
        Task<Void> fetch = fetch(settings == null ? 43200 : settings.getMinimumFetchIntervalInSeconds());
        if (!fetch.isSuccessful()) {
            return Tasks.forException(new IOException("The Remote Config fetch failed"));
        }
        activate();
        return Tasks.forResult(true);
    }

    public String getString(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        return defaults.containsKey(key) ? defaults.get(key) : "";
    }

    public boolean getBoolean(String key) {
        String value = getString(key).trim().toLowerCase();
        // Firebase also reads "t" and "y" as true; here they give false.
        return value.equals("true") || value.equals("1") || value.equals("yes") || value.equals("on");
    }
}
