/*
 * Provides screen metrics and conversions between dp, pixels and thousandths of the screen width
 * or height. Each converter first calls init. On first use, init builds a DisplayUtil, whose
 * constructor fills the static density fields, and then reads the display size into the static
 * width and height fields. All of this state is static and shared, so the first call does the
 * lookup and later calls reuse the cached values.
 */
package com.sylavik.jar.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.sylavik.HassApp;

/**
 * 获取手机分辨率信息以及与dpi转换的方法
 * 
 */
public class DisplayUtil {

	private static final String TAG = "DisplayUtil";
	/**
	 * Set by getAndroiodScreenProperty and 0 until it runs; init runs it before any converter
	 * reads these.
	 */
	private static int 	mWidthPixels	= 0;
	private static int 	mHeightPixels	= 0;
	
	public static  void getAndroiodScreenProperty() {
		WindowManager wm = (WindowManager) HassApp.getContext().getSystemService(Context.WINDOW_SERVICE);

		DisplayMetrics dm = new DisplayMetrics();
		// getMetrics fills dm with the default display's current pixel size and density.
		wm.getDefaultDisplay().getMetrics(dm);

		// 屏幕宽度（像素）
		int width = dm.widthPixels;		
		// 屏幕高度（像素）
		int height = dm.heightPixels;
		// 屏幕密度（0.75 / 1.0 / 1.5）
		float density = dm.density;	
		// 屏幕密度DPI（120 / 160 / 240）
		int densityDpi = dm.densityDpi;

		mWidthPixels  = width;
		mHeightPixels = height;
		
		LOG.D("屏幕宽度（像素）：                 " + width);
		LOG.D("屏幕高度（像素）：                 " + height);
		LOG.D("屏幕密度（0.75 / 1.0 / 1.5）：     " + density);
		LOG.D("屏幕密度dpi（120 / 160 / 240）：   " + densityDpi);
		// 屏幕宽度算法:屏幕宽度（像素）/屏幕密度
		LOG.D("屏幕宽度（dp）：                   " + (int) (width / density));
		// 屏幕高度算法:屏幕高度（像素）/屏幕密度
		LOG.D("屏幕高度（dp）：                   " + (int) (height / density));
	}
	
	private static DisplayUtil 		_obj	= null;
	private static DisplayMetrics 	dm;
	private static float            dmDensityDpi = 0;
	
	/**
	 * Pixels per dp, computed as densityDpi over 160 in the constructor.
	 */
	private static float scale = 0;
	

	public static float getDmDensityDpi() {
		init();
		return dmDensityDpi;
	}
	
	/** 像素密度因子 */  
	private static void setDmDensityDpi(float dm) {
		dmDensityDpi = dm;
	}

	/**
	 * 单位dp转换像素px
	 * 
	 * @param dipValue 将要转换的数值
	 */
	public static int dip2px(float dipValue) {
		init();
		// Adding 0.5 before truncating rounds to the nearest pixel: at scale 3.0, 10 dp gives
		// 30.5, which becomes 30 px.
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * 像素px转换单位dp
	 * 
	 * @param pxValue 将要转换的数值
	 */
	public static int px2dip(float pxValue) {
		init();
		// Same rounding: 46 px at scale 3.0 is 15.33, plus 0.5 gives 15 dp.
		return (int) (pxValue / scale + 0.5f);
	}
	
	/**
	 * 像素千分比值转像素值(与屏幕宽度相关)
	 * 
	 * @param pct 像素千分比值
	 */
	public static int 	pct2px_w(int pct) {
		init();
		// Multiplying before dividing keeps integer precision: on a 1080 px wide screen, 500
		// thousandths gives 540 px.
		return mWidthPixels * pct / 1000;
	}
	
	/**
	 * 像素千分比值转像素值(与屏幕高度相关)
	 * 
	 * @param pct 像素千分比值
	 */
	public static int 	pct2px_h(int pct) {
		init();
		return mHeightPixels * pct / 1000;
	}
	
	/**
	 * 像素值转像素千分比值(与屏幕宽度相关)
	 * 
	 * @param px 像素值
	 */
	public static int 	px2pct_w(int px) {
		init();
		// Inverse of pct2px_w: 540 px on a 1080 px wide screen gives 500.
		return px * 1000 / mWidthPixels;
	}
	
	/**
	 * 像素值转像素千分比值(与屏幕高度相关)
	 * 
	 * @param px 像素值
	 */
	public static int 	px2pct_h(int px) {
		init();
		return px * 1000 / mHeightPixels;
	}
	
	private static void init() {
		// _obj only records that setup has run. The constructor sets the density fields before
		// getAndroiodScreenProperty stores the screen size.
		if (_obj == null) {
			_obj = new DisplayUtil(HassApp.getContext());
			
			getAndroiodScreenProperty();
		}
	}

	/**
	 *
	 * 初始化自定义对象型
	 *
	 * @param mContext
	 */
	public DisplayUtil(Context mContext) {
		dm = new DisplayMetrics();
		dm = mContext.getApplicationContext().getResources().getDisplayMetrics();
		setDmDensityDpi(dm.densityDpi);
		// Float division by DENSITY_DEFAULT (160) turns 480 dpi into a scale of 3.0.
		scale = dmDensityDpi / DisplayMetrics.DENSITY_DEFAULT;
		
	}
	
	@Override
	public String toString() {
		init();
		return " dmDensityDpi:" + dmDensityDpi;
	}

}//end of class
