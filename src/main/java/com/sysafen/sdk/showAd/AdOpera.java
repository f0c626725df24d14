/*
 * Connects the game to the AdMarvel SDK for three kinds of ads: full-screen interstitials,
 * rewarded interstitials and a banner that can be laid over the game at a chosen rectangle. init
 * reads site IDs and options from the manifest meta-data once, initializes the SDK and OGN
 * analytics, starts the first interstitial and banner fetches and hooks the host activity's
 * lifecycle. All state is static and shared by every caller: the loaded ad objects, the 30-second
 * retry timers and the overlay views. Rewarded ads are not fetched by init; a caller must call
 * fetchRewardedAd and register a RewardedListener to learn of availability and rewards.
 */
package com.sysafen.sdk.showAd;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelReward;
import com.admarvel.android.ads.AdMarvelRewardListener;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelUtils.ErrorReason;
import com.admarvel.android.ads.AdMarvelUtils.SDKAdNetwork;
import com.admarvel.android.ads.AdMarvelVideoActivity;
import com.admarvel.android.ads.AdMarvelView;
import com.sysafen.adsorb.tracking.ImpressionTracker;
import com.sysafen.sdk.AdsorbEvent;
import com.sysafen.sdk.FGLReceiver;
import com.sysafen.sdk.purchase.PurchaseManager;
import com.opera.ognsdk.OGN;
import com.opera.ognsdk.common.Event;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * All members are static, so every caller shares one ad state per process; adActivity comes from
 * AdShowBase and is reassigned by init, showAd and showRewardedAd, so callbacks and views follow
 * the last activity passed in.
 */
public class AdOpera extends AdShowBase {

    private static final String TAG = "FGLSDK::AdOpera";

    /**
     * Private preferences file and key that hold the persistent user ID generated by getUserId.
     */
    private final static String PREFS_FILE = "FGL_opera_preferences";
    private final static String PREFS_USER_ID = "user_id_str";

    /**
     * Set to true after the first init call whether or not setup succeeded, so the configuration
     * is read only once per process; isReady is the flag that says the SDK is actually usable.
     */
    static Boolean isInitialized = false;
    static Boolean isReady = false;
    /**
     * A new instance is created on every fetch; the interstitial and rewarded paths each keep
     * their own instance and listener.
     */
    static AdMarvelInterstitialAds adMarvelInterstitialAd;
    static AdMarvelInterstitialAds adMarvelRewardedAd;
    /**
     * Network and ad handed over by onReceiveInterstitialAd; displayInterstitial needs both, so
     * showAd treats either being null as nothing to show.
     */
    static AdMarvelUtils.SDKAdNetwork loadedInterAdNetwork;
    static AdMarvelAd loadedInterAdMarvelAd;
    static AdMarvelUtils.SDKAdNetwork loadedRewardedAdNetwork;
    static AdMarvelAd loadedRewardedAdMarvelAd;
    /**
     * Created only when an analytics secret is configured, and stays null otherwise.
     */
    static OGN mOgn;
    /**
     * True between a banner onReceiveAd and the next onFailedToReceiveAd; showAdOverlay refuses to
     * show while it is false.
     */
    static Boolean bannerAdReady = false;
    static AdMarvelView bannerView;
    /**
     * Non-null only while a 30-second retry is pending; fetch paths cancel and null it before
     * requesting, and the timer tasks check it before acting.
     */
    static Timer reloadInterTimer;
    static Timer reloadRewardedTimer;
    /**
     * Records that onStop cancelled a pending retry, so onStart knows to schedule a fresh one; a
     * timer that was not pending is not recreated.
     */
    static boolean isInterTimerStopped = false;
    static boolean isRewardTimerStopped = false;
    /**
     * The outer view is a full-screen container added to the activity; the inner view sits inside
     * it at the requested rectangle and holds bannerView. Both are null while no overlay is shown.
     */
    static RelativeLayout mAdOverlayOuterView;
    static RelativeLayout mAdOverlayInnerView;
    /**
     * Single listener for rewarded-ad events; setRewardedListener replaces it and every use checks
     * it for null.
     */
    static RewardedListener rewardedListener;

    /**
     * Created by showAd for each interstitial show attempt so that the display, click and failure
     * events that follow are logged against that impression; cleared once the attempt ends.
     */
    static ImpressionTracker impressionTracker = null;

    /**
     * Filled by init from the manifest; the numeric site IDs are stored as strings, so an absent
     * rewarded or banner ID becomes "0".
     */
    static String partnerId = null;
    static String interSiteId = null;
    static String rewardedSiteId = null;
    static String bannerSiteId = null;
    static String appVersion = null;

    /**
     * Reports whether the partner ID meta-data entry exists; any exception, such as a missing
     * meta-data bundle, leaves shopId null and so yields false.
     */
    static public boolean isNeeded(Context ctx) {
        String shopId = null;

        try {
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            Bundle bundle = ai.metaData;
            shopId = bundle.getString("fgl.opera.partnerId");
        } catch (Exception e) {
        }
        if (shopId == null) {
            return false;
        }
        return true;
    }

