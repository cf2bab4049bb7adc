package com.sylavik;

import com.apple.dnssd.DNSSD;
import com.sylavik.metotv.RenderApplication;

import java.net.InetAddress;

/**
 * The app as tests run it: exit() is recorded instead of ending the test JVM, and the AirPlay adverts (mDNS) stay
 * on 127.0.0.1.
 */
public class TestApp extends RenderApplication {
    public int exits;

    @Override
    public void onCreate() {
        DNSSD.setBindAddress(InetAddress.getLoopbackAddress());
        super.onCreate();
    }

    @Override
    public void exit() {
        exits++;
    }
}
