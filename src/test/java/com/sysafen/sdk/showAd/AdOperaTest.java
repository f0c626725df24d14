/*
 * Exercises AdOpera under Robolectric inside a game activity built by GameHost, acting on
 * displayed ads through AdMarvelInterstitialAds.getDisplayedAd. A listener set on FGLReceiver
 * records each event as "event/network" in a CopyOnWriteArrayList, so other threads can add to it
 * while the test reads it. Tests wait on that list with GameHost.waitFor, then check AdOpera's
 * static state directly: readiness, reload timers and the overlay views. An AnalyticsServer is
 * started only where a test checks that AdOpera starts the analytics SDK.
 */
package com.sysafen.sdk.showAd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.sysafen.sdk.FGLReceiver;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stub.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class AdOperaTest {

    private final List<String> heard = new CopyOnWriteArrayList<String>();
    private AnalyticsServer server;

    @After
    public void stopServer() {
        // The server is null in the tests that never start one.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * When offline, the active network is cleared before AdOpera.init runs. The listener is also
     * set before init, so events raised during init are heard.
     */
    private ActivityController<Activity> startGame(String analyticsUrl, boolean online) throws Exception {
        ActivityController<Activity> game = GameHost.startGame(GameHost.metaData(analyticsUrl));
        if (!online) {
            shadowOf((ConnectivityManager) game.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        FGLReceiver.setListener((activity, event, network) -> heard.add(event + "/" + network));
        AdOpera.init(game.get());
        return game;
    }

    private boolean logged(String message) {
        // Matches whole log messages exactly, under any tag.
        return ShadowLog.getLogs().stream().anyMatch(entry -> entry.msg.equals(message));
    }

    @Test
    public void neededOnlyWithPartnerIdAndNotConfiguredWithoutInterstitialSite() throws Exception {
        // Without "fgl.opera.partnerId" in the meta-data, AdOpera is expected not to be needed.
        assertFalse(AdOpera.isNeeded(GameHost.startGame(new Bundle()).get()));

        Bundle partnerOnly = new Bundle();
        partnerOnly.putString("fgl.opera.partnerId", "partner-1");
        Activity game = GameHost.startGame(partnerOnly).get();
        assertTrue(AdOpera.isNeeded(game));
        AdOpera.init(game);

        // A partner id alone makes isNeeded true, but without an interstitial site init logs "not
        // configured", leaves isReady false and creates no ad object.
        assertTrue(logged("not configured"));
        assertFalse(AdOpera.isReady);
        assertNull(AdOpera.adMarvelInterstitialAd);
    }

    @Test
    public void initFetchesBothAdsAndStartsAnalytics() throws Exception {
        server = new AnalyticsServer(0);
        Activity game = startGame(server.url(), true).get();
        // init is expected to fetch both an interstitial, heard as "received", and an overlay,
        // heard as "overlayReady".
        GameHost.waitFor(() -> heard.contains("received/opera") && heard.contains("overlayReady/opera"));
        // Exactly one request is expected, GAME_LAUNCHED, along with a user id saved in the opera
        // preferences.
        GameHost.waitFor(() -> server.accepted.size() == 1);

        assertEquals("GAME_LAUNCHED", server.accepted.get(0).get("Event"));
        assertNotNull(game.getSharedPreferences("FGL_opera_preferences", Context.MODE_PRIVATE).getString("user_id_str", null));
    }

    @Test
    public void shownInterstitialIsClickedThenClosedAndTheNextFetched() throws Exception {
        // A null analytics URL is passed because these tests do not check analytics.
        Activity game = startGame(null, true).get();
        GameHost.waitFor(() -> heard.contains("received/opera"));
        // The list is cleared so the assertion below sees only the events caused by the show.
        heard.clear();

        AdOpera.showAd(game);
        AdMarvelInterstitialAds shown = AdMarvelInterstitialAds.getDisplayedAd();
        shown.click();
        shown.close();

        // The expected order is showing, clicked, succeeded. Closing the ad should record 0.01 of
        // income in the preferences that PurchaseManager writes.
        assertEquals(Arrays.asList("showing/opera", "clicked/opera", "succeeded/opera"), heard);
        assertEquals("0.01", game.getSharedPreferences("FGL_purchase_preferences", Context.MODE_PRIVATE).getString("ad_income", null));
        // After the close, the next interstitial is expected to be fetched.
        GameHost.waitFor(() -> heard.contains("received/opera"));
    }

    @Test
    public void showAdWithNothingLoadedFailsAndFetchesAgain() throws Exception {
        Activity game = startGame(null, true).get();

        // The show comes before any "received" event, so it should fail, log "ad_display_fail: Not
        // Loaded" and trigger a new fetch.
        AdOpera.showAd(game);

        assertEquals(Arrays.asList("failed/opera"), heard);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(entry -> entry.msg.endsWith("ad_display_fail: Not Loaded")));
        GameHost.waitFor(() -> heard.contains("received/opera"));
        assertTrue(AdOpera.adMarvelInterstitialAd.isInterstitialAdAvailable());
    }

    @Test
    public void failedLoadsRetryLaterAndTheRetriesFollowTheActivity() throws Exception {
        // Offline, the loads fail, and retry timers for both the interstitial and the rewarded ad
        // are expected to be set.
        ActivityController<Activity> game = startGame(null, false);
        AdOpera.fetchRewardedAd();
        GameHost.waitFor(() -> heard.contains("failed/opera") && AdOpera.reloadRewardedTimer != null);
        assertNotNull(AdOpera.reloadInterTimer);

        // Stopping the activity is expected to clear both retry timers and pause the banner;
        // starting it again should restore both timers and resume the banner.
        game.pause().stop();
        assertNull(AdOpera.reloadInterTimer);
        assertNull(AdOpera.reloadRewardedTimer);
        assertTrue(logged("banner paused"));

        game.start().resume();
        assertNotNull(AdOpera.reloadInterTimer);
        assertNotNull(AdOpera.reloadRewardedTimer);
        assertTrue(logged("banner resumed"));
    }

    @Test
    public void rewardedAdIsShownRewardedDismissedAndFetchedAgain() throws Exception {
        Activity game = startGame(null, true).get();
        List<String> rewarded = new CopyOnWriteArrayList<String>();
        AdOpera.setRewardedListener(new AdOpera.RewardedListener() {
            public void onAdDismissed() {
                rewarded.add("dismissed");
            }

            public void onAdAvailabilityChanged(boolean isAvailable) {
                rewarded.add("available " + isAvailable);
            }

            public void onRewardGranted() {
                rewarded.add("reward");
            }
        });
        // Before any fetch, showRewardedAd is expected to return false.
        assertFalse(AdOpera.showRewardedAd(game));

        AdOpera.fetchRewardedAd();
        GameHost.waitFor(() -> rewarded.contains("available true"));
        assertTrue(AdOpera.showRewardedAd(game));
        AdMarvelInterstitialAds.getDisplayedAd().close();

        // On close, the reward comes before the dismissal; the refetch that follows then adds a
        // fourth entry, "available true".
        assertEquals(Arrays.asList("available true", "reward", "dismissed"), rewarded);
        GameHost.waitFor(() -> rewarded.size() == 4);
        assertEquals("available true", rewarded.get(3));

        assertTrue(AdOpera.showRewardedAd(game));
        // A skipped ad is expected to be dismissed without a reward.
        AdMarvelInterstitialAds.getDisplayedAd().skip();
        assertEquals(Arrays.asList("available true", "reward", "dismissed", "available true", "dismissed"), rewarded);
    }

    @Test
    public void overlayBoxComesFromDisplayFractionsAndGoesAfterTheFade() throws Exception {
        Activity game = startGame(null, true).get();
        GameHost.waitFor(() -> heard.contains("overlayReady/opera"));

        // The four fractions mark left, top, right and bottom of the display. A second call is
        // expected to replace the first overlay and detach it.
        AdOpera.showAdOverlay(0.1f, 0.1f, 0.9f, 0.9f, 200, false);
        View first = AdOpera.mAdOverlayOuterView;
        AdOpera.showAdOverlay(0.25f, 0.5f, 0.75f, 1.0f, 200, true);
        assertNull(first.getParent());
        DisplayMetrics metrics = new DisplayMetrics();
        game.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams box = (RelativeLayout.LayoutParams) AdOpera.mAdOverlayInnerView.getLayoutParams();
        // For example, left 0.25 gives widthPixels/4 as the margin and top 0.5 gives
        // heightPixels/2. The width is then widthPixels*3/4 minus that margin, and the height is
        // the full height minus heightPixels/2.
        assertEquals(metrics.widthPixels / 4, box.leftMargin);
        assertEquals(metrics.heightPixels / 2, box.topMargin);
        assertEquals(metrics.widthPixels * 3 / 4 - metrics.widthPixels / 4, box.width);
        assertEquals(metrics.heightPixels - metrics.heightPixels / 2, box.height);
        // The banner is expected to sit inside the inner box view.
        assertSame(AdOpera.mAdOverlayInnerView, AdOpera.bannerView.getParent());

        heard.clear();
        // Advancing is expected to lead to another "overlayReady".
        AdOpera.advanceAdOverlay();
        GameHost.waitFor(() -> heard.contains("overlayReady/opera"));

        heard.clear();
        View overlay = AdOpera.mAdOverlayOuterView;
        // Hiding with a 200 ms fade keeps the overlay attached until the main looper runs past the
        // fade. 400 ms of idling is enough to detach both the overlay and the banner, after which
        // a new overlay is expected to be fetched.
        AdOpera.hideAdOverlay(200);
        assertNotNull(overlay.getParent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(overlay.getParent());
        assertNull(AdOpera.bannerView.getParent());
        GameHost.waitFor(() -> heard.contains("overlayReady/opera"));
    }
}
