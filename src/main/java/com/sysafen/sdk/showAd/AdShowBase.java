/*
 * Gives ad network classes one shared static activity and five helpers. Each helper forwards a
 * fixed event name and the network's name to FGLReceiver.notify, which logs them and passes them
 * to the game's listener when one is set.
 */
package com.sysafen.sdk.showAd;

import android.app.Activity;

import com.sysafen.sdk.FGLReceiver;

/**
 * Base of the ad networks: the activity they work in, and what they tell the game.
 */
public class AdShowBase {

    protected static Activity adActivity;

    protected static void adReceived(Activity activity, String network) {
        FGLReceiver.notify(activity, "received", network);
    }

    protected static void adFailed(Activity activity, String network) {
        FGLReceiver.notify(activity, "failed", network);
    }

    protected static void adShowing(Activity activity, String network) {
        FGLReceiver.notify(activity, "showing", network);
    }

    protected static void adSucceeded(Activity activity, String network) {
        FGLReceiver.notify(activity, "succeeded", network);
    }

    protected static void adClicked(Activity activity, String network) {
        FGLReceiver.notify(activity, "clicked", network);
    }
}
