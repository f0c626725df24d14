/*
 * Runs the analytics SDK end to end under Robolectric against a stub AnalyticsServer. A fresh
 * server is started for each test, and its URL goes into the game's "ogn.baseUrl" meta-data before
 * OGN.getInstance reads it. The tests drive OGN.sendEvent, ScoreReporter and Retry. They then
 * inspect the pairs the server accepted, one map per request, and the queue tables through
 * ScoreDbHelper. Going offline is done by clearing the shadowed active network. Sending happens on
 * background threads, so most checks first wait in GameHost.waitFor until the expected state shows
 * up.
 */
package com.opera.ognsdk.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.opera.ognsdk.OGN;
import com.opera.ognsdk.common.Event;
import com.opera.ognsdk.common.Score;
import com.opera.ognsdk.util.CsUtils;
import com.opera.ognsdk.util.RequestSigner;
import com.sysafen.sdk.showAd.GameHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import stub.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * The same secret is handed to OGN and used again to recompute the signature the server should
     * have received.
     */
    private static final String SECRET = "002815bbc5aab4b54b09f5a02ec4cf4f";

    private AnalyticsServer server;
    private OGN ogn;
    private ConnectivityManager connectivity;
    private NetworkInfo network;

    @Before
    public void startAnalytics() throws Exception {
        server = new AnalyticsServer(0);
        Bundle metaData = new Bundle();
        metaData.putString("ogn.baseUrl", server.url());
        Context game = GameHost.startGame(metaData).get();
        // The test further down expects this operator code to arrive split into MCC "310" and MNC
        // "26".
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("31026");
        connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original NetworkInfo is kept so that setOnline(true) can put the same connected
        // network back after a test has gone offline.
        network = connectivity.getActiveNetworkInfo();
        ogn = OGN.getInstance(game, "com.example.game", SECRET);
        // Waits until no token fetch is running, so each test starts after any refresh that
        // getInstance began.
        GameHost.waitFor(() -> !OGN.tokenRefreshing);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void setOnline(boolean online) {
        // A null active network is what NetworkUtils.isNetworkAvailable reads as offline.
        shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
    }

    /**
     * Opens a new helper on every call; "events" picks the event count, and any other name picks
     * the score count.
     */
    private int queued(String table) {
        ScoreDbHelper helper = new ScoreDbHelper(OGN.getContext());
        return table.equals("events") ? helper.getEventCount(helper.getReadableDatabase())
                : helper.getScoreCount(helper.getReadableDatabase());
    }

    private void waitForAccepted(int count) throws InterruptedException {
        GameHost.waitFor(() -> server.accepted.size() >= count);
    }

    @Test
    public void startKeepsTheGameAndFetchesAToken() {
        // getInstance is expected to keep the application context, not the activity that was
        // passed in.
        assertSame(RuntimeEnvironment.getApplication(), OGN.getContext());
        assertEquals(SECRET, OGN.getSecretKey());
        assertEquals(server.url(), SettingsStore.getInstance().getOgnBaseUrl());
        // A non-empty token shows that the Retry started by getInstance stored one.
        assertFalse(SettingsStore.getInstance().getAccessToken().isEmpty());
    }

    @Test
    public void eventGoesOutSignedWithTheDeviceValues() throws Exception {
        ogn.sendEvent(Event.PLAY_BEGAN);
        waitForAccepted(1);

        Map<String, String> sent = server.accepted.get(0);
        assertEquals("PLAY_BEGAN", sent.get("Event"));
        assertEquals("com.example.game", sent.get("AppId"));
        assertEquals("310", sent.get("MCC"));
        assertEquals("26", sent.get("MNC"));
        assertEquals(SettingsStore.getInstance().getEcid(), sent.get("Ecid"));
        // Rebuilds the signed pairs from what arrived, leaving out AuthString, and signs them with
        // the same secret. The map's order does not matter, because the signer test expects
        // signParams to sort the names itself.
        List<NameValuePair> signed = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> pair : sent.entrySet()) {
            if (!pair.getKey().equals("AuthString")) {
                signed.add(new BasicNameValuePair(pair.getKey(), pair.getValue()));
            }
        }
        assertEquals(RequestSigner.signParams(SECRET, signed), sent.get("AuthString"));
    }

    @Test
    public void queuedEventGoesOutAsItselfWithItsTimestampThenIsDeleted() throws Exception {
        // Offline, the event is expected to land in the events table instead of being posted.
        setOnline(false);
        ogn.sendEvent(Event.PLAY_BEGAN);
        GameHost.waitFor(() -> queued("events") == 1);
        ScoreDbHelper helper = new ScoreDbHelper(OGN.getContext());
        // The stored timestamp is read back so the later resend can be checked to carry the
        // original time, not the time it was resent.
        String storedTimestamp = helper.getEvents(helper.getReadableDatabase()).get(0).getTimestamp();

        setOnline(true);
        // Sending while online is expected to flush the queued event first, so the server sees
        // PLAY_BEGAN before PLAY_ENDED.
        ogn.sendEvent(Event.PLAY_ENDED);
        waitForAccepted(2);

        assertEquals("PLAY_BEGAN", server.accepted.get(0).get("Event"));
        assertEquals(storedTimestamp, server.accepted.get(0).get("Timestamp"));
        assertEquals("PLAY_ENDED", server.accepted.get(1).get("Event"));
        assertNotEquals(storedTimestamp, server.accepted.get(1).get("Timestamp"));
        // The row is deleted on the worker after the accepted reply, so the test waits for the
        // deletion instead of asserting it at once.
        GameHost.waitFor(() -> queued("events") == 0);
    }

    @Test
    public void queuedEventStaysOnANetworkError() throws Exception {
        setOnline(false);
        ogn.sendEvent(Event.PLAY_BEGAN);
        GameHost.waitFor(() -> queued("events") == 1);

        // With the server stopped, the posts fail; RequestSender logs each failure under "OGNSDK",
        // and that log count tells the test when they have been handled.
        server.stop();
        setOnline(true);
        ogn.sendEvent(Event.PLAY_ENDED);
        GameHost.waitFor(() -> ShadowLog.getLogsForTag("OGNSDK").size() >= 2);

        assertEquals(1, queued("events"));
    }

    @Test
    public void csUtilsSendsKnownNamesOnly() throws Exception {
        // An unknown name is expected to send nothing. The sleep after the first acceptance gives
        // a stray second request time to arrive before the count is checked.
        CsUtils.sendEvent(ogn, "NO_SUCH_EVENT");
        CsUtils.sendEvent(ogn, CsUtils.PLAY_BEGAN);
        waitForAccepted(1);
        Thread.sleep(200);

        assertEquals(1, server.accepted.size());
        assertEquals("PLAY_BEGAN", server.accepted.get(0).get("Event"));
    }

    @Test
    public void scoreGoesOutWithLevelOrEmptyLevel() throws Exception {
        Score withLevel = new Score(42L, "stage");
        ScoreReporter reporter = new ScoreReporter(withLevel, 3, true);
        reporter.send(withLevel, 3, true, reporter, "1700000000000");
        waitForAccepted(1);
        Score plain = new Score(7L, "stage");
        ScoreReporter plainReporter = new ScoreReporter(plain);
        plainReporter.send(plain, plainReporter, "1700000000001");
        waitForAccepted(2);

        Map<String, String> first = server.accepted.get(0);
        assertEquals("42", first.get("Score"));
        assertEquals("stage", first.get("Label"));
        assertEquals("3", first.get("Level"));
        assertEquals("true", first.get("LevelCleared"));
        assertEquals("7", server.accepted.get(1).get("Score"));
        // A score sent without a level is expected to carry Level and LevelCleared as empty
        // strings rather than leaving them out.
        assertEquals("", server.accepted.get(1).get("Level"));
        assertEquals("", server.accepted.get(1).get("LevelCleared"));
    }

    @Test
    public void queuedScoreGoesOutFirstWithItsTimestampThenIsDeleted() throws Exception {
        setOnline(false);
        Score offline = new Score(5L, "stage");
        ScoreReporter offlineReporter = new ScoreReporter(offline, 2, false);
        // The count is asserted without waiting, so queueing an offline score is expected to
        // happen within send itself.
        offlineReporter.send(offline, 2, false, offlineReporter, "1000");
        assertEquals(1, queued("scores"));

        setOnline(true);
        Score online = new Score(9L, "stage");
        ScoreReporter onlineReporter = new ScoreReporter(online);
        // The queued score should reach the server before the new one and keep its own timestamp,
        // "1000".
        onlineReporter.send(online, onlineReporter, "2000");
        waitForAccepted(2);

        assertEquals("5", server.accepted.get(0).get("Score"));
        assertEquals("1000", server.accepted.get(0).get("Timestamp"));
        assertEquals("2", server.accepted.get(0).get("Level"));
        assertEquals("9", server.accepted.get(1).get("Score"));
        GameHost.waitFor(() -> queued("scores") == 0);
    }

    @Test
    public void unknownTokenOnAnEventIsRefreshedAndTheEventResent() throws Exception {
        // The server never issued this token. The event is expected to arrive once, carrying
        // whatever token is stored after the refresh.
        SettingsStore.getInstance().setAccessToken("never-issued");
        ogn.sendEvent(Event.GAME_EXITED);
        waitForAccepted(1);

        assertEquals("GAME_EXITED", server.accepted.get(0).get("Event"));
        assertFalse(server.accepted.get(0).get("Timestamp").isEmpty());
        assertEquals(SettingsStore.getInstance().getAccessToken(), server.accepted.get(0).get("AccessToken"));
    }

    @Test
    public void olderTokenOnAScoreIsRefreshedAndTheScoreResent() throws Exception {
        String older = SettingsStore.getInstance().getAccessToken();
        // run() is called directly, so the refresh finishes on the test thread and a newer token
        // exists before the older one is stored again.
        new Retry().run();
        SettingsStore.getInstance().setAccessToken(older);

        Score score = new Score(11L, "stage");
        ScoreReporter reporter = new ScoreReporter(score, 4, true);
        reporter.send(score, 4, true, reporter, "1700000000000");
        waitForAccepted(1);

        assertEquals("11", server.accepted.get(0).get("Score"));
        assertEquals("4", server.accepted.get(0).get("Level"));
        String token = SettingsStore.getInstance().getAccessToken();
        assertEquals(token, server.accepted.get(0).get("AccessToken"));
        assertNotEquals(older, token);
    }

    @Test
    public void ecidIsKeptOnExternalStorageOrInPreferences() throws Exception {
        String inPreferences = SettingsStore.getInstance().getEcid();
        // With external storage not mounted, the ecid is expected to come from preferences under
        // "user-ecid" and to be 10 characters long, and it should stay the same from one call to
        // the next.
        assertEquals(10, inPreferences.length());
        assertEquals(inPreferences, SettingsStore.getInstance().getEcid());
        assertEquals(inPreferences, SettingsStore.getInstance().getValue("user-ecid", ""));

        // Once storage is mounted, the ecid that getEcid returns is expected to be written to the
        // file ogn/ecid on external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String onStorage = SettingsStore.getInstance().getEcid();
        File file = new File(Environment.getExternalStorageDirectory() + "/ogn", "ecid");
        assertEquals(onStorage, new String(Files.readAllBytes(file.toPath())));
        assertEquals(onStorage, SettingsStore.getInstance().getEcid());
    }

    @Test
    public void settingsKeepStoredValuesForEmptyOnesAndOpxAsHttps() {
        SettingsStore settings = SettingsStore.getInstance();
        // Empty values are expected to leave the stored site id and base URL in place, and an
        // "http" opx URL is expected to come back as "https".
        settings.setSiteId("site-1");
        settings.setSiteId("");
        settings.setOgnBaseUrl("");
        settings.setOpxBaseUrl("http://opx.example");

        assertEquals("site-1", settings.getSiteId());
        assertEquals(server.url(), settings.getOgnBaseUrl());
        assertEquals("https://opx.example", settings.getOpxBaseUrl());
    }
}
