package com.sylavik.metotv.util;

import com.sylavik.miracast.utils.CommonFunKt;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;

/**
 * Address helpers. Not android.net.wifi.WifiManager, which callers name in full.
 */
public class WifiManager {

    /**
     * When set, getLocalIPAddress returns it instead of the detected address (for example
     * 127.0.0.1, so that everything is served on loopback).
     */
    private static volatile InetAddress sFixedAddress;

    public static void setLocalIPAddress(InetAddress address) {
        sFixedAddress = address;
    }

    /**
     * A random locally administered unicast MAC in the form "AA:BB:CC:DD:EE:FF".
     */
    public static String generateRandomMacAddress() {
        byte[] mac = new byte[6];
        new SecureRandom().nextBytes(mac);
        mac[0] = (byte) ((mac[0] & 0xfc) | 0x02);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02X", mac[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * The first non-loopback IPv4 address outside the P2P interfaces, or null.
     */
    public static InetAddress getLocalIPAddress() {
        InetAddress fixed = sFixedAddress;
        return fixed != null ? fixed : CommonFunKt.getLocalInetAddress();
    }

    /**
     * Compares the two addresses under the local interface's prefix length (/24 when it cannot be
     * read).
     */
    public static boolean isSameSubnet(InetAddress gw, InetAddress local) {
        int prefix = 24;
        try {
            NetworkInterface ni = NetworkInterface.getByInetAddress(local);
            if (ni != null) {
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    if (local.equals(ia.getAddress())) {
                        prefix = ia.getNetworkPrefixLength();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] a = gw.getAddress();
        byte[] b = local.getAddress();
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            int bits = Math.min(8, Math.max(0, prefix - i * 8));
            int mask = (0xff << (8 - bits)) & 0xff;
            if ((a[i] & mask) != (b[i] & mask)) {
                return false;
            }
        }
        return true;
    }
}
