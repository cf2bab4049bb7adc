/*
 * Entry screen that forwards to MainActivity unless casting is reported as running. Each onResume
 * asks RenderApplication.isToupingDoing. If it returns true, a hint dialog closes the activity
 * after five seconds, and need_exit is set so onDestroy calls the application's exit. Otherwise
 * the launch intent's extras are passed to MainActivity and this activity finishes.
 */
package com.sylavik.metotv.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.sylavik.metotv.R;
import com.sylavik.metotv.RenderApplication;

import java.util.Timer;
import java.util.TimerTask;

public class StartActivity  extends Activity {

	private final static String TAG = StartActivity.class.getSimpleName();
	private RenderApplication m_app;
	/**
	 * Set in onResume and read in onDestroy. It is reset before exit, so exit runs once per
	 * marking.
	 */
	private Boolean need_exit=false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		
		Log.e(TAG,"onCreate");
		
		try 
		{
		    // Version info is only logged; a failed lookup is logged and start-up continues.
		    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    int versionCode = pInfo.versionCode;
		    String versionName = pInfo.versionName;
		    Log.e(TAG,"Version Code: "+versionCode);
		    Log.e(TAG,"Version Name: "+versionName);
		}catch (PackageManager.NameNotFoundException e) {
		    Log.e(TAG,"Could not get package name", e);
		}
		
		m_app  = (RenderApplication) RenderApplication.getInstance();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
        if(m_app.isToupingDoing()){
        	need_exit = true;
        	showHintDialog("Hint","Casting may be running, please exit and retry");//提示用户退出,重试
        }else{
        	need_exit = false;
        	startMainActivity(getIntent());
        }
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "onDestroy");
		
		if(need_exit){
			need_exit = false;
			m_app.exit();	
		}
	}
	
	private void startMainActivity(Intent intent){
		Bundle extras = intent.getExtras();
		Intent i = new Intent(this, MainActivity.class);
		// Extras from the launching intent are copied so MainActivity receives the same
		// parameters.
		if(extras!=null)
			i.putExtras(extras);	
		startActivity(i);
		finish();
	}
	
	private void showHintDialog(String title,String msg){
		

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        final AlertDialog dialog = builder.create();
      
        dialog.show();
        final Timer t = new Timer();
		// A one-shot task after 5*1000 ms, or five seconds. It finishes the activity, dismisses
		// the dialog and cancels the timer so its thread ends.
		t.schedule(new TimerTask() {
			
			@Override
			public void run() {
				finish();
				dialog.dismiss();
				t.cancel();
			}
		}, 5*1000);
	}


}
