// Stand-in for the Google Analytics v3 SDK (not served by Maven Central; no analytics service here): hits are only logged.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the fields set on it and "sends" each hit with those fields by writing it to the log;
 * nothing leaves the device.
 */
public class Tracker {
    private final Map<String, String> fields = new HashMap<>();

    public synchronized void set(String key, String value) {
        fields.put(key, value);
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(fields);
        hit.putAll(params);
        Log.v("GAv3", "hit " + hit);
    }
}
