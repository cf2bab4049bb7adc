/*
 * Background task that refreshes template items. doInBackground starts a local HttpServer on the
 * app's HTTP port and publishes its address, waits three seconds, then updates either from the
 * cloud after logging in or from a USB path when the usbpath parameter is set. It then unbinds the
 * update service and returns false; onPostExecute stops the server afterwards. A listener set
 * before execute is handed to the CloudClient update call.
 */
package com.sylavik.cloud.tpl;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.sylavik.HassApp;
import com.sylavik.HttpServer;
import com.sylavik.cloud.CloudClient;
import com.sylavik.cloud.LoginInfo;
import com.sylavik.jar.utils.LOG;
import com.sylavik.jar.utils.SystemInfo;

/**模板元素更新任务
 */
public class TplUpdateTask extends AsyncTask<String, String, Boolean> {
	private TplUpdateProgressListener tplUpdateProgressListener;
	private String mHtml;
	private HttpServer mHttpServer=null;
	private int failTimes = 0; // prevent from recursively calling create tpl server
	
	
	
	public void setTplUpdateProgressListener(
			TplUpdateProgressListener tplUpdateProgressListener) {
		this.tplUpdateProgressListener = tplUpdateProgressListener;
	}

	protected Boolean createTplHttpServer(){
		
		int port = HassApp.getHttpPort();
		LOG.D("########################TplUpdateService listen on port : "+port);
		mHttpServer = new HttpServer(port);
		try {
			failTimes++;
			mHttpServer.start();
		} catch (Exception e) {
			e.printStackTrace();
			try{
				LOG.D("TplUpdateService sleep for initialize...");
				Thread.sleep(3000);
				if (failTimes <= 3) {
					createTplHttpServer();
					return false;
				}
			} catch(Exception ex){}
			return false;
		}
		HassApp.getInstance().setTplHttpUri("http://" + SystemInfo.getIPAddress(true) + ":" + mHttpServer.getListeningPort());
		return true;
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		
		LOG.D("########################TplUpdateService start.......................");
		
		createTplHttpServer();
		
		// Waits 3 seconds between the server start and the update, whether or not the server
		// started.
		try{Thread.sleep(3000);}catch(Exception ex){}
		
		update();
		
		// Unbinds the update service here; the HTTP server is stopped later in onPostExecute.
		HassApp.getInstance().unbindTplUpdateService();
		
		LOG.D("########################TplUpdateService end         !!!!!!!!!!!!!!!!");
		return false;
	}
	
	 protected void onPostExecute(Boolean result) {
		 if (mHttpServer != null)
			 mHttpServer.stop();
		 super.onPostExecute(result);
	 }
	 protected void onPreExecute() {
		 super.onPreExecute();
	    }

	    protected void onProgressUpdate(String... values) {
	    	String progress = values[0];
	        super.onProgressUpdate(values);
	    }

	private void update(){
		// An empty usbpath parameter selects the cloud source; any other value selects USB.
		if(TextUtils.isEmpty(HassApp.getParam("usbpath"))){
			LOG.D("=======网络更新模板元素======");
			HassApp.getInstance();
			String uuid = HassApp.getParam("uuid");
			int count=0;
			
			do{
				// An empty uuid is re-read, followed by a 1-second sleep, and uses up one pass; if
				// it is still empty after three checks the method returns without updating.
				if (uuid == null || uuid.length() == 0){
					uuid =HassApp.getParam("uuid");
					try{Thread.sleep(1000);}catch(Exception ex){}
					LOG.E("hassjar uuid is empty!");
					continue;
				}
				
				CloudClient client = new CloudClient(HassApp.getParam("server"), uuid);
				HassApp.getInstance().mClient = client;
				// On failure each pass of the loop below retries login, sleeps 10 seconds and
				// counts one attempt, returning once count reaches 3 with no login. Example:
				// starting at count 0 with every attempt failing, login runs four times before the
				// return.
				LoginInfo res = client.login();
				
				// login retries share the attempt counter with the uuid wait above
				while(res == null || !res.isLogin()){
					if (res == null || !res.isLogin()){
						LOG.E("login fail!"+count);
						res = client.login();
					}
					
					try{Thread.sleep(10000);}catch(Exception ex){}
					
					count++;
					if (count >= 3 && (res == null || !res.isLogin()))
						return;
				}
				
						// After a successful login the update runs once and the method returns, so
						// the do-while does not repeat after a login.
						boolean updated=client.updateTpl(tplUpdateProgressListener);
						LOG.D("updated:"+String.valueOf(updated));
						LOG.D("---------------------退出模板更新任务！");
						return ;
			} while (++count < 3);
		}
		else{
			// USB path: no login is attempted; the update runs once and usbpath is then cleared,
			// so the next run takes the cloud path.
			LOG.D("=======USB更新======usbpath:"+HassApp.getParam("usbpath"));
			HassApp.getInstance();
			String uuid = HassApp.getParam("uuid");
			CloudClient client = new CloudClient(HassApp.getParam("server"), uuid);
			HassApp.getInstance().mClient = client;
			boolean updated=client.USB_updateTpl(tplUpdateProgressListener);
			LOG.D("updated:" + String.valueOf(updated));
			HassApp.saveParam("usbpath", "");
			LOG.D("---------------------退出模板更新任务！");
		}
		return;
	}	
}