    /**
     * ctx must be an Activity, because it is cast before the try blocks and a failing cast is not
     * caught here.
     */
    public static void init(Context ctx) {
        Log.d(TAG, "init: " + ctx.getPackageName() );

        adActivity = (Activity)ctx;
        // The body runs only on the first call; later calls only update adActivity.
        if (!isInitialized) {
            String strPartnerId = null;
            int numInterSiteId = 0;
            int numRewardedSiteId = 0;
            int numBannerSiteId = 0;
            String strAppVersion = null;
            String strAdcolonyAppId = null;
            String strAdColonyInterZoneId = null;
            String strAdColonyRewardedZoneId = null;
            String strAnalyticsSecret = null;
            boolean doDebug = false;

            // Each option is read in its own try block, so a missing or mistyped entry leaves just
            // that value at its default instead of skipping the ones after it.
            try {
                ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                Bundle bundle = ai.metaData;
                strPartnerId = bundle.getString("fgl.opera.partnerId");
                // getInt returns the default 0 when the key is missing, and 0 is treated below as
                // not configured.
                numInterSiteId = bundle.getInt("fgl.opera.interSiteId", 0);

                strAppVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),0).versionName;
            } catch(Exception e) {
            }
            try {
                ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                Bundle bundle = ai.metaData;
                numRewardedSiteId = bundle.getInt("fgl.opera.rewardedSiteId", 0);
            } catch(Exception e) {
            }
            try {
                ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                Bundle bundle = ai.metaData;
                numBannerSiteId = bundle.getInt("fgl.opera.bannerSiteId", 0);
            } catch(Exception e) {
            }
            try {
                ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                Bundle bundle = ai.metaData;
                strAnalyticsSecret = bundle.getString("fgl.opera.analyticsSecret");
            } catch(Exception e) {
            }
            try {
                ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                Bundle bundle = ai.metaData;
                doDebug = bundle.getBoolean("fgl.opera.debug", false);
            } catch(Exception e) {
            }
            try {
                ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                Bundle bundle = ai.metaData;
                strAdcolonyAppId = bundle.getString("fgl.adcolony.app_id");
                strAdColonyInterZoneId = bundle.getString("fgl.adcolony.inter_zone_id");
                strAdColonyRewardedZoneId = bundle.getString("fgl.adcolony.zone_id");
            } catch(Exception e) {
            }

            // Setup proceeds only with a partner ID, a nonzero interstitial site ID and a readable
            // app version; rewarded and banner IDs are optional.
            if(strPartnerId != null &&
               numInterSiteId != 0 &&
               strAppVersion != null) {
                try {
                    partnerId = strPartnerId;
                    interSiteId = Integer.toString(numInterSiteId);
                    // A missing rewarded or banner ID becomes the string "0"; fetchBannerAd checks
                    // for that value and returns without requesting.
                    rewardedSiteId = Integer.toString(numRewardedSiteId);
                    bannerSiteId = Integer.toString(numBannerSiteId);
                    appVersion = strAppVersion;

                    // mediation networks
                    Map<SDKAdNetwork, String> publisherIds = new HashMap<SDKAdNetwork, String>();

                    Log.d(TAG, "initialize");
                    if(strAdcolonyAppId != null && strAdColonyInterZoneId != null) {
                        Log.d(TAG, "enable AdColony mediation");

                        // Built by plain concatenation: app version "1.2", app ID "a" and zone
                        // "z1" give "1.2:YES|a|z1", and a rewarded zone "z2" appends "|z2".
                        String zoneIds = strAppVersion + ":YES|" + strAdcolonyAppId + "|" + strAdColonyInterZoneId;
                        if(strAdColonyRewardedZoneId != null) {
                            zoneIds += "|" + strAdColonyRewardedZoneId;
                        }
                        publisherIds.put(SDKAdNetwork.ADCOLONY, zoneIds);
                    }

                    // The user ID is set before AdMarvelUtils.initialize, and getUserId keeps the
                    // same value across launches through SharedPreferences.
                    AdMarvelUtils.setUserId(getUserId(adActivity));
                    if(doDebug) {
                        AdMarvelUtils.enableLogging(true);
                        Log.d(TAG, "initialize with publisher IDs: " + publisherIds);
                    }
                    // An empty map is passed when the AdColony entries are incomplete, so
                    // initialization runs without that mediation network.
                    AdMarvelUtils.initialize(adActivity, publisherIds);

                    if(strAnalyticsSecret != null) {
                        Log.d(TAG, "initialize analytics");
                        mOgn = OGN.getInstance(adActivity, adActivity.getApplication().getPackageName(), strAnalyticsSecret);
                        mOgn.sendEvent(Event.GAME_LAUNCHED);
                    }

                    // Interstitial and banner fetches start here; rewarded fetching waits for a
                    // fetchRewardedAd call.
                    fetchInterstitialAd();

                    fetchBannerAd();

                    // The game's activity lifecycle reaches onStart, onStop, onPause and onResume.
                    adActivity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                        public void onActivityCreated(Activity act, Bundle state) {}
                        public void onActivityStarted(Activity act) { if(act == adActivity) onStart(act); }
                        public void onActivityResumed(Activity act) { if(act == adActivity) onResume(act); }
                        public void onActivityPaused(Activity act) { if(act == adActivity) onPause(act); }
                        public void onActivityStopped(Activity act) { if(act == adActivity) onStop(act); }
                        public void onActivitySaveInstanceState(Activity act, Bundle state) {}
                        public void onActivityDestroyed(Activity act) {}
                    });

