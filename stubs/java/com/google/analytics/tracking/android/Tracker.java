/*
 * Plain stand-in for Google Analytics v2's Tracker, which no registry serves: it logs the views
 * and events that it is given and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void sendView(String appScreen) {
        Log.d("Tracker", mTrackingId + " view " + appScreen);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Log.d("Tracker", mTrackingId + " event " + category + "/" + action + "/" + label + "/" + value);
    }
}
