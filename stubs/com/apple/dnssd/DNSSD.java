/*
 * Stand-in for Apple's DNS-SD Java API (com.apple.dnssd): register hands on to jmdns, which
 * announces the service by mDNS. The JmDNS responder binds the address given to setBindAddress
 * (tests give 127.0.0.1); by default jmdns picks the local address. Registrations run in order on
 * one background thread, as Apple's daemon answers through its listener; the responder is closed
 * when its last registration stops.
 */
package com.apple.dnssd;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public abstract class DNSSD {
    /** kDNSServiceErr_Unknown */
    public static final int UNKNOWN = -65537;

    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "dnssd");
        t.setDaemon(true);
        return t;
    });
    private static InetAddress bindAddress;
    private static JmDNS jmdns;
    private static int registrations;

    public static synchronized void setBindAddress(InetAddress address) {
        bindAddress = address;
    }

    public static DNSSDRegistration register(int flags, int ifIndex, String serviceName, String regType,
                                             String domain, String host, int port, TXTRecord txtRecord,
                                             RegisterListener listener) {
        String type = regType + "." + domain;
        ServiceInfo info = ServiceInfo.create(type, serviceName, port, 0, 0, txtRecord.values);
        Registration registration = new Registration(info);
        worker.execute(() -> {
            try {
                responder().registerService(info);
                registrations++;
                registration.registered = true;
                listener.serviceRegistered(registration, 0, info.getName(), regType, domain);
            } catch (IOException e) {
                listener.operationFailed(registration, UNKNOWN);
            }
        });
        return registration;
    }

    // jmdns, responder() and release() are used on the worker thread only.
    private static JmDNS responder() throws IOException {
        if (jmdns == null) jmdns = JmDNS.create(bindAddress());
        return jmdns;
    }

    private static synchronized InetAddress bindAddress() {
        return bindAddress;
    }

    private static void release(ServiceInfo info) throws IOException {
        jmdns.unregisterService(info);
        if (--registrations == 0) {
            jmdns.close();
            jmdns = null;
        }
    }

    private static final class Registration implements DNSSDRegistration {
        private final ServiceInfo info;
        volatile boolean registered;

        Registration(ServiceInfo info) {
            this.info = info;
        }

        @Override
        public void stop() {
            worker.execute(() -> {
                if (!registered) return;
                registered = false;
                try {
                    release(info);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
        }
    }
}
