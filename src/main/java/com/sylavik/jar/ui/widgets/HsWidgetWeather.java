/*
 * Weather widget: display splits the area into an icon on the left half and a text column on the
 * right half holding a description and a temperature line, each half the widget's height, then
 * starts a weather client that reports through onWeatherUpdate. setFontColor only takes effect if
 * called before display, where the colour is applied, and onWeatherUpdate relies on the views
 * display looked up.
 */
package com.sylavik.jar.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylavik.jar.R;
import com.sylavik.jar.net.HassWeather;
import com.sylavik.jar.net.HassWeatherClient;
import com.sylavik.jar.net.HassWeatherNotify;
import com.sylavik.jar.utils.DisplayUtil;

public class HsWidgetWeather extends HsWidget implements HassWeatherNotify{
	private ImageView mIcon;
	private LinearLayout mLayoutTxt;
	private TextView mDesc;
	private TextView mTemp;
	private String mTxtColor;

	public HsWidgetWeather(Context ctx, ViewGroup parentView) {
		super(ctx, parentView);
		mTxtColor="#FFFFFF";
		render(R.layout.layout_weather_widget  );
	
	}
	
	public void display(int xPoint, int yPoint, int widthPercent,
			int heightPercent) {
		super.display(xPoint, yPoint, widthPercent, heightPercent);
		mLayoutTxt = (LinearLayout)findViewById(R.id.layout_txt);
		LinearLayout.LayoutParams lp;
		mDesc = (TextView)findViewById(R.id.tv_weather_desc);
		mTemp = (TextView)findViewById(R.id.tv_weather_temp);
		
		mIcon  = (ImageView)findViewById(R.id.iv_weather_icon);
		lp = (LinearLayout.LayoutParams) mIcon.getLayoutParams();
		// Integer halving drops the remainder: 25 percent gives 12 percent for each half.
		lp.width=DisplayUtil.pct2px_w(widthPercent/2);
		lp.height=DisplayUtil.pct2px_h(heightPercent );
		mIcon.setLayoutParams(lp);

		lp = (LinearLayout.LayoutParams) mLayoutTxt.getLayoutParams();
		lp.width=DisplayUtil.pct2px_w(widthPercent/2);
		lp.height=DisplayUtil.pct2px_h(heightPercent );
		mLayoutTxt.setLayoutParams(lp);		
		
		lp = (LinearLayout.LayoutParams) mDesc.getLayoutParams();
		lp.width=DisplayUtil.pct2px_w(widthPercent/2);
		lp.height=DisplayUtil.pct2px_h(heightPercent /2  );
		lp.topMargin=DisplayUtil.pct2px_h(heightPercent /6);
		lp.leftMargin=DisplayUtil.pct2px_w(widthPercent /20);
		mDesc.setLayoutParams(lp);
		// The single-argument setTextSize uses scaled pixels, so a widget 40 percent wide gets 4
		// sp text.
		mDesc.setTextSize(widthPercent/10);
		mDesc.setTextColor(Color.parseColor(mTxtColor));
		
		lp = (LinearLayout.LayoutParams) mTemp.getLayoutParams();
		lp.width=DisplayUtil.pct2px_w(widthPercent/2);
		lp.height=DisplayUtil.pct2px_h(heightPercent /2  );
		mTemp.setLayoutParams(lp);	
		mTemp.setTextSize(widthPercent/10);
		mTemp.setTextColor(Color.parseColor(mTxtColor));
		
		if ( mDebug ) {
			mLayoutTxt.setBackgroundColor(Color.parseColor("#FFFFFF"));	
			mDesc.setBackgroundColor(Color.parseColor("#00FF00"));	
			mTemp.setBackgroundColor(Color.parseColor("#0000FF"));	
		}
		// Each display call creates and starts its own client with this widget as the listener.
		HassWeatherClient weatherClient= new HassWeatherClient();
		weatherClient.setUpdateNotify(this);
		weatherClient.start();
		
	
	}
	
	public void setFontColor(String color) {
		mTxtColor = color;
	}
	
	@Override
	public void onWeatherUpdate(HassWeather w) {
		mIcon.setBackgroundResource(w.getWeatherIcon());
		// Shows tempn, a wave dash, then temp followed by a degree Celsius sign.
		mTemp.setText(w.today.tempn+"～ "+w.today.temp + "℃");
		mDesc.setText(w.today.weather);

	}

}
