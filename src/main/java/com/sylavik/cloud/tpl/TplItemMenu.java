/*
 * Menu-tree template item; unlike the other typed items its data list starts empty and gets one
 * entry per menu row.
 */
package com.sylavik.cloud.tpl;

import java.util.ArrayList;
import java.util.List;

public class TplItemMenu extends TplItem{
	public List<TplItemMenuData> data=new ArrayList<TplItemMenuData>();
}
