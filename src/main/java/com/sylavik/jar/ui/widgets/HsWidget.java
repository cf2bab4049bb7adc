/*
 * Base for the screen widgets: an AbsoluteLayout that inflates a layout resource into itself, then
 * on display sizes and places its first child from screen percentages and adds itself to the
 * parent view group. Subclasses must call render before display, because display reads child 0.
 */
package com.sylavik.jar.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.sylavik.jar.utils.DisplayUtil;

public class HsWidget extends AbsoluteLayout {
	
	protected boolean mDebug = false;
	Context mCtx;
	ViewGroup mVparent; 
	
	
	public HsWidget(Context ctx,  ViewGroup parentView) {
		super(ctx);
		mCtx=ctx;
		mVparent = parentView;
		
	}
	
	protected void render(int layoutId) {
		LayoutInflater.from(mCtx).inflate(layoutId, HsWidget.this);
	}

	public void display(int xPoint, int yPoint, int widthPercent,
			int heightPercent) {

		LayoutParams lp = (LayoutParams) getChildAt(0).getLayoutParams();
		lp.width = DisplayUtil.pct2px_w(widthPercent);
		lp.height = DisplayUtil.pct2px_h(heightPercent);
		lp.x = DisplayUtil.pct2px_w(xPoint);
		lp.y = DisplayUtil.pct2px_h(yPoint);
		getChildAt(0).setLayoutParams(lp);
		// Index 0 puts the widget first among the parent's children, so it is drawn beneath those
		// added later.
		mVparent.addView(HsWidget.this, 0);
		if (mDebug) {
			getChildAt(0).setBackgroundColor(Color.parseColor("#dddddd"));
		}
	}
	
	public void setDebug(boolean debug) {
		mDebug=debug;
	}

}
