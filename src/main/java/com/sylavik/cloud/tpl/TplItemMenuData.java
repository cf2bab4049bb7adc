/*
 * One menu-tree row as read from hass_menutree, with uid, pid (0 by default), sortid and display
 * and link fields.
 */
package com.sylavik.cloud.tpl;

public class TplItemMenuData{
	public int uid;
	public int pid=0;//默认为0
	public String name;
	public String url;
	public String image;
	public String md5;
	public String attach;
	public int sortid;
	public String parameter;
}
