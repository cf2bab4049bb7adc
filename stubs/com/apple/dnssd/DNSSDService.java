/*
 * Stand-in for Apple's DNS-SD Java API (com.apple.dnssd), handing on to jmdns: a running operation.
 */
package com.apple.dnssd;

public interface DNSSDService {
    void stop();
}
