package com.opera.ognsdk.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

public class RequestSignerTest {

    /**
     * Expected value from Python: hmac.new(bytes.fromhex(key), canonical.encode(), sha1), where
     * canonical is "accesstokentok1appidgameappeventplay_beganlevelunspecifiedtimestamp1700000000000":
     * names sorted without case, the blank Level as "unspecified", all lower-cased, and the key's
     * leading zero byte kept.
     */
    @Test
    public void signsSortedLowerCasedPairsWithTheHexDecodedKey() {
        assertEquals("2879d55eb8b1ab72e96f67be8d7b69573bebc846", sign());
    }

    /**
     * A device set to Turkish lower-cases the I of "AppId" to a dotless i; the signature must not
     * change with it.
     */
    @Test
    public void signatureDoesNotDependOnTheDeviceLanguage() {
        Locale deviceLocale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals("2879d55eb8b1ab72e96f67be8d7b69573bebc846", sign());
        } finally {
            Locale.setDefault(deviceLocale);
        }
    }

    private static String sign() {
        return RequestSigner.signParams("00a1b2c3d4e5f60718293a4b5c6d7e8f", Arrays.<NameValuePair>asList(
                new BasicNameValuePair("Timestamp", "1700000000000"),
                new BasicNameValuePair("Level", ""),
                new BasicNameValuePair("AccessToken", "tok1"),
                new BasicNameValuePair("Event", "PLAY_BEGAN"),
                new BasicNameValuePair("AppId", "GameApp")));
    }
}
