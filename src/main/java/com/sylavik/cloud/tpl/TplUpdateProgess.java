/*
 * Callback receiving an integer template-update progress value.
 */
package com.sylavik.cloud.tpl;

/**更新进度接口
 */
public interface TplUpdateProgess {
	public void onTplUpdateProgress(int progress);
}
