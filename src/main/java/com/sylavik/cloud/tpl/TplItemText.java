/*
 * Text template item that creates one text entry in its constructor; getData returns that first
 * entry, which TplManager fills from hass_text.
 */
package com.sylavik.cloud.tpl;

import java.util.ArrayList;
import java.util.List;

public class TplItemText extends TplItem{
	public List<TplItemTextData> data=new ArrayList<TplItemTextData>();
	public TplItemText(){
		TplItemTextData ti=new TplItemTextData();
		data.add(ti);
	}
	public TplItemTextData getData(){
		return this.data.get(0);
		
	}
}
