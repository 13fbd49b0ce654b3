// Stand-in for the Google Analytics v3 SDK (not served by Maven Central; no analytics service here): the app-wide tracker.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/**
 * The app's one tracker. activityStart sends a screen view named after the activity class.
 */
public class EasyTracker extends Tracker {
    private static EasyTracker instance;

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        set("&cd", activity.getClass().getCanonicalName());
        send(MapBuilder.createAppView().build());
    }

    public void activityStop(Activity activity) {
        // no hits are queued, so there is nothing to dispatch
    }
}