                    Log.d(TAG, "ready");
                    // Reached only if every step above succeeded; an exception or Error leaves
                    // isReady false, and every public entry point then reports no ad.
                    isReady = true;
                } catch(Exception ex) {
                    Log.e(TAG, "exception initializing Opera:" + ex.toString());
                    ex.printStackTrace();
                }
                catch(java.lang.Error er) {
                    // Errors are caught as well as exceptions, so failures inside the SDK
                    // libraries do not propagate into the game.
                    Log.e(TAG, "error initializing Opera:" + er.toString());
                    er.printStackTrace();
                }
            } else {
                Log.d(TAG, "not configured");
            }
            // Also set on the not-configured path, so a missing manifest entry is not retried on
            // later calls.
            isInitialized = true;
        }
    }

    /**
     * Cancels pending retry timers while the activity is stopped so no fetch fires in the
     * background; the stopped flags make onStart restore them.
     */
    static void onStop(Activity act) {
        if(isReady) {
            Log.d(TAG, "onStop");

            if(reloadInterTimer != null) {
                reloadInterTimer.cancel();
                reloadInterTimer = null;
                isInterTimerStopped = true;
            }
            if(reloadRewardedTimer != null) {
                reloadRewardedTimer.cancel();
                reloadRewardedTimer = null;
                isRewardTimerStopped = true;
            }
        }
    }

    /**
     * Restores only the retries that onStop cancelled, each with a full new 30-second delay rather
     * than the time that was left.
     */
    static void onStart(Activity act) {
        if(isReady) {
            Log.d(TAG, "onStart");

            if(isInterTimerStopped) {
                isInterTimerStopped = false;
                if(reloadInterTimer == null) {
                    reloadInterTimer = new Timer();
                    // 30000 ms, so the retry fires 30 seconds after the activity starts again.
                    reloadInterTimer.schedule(new ReloadInterTimerTask(), 30000);
                }
            }
            if(isRewardTimerStopped) {
                isRewardTimerStopped = false;
                if(reloadRewardedTimer == null) {
                    reloadRewardedTimer = new Timer();
                    reloadRewardedTimer.schedule(new ReloadRewardedTimerTask(), 30000);
                }
            }
        }
    }

    /**
     * Passes pause and resume to the banner view so it follows the host activity; nothing happens
     * before init succeeds or while no banner view exists.
     */
    static void onPause(Activity act) {
        if(isReady) {
            Log.d(TAG, "onPause");
            if(bannerView != null) {
                bannerView.pause(act);
            }
        }
    }

    static void onResume(Activity act) {
        if(isReady) {
            Log.d(TAG, "onResume");
            if(bannerView != null) {
                bannerView.resume(act);
            }
        }
    }

    /**
     * Coordinates are fractions of the display size, with (x1, y1) the top-left and (x2, y2) the
     * bottom-right corner; nAnimDuration is the fade-in length in milliseconds and bShowRectangle
     * paints the ad area red.
     */
    public static void showAdOverlay(final float norm_x1, final float norm_y1,
                                     final float norm_x2, final float norm_y2,
                                     final int nAnimDuration,
                                     final boolean bShowRectangle) {
        // A loaded banner is required; when none is loaded the call only logs and returns.
        if(!isReady || bannerView == null || !bannerAdReady || adActivity == null) {
            Log.d(TAG, "showAdOverlay: no ad to show");
            return;
        }
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            adActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            Log.d(TAG, "showAdOverlay: display size is " + metrics.widthPixels + " x " + metrics.heightPixels);

            // Fractions are turned into whole pixels with floor: on a 1080 x 1920 display, x
            // 0.25..0.75 and y 0.75..1.0 give left 270, top 1440, width 540 and height 480; on a
            // width of 1081, 0.5 gives 540.
            final float x1 = (float)Math.floor(metrics.widthPixels * norm_x1);
            final float y1 = (float)Math.floor(metrics.heightPixels * norm_y1);
            final float x2 = (float)Math.floor(metrics.widthPixels * norm_x2);
            final float y2 = (float)Math.floor(metrics.heightPixels * norm_y2);
            Log.d(TAG, "present ad overlay at: " + x1 + "," + y1 + " .. " + x2 + "," + y2);

            // create animation
            final AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            // The fade goes from transparent to opaque, and fillAfter keeps the view opaque after
            // the animation ends.
            animation.setDuration(nAnimDuration);
            animation.setInterpolator(new LinearInterpolator());
            animation.setFillAfter(true);

            // create layout params for inner view
            final RelativeLayout.LayoutParams innerParams = new RelativeLayout.LayoutParams((int)(x2-x1), (int)(y2-y1));
            // The inner view is placed by margins inside a full-screen RelativeLayout, so the
            // margins are absolute offsets from the content area's top-left corner.
            innerParams.leftMargin = (int)x1;
            innerParams.topMargin = (int)y1;

            // NOTE:  views can only be manipulated by the UI thread.
            adActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs later on the UI thread, so the overlay appears after showAdOverlay has
                    // returned; the banner and the fields read here may have changed by then.
                    Log.d(TAG, "insert overlay ad view now");

                    // create layout params for image
                    RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    // The banner fills the inner view and is centred in it, so the ad stays
                    // centred if it is smaller than the rectangle.
                    imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    imageParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

                    // create inner view
                    mAdOverlayInnerView = new RelativeLayout(adActivity);
                    // The red background shows the exact area reserved for the ad.
                    if(bShowRectangle) {
                        mAdOverlayInnerView.setBackgroundColor(Color.RED);
                    }
                    // The banner view can have only one parent at a time. An overlay that
                    // hideAdOverlay has not removed yet is replaced by this one.
                    if(bannerView.getParent() != null) {
                        ((ViewGroup) mAdOverlayOuterView.getParent()).removeView(mAdOverlayOuterView);
                        ((ViewGroup) bannerView.getParent()).removeView(bannerView);
                    }
                    mAdOverlayInnerView.addView(bannerView, imageParams);

                    // create outer view
                    mAdOverlayOuterView = new RelativeLayout(adActivity);
                    mAdOverlayOuterView.addView(mAdOverlayInnerView, innerParams);

                    // show the view
                    final WindowManager.LayoutParams viewParams = new WindowManager.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    // addContentView places the overlay above the activity's existing content
                    // without replacing it.
                    adActivity.addContentView(mAdOverlayOuterView, viewParams);

                    // start animation
                    mAdOverlayOuterView.startAnimation(animation);
                }
            });

        } catch (Exception ex) {
            Log.d(TAG, "exception in showAdOverlay: " + ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Requests a new banner into the view already on screen; unlike showAdOverlay it does not need
     * bannerAdReady, and the result arrives through the banner listener.
     */
    public static void advanceAdOverlay() {
        // refresh the ad
        if(!isReady || bannerView == null || adActivity == null) {
            Log.d(TAG, "advanceAdOverlay: not showing");
            return;
        }
        Log.d(TAG, "advanceAdOverlay: refresh");
        fetchBannerAd();
    }

    /**
     * Fades the overlay out over nAnimDuration milliseconds, then removes it and fetches a fresh
     * banner so that the next showAdOverlay has one ready.
     */
    public static void hideAdOverlay(final int nAnimDuration) {
        // Both overlay views must exist, which only happens after showAdOverlay has run its
        // UI-thread part.
        if(mAdOverlayOuterView == null || mAdOverlayInnerView == null || adActivity == null) {
            Log.d(TAG, "hideAdOverlay: not showing");
            return;
        }
        Log.d(TAG, "hideAdOverlay: hide");
        try {
            adActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // create animation
                    AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                    // The fade runs from opaque to transparent; fillAfter keeps the view invisible
                    // until the removal below runs.
                    animation.setDuration(nAnimDuration);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.setFillAfter(true);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // NOTE:  views can only be manipulated by the UI thread.
                            new Handler().post(new Runnable(){
                                // Posted rather than run directly so that the view is removed
                                // after the animation callback has returned; Handler() binds to
                                // the current thread's looper, which is the UI thread here.
                                @Override
                                public void run() {
                                    try {
                                        // A second hide started before the first completed finds
                                        // the fields already null and does nothing.
                                        if(mAdOverlayOuterView != null) {
                                            Log.d(TAG, "remove ad overlay view now");
                                            // remove views
                                            ViewGroup parentViewGroup = (ViewGroup) mAdOverlayOuterView.getParent();
                                            parentViewGroup.removeView(mAdOverlayOuterView);
                                            // The banner is detached from the inner view so that
                                            // showAdOverlay can add the same view to a new
                                            // overlay.
                                            mAdOverlayInnerView.removeView(bannerView);
                                            // Clearing both fields marks the overlay as gone, so
                                            // hideAdOverlay and the re-parenting check in
                                            // showAdOverlay treat it as not showing.
                                            mAdOverlayOuterView = null;
                                            mAdOverlayInnerView = null;

                                            // get a new ad
                                            fetchBannerAd();
                                        }
                                    } catch (Exception ex) {
                                        Log.d(TAG, "exception in hideAdOverlay: " + ex.toString());
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    // start animation
                    mAdOverlayOuterView.startAnimation(animation);
                }
            });
        } catch (Exception ex) {
            Log.d(TAG, "exception in hideAdOverlay: " + ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Requests a banner for the shared bannerView; availability is reported to FGLReceiver through
     * the listener and tracked in bannerAdReady.
     */
    static void fetchBannerAd() {
        // "0" is the value init stores when no banner site ID is configured.
        if(bannerSiteId == null || bannerSiteId.equals("0") || adActivity == null) {
            // not configured
            return;
        }

        // One AdMarvelView is kept and reused for every fetch, which lets advanceAdOverlay refresh
        // the ad already on screen.
        if(bannerView == null) {
            bannerView = new AdMarvelView(adActivity);
        }

        // The same two targeting values go with every request type: a fixed keyword and the app
        // version read by init.
        final Map<String, Object> targetParams = new HashMap<String, Object>();
        targetParams.put("KEYWORDS", "games");
        targetParams.put("APP_VERSION", appVersion);

        // The request runs on a new thread rather than the caller's thread, which may be the UI
        // thread.
        Thread t = new Thread() {
            public void run() {
                bannerView.requestNewAd(targetParams, partnerId, bannerSiteId);
            }
        };
        // The listener is set before the thread starts, so no callback from the request can arrive
        // before it is in place.
        bannerView.setListener(new AdMarvelView.AdMarvelViewListener() {
            @Override
            public void onRequestAd(AdMarvelView adMarvelView) {
                Log.d(TAG, "banner: onRequestAd");
            }

            @Override
            public void onReceiveAd(AdMarvelView adMarvelView) {
                Log.d(TAG, "banner: onReceiveAd");
                // Notifies the receiver under the "opera" name that an overlay ad can now be
                // shown.
                bannerAdReady = true;
                FGLReceiver.onAdOverlayReady(adActivity, "opera");
            }

            @Override
            public void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, ErrorReason errorReason) {
                Log.d(TAG, "banner: onFailedToReceiveAd, error: " + errorReason.name());
                // Failure makes showAdOverlay refuse until a later fetch succeeds; unlike
                // interstitials, no retry timer is scheduled for banners.
                bannerAdReady = false;
                FGLReceiver.onAdOverlayUnavailable(adActivity, "opera");
            }

            @Override
            public void onClickAd(AdMarvelView adMarvelView, String clickUrl) {
                Log.d(TAG, "banner: onClickAd");
            }

            @Override
            public void onClose(AdMarvelView adMarvelView) {
                Log.d(TAG, "banner: onClose");
            }

            @Override
            public void onExpand(AdMarvelView adMarvelView) {
                Log.d(TAG, "banner: onExpand");
            }

        });
        // Returns at once; the outcome arrives later through the listener.
        t.start();
    }

    /**
     * Starts one interstitial request on a fresh SDK instance; the listener reports the result to
     * AdShowBase and schedules a 30-second retry after a failure.
     */
    static void fetchInterstitialAd() {
        // A pending retry is cancelled because this request replaces it.
        if(reloadInterTimer != null) {
            reloadInterTimer.cancel();
            reloadInterTimer = null;
        }
        // A new instance each time means the listener below belongs only to this request.
        adMarvelInterstitialAd = new AdMarvelInterstitialAds(adActivity);
        adMarvelInterstitialAd.setListener(new AdMarvelInterstitialAds.AdMarvelInterstitialAdListener() {
            @Override
            public void onRequestInterstitialAd(AdMarvelInterstitialAds adsInstance) {
                Log.d(TAG, "onRequestInterstitialAd");
            }

            @Override
            public void onReceiveInterstitialAd(SDKAdNetwork sdkAdNetwork, AdMarvelInterstitialAds adsInstance, AdMarvelAd adMarvelAd) {
                // A success cancels any retry that is still pending.
                if(reloadInterTimer != null) {
                    reloadInterTimer.cancel();
                    reloadInterTimer = null;
                }
                // Both values are kept for showAd, which passes them to displayInterstitial.
                loadedInterAdNetwork = sdkAdNetwork;
                loadedInterAdMarvelAd = adMarvelAd;
                Log.d(TAG, "onReceiveInterstitialAd for network " + loadedInterAdNetwork);
                adReceived(adActivity, "opera");
            }

            @Override
            public void onFailedToReceiveInterstitialAd(SDKAdNetwork sdkAdNetwork, AdMarvelInterstitialAds adsInstance, int errorCode, ErrorReason errorReason) {
                Log.d(TAG, "onFailedToReceiveInterstitialAd, error: " + errorReason.name());
                // Clearing the loaded ad makes showAd report a failure instead of showing a stale
                // ad.
                loadedInterAdNetwork = null;
                loadedInterAdMarvelAd = null;
                adFailed(adActivity, "opera");
                // Logs the failure against the current impression and then clears it, so a later
                // show starts a new impression.
                AdsorbEvent.logEvent(impressionTracker,"ad_display_fail",errorReason.name());
                impressionTracker=null;

                // Schedules a retry only if none is pending, so repeated failures do not stack
                // timers.
                if(reloadInterTimer == null) {
                    reloadInterTimer = new Timer();
                    reloadInterTimer.schedule(new ReloadInterTimerTask(), 30000);
                }
            }

            @Override
            public void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity videoActivity, AdMarvelInterstitialAds adsInstance) {
                Log.d(TAG, "onAdMarvelVideoActivityLaunched");
            }

            @Override
            public void onAdmarvelActivityLaunched(AdMarvelActivity adMarvelActivity, AdMarvelInterstitialAds adsInstance) {
                Log.d(TAG, "onAdmarvelActivityLaunched");
            }

            @Override
            public void onInterstitialDisplayed(AdMarvelInterstitialAds adsInstance) {
                Log.d(TAG, "onInterstitialDisplayed");
                adShowing(adActivity, "opera");
                AdsorbEvent.logEvent(impressionTracker,"ad_display_success");
            }

            @Override
            public void onClickInterstitialAd(String clickUrl, AdMarvelInterstitialAds adsInstance) {
                Log.d(TAG, "onClickInterstitialAd");
                adClicked(adActivity, "opera");
                AdsorbEvent.logEvent(impressionTracker,"ad_click");
                // Every click reports a fixed income of 0.01 to the purchase manager.
                PurchaseManager.reportAdIncome(adActivity, 0.01);
            }

            @Override
            public void onCloseInterstitialAd(AdMarvelInterstitialAds adsInstance) {
                Log.d(TAG, "onCloseInterstitialAd");
                // A close counts as a completed show; the loaded ad is cleared because it has been
                // used.
                adSucceeded(adActivity, "opera");
                impressionTracker = null;
                loadedInterAdNetwork = null;
                loadedInterAdMarvelAd = null;

                // fetch the next one
                Log.d(TAG, "fetch next interstitial");
                // The next interstitial is requested at once, so one is normally loaded before the
                // next showAd.
                fetchInterstitialAd();
            }
        });

        final Map<String, Object> targetParams = new HashMap<String, Object>();
        targetParams.put("KEYWORDS", "games");
        targetParams.put("APP_VERSION", appVersion);

        Log.d(TAG, "fetch interstitial with params: " + targetParams + " and site ID: " + interSiteId);
        // The request runs on a background thread, like the banner request, and the listener is
        // already set when it starts.
        Thread t = new Thread() {
            public void run() {
                adMarvelInterstitialAd.requestNewInterstitialAd(adActivity, targetParams, partnerId, interSiteId);
            }
        };
        t.start();
    }

    /**
     * Starts a rewarded request; availability, dismissal and rewards reach the game through
     * rewardedListener. Each close triggers the next fetch, and each failure a 30-second retry.
     */
    public static void fetchRewardedAd() {
        if(reloadRewardedTimer != null) {
            reloadRewardedTimer.cancel();
            reloadRewardedTimer = null;
        }
        // Clearing the previous ad first means showRewardedAd returns false until this request
        // succeeds.
        loadedRewardedAdNetwork = null;
        loadedRewardedAdMarvelAd = null;
        // Rewarded ads use their own instance, separate from the interstitial instance, with their
        // own listener and loaded-ad fields.
        adMarvelRewardedAd = new AdMarvelInterstitialAds(adActivity);
        adMarvelRewardedAd.setListener(new AdMarvelInterstitialAds.AdMarvelInterstitialAdListener() {
            @Override
            public void onRequestInterstitialAd(AdMarvelInterstitialAds adsInstance) {
                Log.d(TAG, "rewarded: onRequestInterstitialAd");
            }

            @Override
            public void onReceiveInterstitialAd(SDKAdNetwork sdkAdNetwork, AdMarvelInterstitialAds adsInstance, AdMarvelAd adMarvelAd) {
                if(reloadRewardedTimer != null) {
                    reloadRewardedTimer.cancel();
                    reloadRewardedTimer = null;
                }
                loadedRewardedAdNetwork = sdkAdNetwork;
                loadedRewardedAdMarvelAd = adMarvelAd;
                Log.d(TAG, "rewarded: onReceiveInterstitialAd for network " + loadedRewardedAdNetwork);
                // Tells the game a rewarded ad can now be shown; a failure below reports false.
                if(rewardedListener != null) {
                    rewardedListener.onAdAvailabilityChanged(true);
                }
            }

            @Override
            public void onFailedToReceiveInterstitialAd(SDKAdNetwork sdkAdNetwork, AdMarvelInterstitialAds adsInstance, int errorCode, ErrorReason errorReason) {
                Log.d(TAG, "rewarded: onFailedToReceiveInterstitialAd, error: " + errorReason.name());
                loadedRewardedAdNetwork = null;
                loadedRewardedAdMarvelAd = null;
                if(rewardedListener != null) {
                    rewardedListener.onAdAvailabilityChanged(false);
                }
                // Same 30-second retry rule as interstitials: scheduled only if none is pending.
                if(reloadRewardedTimer == null) {
                    reloadRewardedTimer = new Timer();
                    reloadRewardedTimer.schedule(new ReloadRewardedTimerTask(), 30000);
                }
            }

            @Override
            public void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity videoActivity, AdMarvelInterstitialAds adsInstance) {
                Log.d(TAG, "rewarded: onAdMarvelVideoActivityLaunched");
            }

            @Override
            public void onAdmarvelActivityLaunched(AdMarvelActivity adMarvelActivity, AdMarvelInterstitialAds adsInstance) {
                Log.d(TAG, "rewarded: onAdmarvelActivityLaunched");
            }

            @Override
            public void onInterstitialDisplayed(AdMarvelInterstitialAds adsInstance) {
                Log.d(TAG, "rewarded: onInterstitialDisplayed");
            }

            @Override
            public void onClickInterstitialAd(String clickUrl, AdMarvelInterstitialAds adsInstance) {
                Log.d(TAG, "rewarded: onClickInterstitialAd");
            }

            @Override
            public void onCloseInterstitialAd(AdMarvelInterstitialAds adsInstance) {
                Log.d(TAG, "rewarded: onCloseInterstitialAd");
                // The dismissal comes before the refetch, and the new fetch clears the loaded ad,
                // so the game should treat the rewarded ad as unavailable until it hears true
                // again.
                if(rewardedListener != null) {
                    rewardedListener.onAdDismissed();
                }
                fetchRewardedAd();
            }
        });

        // The reward listener is set through a static method and replaced on every fetch. The
        // reward is granted only when isSuccess is true.
        AdMarvelInterstitialAds.setRewardListener(new AdMarvelRewardListener() {
            @Override
            public void onReward(AdMarvelReward adMarvelReward) {
                Log.d(TAG, "rewarded: onReward, success: " + adMarvelReward.isSuccess());

                if(rewardedListener != null && adMarvelReward.isSuccess()) {
                    rewardedListener.onRewardGranted();
                }
            }
        });

        final Map<String, Object> targetParams = new HashMap<String, Object>();
        targetParams.put("KEYWORDS", "games");
        targetParams.put("APP_VERSION", appVersion);

        // Empty reward parameters are sent with every rewarded request.
        final Map<String, String> rewardParams = new HashMap<String, String>();

        // The log and the request both run on the background thread.
        Thread t = new Thread() {
            public void run() {
                Log.d(TAG, "fetch rewarded ad with target params: " + targetParams + ", reward params: " + rewardParams + " and site ID: " + rewardedSiteId);
                adMarvelRewardedAd.requestRewardInterstitial(adActivity, targetParams, partnerId, rewardedSiteId, rewardParams);
            }
        };
        t.start();
    }

    /**
     * Shows the loaded interstitial if there is one; otherwise reports a failure and fetches again
     * at once. Results reach AdShowBase through the listener set in fetchInterstitialAd.
     */
    public static void showAd(Context context) {
        Log.d(TAG, "showAd");

        try {
            // Covers a showAd call made before init; init's body still runs only once.
            if(!isInitialized) {
                // attempt to initialize again
                init(context);
            }
            // A new impression is started for every attempt, including ones that fail right away
            // below.
            impressionTracker=AdsorbEvent.logImpression("interstitial","opera");
            adActivity = (Activity)context;
            // All five conditions must hold: setup succeeded, an instance exists, the SDK
            // delivered a network and an ad, and it still says an ad is available.
            if (isReady && adMarvelInterstitialAd != null && loadedInterAdNetwork != null && loadedInterAdMarvelAd != null && adMarvelInterstitialAd.isInterstitialAdAvailable()) {
                Log.d(TAG, "network: " + loadedInterAdNetwork);
                // The returned flag is only logged; success is reported by onInterstitialDisplayed
                // and onCloseInterstitialAd.
                boolean isDisplayed = adMarvelInterstitialAd.displayInterstitial(adActivity, loadedInterAdNetwork, loadedInterAdMarvelAd);
                Log.d(TAG, "displayed: " + isDisplayed);
            } else {
                Log.d(TAG, "onAdFailedToLoad - Not Loaded");
                // A missing ad counts as a failed show, logged with the reason "Not Loaded", and
                // the impression is then cleared.
                adFailed(adActivity, "opera");
                AdsorbEvent.logEvent(impressionTracker,"ad_display_fail", "Not Loaded");
                impressionTracker=null;

                // A pending retry is dropped because a fetch starts immediately below.
                if(reloadInterTimer != null) {
                    reloadInterTimer.cancel();
                    reloadInterTimer = null;
                }
                // Refetching needs an existing instance, which means init reached
                // fetchInterstitialAd at least once.
                if(isReady && adMarvelInterstitialAd != null) {
                    fetchInterstitialAd();
                }
            }
        }
        catch(Exception ex) {
            Log.e(TAG, "exception in showAd:" + ex.toString());
            ex.printStackTrace();
        }
        catch(java.lang.Error er) {
            Log.e(TAG, "error in showAd:" + er.toString());
            er.printStackTrace();
        }
    }

    /**
     * Returns true only when the SDK displayed a loaded rewarded ad; false when none is loaded,
     * setup failed or the call threw.
     */
    public static boolean showRewardedAd(Context context) {
        Log.d(TAG, "showRewardedAd");

        boolean isDisplayed = false;
        try {
            adActivity = (Activity)context;
            // Same five conditions as showAd, applied to the rewarded fields; unlike showAd,
            // nothing is fetched or reported when they fail.
            if (isReady && adMarvelRewardedAd != null && loadedRewardedAdNetwork != null && loadedRewardedAdMarvelAd != null && adMarvelRewardedAd.isInterstitialAdAvailable()) {
                Log.d(TAG, "network: " + loadedRewardedAdNetwork);
                isDisplayed = adMarvelRewardedAd.displayInterstitial(adActivity, loadedRewardedAdNetwork, loadedRewardedAdMarvelAd);
                Log.d(TAG, "displayed: " + isDisplayed);
            } else {
                Log.d(TAG, "no rewarded ad to show");
            }
        }
        catch(Exception ex) {
            Log.e(TAG, "exception in showRewardedAd:" + ex.toString());
            ex.printStackTrace();
        }
        catch(java.lang.Error er) {
            Log.e(TAG, "error in showRewardedAd:" + er.toString());
            er.printStackTrace();
        }
        // The reward itself arrives later through onReward and only counts when the SDK marks it a
        // success.
        return isDisplayed;
    }

    /**
     * Only one listener is kept; passing null stops rewarded events, because every use checks for
     * null.
     */
    public static void setRewardedListener(RewardedListener listener) {
        rewardedListener = listener;
    }

    /**
     * onAdAvailabilityChanged(true) follows a loaded rewarded ad and false a failed fetch;
     * onAdDismissed follows a close, and onRewardGranted only a reward marked as a success.
     */
    public interface RewardedListener {
        public void onAdDismissed();
        public void onAdAvailabilityChanged(boolean isAvailable);
        public void onRewardGranted();
    }

    /**
     * Runs on the Timer's own thread 30 seconds after a failure or restart and retries the
     * interstitial fetch.
     */
    static class ReloadInterTimerTask extends TimerTask {
        @Override
        public void run() {
            Log.d(TAG, "ReloadInterTimerTask fired");

            // Does nothing if the timer field has already been cleared, which happens when a
            // fetch, success or onStop ran first.
            if(reloadInterTimer != null) {
                reloadInterTimer.cancel();
                reloadInterTimer = null;
                // Skips the fetch if an instance already reports an available ad.
                if(adMarvelInterstitialAd == null || !adMarvelInterstitialAd.isInterstitialAdAvailable()) {
                    fetchInterstitialAd();
                }
            }
        }
    }

    /**
     * The rewarded counterpart of ReloadInterTimerTask, working on reloadRewardedTimer and
     * adMarvelRewardedAd with the same checks.
     */
    static class ReloadRewardedTimerTask extends TimerTask {
        @Override
        public void run() {
            Log.d(TAG, "ReloadRewardedTimerTask fired");

            // A cleared field means the retry is no longer wanted, so the task does nothing.
            if(reloadRewardedTimer != null) {
                reloadRewardedTimer.cancel();
                reloadRewardedTimer = null;
                if(adMarvelRewardedAd == null || !adMarvelRewardedAd.isInterstitialAdAvailable()) {
                    fetchRewardedAd();
                }
            }
        }
    }

    /**
     * Returns a random UUID string that is stored on first use and read back afterwards, so the
     * SDK sees the same user ID across launches for as long as the app's preferences are kept.
     */
    static String getUserId(Context ctx) {
        String userIdString = null;
        try {
            SharedPreferences settings = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            // A missing key returns null, which selects the generate branch.
            userIdString = settings.getString(PREFS_USER_ID,null);
            if (userIdString != null) {
                Log.d(TAG, "use cached user ID");
            } else {
                Log.d(TAG, "generate user ID");
                UUID userId = UUID.randomUUID();
                userIdString=userId.toString();
                // commit writes synchronously, so the new ID is stored before it is returned.
                settings.edit().putString(PREFS_USER_ID,userIdString).commit();
            }
        } catch (Exception e) {
            Log.e(TAG, "exception in getUserId: " + e.toString());
            e.printStackTrace();
            // On any failure an empty string is returned instead of null, and nothing is stored.
            userIdString = "";
        }
        return userIdString;
    }
}
