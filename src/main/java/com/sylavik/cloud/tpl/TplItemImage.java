/*
 * Image template item whose data list gets one empty entry at construction, so data.get(0) is
 * present for TplManager to fill and read.
 */
package com.sylavik.cloud.tpl;

import java.util.ArrayList;
import java.util.List;

public class TplItemImage extends TplItem{
	public List<TplItemImageData> data=new ArrayList<TplItemImageData>();
	public TplItemImage(){
		TplItemImageData ti=new TplItemImageData();
		data.add(ti);
	}
}
