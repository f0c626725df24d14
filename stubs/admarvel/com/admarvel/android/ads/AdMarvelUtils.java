/*
 * STAND-IN for the ad SDK's AdMarvelUtils, not the real SDK: the ad service can't be had here, so
 * this lets the library's ad code run. See the README.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Map;

public class AdMarvelUtils {

    static final String TAG = "AdMarvel stand-in";

    public enum SDKAdNetwork { ADMARVEL, ADCOLONY }

    public enum ErrorReason { NETWORK_CONNECTIVITY_ERROR, SITE_ID_OR_PARTNER_ID_NOT_PRESENT }

    private static String userId;

    public static void setUserId(String id) {
        userId = id;
    }

    public static void enableLogging(boolean enable) {
        Log.d(TAG, "logging " + enable);
    }

    public static void initialize(Activity activity, Map<SDKAdNetwork, String> publisherIds) {
        Log.d(TAG, "initialized for user " + userId + " with " + publisherIds);
    }

    /**
     * Why a request for these ids fails now, or null when an ad can be delivered.
     */
    static ErrorReason checkRequest(Context context, String partnerId, String siteId) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return ErrorReason.NETWORK_CONNECTIVITY_ERROR;
        }
        if (partnerId == null || siteId == null || partnerId.isEmpty() || siteId.isEmpty() || partnerId.equals("0") || siteId.equals("0")) {
            return ErrorReason.SITE_ID_OR_PARTNER_ID_NOT_PRESENT;
        }
        return null;
    }
}
