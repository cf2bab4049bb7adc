/*
 * Lets the user choose software or hardware video decoding, plus a mirror scale and frame rate,
 * all stored as HassApp parameters. onCreate loads each saved value into a *_bak field, falling
 * back to hard, 1080 and 30 when empty. It sets the switch and spinners from those values, then
 * attaches listeners that copy the user's choices into the *_now fields. submit compares *_now
 * with *_bak: if nothing changed it just closes, otherwise it saves all three and shows a dialog
 * whose button closes the screen.
 */
package com.sylavik.metotv.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import com.sylavik.HassApp;
import com.sylavik.jar.utils.LOG;
import com.sylavik.metotv.R;

public class DecodeSettingActivity extends Activity implements AdapterView.OnItemSelectedListener{
	private Switch _swDecode;
	private Spinner    _spScale;
	private Spinner    _spFps;
	private Button _btnSubmit;
	private Button _btnCancel;
	
	private Context mCtx;
	private HassApp app;
	
	/**
	 * Values read in onCreate, kept so submit can tell whether anything changed.
	 */
	private String decode_bak;
	private String scale_bak;
	private String fps_bak;
	private String mediacodec_reset_bak;
	
	/**
	 * Current choices. scale_now and fps_now stay empty until onItemSelected reports a spinner
	 * selection, and submit compares and saves them as they are.
	 */
	private String decode_now="";
	private String scale_now="";
	private String fps_now="";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decode_setting);
        
        app = HassApp.getInstance();
        mCtx=this;
        
        _swDecode = findViewById(R.id.button_switch);
        _spScale = findViewById(R.id.spMirrorScale);
        _spFps   = findViewById(R.id.spMirrorFPS);
        _btnSubmit = findViewById(R.id.button_ok);
        _btnCancel = findViewById(R.id.button_cancel);
        
        decode_bak = HassApp.getParam("vid_decode");
        if(decode_bak.length()==0)
        {
        	decode_bak="hard";
        }
        // the switch listener only fires on user changes, so start from the saved value
        decode_now = decode_bak;
        
        mediacodec_reset_bak = HassApp.getParam("mediacodec_reset");
        if(mediacodec_reset_bak.length()==0)
        {
        	mediacodec_reset_bak="off";
        }
        
        scale_bak = HassApp.getParam("mirror_scale");
        if(scale_bak.length()==0)
        	scale_bak="1080";
        
        fps_bak = HassApp.getParam("mirror_fps");
        if(fps_bak.length()==0)
        	fps_bak="30";
        
        // A checked switch means soft decoding; any other saved value, including the hard default,
        // leaves it unchecked.
        if(decode_bak.equals("soft")){
        	_swDecode.setChecked(true);
        }else{
        	_swDecode.setChecked(false);
        }
        
        // Only the exact string 1080 maps to the first entry; any other saved value, for example
        // 720, selects position 1. The fps spinner below follows the same rule with 30.
        if(scale_bak.equals("1080")){
        	_spScale.setSelection(0);
        }else{
        	_spScale.setSelection(1);
        }
        
        if(fps_bak.equals("30")){
        	_spFps.setSelection(0);
        }else{
        	_spFps.setSelection(1);
        }
        
        _swDecode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				decode_now = isChecked?"soft":"hard";
			}
		});
          
    
        // The activity itself handles both spinners and tells them apart by view id in
        // onItemSelected.
        _spScale.setOnItemSelectedListener(this);
        _spFps.setOnItemSelectedListener(this);
     
        _btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				submit();
			}
		});
        
        
        _btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
        
    }
	
	void submit(){
        // When all three are unchanged nothing is written. For example, saved 1080, the spinner
        // reporting 1080 and an untouched switch lead straight to finish() with no dialog.
        if(decode_now.equals(decode_bak) &&
        		scale_now.equals(scale_bak)&&
        		fps_now.equals(fps_bak)
        ){
        	finish();
		}else{
			Log.e("DecodeSettingActivity","decode_now:"+decode_now+" scale_now:"+scale_now+" fps_now:"+fps_now);
			// All three keys are written even if only one changed, and the reminder dialog then
			// waits for the user.
			HassApp.saveParam("vid_decode",decode_now);
			HassApp.saveParam("mirror_scale",scale_now);
			HassApp.saveParam("mirror_fps",fps_now);
			showAlertDialog("投屏设置提醒","您修改了投屏参数，应用下次启动时生效",true);
		}
	}
	
	/**
	 * Builds the dialog on mCtx. It gets a confirm button only when hasbtn is true, and that
	 * button is what finishes the activity.
	 */
	private void showAlertDialog(String title,String msg,Boolean hasbtn) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
        builder.setTitle(title);
        builder.setMessage(msg);
        if(hasbtn)
        	builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
        		public void onClick(DialogInterface dialog, int which) {
        			finish();
        		}
        	});
        builder.create().show();
	}

	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter item's text itself becomes the stored value, so a later onCreate compares
		// that text with 1080 and 30.
		String item = parent.getItemAtPosition(position).toString();
		switch(parent.getId()){
			case R.id.spMirrorFPS:
				fps_now=item;
				break;
			case R.id.spMirrorScale:
				scale_now=item;
				break;
		} 
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	@Override
	protected void onPause() {
		LOG.D("DecodeSettingActivity onPause is called");
		super.onPause();
	}

	

}
