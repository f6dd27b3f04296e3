/*
 * Stand-in for a Firebase Performance trace (not served here): its duration and attributes go
 * to Logcat when it stops.
 */
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Trace {

    private final String name;
    private final Map<String, String> attributes = new HashMap<>();
    private long startTime;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void stop() {
        // A trace stopped before it was started logs the time since boot here, while Firebase
        // warns and ignores it.
        Log.d("FirebasePerformance", name + " " + (SystemClock.elapsedRealtime() - startTime) + " ms " + attributes);
    }

    public void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }
}
