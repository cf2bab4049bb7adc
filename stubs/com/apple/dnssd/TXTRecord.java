/*
 * Stand-in for Apple's DNS-SD Java API (com.apple.dnssd), handing on to jmdns: the key/value pairs
 * of a service's TXT record, in the order set.
 */
package com.apple.dnssd;

import java.util.LinkedHashMap;
import java.util.Map;

public class TXTRecord {
    final Map<String, String> values = new LinkedHashMap<>();

    public TXTRecord() {
    }

    public void set(String key, String value) {
        values.put(key, value);
    }
}
