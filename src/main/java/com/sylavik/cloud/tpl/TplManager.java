/*
 * Loads the template items of one language from the local config database into a static
 * name-to-item map and answers typed lookups from it. The first getInstance call builds the
 * singleton, whose constructor runs loadTplItems; getText, getTextItem, getPos, getImage and
 * getVideo call getInstance first, so the map is filled on first use. Loading falls back to any
 * language that has rows, builds one text, menu, image, video or plain item per row from its
 * detail table, and flags referenced files that are missing on disk. Afterwards the saved item
 * count is compared with the table to start a one-time TplUpdateTask repair; setLanguage and
 * reload rebuild the map.
 */
package com.sylavik.cloud.tpl;

import android.database.Cursor;
import android.graphics.Point;

import com.sylavik.HassApp;
import com.sylavik.jar.utils.ColorUtil;
import com.sylavik.jar.utils.FileUtil;
import com.sylavik.jar.utils.LOG;
import com.sylavik.jar.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**模板管理器 
 * 定义模板元素
 * 从本地数据查询模板元素属性并封装
 *
 */
public class TplManager {
	/**
	 * Shared by all callers and refilled by loadTplItems; the getters cast entries to the expected
	 * type, so asking getText for the name of an image item throws ClassCastException.
	 */
	public static Map<String,TplItem> mTplItems=new HashMap<String,TplItem>();
	
	private static TplManager _instance=null;
	
	/**
	 * Empty until setLanguage or getLanguage sets it; getLanguage turns empty into CN.
	 */
	private static String _lang = "";
	
	private TplManager(){
		_instance = this;
		loadTplItems();
	}
	
	
	/**
	 * Relies on the singleton already existing: with _instance still null this throws
	 * NullPointerException. The database is reloaded before the map is rebuilt.
	 */
	public static void reload(){
		HassApp.getInstance().reloadDb();
		_instance.loadTplItems();
	}
	
	/**
	 * Creates the singleton on first call; construction fills mTplItems.
	 */
	public static TplManager getInstance(){
		if (_instance == null)
			_instance = new TplManager();
		return _instance;
	}
	
	public static Map<String,TplItem> getTpl(){
		return mTplItems;
	}
	
	public static TplItem getTplItem(String name){
		return mTplItems.get(name);
	}
	
	/**
	 * Returns the first text entry's content, or an empty string for an unknown name.
	 */
	public static String getText(String name){
		 getInstance();
		TplItemText ti=(TplItemText)mTplItems.get(name);
		if(ti!=null){
			return ti.data.get(0).getContent();
		}
		return "";
	}
	
	/**
	 * Same lookup as getText, but returns the whole entry with its parsed pos_x, pos_y and
	 * color_8, or null for an unknown name.
	 */
	public static TplItemTextData  getTextItem(String name){
		getInstance();
		TplItemText ti=(TplItemText)mTplItems.get(name);
		if(ti!=null){
			return ti.data.get(0);
		}
		return null;
	}
	
	/**
	 * Parses "x,y" into a Point, trimming both parts. Example: " 120, 45" gives (120,45). Null
	 * input, no comma, or a part that is not an integer gives (0,0); for a bad part the exception
	 * is printed. Only the first comma splits, so "1,2,3" fails on "2,3" and stays (0,0).
	 */
	public static Point getPos(String str){
		getInstance();
		Point point = new Point();
		point.x = 0;
		point.y= 0;
		if (str == null)return point;
		int index=str.indexOf(",");
		if(index==-1){
			return point;
		}
		String x=str.substring(0,index);
		String y=str.substring(index+1);
		x=x.trim();
		y=y.trim();
		try{
			point.set(Integer.valueOf(x),Integer.valueOf(y));
		}catch(Exception ex){
			ex.printStackTrace();	
		}
		return point;
	}
	
	/**
	 * URL of the first image entry, or null for an unknown name.
	 */
	public static String getImage(String name){
		getInstance();
		TplItemImage ti=(TplItemImage)mTplItems.get(name);
		if(ti!=null){
			return ti.data.get(0).url;
		}
		return null;
	}
	
	/**
	 * URL of the first video entry, or null for an unknown name.
	 */
	public static String getVideo(String name){
		getInstance();
		TplItemVideo ti=(TplItemVideo)mTplItems.get(name);
		if(ti!=null){
			return ti.data.get(0).url;
		}
		return null;
	}
	
	/**
	 * Lists each distinct language in tpl_items; without a database, or on any query failure, the
	 * list is returned empty or partly filled.
	 */
	public ArrayList<String> getLanguages(){
		ArrayList<String> list = new ArrayList<String>();
		try{
			if (HassApp.getDB() == null){
				LOG.E("config db is null!");
				return list;
			}
			
			Cursor c=HassApp.getDB().rawQuery("SELECT DISTINCT(language) FROM tpl_items", null);
			while (c.moveToNext()) { //遍历     
		        list.add(c.getString(0));
		    } 		    
		    c.close();
		} catch (Exception ex){
			
		}
		return list;
	}
	
