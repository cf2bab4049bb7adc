/*
 * Image widget: the constructor inflates the image layout and finds its ImageView, setImage stores
 * a local file path, and display places the widget, then loads that file and shows it scaled to
 * the widget's pixel size. The path must be set before display, since that is when the file is
 * read.
 */
package com.sylavik.jar.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sylavik.jar.R;
import com.sylavik.jar.utils.BitmapUtil;
import com.sylavik.jar.utils.DisplayUtil;

public class HsWidgetImage extends HsWidget {

	private ImageView mImg;
	private LinearLayout mLayout;
	private String mImgFile;

	public HsWidgetImage(Context ctx, ViewGroup parentView) {

		super(ctx, parentView);
		render(R.layout.layout_image_widget);
		mImg = (ImageView) findViewById(R.id.iv_main);
	
	}
	
	public void setImage(String file) {
		mImgFile=file;
	}

	public void display(int xPoint, int yPoint, int widthPercent,
			int heightPercent) {

		super.display(xPoint, yPoint, widthPercent, heightPercent);
		mLayout = (LinearLayout) findViewById(R.id.layout_imageview_main);
		// 把pct转换为px
		int width_px = DisplayUtil.pct2px_w(widthPercent);
		int height_px = DisplayUtil.pct2px_h(heightPercent);

	
		// Width and height come from the same percentage helpers the base class used, so the
		// bitmap matches the container's size.
		Bitmap img = BitmapUtil.getLocalBitmap(mImgFile);
		Bitmap bitmap = BitmapUtil.changeBitmapSize(img, width_px,
				height_px);
		mImg.setImageBitmap(bitmap);


		if ( mDebug) {
			mLayout.setBackgroundColor(Color.parseColor("#FF00FF00"));
		}
		
	}
}
