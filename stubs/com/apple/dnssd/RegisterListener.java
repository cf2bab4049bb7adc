/*
 * Stand-in for Apple's DNS-SD Java API (com.apple.dnssd), handing on to jmdns: registration result.
 */
package com.apple.dnssd;

public interface RegisterListener extends BaseListener {
    void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType, String domain);
}
