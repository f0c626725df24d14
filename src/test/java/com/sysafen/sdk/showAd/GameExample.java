/*
 * Runs the library's ad and analytics calls in the order a game would make them, under
 * Robolectric, against a local AnalyticsServer, and prints each step through say.
 * GameHost.startGame first clears the library's static state and gives the app manifest meta-data
 * pointing at that server. Ad callbacks arrive on the main looper, and reports reach the server
 * over HTTP, so each step ends with GameHost.waitFor. waitFor idles the looper until a condition
 * holds and throws AssertionError after 15 seconds. The running total in server.accepted, which
 * grows only on StatusCode 0, marks the progress of the analytics part.
 */
package com.sysafen.sdk.showAd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.opera.ognsdk.OGN;
import com.opera.ognsdk.common.Event;
import com.opera.ognsdk.common.Score;
import com.opera.ognsdk.reporting.ScoreReporter;
import com.opera.ognsdk.util.CsUtils;
import com.sysafen.sdk.FGLReceiver;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stub.AnalyticsServer;

/**
 * The example game: a run, not a test (mvn -B test -Dtest=GameExample). It plays the game's part
 * with the stand-ins and prints what the game hears and what the analytics server accepts.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /**
     * Prefixes game-side output so it can be told apart from log lines and the server's own
     * printouts.
     */
    private static void say(String line) {
        System.out.println("GAME: " + line);
    }

    @Test
    public void play() throws Exception {
        // Sends android.util.Log output to stdout, so library and ad-SDK log lines interleave with
        // the GAME lines.
        ShadowLog.stream = System.out;
        // Port 0 binds any free port, and url() reports the port that was actually chosen.
        AnalyticsServer server = new AnalyticsServer(0);
        Activity game = GameHost.startGame(GameHost.metaData(server.url())).get();
        FGLReceiver.setListener((activity, event, network) -> say("heard " + event + " from " + network));

        say("AdOpera.isNeeded: " + AdOpera.isNeeded(game));
        AdOpera.init(game);
        // Both readiness flags are set from callbacks posted to the main looper, so they only
        // become true while waitFor idles it.
        GameHost.waitFor(() -> AdOpera.adMarvelInterstitialAd.isInterstitialAdAvailable() && AdOpera.bannerAdReady);

        say("showAd");
        AdOpera.showAd(game);
        say("click the ad, then close it");
        // getDisplayedAd is non-null only after a successful display; click leaves it set, but
        // close clears it, so the order click-then-close matters.
        AdMarvelInterstitialAds.getDisplayedAd().click();
        AdMarvelInterstitialAds.getDisplayedAd().close();

        AdOpera.setRewardedListener(new AdOpera.RewardedListener() {
            public void onAdDismissed() {
                say("rewarded ad dismissed");
            }

            public void onAdAvailabilityChanged(boolean isAvailable) {
                say("rewarded ad available: " + isAvailable);
            }

            public void onRewardGranted() {
                say("reward granted");
            }
        });
        AdOpera.fetchRewardedAd();
        GameHost.waitFor(() -> AdOpera.adMarvelRewardedAd.isInterstitialAdAvailable());
        say("showRewardedAd: " + AdOpera.showRewardedAd(game));
        // close, not skip, ends the ad as fully watched, so a rewarded ad reports a successful
        // reward before it closes.
        AdMarvelInterstitialAds.getDisplayedAd().close();

        say("showAdOverlay over the lower half");
        AdOpera.showAdOverlay(0.1f, 0.5f, 0.9f, 0.9f, 300, true);
        say("advanceAdOverlay");
        AdOpera.advanceAdOverlay();
        // Idling 500 ms of looper time lets work the overlay posted with delays up to that long
        // run before the next call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        say("hideAdOverlay");
        AdOpera.hideAdOverlay(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        say("overlay removed: " + (AdOpera.mAdOverlayOuterView == null));

        // The key passed here equals the analyticsSecret that GameHost.metaData puts in the
        // manifest.
        OGN ogn = OGN.getInstance(game, game.getPackageName(), "00a1b2c3d4e5f60718293a4b5c6d7e8f");
        // Waits for one accepted report right after getInstance, before any event is sent; the
        // later waits count on from this one.
        GameHost.waitFor(() -> server.accepted.size() == 1);
        say("sendEvent PLAY_BEGAN, CsUtils.sendEvent PLAY_ENDED");
        ogn.sendEvent(Event.PLAY_BEGAN);
        CsUtils.sendEvent(ogn, CsUtils.PLAY_ENDED);
        // Two more accepted reports, one for each event sent above, bring the total to 3.
        GameHost.waitFor(() -> server.accepted.size() == 3);

        say("score 1200 on level 3, cleared");
        Score score = new Score(1200L, "points");
        ScoreReporter reporter = new ScoreReporter(score, 3, true);
        reporter.send(score, 3, true, reporter, String.valueOf(System.currentTimeMillis()));
        GameHost.waitFor(() -> server.accepted.size() == 4);

        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network so it can be restored once the offline step is done.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the device read as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        say("offline: score 900 is queued");
        Score offline = new Score(900L, "points");
        ScoreReporter offlineReporter = new ScoreReporter(offline);
        offlineReporter.send(offline, offlineReporter, String.valueOf(System.currentTimeMillis()));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        say("online: score 1500 goes out after the queued one");
        Score online = new Score(1500L, "points");
        ScoreReporter onlineReporter = new ScoreReporter(online);
        onlineReporter.send(online, onlineReporter, String.valueOf(System.currentTimeMillis()));
        // The total reaches 6 only if both the 900 score sent offline and the 1500 score sent
        // online are accepted.
        GameHost.waitFor(() -> server.accepted.size() == 6);

        say("the analytics server accepted " + server.accepted.size() + " reports");
        server.stop();
    }
}
