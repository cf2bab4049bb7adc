/*
 * Name, url, md5 and play mode of one video; TplManager fills only name and url.
 */
package com.sylavik.cloud.tpl;

public class TplItemVideoData {
	public String name;
	public String url;
	public String md5;
	public int playmode;

}
