/*
 * Stand-in for Firebase Analytics, which is not served here: events and user properties go to
 * Logcat.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static class Param {
        public static final String SCREEN_NAME = "screen_name";
    }

    public static class Event {
        public static final String SCREEN_VIEW = "screen_view";
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        // Names and values are not checked here, while Firebase drops events with invalid or
        // overlong names.
        Log.i("FirebaseAnalytics", name + " " + params);
    }

    public void setUserProperty(String name, String value) {
        Log.i("FirebaseAnalytics", "user property " + name + "=" + value);
    }
}
