/*
 * Computes an HMAC-SHA1 over UTF-8 data with a key given as a hex string, returning either the raw
 * digest bytes or their lowercase hex text.
 */
package com.opera.ognsdk.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public class HmacSha1Signer {
    public static String hmacSha1Hex(String dataToSign, String secretKey) {
        char[] hexChars = null;
        try {
            // Any exception raised while signing is caught here and not rethrown.
            hexChars = Hex.encodeHex(hmacSha1(dataToSign, secretKey));
        } catch (Exception e) {
        }

        return String.valueOf(hexChars);
    }

    public static byte[] hmacSha1(String data, String key)
            throws NoSuchAlgorithmException, InvalidKeyException, IllegalStateException,
            UnsupportedEncodingException {

        // The hex key string is turned into bytes by HexKeyDecoder, which keeps its leading zero
        // bytes.
        SecretKeySpec spec =
                new SecretKeySpec(HexKeyDecoder.toUnsignedBytes(key), "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(spec);
        // The data is signed as UTF-8 bytes, so the result does not depend on the platform default
        // charset.
        return  mac.doFinal(data.getBytes("UTF-8"));
    }


}
