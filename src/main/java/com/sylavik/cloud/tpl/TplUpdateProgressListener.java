/*
 * Listener for integer progress, which TplUpdateTask passes to the CloudClient update call.
 */
package com.sylavik.cloud.tpl;

public interface TplUpdateProgressListener {
	public void onProgress(int progress);
}
