/*
 * Paged table widget: JSON fetched from a URL on a background thread is split into a header row,
 * drawn as equal-width labels, and body rows shown a page at a time through an inner adapter.
 * setData parses and stores all rows, loadPageData copies the current page's slice into mPageRows
 * for the adapter, and a Handler runnable started by setFlipTime advances the page on a fixed
 * interval, wrapping to the first page after the last. With a nonzero refresh interval the fetch
 * repeats forever, each response going through onProgressUpdate to setData.
 */
package com.sylavik.jar.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sylavik.HassApp;
import com.sylavik.jar.R;
import com.sylavik.jar.net.HttpUtils;
import com.sylavik.jar.utils.DisplayUtil;
import com.sylavik.jar.utils.LOG;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HsWidgetListShow extends HsWidget  {
	 private String mUrl; //数据来源的url
	 private ListView mListView;	//主视图	
	 private LinearLayout llBg;
	 private LinearLayout mVHeader; 
	 private TableAdapter mAdapter; 
	 private int mHeaderFontColor; //标题字体颜色
	 private int mHeaderFontSize;	//标题字体大小
	 private int mHeaderRowHeight; //标题行高
	 private int mBodyFontColor=0; //主体字段字体颜色
	 private int mBodyFontSize=0;  //主体字段 的字体大小
	 private int mBodyRowHeight=0; //主体字段 的行高
	 /**
	  * Once setData finishes this holds only body rows, because row 0 is used for the header and
	  * removed.
	  */
	 JSONArray mTotalRows=null; //记录所有的数据	
	 private int mRefreshInterval=0; //数据刷新频率
	 private int mFlipSeconds=10;  //翻页的间隔秒数
	 /**
	  * Starts at -1 so the first nextPage shows page 0.
	  */
	 private int mPageIndex=-1;   //当前页码，从0开始计数
	 private int mCountPerPage=10; //每页的行数
	 private JSONArray mPageRows;	//记录当前页的数据
	 private boolean mWithHeader=true; //是否有显示标题行
	 private DataNotify mNotify=null;
	 
	 private 	Handler mHandlerUi; //用于轮替展示数据
	 public  HsWidgetListShow(Context ctx, ViewGroup parentView) {
			super(ctx,parentView);
			render(R.layout.layout_listshow_widget );
			llBg=(LinearLayout) findViewById(R.id.listview_bg);
		    mVHeader=(LinearLayout) findViewById(R.id.listview_header);	
		    // Defaults are percentages converted to pixels against screen height, so font size and
		    // row height scale with the display.
		    setHeaderText( 30,  90,   "#FF0000");
			setBodyText( 23,  60,   "#0000FF");
			mListView =  (ListView) this.findViewById(R.id.listview);
		
			mListView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			mListView.setDivider(null);
			mListView.setFocusable(false);
			mListView.setVerticalScrollBarEnabled(false);
			mAdapter = new TableAdapter(HassApp.getContext());
		    mListView.setAdapter(mAdapter);
		    mPageRows=new JSONArray();
		    mHandlerUi = new Handler();
		    if (mWithHeader==false) {
		    	mVHeader.setVisibility(View.INVISIBLE);
		    }
		   
	 }
	 public void setNotify(DataNotify notify) {
		 mNotify=notify;
	 }
	 public void enableHeader(boolean yes) {
		 mWithHeader=yes;
		 if (mWithHeader==false) {
		    	mVHeader.setVisibility(View.INVISIBLE);
		    } else {
		    	mVHeader.setVisibility(View.VISIBLE);
		    }

	 }
	 public void setHeaderText(int percent_font_size, int percent_row_height, String fontcolor){
		 mHeaderFontSize=DisplayUtil.pct2px_h(percent_font_size);
		 mHeaderRowHeight=DisplayUtil.pct2px_h(percent_row_height);
		 // An empty colour string keeps the previous colour; anything else must be a format
		 // Color.parseColor accepts or it throws.
		 if (fontcolor.length() > 0) {
			 mHeaderFontColor=Color.parseColor(fontcolor);
		 }
		
	 }
	 public void setBodyText(int percent_h_font_size, int percent_row_height, String fontcolor){
		 mBodyFontSize=DisplayUtil.pct2px_h(percent_h_font_size);		 
		 mBodyRowHeight=DisplayUtil.pct2px_h(percent_row_height);
		 if (fontcolor.length() > 0) {
			 mBodyFontColor=Color.parseColor(fontcolor);

		 }
	 }
	 public void setFlipTime(int diff_seconds){
		mFlipSeconds=diff_seconds;
		// This call starts the flipping; the runnable then reschedules itself with whatever
		// mFlipSeconds holds at that moment.
		mHandlerUi.postDelayed(runnableUi, diff_seconds*1000);
	 }
	 public void setDataUrl(String url){
		 FetchDataTask fdt = new FetchDataTask();
		 fdt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url);
		 
	 }
	 Runnable runnableUi = new Runnable(){  
		    @Override  
		    public void run() {  
		        //更新界面 
		      if (mPageIndex >= getPageCount() - 1) mPageIndex = -1;
		      nextPage();
		    
		      mHandlerUi.postDelayed(this, mFlipSeconds*1000);  
		    }  
		      
		};  
	   class FetchDataTask extends AsyncTask<String, String, String>{
		
				@Override
				protected String doInBackground(String... urls) {
					String apiUrl = urls[0];
					String dataStr = "";
					// With no refresh interval one response is fetched and returned, so
					// onPostExecute runs and the notify callback fires; otherwise the loop never
					// returns and updates arrive only through publishProgress.
					if ( mRefreshInterval == 0) { //只获取一次数据
						dataStr = HttpUtils.getUrl(apiUrl);
						
					} else {
						while(true) {
							LOG.D("");
							dataStr = HttpUtils.getUrl(apiUrl);
							publishProgress(dataStr);
							try {
								// For example a 30 s interval with 3 pages flipped every 10 s
								// sleeps 60 s between fetches.
								Thread.sleep((mRefreshInterval+ getPageCount() * mFlipSeconds) * 1000 ); //等待刷新间隔加上翻完所有页的时间
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}

					return dataStr;
				}
				@Override 
				protected void onPostExecute(String result) {
	
					setData(result);
					if ( mNotify != null)  {
						mNotify.onLoadFinish();
					}
					super.onPostExecute(result);
				}
				protected void onProgressUpdate(String... progress) {
					setData(progress[0]);
					super.onProgressUpdate(progress);
				}	   
	    }
	   
	  public int prePage() {
		  // No lower bound here: when rows exist loadPageData clamps, so prePage on page 0 goes to
		  // -1 and back to 0.
		  mPageIndex-- ;
		  loadPageData();
		  return mPageIndex;
	  }
	  
	  public int nextPage() {
		  mPageIndex++ ;
		  loadPageData();
		  return mPageIndex;
	  }  
	  
	  public int getCurrPage() {
		  return mPageIndex;
	  }
	  
	  public int getPageCount() {
		  int rowsCount = getRowsCount();
		  // Ceiling division: 25 rows at 10 per page gives (25+9)/10 = 3 pages; no rows gives 0.
		  return (rowsCount + mCountPerPage - 1) / mCountPerPage;
	  }
  
	  protected void loadPageData() {

        // With no rows the index is left as it is and the adapter keeps its old data.
        if ( getRowsCount() ==0) 
            return;   
		// Clamps the index into 0..pageCount-1, so nextPage past the end stays on the last page.
		if (mPageIndex < 0) mPageIndex=0;
		
		if ( mPageIndex >= getPageCount() )
			mPageIndex = getPageCount()-1;
		// Empties the page array in place before refilling it; the adapter holds this same array.
		for (int i=mPageRows.length(); i>=0; i--) {
			mPageRows.remove(i);
		}
		try {
			for (int i=0; i< mCountPerPage; i++){
			
				// Page 2 at 10 per page reads positions 20 to 29, stopping early at the end of
				// mTotalRows.
				int pos=mPageIndex*mCountPerPage+i;
				//如果处理到最后了。
				if ( pos >= mTotalRows.length() ) break;
				Object row = mTotalRows.get(pos);
				if ( row != null ) {
				    mPageRows.put(row);
				}
			}
	    } catch (JSONException e) {
			e.printStackTrace();
		}
		mAdapter.updateData(mPageRows); 

	  }
	  
	  private int getRowsCount() {
		  if (mTotalRows == null ) return 0;
		  else return mTotalRows.length();
		  
	  }
	  public  void setData(String dataStr) {
		 
		 
	      try {  
	          JSONObject jsonobject = new JSONObject(dataStr);  
	          // Every key is visited and each one's array replaces the previous, so with several
	          // keys only the last one iterated survives; a value that is not an array throws and
	          // is caught below.
	          Iterator<String> i = jsonobject.keys();  
	          while(i.hasNext())  {  
	        	 mTotalRows = jsonobject.getJSONArray(i.next());      

	          }
	      	if (mTotalRows == null ) return;
      
      
	      LinearLayout ll=(LinearLayout) findViewById(R.id.listview_header);
	     LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ll.getLayoutParams();
	     lp.height=mHeaderRowHeight;
	     ll.removeAllViewsInLayout();
  
         // Row 0 supplies the column titles, and its length sets how many header labels are built.
         JSONArray header_row=(JSONArray)mTotalRows.get(0);
         int columns_count=header_row.length();
         for(int j=0; j < columns_count; j++)
		{
			TextView tv = new TextView(mCtx);
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			lp2.gravity=Gravity.CENTER_VERTICAL;
			lp2.width=0; //为了让每个列宽度均分
			tv.setLayoutParams(lp2);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mHeaderFontSize);       	
			tv.setTextColor(mHeaderFontColor);
			tv.setText( header_row.get(j).toString());    
			tv.setGravity(Gravity.CENTER);
	         
			ll.addView(tv);
			
			
		}
         // Removing the header row means paging and getPageCount count only body rows; mPageIndex
         // is kept, so a refresh stays on the current page after clamping.
         mTotalRows.remove(0);	
         loadPageData();
	      } catch (Exception e) {
	            e.printStackTrace();
	        }
	  }
	  /**
	   * Keeps a row view's column TextViews so a recycled row can be refilled without rebuilding
	   * it.
	   */
	  public static class ViewHolder {
		  public ArrayList<TextView> mTextViews;
		  public ViewHolder() {
			  mTextViews=new ArrayList<TextView>();
		  }
	  }
	  
	  public class TableAdapter extends BaseAdapter {
		private Context mCtx;
		private JSONArray mRows; 

		public TableAdapter(Context context) {
			mCtx = context;
		  
		}
		private  void updateData(JSONArray rows) {
			mRows=rows;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {

			if (mRows == null)
				return 0;
			else
				return mRows.length();
		}

		@Override
		public Object getItem(int position) {
			Object item = null;
			try {
				item = mRows.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each list item is a JSONArray of column values for one body row.
			JSONArray item = (JSONArray) getItem(position);
			
            LinearLayout layoutItem;
            try {
                // Recycled views get their texts replaced column by column from the holder stored
                // in the tag.
                if ( convertView != null ) {
                	ViewHolder vh = (ViewHolder) convertView.getTag();
                	int count = item.length();
                	
                	for (int i=0; i< count; i++){
                		vh.mTextViews.get(i).setText( item.get(i).toString());
                	}
                	return convertView;
                } else {
                	ViewHolder vh = new ViewHolder();
	                layoutItem = new LinearLayout(mCtx); 
	                // New rows use the body row height in pixels and one weight-1 TextView per
	                // column, so columns share the width equally and long text is ellipsized in
	                // the middle.
	                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT ,  mBodyRowHeight);
	                layoutItem.setLayoutParams(lp); 
	                convertView = layoutItem; 
	                int count = item.length();
	                for (int i=0; i< count; i++){
	                	TextView tv1 = new TextView(mCtx); 
	                	LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
	                	lp1.gravity=Gravity.CENTER_VERTICAL;
	                	tv1.setLayoutParams(lp1); 
	                	tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, mBodyFontSize); 
	                	tv1.setTextColor(mBodyFontColor); 
	                	tv1.setText( item.get(i).toString());      
	                	tv1.setHorizontallyScrolling(false);
	                	tv1.setEllipsize(TextUtils.TruncateAt.MIDDLE);
	                	tv1.setGravity(Gravity.CENTER);
	                	layoutItem.addView(tv1); 
	                
	                	vh.mTextViews.add(tv1);
	                }
	                convertView.setTag(vh);
                }
               
            } catch (Exception e) {  
                e.printStackTrace(); 
            }
            
			return convertView;
		}
	  }
		 public interface DataNotify {
			 /**
			  * Called after the one-time fetch finishes and its data has been applied.
			  */
			 public void onLoadFinish();
		 }

}
