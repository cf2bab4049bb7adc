/*
 * Callback that receives the HassWeather published by HassWeatherClient.
 */
package com.sylavik.jar.net;

public interface HassWeatherNotify {
	void onWeatherUpdate(HassWeather w);
}
