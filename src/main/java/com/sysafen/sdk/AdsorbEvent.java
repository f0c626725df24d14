package com.sysafen.sdk;

import android.util.Log;

import com.sysafen.adsorb.tracking.ImpressionTracker;

/**
 * Tracks ad impressions and the events on them, in the log.
 */
public class AdsorbEvent {

    private static final String TAG = "FGLSDK::AdsorbEvent";

    public static ImpressionTracker logImpression(String adType, String network) {
        ImpressionTracker tracker = new ImpressionTracker(adType, network);
        Log.d(TAG, "impression " + tracker.getId() + " " + adType + " " + network);
        return tracker;
    }

    public static void logEvent(ImpressionTracker tracker, String event) {
        logEvent(tracker, event, null);
    }

    /**
     * Without a tracker there is no impression to record on, and nothing is logged.
     */
    public static void logEvent(ImpressionTracker tracker, String event, String detail) {
        if (tracker == null) {
            return;
        }
        String entry = detail == null ? event : event + ": " + detail;
        Log.d(TAG, "impression " + tracker.getId() + " " + tracker.getAdType() + " "
                + tracker.getNetwork() + " " + entry);
    }
}
