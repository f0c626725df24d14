/*
 * STAND-IN for the ad SDK's banner view, not the real SDK: the ad service can't be had here. A
 * request fails when the device is offline or an id is missing or "0", and otherwise delivers a
 * banner, shown as a plain solid blue box; callbacks come on the main thread. See the README.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.admarvel.android.ads.AdMarvelUtils.ErrorReason;

import java.util.Map;

public class AdMarvelView extends View {

    public interface AdMarvelViewListener {
        void onRequestAd(AdMarvelView adMarvelView);
        void onReceiveAd(AdMarvelView adMarvelView);
        void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, ErrorReason errorReason);
        void onClickAd(AdMarvelView adMarvelView, String clickUrl);
        void onClose(AdMarvelView adMarvelView);
        void onExpand(AdMarvelView adMarvelView);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private AdMarvelViewListener listener;

    public AdMarvelView(Context context) {
        super(context);
    }

    public void setListener(AdMarvelViewListener listener) {
        this.listener = listener;
    }

    public void requestNewAd(Map<String, Object> targetParams, String partnerId, final String siteId) {
        final ErrorReason error = AdMarvelUtils.checkRequest(getContext(), partnerId, siteId);
        Log.d(AdMarvelUtils.TAG, "banner request for site " + siteId + (error == null ? ": delivered" : ": " + error));
        main.post(new Runnable() {
            public void run() {
                listener.onRequestAd(AdMarvelView.this);
                if (error != null) {
                    listener.onFailedToReceiveAd(AdMarvelView.this, error.ordinal() + 1, error);
                } else {
                    setBackgroundColor(0xFF1E5BC6);
                    listener.onReceiveAd(AdMarvelView.this);
                }
            }
        });
    }

    public void pause(Activity activity) {
        Log.d(AdMarvelUtils.TAG, "banner paused");
    }

    public void resume(Activity activity) {
        Log.d(AdMarvelUtils.TAG, "banner resumed");
    }
}
