package com.sylavik.jar.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sylavik.HassApp;
import com.sylavik.miracast.utils.CommonFunKt;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class SystemInfo {
    private static final String APK_SCHEME = "apk://";

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Starts the launcher activity of the package named in "apk://<package>". Returns false when
     * the package has none.
     */
    public static boolean launchApk(Context context, String uri) {
        String pkg = uri.startsWith(APK_SCHEME) ? uri.substring(APK_SCHEME.length()) : uri;
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null)
            return false;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Cloud calls are made only while a network is up.
     */
    public static boolean netApiCheck() {
        return isNetworkConnected(HassApp.getContext());
    }

    /**
     * MAC of wlan0 or eth0 as "AA:BB:CC:DD:EE:FF".
     */
    public static String getLocalMacAddr() {
        return CommonFunKt.getLocalMacAddress();
    }

    public static String getLocalMac() {
        return getLocalMacAddr();
    }

    /**
     * First non-loopback address of the wanted family (IPv6 without its zone); "" when there is
     * none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (addr.isLoopbackAddress() || (addr instanceof Inet4Address) != useIPv4)
                        continue;
                    String ip = addr.getHostAddress();
                    int zone = ip.indexOf('%');
                    return zone < 0 ? ip : ip.substring(0, zone);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
