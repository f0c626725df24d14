package com.opera.ognsdk.util;

import java.math.BigInteger;

public class HexKeyDecoder {
    // The "10" prefix keeps leading zero bytes of the key; the extra first byte is dropped afterwards.
    public static byte[] toUnsignedBytes(String key) {
        // Example: key "00ff" parses as 0x1000ff, bytes 10 00 ff, and returns 00 ff.
        byte[] tmpBytes = new BigInteger("10" + key, 16).toByteArray();
        byte[] retBytes = new byte[tmpBytes.length - 1];
        for (int i = 0; i < retBytes.length; i++) {
            retBytes[i] = tmpBytes[i + 1];
        }
        return retBytes;
    }
}
