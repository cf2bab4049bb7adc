/*
 * A process-wide static holder for the application context, device info, local IP address, host
 * name and address, and a random code, with plain getters and setters. setContext must run first:
 * it creates the DeviceInfo that updateDevInfo and setDevStatus write into. setDevStatus also
 * sends a device-update broadcast through the stored context.
 */
package com.sylavik.metotv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.sylavik.metotv.bean.DeviceInfo;
import com.sylavik.metotv.device.DeviceUpdateBrocastFactory;
import com.orhanobut.logger.Logger;

import java.net.InetAddress;

public class GlobalProxy {
    //ApplicationContext
    @SuppressLint("StaticFieldLeak")
    private static Context sApplicationContext;
    private static InetAddress inetAddress;
    private static String sRandomCode;

    private static String hostName;
    private static String hostAddress;

    //设备信息
    private static DeviceInfo sDeviceInfo;

    public static Context getContext() {
        if (sApplicationContext == null) {
            // Only logs an error when the context is unset; callers still receive null.
            Logger.e("请初始化Context");
        }
        return sApplicationContext;
    }

    public static void setContext(Context applicationContext) {
        sApplicationContext = applicationContext;
        // Each call replaces the DeviceInfo, discarding any name, uuid or status set before.
        sDeviceInfo = new DeviceInfo();
    }

    public static void updateDevInfo(String dev_name, String dev_uuid) {
        sDeviceInfo.dev_name = dev_name;
        sDeviceInfo.uuid = dev_uuid;
    }

    public static void setDevStatus(boolean status) {
        sDeviceInfo.status = status;

        // The broadcast goes after the status write, so receivers that read getDevInfo see the new
        // value.
        DeviceUpdateBrocastFactory.sendDevUpdateBrocast(sApplicationContext);
    }

    public static DeviceInfo getDevInfo() {
        return sDeviceInfo;
    }

    public static InetAddress getLocalIpAddress() {
        return inetAddress;
    }

    public static void setLocalIpAddress(InetAddress inetAddress) {
        GlobalProxy.inetAddress = inetAddress;
    }

    public static String getDefaultDeviceName(Context context)
    {
        String deviceName = "MetoTV";
        try {
            PackageManager packageManager = context.getPackageManager();
            // Reads the DEVICE_NAME meta-data entry from this app's manifest; "MetoTV" is kept
            // only when the package lookup throws.
            ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            deviceName = appInfo.metaData.getString("DEVICE_NAME");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return deviceName;
    }

    public static String getHostName() {
        return hostName;
    }

    public static void setHostName(String hostName) {
        GlobalProxy.hostName = hostName;
    }

    public static String getHostAddress() {
        return hostAddress;
    }

    public static void setHostAddress(String hostAddress) {
        GlobalProxy.hostAddress = hostAddress;
    }

    public static String getRandomCode() {
        return sRandomCode;
    }

    public static void setRandomCode(String randomCode) {
        GlobalProxy.sRandomCode = randomCode;
    }
}
