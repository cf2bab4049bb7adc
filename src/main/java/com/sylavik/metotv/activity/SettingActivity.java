/*
 * Edits network and room parameters stored through HassApp: Wi-Fi name and password, room number,
 * and two gateway addresses. initView loads each saved value and shows it as text, or shows a hint
 * string when it is null or empty, then wires the submit button. onBtnSubmit reads all five fields
 * back and rejects the form with a toast if any is empty. Otherwise it saves all five and closes.
 */
package com.sylavik.metotv.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sylavik.HassApp;
import com.sylavik.jar.utils.LOG;
import com.sylavik.metotv.R;

public class SettingActivity extends Activity {
	private EditText _wifiName;
	private EditText _wifiPwd;
	private EditText _roomNo;
	private EditText _wifiGateIP;
	private EditText _iptvGateIP;
	private Button _btnSubmit;
	
	/**
	 * These hold the five stored parameters: initView fills them from HassApp, and onBtnSubmit
	 * overwrites them from the text fields.
	 */
	private String wifiName="";
	private String wifiPwd="";
	private String roomNo="";
	private String serverIp="";
	private String iptvServerIp="";
	
	private HassApp app;

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        
        app = HassApp.getInstance();
        
        _wifiName = findViewById(R.id.wifi_name);
        _wifiPwd = findViewById(R.id.wifi_pwd);
        _roomNo = findViewById(R.id.room);
        _wifiGateIP = findViewById(R.id.server_ip);
        _iptvGateIP = findViewById(R.id.tv_server_ip);
        
        _btnSubmit = findViewById(R.id.button_ok);
     
        initView();
        
    }
	
	private void initView() {

		wifiName = HassApp.getParam("wifi_name");
        wifiPwd = HassApp.getParam("wifi_pwd");
        roomNo = HassApp.getParam("room");
        serverIp = HassApp.getParam("wifi_gate");
        iptvServerIp= HassApp.getParam("iptv_gate");
        
        // An empty stored value leaves the field blank with a hint; the same pattern repeats for
        // each of the five fields.
        if(wifiName==null||wifiName.isEmpty()){
        	_wifiName.setHint(R.string.setting_wifiname);
        }else
        	_wifiName.setText(wifiName);
        
        if(wifiPwd==null||wifiPwd.isEmpty()){
        	_wifiPwd.setHint(R.string.setting_wifipwd);
        }else
        	_wifiPwd.setText(wifiPwd);
        
        if(roomNo==null||roomNo.isEmpty()){
        	_roomNo.setHint(R.string.setting_room);
        }else
        	_roomNo.setText(roomNo);
        
        if(serverIp==null||serverIp.isEmpty()){
        	_wifiGateIP.setHint(R.string.setting_wifi_ip);
        }else
        	_wifiGateIP.setText(serverIp);
        
        if(iptvServerIp==null||iptvServerIp.isEmpty()){
        	_iptvGateIP.setHint(R.string.setting_tv_ip);
        }else
        	_iptvGateIP.setText(iptvServerIp);
     
        
        _btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onBtnSubmit();
			}
		});
        
		
	}

	private void onBtnSubmit() {
        wifiName = _wifiName.getText().toString();
        wifiPwd = _wifiPwd.getText().toString();
        roomNo = _roomNo.getText().toString();
        serverIp = _wifiGateIP.getText().toString();
        iptvServerIp = _iptvGateIP.getText().toString();
        
        // All five are required. A single blank field, such as an empty room number, stops the
        // save and nothing is written.
        if(wifiName==null||wifiName.isEmpty()
        		||wifiPwd==null||wifiPwd.isEmpty()
        		||roomNo==null||roomNo.isEmpty()
        		||serverIp==null||serverIp.isEmpty()
        		||iptvServerIp==null||iptvServerIp.isEmpty()
        	){
        	Toast.makeText(this, "Please input the information completely", Toast.LENGTH_SHORT).show();
        	return;
        }
        
        // These keys match the ones initView reads, so the next opening of this screen shows the
        // saved values.
        HassApp.saveParam("wifi_name", wifiName);
        HassApp.saveParam("wifi_pwd", wifiPwd);
        HassApp.saveParam("room", roomNo);
        HassApp.saveParam("wifi_gate", serverIp);
        HassApp.saveParam("iptv_gate", iptvServerIp);
        
        LOG.D("wifiName:"+wifiName+", roomNo:"+roomNo
        		+", wifi_serverIp:"+serverIp+", tv_serverIp:"+iptvServerIp);
        
        // The activity closes only after every save call has been made.
        finish();		
		
	}

	@Override
	protected void onPause() {
		LOG.D("SettingActivity onPause is called");
		super.onPause();
	}

	

}
