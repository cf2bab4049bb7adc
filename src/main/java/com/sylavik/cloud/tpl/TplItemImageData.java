/*
 * Name, url, md5 and caption text of one image; TplManager fills name, url and text.
 */
package com.sylavik.cloud.tpl;

public class TplItemImageData{
	public String name;
	public String url;
	public String md5;
	public String text;
}
