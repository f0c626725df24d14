/*
 * Signs a list of request parameters by collecting the pairs into a map, canonicalizing that map
 * into one sorted lowercase string, and HMAC-SHA1 signing the string with a hex secret key into a
 * hex digest. Only signParams is public, and the signature covers the canonical string rather than
 * the raw pairs.
 */
package com.opera.ognsdk.util;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;

public class RequestSigner {
    private static String hmacSign(String dataToSign, String secretKey) {
        return HmacSha1Signer.hmacSha1Hex(dataToSign, secretKey);
    }

    private static class CaseInsensitiveComparator implements Comparator<String> {
        public static final CaseInsensitiveComparator INSTANCE = new CaseInsensitiveComparator();

        public int compareIgnoreCase(String s1, String s2) {
            return s1.compareToIgnoreCase(s2);
        }

        @Override
        public int compare(String o1, String o2) {
            return compareIgnoreCase(o1, o2);
        }
    }

    public static String signParams(String secretKey, List<NameValuePair> pairs) {
        Map<String, String> query = new HashMap<String, String>();
        for (NameValuePair pair : pairs) {
            // A repeated name keeps only its last value, so that parameter enters the signature
            // once.
            query.put(pair.getName(), pair.getValue());
        }
        return hmacSign(canonicalize(query), secretKey);
    }

    // Concatenates key/value pairs sorted by key (case-insensitive), blank values as "unspecified", lower-cased.
    private static String canonicalize(Map<String, String> query) {
        // Keys that differ only in case compare equal here and merge into one entry; which name
        // and value survive follows the HashMap iteration order.
        Map<String, String> sorted = new TreeMap<String, String>(
                CaseInsensitiveComparator.INSTANCE
        ) {
            @Override
            public String toString() {
                StringBuilder builder = new StringBuilder();
                for (String key : this.keySet()) {
                    builder.append(key);
                    builder.append(StringUtils.isBlank(this.get(key)) ? "unspecified" : this.get(key));
                }
                return builder.toString();
            }
        };

        sorted.putAll(query);
        // Example: {b="", A="X"} becomes "AXbunspecified", then "axbunspecified".
        return sorted.toString().toLowerCase(Locale.ROOT);
    }
}
