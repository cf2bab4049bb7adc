/*
 * Common fields of one template item as read from a tpl_items row; subclasses add a typed data
 * list.
 */
package com.sylavik.cloud.tpl;

public class TplItem{
	public String name;
	public String appliedtime;
	public int id;
	public String type;
	public String version;
	public String cname;
	public String detail;
	public int apk_id;
	public String language;
}
