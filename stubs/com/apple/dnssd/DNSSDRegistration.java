/*
 * Stand-in for Apple's DNS-SD Java API (com.apple.dnssd), handing on to jmdns: a service registration.
 */
package com.apple.dnssd;

public interface DNSSDRegistration extends DNSSDService {
}
