/*
 * STAND-IN for the ad SDK's AdMarvelInterstitialAds, not the real SDK: the ad service can't be had
 * here. A request fails when the device is offline or an id is missing or "0", and otherwise
 * delivers an ad; callbacks come on the main thread. The displayed ad is clicked and closed as its
 * user would, through getDisplayedAd().click(), close() and skip(). See the README.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.admarvel.android.ads.AdMarvelUtils.ErrorReason;
import com.admarvel.android.ads.AdMarvelUtils.SDKAdNetwork;

import java.util.Map;

public class AdMarvelInterstitialAds {

    public interface AdMarvelInterstitialAdListener {
        void onRequestInterstitialAd(AdMarvelInterstitialAds adsInstance);
        void onReceiveInterstitialAd(SDKAdNetwork sdkAdNetwork, AdMarvelInterstitialAds adsInstance, AdMarvelAd adMarvelAd);
        void onFailedToReceiveInterstitialAd(SDKAdNetwork sdkAdNetwork, AdMarvelInterstitialAds adsInstance, int errorCode, ErrorReason errorReason);
        void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity videoActivity, AdMarvelInterstitialAds adsInstance);
        void onAdmarvelActivityLaunched(AdMarvelActivity adMarvelActivity, AdMarvelInterstitialAds adsInstance);
        void onInterstitialDisplayed(AdMarvelInterstitialAds adsInstance);
        void onClickInterstitialAd(String clickUrl, AdMarvelInterstitialAds adsInstance);
        void onCloseInterstitialAd(AdMarvelInterstitialAds adsInstance);
    }

    private static AdMarvelRewardListener rewardListener;
    private static AdMarvelInterstitialAds displayed;

    private final Handler main = new Handler(Looper.getMainLooper());
    private AdMarvelInterstitialAdListener listener;
    private AdMarvelAd loadedAd;
    private boolean rewarded;

    public AdMarvelInterstitialAds(Context context) {
    }

    public void setListener(AdMarvelInterstitialAdListener listener) {
        this.listener = listener;
    }

    public static void setRewardListener(AdMarvelRewardListener listener) {
        rewardListener = listener;
    }

    public void requestNewInterstitialAd(Context context, Map<String, Object> targetParams, String partnerId, String siteId) {
        request(context, partnerId, siteId, false);
    }

    public void requestRewardInterstitial(Context context, Map<String, Object> targetParams, String partnerId, String siteId, Map<String, String> rewardParams) {
        request(context, partnerId, siteId, true);
    }

    private void request(Context context, final String partnerId, final String siteId, boolean isRewarded) {
        rewarded = isRewarded;
        final ErrorReason error = AdMarvelUtils.checkRequest(context, partnerId, siteId);
        Log.d(AdMarvelUtils.TAG, "interstitial request for site " + siteId + (error == null ? ": delivered" : ": " + error));
        main.post(new Runnable() {
            public void run() {
                listener.onRequestInterstitialAd(AdMarvelInterstitialAds.this);
                if (error != null) {
                    listener.onFailedToReceiveInterstitialAd(SDKAdNetwork.ADMARVEL, AdMarvelInterstitialAds.this, error.ordinal() + 1, error);
                } else {
                    loadedAd = new AdMarvelAd();
                    listener.onReceiveInterstitialAd(SDKAdNetwork.ADMARVEL, AdMarvelInterstitialAds.this, loadedAd);
                }
            }
        });
    }

    public boolean isInterstitialAdAvailable() {
        return loadedAd != null;
    }

    public boolean displayInterstitial(Activity activity, SDKAdNetwork network, AdMarvelAd ad) {
        if (ad == null || ad != loadedAd) {
            return false;
        }
        loadedAd = null;
        displayed = this;
        listener.onInterstitialDisplayed(this);
        return true;
    }

    /**
     * The interstitial on screen now, or null.
     */
    public static AdMarvelInterstitialAds getDisplayedAd() {
        return displayed;
    }

    /**
     * The user taps the displayed ad.
     */
    public void click() {
        listener.onClickInterstitialAd("about:blank", this);
    }

    /**
     * The user closes the displayed ad at its end; a rewarded ad reports a successful reward first.
     */
    public void close() {
        end(true);
    }

    /**
     * The user closes the displayed ad before its end; a rewarded ad reports an unsuccessful reward.
     */
    public void skip() {
        end(false);
    }

    private void end(boolean watched) {
        displayed = null;
        if (rewarded && rewardListener != null) {
            rewardListener.onReward(new AdMarvelReward(watched));
        }
        listener.onCloseInterstitialAd(this);
    }
}
