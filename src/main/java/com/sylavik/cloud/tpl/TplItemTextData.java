/*
 * Text content plus its style: font, colour string and its parsed value color_8, position string
 * and its parsed pos_x and pos_y, and a centring flag. Defaults are empty strings, zero, false and
 * 0xffffffff.
 */
package com.sylavik.cloud.tpl;

public class TplItemTextData{
	public String content="";
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public int font_size=0;
	public String font_type="";
	public String color="";
	public String position="";
	public int pos_x=0;
	public int pos_y=0;
	public int color_8=0xffffffff;
	public boolean center_show=false;
}
