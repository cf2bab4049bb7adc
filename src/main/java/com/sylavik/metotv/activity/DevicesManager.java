/*
 * Publishes a local DLNA media renderer by binding to the Cling UPnP service and adding a
 * MetoMediaRenderer device to its registry once the service connects. Callers set the friend name,
 * the UUID and optionally a DLNAEngineListener, then call startDLNAEngine. The connection callback
 * reads those fields at that moment, stores the service both here and in
 * RenderApplication.upnpService, and reports the new device to the listener. release drops the
 * listener and unbinds.
 */
package com.sylavik.metotv.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.sylavik.dlna.bean.dmp.DeviceItem;
import com.sylavik.dlna.dmr.MetoMediaRenderer;
import com.sylavik.metotv.RenderApplication;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;

public class DevicesManager {
	
	private final static String TAG = DevicesManager.class.getSimpleName();
	private AndroidUpnpService upnpService;
	private String mRenderFriendName; // 发布名称
	private String mUUID; // 发布UUID
	private Context mContext; // 运行环境
	private DLNAEngineListener dlnaEngineListener;
	
	public DevicesManager(Context context){		
		this.mContext = context;
	}
	
	public String getRenderFriendName() {
		return mRenderFriendName;
	}

	public void setRenderFriendName(String mRenderFriendName) {
		this.mRenderFriendName = mRenderFriendName;
	}

	public DLNAEngineListener getDlnaEngineListener() {
		return dlnaEngineListener;
	}

	public void setDlnaEngineListener(DLNAEngineListener dlnaEngineListener) {
		this.dlnaEngineListener = dlnaEngineListener;
	}

	public String getUUID() {
		return mUUID;
	}

	public void setUUID(String mUUID) {
		this.mUUID = mUUID;
	}

	/**
	 * The listener is cleared first, so no callback reaches it during or after the unbind.
	 */
	public void release(){
		setDlnaEngineListener(null);
		stopDLNAEngine();
	}
	
	public void startDLNAEngine(){			
		if(mContext!=null){
			Intent upnpServiceIntent = new Intent(mContext,AndroidUpnpServiceImpl.class);
			// The service is bound through the application context so the binding is not tied to
			// one activity; stopDLNAEngine unbinds through that same context.
			mContext.getApplicationContext().bindService(upnpServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);				
		}
		
	}
	
	public void stopDLNAEngine(){
		if(mContext!=null){
			mContext.getApplicationContext().unbindService(serviceConnection);
		}				
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			upnpService = (AndroidUpnpService) service;
			RenderApplication.upnpService = upnpService;
							
			Log.v(TAG, "Connected to UPnP Service");			
	
			// Publish the local renderer device
			MetoMediaRenderer mediaRenderer = new MetoMediaRenderer(2,mContext,getRenderFriendName(), getUUID());
		
			// The renderer just built reads the friend name and UUID at connect time, so they must
			// be set before binding completes. Its device is registered here and then wrapped for
			// the listener.
			upnpService.getRegistry().addDevice(mediaRenderer.getDevice());
	
			
			DeviceItem displayItem = new DeviceItem(mediaRenderer.getDevice());
			
			if(dlnaEngineListener!=null)
				dlnaEngineListener.onConnected(displayItem);
	
			
		}
	
		// Clears the local service reference and tells the listener, if one is set.
		public void onServiceDisconnected(ComponentName className) {
			upnpService = null;
			if(dlnaEngineListener!=null)
				dlnaEngineListener.disConnected();
		}
	};
	
	public interface DLNAEngineListener{		
		public void onConnected(DeviceItem displayItem);
		public void disConnected();
	}

}
