/*
 * Video template item whose data list gets one empty entry at construction, so data.get(0) is
 * present for TplManager to fill and read.
 */
package com.sylavik.cloud.tpl;

import java.util.ArrayList;
import java.util.List;

public class TplItemVideo extends TplItem {
	public List<TplItemVideoData> data=new ArrayList<TplItemVideoData>();
	public TplItemVideo(){
		TplItemVideoData tv =new TplItemVideoData();
		data.add(tv);
	}

}
