/*
 * Turns the device's Wi-Fi hotspot on and off through hidden WifiManager and ConnectivityManager
 * methods reached by reflection. One shared instance holds the Context and WifiManager.
 * createWifiHot and closeWifiHot call setWifiApEnabled directly. On API 28 and below, EnableAp and
 * DisableAp store an AP configuration and start or stop tethering through ConnectivityManager's
 * internal service; above that they delegate to CommonFunKt. Reflection failures are caught and
 * logged, and none of the methods returns a result to the caller.
 */
package com.sylavik.metotv.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.ResultReceiver;
import android.util.Log;

import com.sylavik.miracast.utils.CommonFunKt;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SecureRandom;

public class TclHotspotUtils {
    private static final String TAG = TclHotspotUtils.class.getName();
    private android.net.wifi.WifiManager wifiManager;
    private Context context;
    private static TclHotspotUtils mInstance;

    /**
     * 单例获取实例
     *
     * @param context 上下文
     * @return 返回实例
     */
    public static TclHotspotUtils getInstance(Context context) {
        // The first Context passed is kept for the lifetime of the instance; Context arguments on
        // later calls are ignored.
        if (mInstance == null) {
            synchronized (TclHotspotUtils.class) {
                if (mInstance == null) {
                    mInstance = new TclHotspotUtils(context);
                }
            }
        }
        return mInstance;
    }


    /**
     * 构造
     *
     * @param context 上下文
     */
    private TclHotspotUtils(Context context) {
        this.context = context;
        // Fetched once here and reused by createWifiHot and closeWifiHot, while EnableAp looks up
        // its own.
        wifiManager = (android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * 创建WiFi热点
     *
     * @param usrAccount    用户名
     * @param usrPwd        密码
     */
    public void createWifiHot(String usrAccount, String usrPwd) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Client Wi-Fi is switched off before the hotspot call and turned back on when starting the
        // hotspot fails.
        boolean wifiWasEnabled = wifiManager.isWifiEnabled();
        if (wifiWasEnabled) {
            wifiManager.setWifiEnabled(false);
        }

        //配置网络信息
        WifiConfiguration netConfig = new WifiConfiguration();
        //wifi名称
        if (usrAccount.isEmpty()) {
            // Both arguments must be non-null; an empty SSID selects the built-in default.
            netConfig.SSID = "wifi投屏热点";
            Log.e(TAG, "默认SSID: wifi投屏热点");
        } else {
            netConfig.SSID = usrAccount;
            Log.e(TAG, "自定义SSID：" + netConfig.SSID);
        }
        //wifi密码
        if (usrPwd.isEmpty()) {
            // No password given: a random one, readable back from the hotspot configuration.
            netConfig.preSharedKey = String.format("%016x", new SecureRandom().nextLong());
            // The %016x form of a long always yields 16 hex digits: small values are zero-padded
            // and negative ones print as their unsigned two's-complement form.
            Log.e(TAG, "默认password: ******");
        } else {
            netConfig.preSharedKey = usrPwd;
            Log.e(TAG, "自定义password：******");
        }

        //是否隐藏热点
        netConfig.hiddenSSID = false;
        netConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        //指定加密算法
        netConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        netConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);//开启WPA-PSK验证
        netConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        netConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        netConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        netConfig.status = WifiConfiguration.Status.ENABLED;

        // setWifiApEnabled is not a public WifiManager method, so it is looked up by name. A
        // missing method raises NoSuchMethodException, caught below, which restores the previous
        // Wi-Fi state just as a false return does.
        try {
            //根据上面的配置文件，调用热点
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            boolean enable = (boolean) method.invoke(wifiManager, netConfig, true);
            if (enable) {
                Log.e(TAG, "creat hotspot success！！！创建热点成功");
                Log.d(TAG, "----------ssid = " + netConfig.SSID);
                Log.d(TAG, "----------paseword = ******");
            } else {
                Log.e(TAG, "creat hotspot failed！！！创建热点失败");
                // Passing the saved flag turns client Wi-Fi back on only if it was on before; when
                // it was off, this call keeps it off.
                wifiManager.setWifiEnabled(wifiWasEnabled);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "this is failed"+e.toString());
            wifiManager.setWifiEnabled(wifiWasEnabled);
        }
    }

