/*
 * Sends a reply to the cloud server as a JSON POST on a new thread. postReply wraps the id and
 * content in an instance and starts a thread on it. run builds the URL from the app's server
 * address, the reply path, the app's uuid and the id, posts the content and logs the response.
 */
package com.sylavik.cloud;

import com.sylavik.HassApp;
import com.sylavik.jar.net.HttpUtils;
import com.sylavik.jar.utils.LOG;

public class CloudHttpClient implements Runnable{

	private String _content=null;
	private String _id=null;
	
	public CloudHttpClient(String id,String content) {
		_id = id;
		_content = content;
	}
	
	public static void postReply(String id,String content){
		CloudHttpClient client = new CloudHttpClient(id,content);
        Thread replyThread=new Thread(client);
        replyThread.start();
	}
	
	@Override
	public void run() {
		
		// With no server configured the thread ends without sending or logging anything.
		String server = HassApp.getServer();
		if (server == null || server.length() == 0)
			return;

		String url = "http://"+HassApp.getServer()+CloudConstant.CLOUDAPI_REPLY_URL;
		
		String resp = HttpUtils.sendPostMessageJson(
				url +		"?uuid=" + HassApp.getUUID()
				+		"&id=" + _id,
				_content
		);
		
		LOG.E("Http Reply:"+resp);
		
	}

}
