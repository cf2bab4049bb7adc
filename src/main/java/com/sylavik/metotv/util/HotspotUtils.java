/*
 * Lists devices joined to this device's Wi-Fi hotspot by parsing the kernel ARP table, and turns
 * the hotspot on or off through TclHotspotUtils, choosing its API by Android version. One lazily
 * created instance keeps the first Context it is given, and later getInstance calls ignore their
 * argument.
 */
package com.sylavik.metotv.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class HotspotUtils
{
	private static final String TAG = HotspotUtils.class.getName();
	private Context context;
	private static HotspotUtils mInstance;
	
	public static HotspotUtils getInstance(Context context)
	{
		if (mInstance == null)
		{
			synchronized (HotspotUtils.class)
			{
				if (mInstance == null)
				{
					mInstance = new HotspotUtils(context);
				}
			}
		}

		return mInstance;
	}

	private HotspotUtils(Context context)
	{
		this.context = context;
	}
	
	/** 
	 * 获取连接到手机热点上的设备信息
	 * */
	public List<HashMap> getConnectedApInfo()
	{
		// Stays empty if the file cannot be read or no line matches, because exceptions are only
		// printed.
		List<HashMap> ipmaclist = new ArrayList<>();
		BufferedReader br = null;
		try
		{
			String line;
	
			br = new BufferedReader(new FileReader("/proc/net/arp"));
			while ((line = br.readLine()) != null)
			{
				//wlan 和 ap 都试下
				if(line.contains("ap") || line.contains("wlan"))
				{
					//读取每一行的内容，以“+”为匹配，主要用于多个连续空格的合并
					String[] strArr = line.split(" +");
					// /proc/net/arp columns are IP address, hardware type, flags, MAC address,
					// mask and device, so index 5 is the interface name stored as channel.
					if (strArr.length >= 6)
					{
						// strArr[3]定才是 mac地址，也有可能是mac为00:00:00:00
						if (strArr[3].contains(":"))
						{
							String ip = strArr[0];
							String mac = strArr[3];
							String channel = strArr[5];
							// 非热点链接设备，比如 10.0.2.2:xxx:xx:xx:xxxx 这个值不返回
							if (!ip.contains("192.168.43.")) {
								continue;
							}
							HashMap hashMap = new HashMap();
							hashMap.put("ip", ip);
							hashMap.put("address", mac);
							hashMap.put("channel", channel);
							ipmaclist.add(hashMap);

							Log.d(TAG, "getConnectedApInfo()，获取连接到手机热点上的设备信息：" + Arrays.toString(strArr));
						}
					}
				}
			}
			br.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ipmaclist;
	}
	
	// 开启热点
	public void enableAp(String name, String password)
	{
		// Android 8.0 (O) and above use EnableAp, while older releases take the createWifiHot
		// path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			TclHotspotUtils.getInstance(context).EnableAp(name, password);
		}
		else
		{
			// 实例化一个TclHotspotUtils对象
			TclHotspotUtils mTclHotspotUtils = TclHotspotUtils.getInstance(context);
			// 调用createWifiHot方法开启热点
			mTclHotspotUtils.createWifiHot(name, password);
		}
	}
	// 关闭热点
	public void disableAP()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			TclHotspotUtils.getInstance(context).DisableAp();
		}
		else
		{
			// 实例化一个TclHotspotUtils对象
			TclHotspotUtils mTclHotspotUtils = TclHotspotUtils.getInstance(context);
			mTclHotspotUtils.closeWifiHot();
		}
	}
}