    /**
     * 关闭WiFi热点
     */
    public void closeWifiHot() {
        try {
            // Reads the current AP configuration and passes it back with enabled set to false.
            // Each catch logs a distinct suffix 1 to 4 to tell lookup, argument, access and
            // invoked-method failures apart; an exception thrown inside the hidden method arrives
            // as InvocationTargetException.
            Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
            method.setAccessible(true);
            WifiConfiguration config = (WifiConfiguration) method.invoke(wifiManager);
            Method method2 = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            method2.invoke(wifiManager, config, false);
            Log.e(TAG, "关闭热点");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Log.e(TAG, "关闭热点1");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.e(TAG, "关闭热点2");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            Log.e(TAG, "关闭热点3");
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            Log.e(TAG, "关闭热点4");
        }
    }

    /**
     * wifi 热点开启
     *
     * @param ssid
     * @param passwd
     */
    public void EnableAp(String ssid, String passwd) {
        Log.d(TAG, "Enable Wi-Fi AP! ssid[" + ssid + "] pwd[******]");
        // On API 28 and below, stores the AP configuration through setWifiApConfiguration, then
        // reads ConnectivityManager's private mService field and calls its startTethering
        // directly. Above 28 the work goes to CommonFunKt.startAp. The debug logs 00 to 08 mark
        // how far the reflection sequence got before an exception.
        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            try {
                android.net.wifi.WifiManager mWifiManager = (android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                final ConnectivityManager mCm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                WifiConfiguration config = new WifiConfiguration();
                config.SSID = ssid;
                config.preSharedKey = passwd;
                // WPA2_PSK
                config.allowedKeyManagement.set(4);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                Log.d(TAG, "EnableAp: 00");
                if (null != mWifiManager) {
                    Method method = mWifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
                    Log.d(TAG, "EnableAp: 01");
                    method.invoke(mWifiManager, config);
                }
                Log.d(TAG, "EnableAp: 02");
                if (null != mCm) {
                    // The base ResultReceiver with a null Handler does nothing in its default
                    // onReceiveResult, so tethering success is not reported back here.
                    ResultReceiver rr = new ResultReceiver(null);
                    Log.d(TAG, "EnableAp: 03");
                    // mService is a private field, so setAccessible is needed before reading it; a
                    // null service skips tethering without any error.
                    Field field = ConnectivityManager.class.getDeclaredField("mService");
                    Log.d(TAG, "EnableAp: 04");
                    field.setAccessible(true);
                    Object svc = field.get(mCm);
                    Log.d(TAG, "EnableAp: 05");
                    if (null != svc) {
                        Log.d(TAG, "EnableAp: 06");
                        Class<?> tmp;
                        // The service's runtime class is resolved so getDeclaredMethod finds
                        // startTethering declared on that concrete class.
                        tmp = Class.forName(svc.getClass().getName());
                        Log.d(TAG, "EnableAp: 07");
                        // API 26 takes the three-argument startTethering, and every other level up
                        // to 28 uses the four-argument form that adds the calling package name.
                        if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                            Method method2 = tmp.getDeclaredMethod("startTethering", int.class, ResultReceiver.class, boolean.class);
                            method2.invoke(svc, ConnectivityManager.TYPE_MOBILE, rr, false);
                        } else {
                            Method method2 = tmp.getDeclaredMethod("startTethering", int.class, ResultReceiver.class, boolean.class, String.class);
                            method2.invoke(svc, ConnectivityManager.TYPE_MOBILE, rr, false, context.getPackageName());
                        }
                        Log.d(TAG, "EnableAp: 08");
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "EnableAp: Exception");
                e.printStackTrace();
            }
        } else {
            CommonFunKt.startAp(context, ssid, passwd);
        }
    }

    /**
     * wifi 热点关闭
     */
    public void DisableAp() {
        Log.d(TAG, "Disable Wi-Fi AP!");
        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            try {
                final ConnectivityManager mCm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (null != mCm) {
                    Field field;
                    field = ConnectivityManager.class.getDeclaredField("mService");
                    field.setAccessible(true);
                    Object svc = field.get(mCm);
                    if (null != svc) {
                        Class<?> tmp = Class.forName(svc.getClass().getName());
                        // Only the two-argument stopTethering form is looked up, for every API
                        // level up to 28; if it is absent, the NoSuchMethodException is logged
                        // below.
                        Method method = tmp.getDeclaredMethod("stopTethering", int.class, String.class);
                        method.invoke(svc, ConnectivityManager.TYPE_MOBILE, context.getPackageName());
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "DisableAp: Exception");
                e.printStackTrace();
            }
        } else {
            CommonFunKt.stopAp(context);
        }
    }
}