	/**
	 * Saves the choice under tplLang, then reloads the database and rebuilds the map; returns true
	 * in every case that does not throw.
	 */
	public boolean setLanguage(String language){
		HassApp.saveParam("tplLang", language);
		_lang = language;
		reload();
		return true;
	}
	
	/**
	 * Also stores CN back into _lang when it was empty.
	 */
	public String getLanguage(){
		if (_lang.length() == 0)
			_lang = "CN";
		return _lang;
		
	}
	
	/**
	 * True only for a non-empty path with no file at it; a null or empty path counts as no error.
	 */
	private boolean isErrorTplItemFile(String filename)
	{
		if (filename!= null &&filename.length() > 0){
			return  !FileUtil.isFileExists(filename);
		} 
		return false;
	}
	
	/**
	 * Counts every row of tpl_items across all languages; any failure, including a null database,
	 * yields 0.
	 */
	public int getTplItemCount(){
		int n = 0;
		
		try {
			Cursor c=HassApp.getDB().rawQuery("SELECT count(id) FROM tpl_items WHERE 1", null);
		    if ( c.moveToNext()) { //遍历     
		    	n = c.getInt(0);
		    } 
		    c.close();
		}catch(Exception ex){
		}
		
		return n;
	}
	
	
	
	private void loadTplItems(){
		// Cleared first, so a missing database or a failed query leaves the map empty or partly
		// filled.
		mTplItems.clear();
		
		String language = getLanguage();
		if (language.length() == 0)
			language = "CN";
		boolean tplItemFileError = false;
		try{
			if (HassApp.getDB() == null){
				LOG.E("config db is null!");
				return;
			}
			
			// Example of the fallback below: CN with no rows but EN rows present loads EN for this
			// pass only, since _lang is not changed; an empty table keeps CN and loads nothing.
			Cursor c=HassApp.getDB().rawQuery("SELECT count(id) FROM tpl_items WHERE language=?", new String[]{language});
			int count=0;
		    if ( c.moveToNext()) { //遍历     
		    	count = c.getInt(0);
		    } 
		    c.close();
		    
		    if (count == 0){
		    	c=HassApp.getDB().rawQuery("SELECT language FROM tpl_items WHERE 1 limit 1", null);
				if ( c.moveToNext()) { //遍历     
			    	String lang = c.getString(0);
			    	LOG.E("Language["+language+"] has none items, switch to exist language["+lang+"]");
			    	language = lang;
			    } 
			    c.close();
		    }
		    
			// Each row becomes one item whose details come from hass_text, hass_menutree,
			// hass_image or hass_video, keyed by the row's id.
			c=HassApp.getDB().rawQuery("SELECT * FROM tpl_items WHERE language=?", new String[]{language});
			TplItem ti;
			while (c.moveToNext()) {  
			    String type=c.getString(c.getColumnIndex("type"));
			    String item_id=c.getString(c.getColumnIndex("id"));
			    // Only the first hass_text row is used, and with none the item keeps its defaults.
			    // A null position or colour leaves pos_x, pos_y and color_8 at their defaults.
			    if(type.equals(TplItemType.TEXT.toString())){				//文字	    	
			    	ti = new TplItemText();
			    	Cursor text=HassApp.getDB().rawQuery("SELECT * FROM hass_text WHERE item_id="
			    			+item_id, null);
			    	if(text.moveToNext()){
			    		TplItemTextData tit=((TplItemText)ti).data.get(0);
			    		tit.setContent(text.getString(text.getColumnIndex("content")));
			    		tit.position=text.getString(text.getColumnIndex("position"));
			    		if(tit.position!=null){
				    		Point p=getPos(tit.position);
				    		tit.pos_x=p.x;
				    		tit.pos_y=p.y;
			    		}
			    		tit.color=text.getString(text.getColumnIndex("color"));
			    		if(tit.color!=null){
			    			tit.color_8=ColorUtil.HextoColor(tit.color);
			    		}
			    		tit.font_type=text.getString(text.getColumnIndex("font_type"));
			    		tit.font_size=text.getInt(text.getColumnIndex("font_size"));
			    	}
			    	text.close();
			    }else if(type.equals(TplItemType.MENU.toString())){			//菜单
			    	// Every menu row is added in sortid order. A missing parameter column gives an
			    	// empty parameter, and a non-empty image path with no file on disk marks the
			    	// load as faulty.
			    	ti = new TplItemMenu();
			    	Cursor text=HassApp.getDB()
			    			.rawQuery("SELECT * FROM hass_menutree WHERE item_id="
			    					+item_id+" order by sortid", null);
			    	while(text.moveToNext()){
			    		TplItemMenuData tit=new TplItemMenuData();
			    		tit.name=text.getString(text.getColumnIndex("name"));
			    		tit.uid=text.getInt(text.getColumnIndex("uid"));
			    		tit.pid=text.getInt(text.getColumnIndex("pid"));
			    		tit.sortid=text.getInt(text.getColumnIndex("sortid"));
			    		tit.image=text.getString(text.getColumnIndex("image"));
			    		tit.url=text.getString(text.getColumnIndex("url"));
			    		tit.attach=text.getString(text.getColumnIndex("attach"));
			    		int idx = text.getColumnIndex("parameter");
			    		if (idx != -1)
			    			tit.parameter=text.getString(idx);
			    		else
			    			tit.parameter = "";
			    		tplItemFileError = tplItemFileError | isErrorTplItemFile(tit.image);
			    		((TplItemMenu)ti).data.add(tit);
			    	}
			    	text.close();
			    }else if(type.equals(TplItemType.IMG.toString())){			//图片
			    	// Only the first image row is used; its url is then checked on disk, and a
			    	// null url, as when no row exists, counts as no error.
			    	ti = new TplItemImage();
			    	Cursor text=HassApp.getDB().rawQuery("SELECT * FROM hass_image WHERE item_id="
			    			+item_id, null);
			    	if(text.moveToNext()){
			    		((TplItemImage)ti).data.get(0).name=text.getString(text.getColumnIndex("name"));
			    		((TplItemImage)ti).data.get(0).url=text.getString(text.getColumnIndex("url"));
			    		((TplItemImage)ti).data.get(0).text=text.getString(text.getColumnIndex("text"));
			    	}
			    	tplItemFileError = tplItemFileError | isErrorTplItemFile(((TplItemImage)ti).data.get(0).url);
			    	text.close();
			    }else if(type.equals(TplItemType.VIDEO.toString())){		//视频
			    	ti = new TplItemVideo();
			    	Cursor text=HassApp.getDB().rawQuery("SELECT * FROM hass_video WHERE item_id="
			    									+item_id, null);
			    	if(text.moveToNext()){
			    		((TplItemVideo)ti).data.get(0).name=text.getString(text.getColumnIndex("name"));
			    		((TplItemVideo)ti).data.get(0).url=text.getString(text.getColumnIndex("url"));
			    	}
			    	tplItemFileError = tplItemFileError | isErrorTplItemFile(((TplItemVideo)ti).data.get(0).url);
			    	text.close();
			    }
			    else{
			    	// Types not matched above still get a plain item, so their common fields are
			    	// kept.
			    	ti = new TplItem();
			    }
			    
			    //通用属性
			    ti.name = c.getString(c.getColumnIndex("name"));
			    ti.cname=c.getString(c.getColumnIndex("cname"));
			    ti.detail=c.getString(c.getColumnIndex("detail"));
			    ti.type=c.getString(c.getColumnIndex("type"));
			    ti.version=c.getString(c.getColumnIndex("version"));
			    ti.appliedtime=c.getString(c.getColumnIndex("appliedtime"));
			    // Items are keyed by name, so a later row with the same name replaces an earlier
			    // one.
			    mTplItems.put(ti.name, ti);
			} 	   
			c.close();
			// Setting the saved count to 0 makes it differ from a non-empty table, so
			// tryFixTplItems below starts a repair.
			if (tplItemFileError){
				LOG.E("模板元素文件存在错误，触发重新下载");
				HassApp.saveParam("tpl_items_count", String.valueOf(0));
			}
		} catch(Exception ex){
		} finally{
			// Runs even after the early return for a missing database and after a swallowed
			// exception.
			tryFixTplItems();
		}
	    
	}
	/**
	 * Static, so at most one repair is started for the life of the class, however often the map is
	 * reloaded.
	 */
	private static boolean _fixed = false;
	/**
	 * Compares the saved tpl_items_count with the rows in tpl_items across all languages; on a
	 * mismatch it zeroes tpl_version and starts a TplUpdateTask. Example: saved 12 and table 10
	 * starts a repair, while saved 10 and table 10 does nothing.
	 */
	private void tryFixTplItems(){
		HassApp.getInstance();
		String expected = HassApp.getParam("tpl_items_count");
		Integer count = StringUtil.toInt(expected);
		if (count != getTplItemCount() && !_fixed){
			LOG.D("LocalTplItems:"+String.valueOf(this.getTplItemCount())
					+","+"Should Be:"+expected);
			_fixed=true;
			LOG.E("Templates Tables Error, Try FIX......");
			HassApp.saveParam("tpl_version", "0");
			new TplUpdateTask().execute("");
		}
	}
	
}
