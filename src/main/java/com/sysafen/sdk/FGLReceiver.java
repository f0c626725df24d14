package com.sysafen.sdk;

import android.app.Activity;
import android.util.Log;

/**
 * Tells the game what happened to its ads. The game sets one listener; every ad network reports
 * through here.
 */
public class FGLReceiver {

    private static final String TAG = "FGLSDK::FGLReceiver";

    /**
     * What the game hears: the event ("received", "failed", "showing", "succeeded", "clicked",
     * "overlayReady", "overlayUnavailable") and the ad network it came from.
     */
    public interface Listener {
        void onAdEvent(Activity activity, String event, String network);
    }

    static Listener listener;

    public static void setListener(Listener gameListener) {
        listener = gameListener;
    }

    public static void onAdOverlayReady(Activity activity, String network) {
        notify(activity, "overlayReady", network);
    }

    public static void onAdOverlayUnavailable(Activity activity, String network) {
        notify(activity, "overlayUnavailable", network);
    }

    public static void notify(Activity activity, String event, String network) {
        Log.d(TAG, event + " from " + network);
        if (listener != null) {
            listener.onAdEvent(activity, event, network);
        }
    }
}
