/*
 * Runs a HassWeather fetch on AsyncTask's thread pool and passes the result to a listener held
 * through a weak reference. start launches a new task each time. The background step builds a
 * HassWeather and refetches when ClientInfo gives a non-empty weather value. It then publishes the
 * object so that onProgressUpdate hands it to the listener on the main thread.
 */
package com.sylavik.jar.net;

import android.os.AsyncTask;

import com.sylavik.cloud.ClientInfo;
import com.sylavik.cloud.CloudClient;
import com.sylavik.jar.utils.LOG;

import java.lang.ref.WeakReference;

public class HassWeatherClient {
	/**
	 * A weak reference lets the listener be garbage-collected; once it is, updates are dropped.
	 */
	public WeakReference<HassWeatherNotify> mWeatherListener;
	public void setUpdateNotify(HassWeatherNotify listener){
		mWeatherListener = new WeakReference<HassWeatherNotify>(listener);
	}
	
	public void start(){
		// THREAD_POOL_EXECUTOR lets tasks from repeated start calls run in parallel.
		new WeatherTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
	}
	
	class WeatherTask extends AsyncTask<String, HassWeather, Boolean>
	{
		private String txtWeather;
	
		@Override
		protected Boolean doInBackground(String... params) {
			getWeather();
			return false;
		}
		
		private void getWeather(){

			ClientInfo info = CloudClient.getClientInfo();

			// The constructor already fetches from the server, so setZoneID below starts a second
			// full fetch.
			HassWeather w = new HassWeather();
			if ( info!= null ){
				if ( info.getWeather().length()>0 ){
					String zoneID = info.getWeather() ;
					LOG.D("weather zoneid="+zoneID);
					w.setZoneID(zoneID);
				}
			}
			// The result goes through publishProgress, because onProgressUpdate runs on the main
			// thread.
			publishProgress(w);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	
		@Override
		protected void onProgressUpdate(HassWeather... values) {
			HassWeather w = values[0];
			// 监听者可能未设置或已被回收
			HassWeatherNotify listener = mWeatherListener != null ? mWeatherListener.get() : null;
			if ( listener != null ){
				listener.onWeatherUpdate(w);
			}
			super.onProgressUpdate(values);
		}
		
  }
}
