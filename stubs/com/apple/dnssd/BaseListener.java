/*
 * Stand-in for Apple's DNS-SD Java API (com.apple.dnssd), handing on to jmdns: failure callback.
 */
package com.apple.dnssd;

public interface BaseListener {
    void operationFailed(DNSSDService service, int errorCode);
}
