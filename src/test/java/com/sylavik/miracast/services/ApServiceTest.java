/*
 * Runs ApService under shadows that refuse the access point configuration and the stopping of
 * tethering with SecurityException, and checks that the service still turns station Wi-Fi off,
 * passes the SSID and key through, and logs each refusal on start and on destroy. A second test
 * checks the configuration connectWifi stores for an open network.
 */
package com.sylavik.miracast.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.sylavik.TestApp;
import com.sylavik.miracast.utils.CommonFunKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiManager;

/** The hotspot for phones without Wi-Fi Direct: this host refuses the hidden platform calls. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, shadows = {ApServiceTest.Tethering.class, ApServiceTest.Ap.class})
public class ApServiceTest {

    /** As for an app without system rights, the access point configuration is refused. */
    @Implements(WifiManager.class)
    public static class Ap extends ShadowWifiManager {
        /**
         * Set before throwing, so the test can read the SSID and key the service tried even though
         * the call fails; it is static and not reset between tests.
         */
        static WifiConfiguration asked;

        @Implementation
        protected boolean setWifiApConfiguration(WifiConfiguration config) {
            asked = config;
            throw new SecurityException("not allowed to change the access point configuration");
        }
    }

    /** Robolectric has no tethering service (its calls would wait for one): none is active, stopping is refused. */
    @Implements(ConnectivityManager.class)
    public static class Tethering extends ShadowConnectivityManager {
        @Implementation
        protected String[] getTetheredIfaces() {
            // An empty list: no interface is tethered.
            return new String[0];
        }

        @Implementation
        protected void stopTethering(int type) {
            throw new SecurityException("tethering is not allowed for this app");
        }
    }

    @Test
    public void hotspotServiceRunsItsPathAndLogsTheRefusal() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        ServiceController<ApService> c = Robolectric.buildService(ApService.class,
                new Intent().putExtra("ssid", "Room101").putExtra("password", "secret123")).create().startCommand(0, 1);
        assertEquals(ApService.CHANNEL_ID, shadowOf(c.get()).getLastForegroundNotification().getChannelId());
        assertFalse("station Wi-Fi goes off before the access point starts", wifi.isWifiEnabled());
        assertEquals("Room101", Ap.asked.SSID);
        assertEquals("secret123", Ap.asked.preSharedKey);
        // The start refusal is logged during startCommand, the stop refusal only on destroy, so
        // the checks follow the lifecycle.
        assertTrue(logged("Start AP got a error"));
        c.destroy();
        assertTrue(logged("Disable Ap on ApService Failed"));
    }

    private static boolean logged(String text) {
        // True if any captured log message contains the text; matching is by substring.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) if (item.msg.contains(text)) return true;
        return false;
    }

    @Test
    public void anOpenNetworkIsJoinedWithoutAKey() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // A null key asks for an open network.
        CommonFunKt.connectWifi(wifi, "Lobby", null);
        WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
        // The SSID is stored wrapped in double quotes.
        assertEquals("\"Lobby\"", joined.SSID);
        assertNull(joined.preSharedKey);
        assertTrue(joined.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertFalse(joined.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
    }
}
