/*
 * Runs the main screen of a receiver that lets phones cast to this device: it reads launch extras
 * and saved HassApp parameters to pick a mode (_cloudbrain_mode, _wifi_gate_mode or a plain server
 * login), then lays the screen out from template text items. A chain of mUiHandler messages does
 * the startup: player setup, local IP and free stream port lookup, local web server, DLNA engine,
 * then a connect QR code, with a progress percentage shown at each stage. Once a phone type is
 * saved as "detected_device" in SharedPreferences, a polling message starts WFDSinkService or
 * AirplayMainService. Fields, SharedPreferences and HassApp parameters carry the state between
 * these steps.
 */
package com.sylavik.metotv.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.sylavik.HassApp;
import com.sylavik.cloud.ClientInfo;
import com.sylavik.cloud.CloudClient;
import com.sylavik.cloud.CloudHttpClient;
import com.sylavik.cloud.GuestInfo;
import com.sylavik.cloud.LoginInfo;
import com.sylavik.cloud.tpl.TplItemTextData;
import com.sylavik.cloud.tpl.TplManager;
import com.sylavik.cloud.tpl.TplUpdateProgess;
import com.sylavik.common.httpserver.HttpServer;
import com.sylavik.common.httpserver.HttpServerProxy;
import com.sylavik.common.httpserver.IClientConnectListener;
import com.sylavik.common.player.IVideoPlayerConfigListener;
import com.sylavik.common.player.VideoPlayerIJKConfig;
import com.sylavik.dlna.bean.dmp.DeviceItem;
import com.sylavik.jar.utils.BitmapUtil;
import com.sylavik.jar.utils.ColorUtil;
import com.sylavik.jar.utils.DisplayUtil;
import com.sylavik.jar.utils.JsonUtils;
import com.sylavik.jar.utils.LOG;
import com.sylavik.metotv.AutoCloseDialog;
import com.sylavik.metotv.GlobalProxy;
import com.sylavik.metotv.R;
import com.sylavik.metotv.RenderApplication;
import com.sylavik.metotv.base.BaseActivity;
import com.sylavik.metotv.datastore.LocalConfigSharePreference;
import com.sylavik.metotv.util.CommonUtil;
import com.sylavik.metotv.util.DlnaUtils;
import com.sylavik.metotv.util.FileHelper;
import com.sylavik.metotv.util.GetFromUrl;
import com.sylavik.metotv.util.GetImageTask;
import com.sylavik.metotv.util.HotelAccountManager;
import com.sylavik.metotv.util.QRCodeUtil;
import com.sylavik.metotv.util.SystemUtil;
import com.sylavik.metotv.util.WifiManager;
import com.sylavik.miracast.services.AirplayMainService;
import com.sylavik.miracast.services.WFDSinkService;
import com.sylavik.miracast.utils.CommonFunKt;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.fourthline.cling.AuthenticationUtil;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the template-update progress listener (onTplUpdateProgress) and as the local web
 * server's client-connect listener (onClientConnected), so both a finished template download and a
 * phone opening the connect page feed back into the same startup and mirroring flow.
 */
public class MainActivity extends BaseActivity implements TplUpdateProgess, IClientConnectListener {
    private static final String TAG = "MainActivity";
    private TextView tv_title;
    private TextView tv_check_code;
    private TextView tv_help_txt2;
    private TextView tv_tvset;
    private ImageView iv_rcode_check;
    private RelativeLayout layoutMain;
    private LinearLayout layoutRcode;
    private LinearLayout layoutTvset;
    private LinearLayout layoutHelpTxt;
    private LinearLayout layoutHelpTxt2;
    private LottieAnimationView lottieAnimationView;
    private LinearLayout linearLayout;
    private Context mContext;
    /**
     * Pixel size of the generated QR image; updateTemplate overwrites it from the "qrcode"
     * template item or its defaults before any QR is built, so the 280 here only holds until then.
     */
    private int QRCODE_SIZE = 280;
    private boolean isAdded = false; //二维码中间是否添加logo
    private GetImageTask bgTask;
    private GetImageTask.ImageListener bgImgListener;

    private String ipAddress;
    private String backupIp3;
    private SharedPreferences sharedPreferences;

    private ClientInfo mClientInfo;
    private String mDeviceName = "";
    private String mHelp2Str = "";
    private String mDeviceUUID;
    private String mRenderName;
    /**
     * Message codes for mUiHandler. Each stage of startup posts the next code, so the order is
     * GET_IP_SUC, then the QR step, then UPDATE_QRCODE_URL, then GET_RCODE_ROOM_NUMBER;
     * START_MIRROR_DISPLAY polls on its own.
     */
    private static final int GET_IP_FAIL = 0;
    private static final int GET_IP_SUC = 1;
    private static final int GET_RCODE_ROOM_NUMBER = 2;
    private static final int GET_RCODE_ERROR = 3;
    private static final int START_MIRROR_DISPLAY = 4;
    private static final int UPDATE_QRCODE_URL = 5;
    private static final int GET_QRCODE_FROM_RUIJIE = 6;
    private static final int CREATE_DIR_ERROR = 7;
    private static final int CLEAR_DEVICE = 8;
    public static final int PLAYER_NOT_SUPPORT = 9;
    public static final int GET_PORT_FAIL = 10;
    private static final String METO_PROXY_RUIJIE_PORT = "20097";
    /**
     * Replaced in resetDeviceInfo by the hex form of the local IPv4 bytes; it ends up as the uuid
     * parameter of the same-LAN QR URL and as part of the generated device UUID.
     */
    private String mRandomCode = "1314";

    private DevicesManager mDevicesManager;
    private String sylavikServer = "";
    private String sylavikUuid = "";
    private String connectServer = "";
    private boolean mIsMember = false;
    /**
     * True when the phone and this device sit on different networks, so the QR must point at the
     * phone-side gateway. Set by launch extras, by the saved wifi_gate value in onResume and by
     * the "qrcode" template content; createRCodeContent clears it.
     */
    private boolean mNotLan = false;
    private String METO_PROXY_PORT = "2020";

    private int mStreamPort;
    private String mMobileLanIP = "";
    private String mTvLanIP = "";
    private String mMobileDevType = "";
    private String _tplLang = "CN";
    private String _iptv_gate = "";
    private String _wifi_gate = "";
    private String _room = "";
    private String _wifi_name = "";
    private String _wifi_pwd = "";
    private String _room_brain = "";
    private String _peer_ip = "";
    /**
     * Set when the launch gives no usable server or uuid; the room, gateways and Wi-Fi text then
     * come from HassApp parameters edited in SettingActivity.
     */
    private boolean _wifi_gate_mode = false;
    /**
     * Set when any cloud-side extra is present (room_no, gateway IPs, phone_ip or layout items);
     * in this mode getRoom returns _room_brain and the server becomes the TV gateway IP.
     */
    private boolean _cloudbrain_mode = false;

    /**
     * State for the remote-key secret sequences in onKeyTrigger; _lastKeyTime is static, so the
     * timing window survives a new instance of this activity within the same process.
     */
    private int _lastKey = 0;
    private int _lastKeySameTimes = 0;
    private static long _lastKeyTime = 0;
    private ArrayList<Integer> _pressedKeys = new ArrayList<>();
    private String _cloudApiID = "";
    private String _qrCodeTxt = "";
    private Bitmap _qrBitMap = null;
    private static long _lastBackKeyTime = 0;
    /**
     * Static so the template-finished branch of onTplUpdateProgress reloads and restarts initData
     * at most once per process.
     */
    static boolean mTplUpdated = false;
    private AutoCloseDialog autoDismissDialog;
    /**
     * Feature switches for the casting services. Both disable flags start true and only launch
     * extras equal to "1" turn them off; the two "only" flags are never set here, so they keep
     * their false value.
     */
    private Boolean only_miracast_enable = false;
    private Boolean only_dlna_enable = false;
    private Boolean miracast_disable = true;
    private Boolean airplay_disable = true;
    private int airplay_restart_times = 0;
    private Boolean airplay_first_start = true;
    /**
     * Gate for mUiHandler: while true, every incoming message is dropped rather than deferred. It
     * starts true, so messages posted before the first onResume are lost.
     */
    private Boolean isPause = true;
    private Boolean isBackPress = false;
    private String softdecode = "";
    private String airplay_scale = "";
    private String airplay_fps = "";
    private String timestamp = "";

    /**
     * Phone type read back from the "detected_device" preference in checkPreDevice: 1 maps to IOS,
     * 2 to ANDROID and 0 to UNKNOWN.
     */
    private enum DeviceType {ANDROID, IOS, UNKNOWN}

    private DeviceType deviceType;
    /**
     * Path of the latest QR image file; empty when the QR only exists as the in-memory _qrBitMap.
     * GET_RCODE_ROOM_NUMBER prefers this path over the bitmap.
     */
    private String filePathCheck;
    private TplItemTextData g_help;
    private TplItemTextData g_help2;
    private TplItemTextData g_tvset;
    private TplItemTextData g_qrcode;
    /**
     * g_bgImgUrl comes from the launch extra, while the backup URL and saved file path are read
     * back from HassApp parameters, so onResume can compare them and skip a download when the
     * image is already on disk.
     */
    private String g_bgImgUrl = "";
    private String g_bgImgUrlBak = "";
    private String g_bgImgSavePath = "";

    /**
     * Created on the thread that builds the activity, the main thread, so handleMessage runs on
     * the UI thread; background threads in getLocalIp, createQRBitmap and the network callbacks
     * post here instead of touching views.
     */
    private final Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isPause) return;
            switch (msg.what) {
                case GET_IP_FAIL:
                    Toast.makeText(mContext, R.string.ip_get_fail, Toast.LENGTH_SHORT).show();
                    break;
                case GET_IP_SUC:
                    if (msg.obj != null) {
                        InetAddress localAddress = (InetAddress) msg.obj;
                        if (localAddress != null) {
                            // In cross-network mode the gateway IP must share a subnet with the
                            // local address; check_ip_subnet only warns and the startup still
                            // continues below.
                            if (mNotLan) {
                                if (null != mTvLanIP && mTvLanIP.length() > 0) {
                                    check_ip_subnet(mTvLanIP, localAddress);
                                }
                            }
                            //get local mac
                            if (null == CommonFunKt.getLocalMacAddressFromIp(localAddress)) {
                                // Runs only when no MAC can be read for the local address. The
                                // order is the app's cached MAC, then the persisted "fake_mac",
                                // then a newly generated random MAC that is saved, so the same
                                // made-up MAC is reused across restarts.
                                String tmp_mac = ((RenderApplication) getApplication()).getTmpMac();
                                if (tmp_mac.isEmpty()) {
                                    tmp_mac = HassApp.getParam("fake_mac");
                                    if (tmp_mac == null || tmp_mac.isEmpty()) {
                                        tmp_mac = WifiManager.generateRandomMacAddress();
                                        HassApp.saveParam("fake_mac", tmp_mac);
                                    }
                                    ((RenderApplication) getApplication()).setTmpMac(tmp_mac);
                                }
                            }
                            // GlobalProxy must hold the address before loadData, because
                            // resetDeviceInfo and the web server both read
                            // GlobalProxy.getLocalIpAddress().
                            showProgressHint(30);
                            GlobalProxy.setLocalIpAddress(localAddress);
                            DlnaUtils.setStreamPort(mContext, mStreamPort);
                            loadData();
                        } else {
                            Toast.makeText(mContext, R.string.ip_get_fail, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(mContext, R.string.ip_get_fail, Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Posted after a QR image is ready. The file path wins when set; createQRBitmap
                // clears the path first, so the bitmap is used only after the file route failed.
                case GET_RCODE_ROOM_NUMBER:
                    Logger.v("GET_RCODE_ROOM_NUMBER");
                    if (iv_rcode_check != null) {
                        if (!TextUtils.isEmpty(filePathCheck)) {
                            Logger.v("GET_RCODE_ROOM_NUMBER load file");
                            Glide.with(MainActivity.this).load(new File(filePathCheck)).into(iv_rcode_check);
                        } else if (_qrBitMap != null) {
                            Logger.v("GET_RCODE_ROOM_NUMBER load bitmap");
                            Glide.with(MainActivity.this).load(_qrBitMap).into(iv_rcode_check);
                        }
                    }
                    break;
                case GET_RCODE_ERROR:
                    Toast.makeText(mContext, R.string.create_rcode_fail, Toast.LENGTH_SHORT).show();
                    break;
                // Polls every 3 seconds until checkPreDevice finds a phone type of 1 or 2 in
                // preferences; onPause removes pending copies, so the loop stops while the screen
                // is hidden.
                case START_MIRROR_DISPLAY:
                    if (checkPreDevice()) {
                        startMirrorServiceByType();
                    } else {
                        sendEmptyMessageDelayed(START_MIRROR_DISPLAY, 3000);
                    }
                    break;
                // Only acts when both LAN IPs are known: it asks the TV gateway to clear
                // authorizations for this room and resets the stored phone type and IP, so the
                // next START_MIRROR_DISPLAY poll waits again.
                case CLEAR_DEVICE:
                    Log.e(TAG, "CLEAR_DEVICE mMobileLanIP " + mMobileLanIP);
                    if (!mMobileLanIP.isEmpty() && !mTvLanIP.isEmpty()) {
                        String cmd = "auth_clean?name=" + Uri.encode(getRoom());
                        sendCmdToGW(mTvLanIP, cmd);
                        sharedPreferences.edit().putInt("detected_device", 0).commit();
                        sharedPreferences.edit().putString("ip_address", "").commit();
                        mMobileDevType = "";
                    }
                    break;
                // msg.obj is the URL to encode. In cross-network mode it is wrapped by
                // createMixRCode, which needs the phone gateway IP; without that IP only a toast
                // is shown and no QR is built.
                case UPDATE_QRCODE_URL:
                    String rcodeUrl = (String) msg.obj;
                    if (mNotLan) {
                        if (null != mMobileLanIP && !mMobileLanIP.isEmpty()) {
                            createQrcodeImage(createMixRCode(rcodeUrl));
                        } else {
                            Toast.makeText(mContext, R.string.check_setting, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        createQrcodeImage(rcodeUrl);
                    }
                    break;
                // QR step, reached after the DLNA engine connects or after a gateway reply with a
                // stamp.
                case GET_QRCODE_FROM_RUIJIE:
                    // If the launch already named the phone's IP and type, no QR is needed:
                    // progress jumps to 100 and mirroring starts after one second.
                    if (_cloudbrain_mode && _peer_ip != null && _peer_ip.length() > 0 && mMobileDevType != null && mMobileDevType.length() > 0) {
                        showProgressHint(100);
                        sendEmptyMessageDelayed(START_MIRROR_DISPLAY, 1000);
                    } else if (!mNotLan) {
                        String rcodeStr = createRCodeContent();
                        Logger.v("lan rcodeStr: " + rcodeStr);
                    } else {
                        // Cross-network case: an empty URL is passed, so createMixRCode adds no
                        // extra quoted URL parameter.
                        Message m = new Message();
                        m.what = UPDATE_QRCODE_URL;
                        m.obj = "";
                        sendMessage(m);
                    }
                    break;
                case CREATE_DIR_ERROR:
                    Toast.makeText(mContext, R.string.create_qr_dir_fail, Toast.LENGTH_SHORT).show();
                    break;
                // The dialog's button exits the process, so a port failure ends the app rather
                // than retrying.
                case GET_PORT_FAIL:
                    Logger.v("GET_PORT_FAIL");
                    showWarningDialog("no available ports obtained\nPlease exit APP and retry");
                    break;
            }
        }
    };

    /**
     * Called when a phone opens the local connect page; any pending poll is removed first so only
     * one START_MIRROR_DISPLAY chain runs, restarting one second later.
     */
    @Override
    public void onClientConnected(String jsonData) {
        Log.e(TAG, "onClientConnected");
        mUiHandler.removeMessages(START_MIRROR_DISPLAY);
        mUiHandler.sendEmptyMessageDelayed(START_MIRROR_DISPLAY, 1000);
    }

    /**
     * Reads launch extras into fields. It runs before super.onCreate in onCreate and again from
     * onNewIntent, so every key it sees overwrites earlier values; keys that are absent leave
     * fields as they were.
     */
    private void parseIntent(Intent intent) {
        if (intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();

            String value = bundle.getString("json");
            if (value != null) {
                LOG.D("Bundler Json:" + value);
                try {
                    JSONObject jsonObject = new JSONObject(value);

                    String act = jsonObject.optString("action");
                    // An "action" of "stop" in the "json" extra ends the whole process at once,
                    // before any other extra is read.
                    if (act.equals("stop")) {
                        LOG.D("Exit after recv exit_cmd!");
                        System.exit(0);
                        return;
                    }
                    String display = jsonObject.optString("display");
                    _cloudApiID = jsonObject.optString("id");
                    // An empty or missing "display" returns early, which also skips all later
                    // extras such as guestinfo, room_no and the layout items.
                    if (display == null || display.length() == 0) return;
                    // setTheme has effect only before the window content is set, which is why
                    // onCreate calls parseIntent before super.onCreate and setContentView.
                    if (display.equals("none"))
                        this.setTheme(android.R.style.Theme_NoDisplay);
                    else
                        this.setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                } catch (JSONException json_error) {
                    json_error.printStackTrace();
                }
            }

            String guestinfo = bundle.getString("guestinfo");
            if (guestinfo != null) {
                Log.e(TAG, "guestinfo Json:" + guestinfo);
                try {
                    JSONObject jsonObject = new JSONObject(guestinfo);
                    mIsMember = jsonObject.optBoolean("ismember");
                } catch (JSONException json_error) {
                    json_error.printStackTrace();
                }
            }

            // Any of the cloud-side keys below switches on _cloudbrain_mode; room_no only supplies
            // the room name that getRoom returns in that mode.
            if (bundle.containsKey("room_no")) {
                _cloudbrain_mode = true;
                _room_brain = bundle.getString("room_no");
            }

            // Gateway IPs imply different networks. The phone_ip block below runs later and sets
            // mNotLan back to false, so when both keys arrive the same-LAN path wins.
            if (bundle.containsKey("mobile_gateip")) {
                _cloudbrain_mode = true;
                mNotLan = true;
                mTvLanIP = bundle.getString("tv_gateip");
                mMobileLanIP = bundle.getString("mobile_gateip");
                if (bundle.containsKey("mobile_type")) {
                    mMobileDevType = bundle.getString("mobile_type");
                }
                Log.e(TAG, "_cloudbrain_mode, t_lan_ip[" + mTvLanIP + "] m_lan_ip[" + mMobileLanIP
                        + "] room[" + _room_brain + "] m_devtype[" + mMobileDevType + "]");
            }

            // An empty phone_ip only shows a toast; the code still enters _cloudbrain_mode with an
            // empty _peer_ip, so the QR step falls through to building a QR instead of starting
            // mirroring directly.
            if (bundle.containsKey("phone_ip")) {
                _peer_ip = bundle.getString("phone_ip");
                if (_peer_ip.length() == 0)
                    Toast.makeText(this, R.string.get_peer_fail, Toast.LENGTH_SHORT).show();
                _cloudbrain_mode = true;
                mNotLan = false;
                if (bundle.containsKey("mobile_type")) {
                    mMobileDevType = bundle.getString("mobile_type");
                }
                Log.e(TAG, "_cloudbrain_mode, room[" + _room_brain + "] phone_ip[" + _peer_ip + "] m_devtype[" + mMobileDevType + "]");
            }

            if (bundle.containsKey("softdecode")) {
                softdecode = bundle.getString("softdecode");
                Log.e(TAG, "softdecode is " + softdecode);
            }
            if (bundle.containsKey("airplay_soft_decode")) {
                String airplay_soft_decode = bundle.getString("airplay_soft_decode");

                Log.e(TAG, "airplay_soft_decode is " + airplay_soft_decode);
                ((RenderApplication) getApplication()).setAirplaySoftDecode(airplay_soft_decode);
            }
            if (bundle.containsKey("mediacodec_reset")) {
                String mediacodec_reset = bundle.getString("mediacodec_reset");
                Log.e(TAG, "mc_reset is " + mediacodec_reset);
                ((RenderApplication) getApplication()).setMediacodecReset(mediacodec_reset);
            }
            if (bundle.containsKey("airplay_scale")) {
                airplay_scale = bundle.getString("airplay_scale");
                Log.e(TAG, "airplay_scale is " + airplay_scale);
            }
            if (bundle.containsKey("airplay_fps")) {
                airplay_fps = bundle.getString("airplay_fps");
                Log.e(TAG, "airplay_fps is " + airplay_fps);
            }
            // Each layout item is a JSON string parsed by parseParameter; updateTemplate prefers
            // these over the matching template items, and initData skips the login when one of
            // them is present.
            if (bundle.containsKey("help")) {
                g_help = new TplItemTextData();
                parseParameter(bundle, "help", g_help);
                _cloudbrain_mode = true;
            }
            if (bundle.containsKey("help2")) {
                g_help2 = new TplItemTextData();
                parseParameter(bundle, "help2", g_help2);
                _cloudbrain_mode = true;
            }
            if (bundle.containsKey("tvset")) {
                g_tvset = new TplItemTextData();
                parseParameter(bundle, "tvset", g_tvset);
                _cloudbrain_mode = true;
            }
            if (bundle.containsKey("qrcode")) {
                g_qrcode = new TplItemTextData();
                parseParameter(bundle, "qrcode", g_qrcode);
                _cloudbrain_mode = true;
            }
            if (bundle.containsKey("bgImg")) {
                g_bgImgUrl = bundle.getString("bgImg");
                Log.e(TAG, "bgImg: " + g_bgImgUrl);
                _cloudbrain_mode = true;
            }
            // Only the exact string "1" enables the service; any other value disables it, and with
            // the key absent the default of disabled stays.
            if (bundle.containsKey("miracast_enable")) {
                String miracast_db = bundle.getString("miracast_enable");
                miracast_disable = (miracast_db.equals("1")) ? false : true;
            }
            if (bundle.containsKey("airplay_enable")) {
                String airplay_db = bundle.getString("airplay_enable");
                airplay_disable = (airplay_db.equals("1")) ? false : true;
            }
            // The MAC is upper-cased before being cached, so the MAC lookup fallback in the
            // GET_IP_SUC handler finds it and does not generate one.
            if (bundle.containsKey("mac")) {
                String mac = bundle.getString("mac");
                mac = mac.toUpperCase();
                ((RenderApplication) getApplication()).setTmpMac(mac);
            }
            // Read even when no bgImg extra came, so onResume can reuse the last downloaded
            // background file.
            g_bgImgUrlBak = HassApp.getParam("main_bg_url");
            g_bgImgSavePath = HassApp.getParam("main_bg_img_path");
            Log.e(TAG, "bgImgUrlBak[" + g_bgImgUrlBak + "] bgImgSavePath[" + g_bgImgSavePath + "]");
        }
    }

    /**
     * Fills parm from a JSON object with keys cont, size, color, pos and center. Any failure, such
     * as bad JSON or a non-numeric size, is caught and logged, leaving parm with the fields set
     * before the failure.
     */
    void parseParameter(Bundle bundle, String key, TplItemTextData parm) {
        String value = bundle.getString(key);
        Log.e(TAG, "key[" + key + "] val:" + value);
        try {
            // For example {"cont":"Room {ROOM}","size":"30","center":"1"} sets the content, a
            // font_size of 30 and center_show true; color and pos fall back to empty strings
            // before conversion.
            JSONObject jsonObject = new JSONObject(value);

            String cont = jsonObject.optString("cont", "");
            String size = jsonObject.optString("size", "0");
            String color = jsonObject.optString("color", "");
            String pos = jsonObject.optString("pos", "");
            String center_show = jsonObject.optString("center", "");

            parm.setContent(cont);
            // size is trimmed first, so " 30 " parses as 30; a missing size gives the default "0".
            parm.font_size = Integer.valueOf(size.trim());
            parm.color_8 = ColorUtil.HextoColor(color);
            Point p = CommonUtil.getPos(pos);
            parm.pos_x = p.x;
            parm.pos_y = p.y;
            parm.center_show = center_show.equals("1");

            Log.e(TAG, "font_size:" + parm.font_size + " color:" + Integer.toHexString(parm.color_8) + " pos:" + parm.pos_x + "," + parm.pos_y + " content:" + parm.content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new launch of the running activity re-reads all extras and may carry a "content" JSON that
     * names the phone type, which restarts the mirroring poll.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        parseIntent(intent);

        String value;
        if (intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            // "content" is JSON with "action" and "mobile_type". Its "stop" action ends the
            // process like the one in parseIntent.
            if (bundle.containsKey("content")) {
                value = bundle.getString("content");
                if (value != null) {
                    LOG.D("Bundler Json:" + value);
                    try {
                        JSONObject jsonObject = new JSONObject(value);
                        String act = jsonObject.optString("action");
                        if (act.equals("stop")) {
                            LOG.D("Exit after recv exit_cmd!");
                            System.exit(0);
                            return;
                        }

                        String devtype = jsonObject.optString("mobile_type");
                        Toast.makeText(mContext, "devtype is " + devtype, Toast.LENGTH_SHORT).show();
                        // "ios" stops the WFD service and records type 1; any other value,
                        // including a missing one, stops the Airplay service and records type 2,
                        // so the next poll starts the other service.
                        if (devtype.equals("ios")) {
                            stopAndroidMirrorService();
                            sharedPreferences.edit().putInt("detected_device", 1).commit();
                        } else {
                            stopMirrorService();
                            sharedPreferences.edit().putInt("detected_device", 2).commit();
                        }
                        // The one-second delay gives the stopped service time to shut down before
                        // START_MIRROR_DISPLAY reads the new type.
                        mUiHandler.sendEmptyMessageDelayed(START_MIRROR_DISPLAY, 1000);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Startup order matters: extras and language first, then preference resets, then mode
     * detection, then the view and the data chain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        parseIntent(getIntent());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;

        // A non-empty "lang" extra sets both the local language tag sent to the web server and the
        // template manager's language.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String lang = bundle.getString("lang");
            if (lang != null && lang.length() > 0) {
                _tplLang = lang;
                TplManager.getInstance().setLanguage(lang);
            }
        }
        // Callbacks for the background download started in onResume. onSuccess persists the URL
        // and path before showing the image, so a later launch with the same URL finds the file
        // and skips the download.
        bgImgListener = new GetImageTask.ImageListener() {
            @Override
            public void onSuccess(String path) {
                HassApp.saveParam("main_bg_url", g_bgImgUrl);
                // The old file is deleted only when the new path differs; the same URL saved to
                // the same path keeps its file.
                if (g_bgImgSavePath.length() > 0 && !g_bgImgSavePath.equals(path)) {
                    Log.e(TAG, "old img path [" + g_bgImgSavePath + "] is not same as [" + path + "], delete it");
                    FileHelper.deleteFile(g_bgImgSavePath);
                }
                HassApp.saveParam("main_bg_img_path", path);
                g_bgImgSavePath = path;
                // BitmapUtil.getLocalBitmap is called with 1280 and 720, the sizes used for every
                // background load here; a null result leaves the old background in place.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = BitmapUtil.getLocalBitmap(g_bgImgSavePath, 1, 1280, 720);
                        if (null != bitmap) {
                            layoutMain.setBackground(new BitmapDrawable(mContext.getResources(), bitmap));
                        }
                    }
                });
            }

            // On download failure the last saved file is shown if it still exists, otherwise the
            // built-in bg_international drawable.
            @Override
            public void onFailure() {
                runOnUiThread(() -> {
                    if (g_bgImgSavePath.length() > 0 && FileHelper.fileIsExist(g_bgImgSavePath)) {
                        Log.e(TAG, "bgImg[" + g_bgImgSavePath + "]" + " already exist");
                        Bitmap bitmap = BitmapUtil.getLocalBitmap(g_bgImgSavePath, 1, 1280, 720);
                        if (null != bitmap) {
                            layoutMain.setBackground(new BitmapDrawable(mContext.getResources(), bitmap));
                        }
                    } else {
                        layoutMain.setBackgroundResource(R.drawable.bg_international);
                    }
                });
            }
        };
        // Shared dialog handle; onPause cancels it so it does not outlive the visible screen.
        autoDismissDialog = new AutoCloseDialog();
        // detected_device 0 and an empty ip_address mean no phone known yet, so
        // START_MIRROR_DISPLAY keeps polling until a launch extra, onNewIntent or the web server
        // supplies one.
        sharedPreferences = getApplicationContext().getSharedPreferences("StartActivity", Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt("detected_device", 0).commit();
        sharedPreferences.edit().putString("ip_address", "").commit();
        // The auth token starts as the literal text "null" in both places; checkPreDevice later
        // replaces it with "same:" or "diff:" plus the phone IP.
        AuthenticationUtil.saveToken("null");
        ((RenderApplication) getApplication()).setAuthToken("null");
        // initIntent sets _wifi_gate_mode, server and uuid, which initSylavikConfig and the
        // check below read. setupView comes last because its initData starts player setup, IP
        // lookup and login from those values.
        initIntent();
        // Registers this activity with HassApp and persists the IPTV gateway as server in wifi
        // gate mode.
        initSylavikConfig();

        // With no server and no room there is nothing to log in to or show, so the setting screen
        // opens; setupView still runs behind it.
        if (_wifi_gate_mode) {
            if ((sylavikServer == null || sylavikServer.length() == 0) && (_room.length() == 0)) {
                beginShowSetting();
            }
        }
        // setupView must come after the mode and server fields are settled, because initData reads
        // them immediately.
        setupView();
    }

    /**
     * Wipes every key in the "StartActivity" preferences, including detected_device, ip_address,
     * tv_gate_ip and deviceName.
     */
    private void resetSharePreferences() {
        Log.e(TAG, "resetSharePreferences");
        sharedPreferences.edit().clear().commit();
    }

    /**
     * Runs on every return to the screen: reports the current QR text, reopens the message gate,
     * picks the background, checks wifi gate settings edited in SettingActivity and restarts the
     * mirroring poll.
     */
    @Override
    protected void onResume() {
        HassApp hassApp = HassApp.getInstance();
        // Re-sends the last QR URL to the cloud reply channel, which does nothing until a QR has
        // been built and an id was supplied.
        reportQRcode();
        isPause = false;
        Log.e(TAG, "onResume, _qrCodeTxt is " + _qrCodeTxt);

        // A new URL that differs from the last saved one is always downloaded, even when an old
        // file exists.
        if (g_bgImgUrl.length() > 0 && !g_bgImgUrl.equals(g_bgImgUrlBak)) {
            String savePath = FileHelper.getFileRoot(this, "bgImg");
            // The saved name is the URL's last segment with its leading slash, e.g.
            // ".../img/bg.jpg" appends "/bg.jpg" to the bgImg folder.
            savePath += g_bgImgUrl.substring(g_bgImgUrl.lastIndexOf("/"));
            bgTask = new GetImageTask(g_bgImgUrl, bgImgListener, savePath);
            bgTask.start();
        } else if (g_bgImgSavePath.length() > 0 && FileHelper.fileIsExist(g_bgImgSavePath)) {
            if (g_bgImgUrl.length() > 0) {
                Log.e(TAG, "bgImg[" + g_bgImgSavePath + "]" + " already exist");
                Bitmap bitmap = BitmapUtil.getLocalBitmap(g_bgImgSavePath, 1, 1280, 720);
                if (null != bitmap) {
                    layoutMain.setBackground(new BitmapDrawable(mContext.getResources(), bitmap));
                }
            }
        } else if (g_bgImgUrl.length() > 0) {
            Log.e(TAG, "bgImg[" + g_bgImgSavePath + "] is not exist, download now");
            String savePath = FileHelper.getFileRoot(this, "bgImg");
            savePath += g_bgImgUrl.substring(g_bgImgUrl.lastIndexOf("/"));
            bgTask = new GetImageTask(g_bgImgUrl, bgImgListener, savePath);
            bgTask.start();
        } else if (g_bgImgUrlBak.length() > 0) {
            Log.e(TAG, "bgImg url [" + g_bgImgUrl + "] is empty, use bak url [" + g_bgImgUrlBak + "]");
            String savePath = FileHelper.getFileRoot(this, "bgImg");
            savePath += g_bgImgUrlBak.substring(g_bgImgUrlBak.lastIndexOf("/"));
            bgTask = new GetImageTask(g_bgImgUrlBak, bgImgListener, savePath);
            bgTask.start();
        }

        // SettingActivity writes its values as HassApp parameters; comparing them with the fields
        // detects an edit. A null saved value or a null field skips that comparison.
        if (_wifi_gate_mode) {
            boolean change_setting = false;
            String savedWifiName = HassApp.getParam("wifi_name");
            String savedWifiPwd = HassApp.getParam("wifi_pwd");
            String savedWifiGate = HassApp.getParam("wifi_gate");
            String savedIptvGate = HassApp.getParam("iptv_gate");
            String savedRoom = HassApp.getParam("room");

            if (savedWifiName != null && _wifi_name != null && !savedWifiName.equals(_wifi_name)) {
                _wifi_name = savedWifiName;
                change_setting = true;
            }
            if (savedWifiPwd != null && _wifi_pwd != null && !savedWifiPwd.equals(_wifi_pwd)) {
                _wifi_pwd = savedWifiPwd;
                change_setting = true;
            }
            if (savedWifiGate != null && _wifi_gate != null && !savedWifiGate.equals(_wifi_gate)) {
                _wifi_gate = savedWifiGate;
                change_setting = true;
            }
            if (savedIptvGate != null && _iptv_gate != null && !savedIptvGate.equals(_iptv_gate)) {
                _iptv_gate = savedIptvGate;
                change_setting = true;
            }
            if (savedRoom != null && _room != null && !savedRoom.equals(_room)) {
                _room = savedRoom;
                change_setting = true;
            }
            // The cross-network flag follows the saved Wi-Fi gateway: any non-empty value means
            // the phone sits on a separate network.
            if (savedWifiGate != null && savedWifiGate.length() > 0) {
                mNotLan = true;
            } else mNotLan = false;
            Log.e(TAG, "mNotLan: " + mNotLan);

            // Only a changed setting restarts the data chain here; unchanged settings fall through
            // to the mirroring poll below.
            if (change_setting) {
                Log.e(TAG, "setting change: " + _wifi_name + "/" + _wifi_pwd + "/" + _room + "/" + _wifi_gate + "/" + _iptv_gate);
                // With a room set, the IPTV gateway becomes the server, the uuid defaults to the
                // fixed all-zero form, and a template update is launched unless one is already
                // running.
                if (_room.length() > 0) {
                    if (sylavikServer != null) {
                        if (_iptv_gate != null && !sylavikServer.equals(_iptv_gate)) {
                            sylavikServer = _iptv_gate;
                        }
                    } else {
                        sylavikServer = _iptv_gate;
                    }
                    HassApp.saveParam("server", sylavikServer);
                    if (sylavikUuid == null || sylavikUuid.length() == 0)
                        sylavikUuid = "00000000-0000-0000-0000-000000000000";
                    HassApp.saveParam("uuid", sylavikUuid);
                    if (change_setting && (sylavikServer != null && sylavikServer.length() > 0) && (sylavikUuid != null && sylavikUuid.length() > 0) && !HassApp.isTplUpdating()) {
                        hassApp.launchTplUpdateService();
                    }
                }
                // initData redraws the layout and restarts IP lookup and login; the early return
                // skips the mirroring poll below.
                initData();
                super.onResume();
                return;
            }
        }

        // The poll is restarted only when a QR was already built or the launch named the phone
        // type; on first start the data chain posts it later.
        if (_qrCodeTxt.length() > 0 || (_cloudbrain_mode && mMobileDevType.length() > 0)) {
            mUiHandler.sendEmptyMessageDelayed(START_MIRROR_DISPLAY, 1000);
        }
        super.onResume();
    }

    /**
     * Posts {"metourl": _qrCodeTxt} as the reply for _cloudApiID; with no id from the "json" extra
     * nothing is sent.
     */
    private void reportQRcode() {
        LOG.D("reportQRcode, ID:" + _cloudApiID + ",URL:" + _qrCodeTxt);
        if (_cloudApiID != null && _cloudApiID.length() > 0) {
            try {
                JSONObject json = new JSONObject();
                json.put("metourl", _qrCodeTxt);
                CloudHttpClient.postReply(_cloudApiID, json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Releases servers and services, then wipes the preferences. A double back press ends the
     * process outright; any other destroy goes through RenderApplication.exit.
     */
    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy");
        super.onDestroy();
        unInitData();
        resetSharePreferences();
        if (isBackPress) {
            isBackPress = false;
            System.exit(0);
        } else {
            ((RenderApplication) getApplication()).exit();
        }
    }

    /**
     * Pending mirror polls are removed explicitly; other messages that arrive while paused are
     * dropped by the isPause check in handleMessage.
     */
    @Override
    protected void onPause() {
        Log.e(TAG, "onPause");
        isPause = true;
        mUiHandler.removeMessages(START_MIRROR_DISPLAY);
        if (autoDismissDialog != null)
            autoDismissDialog.cancelDialog();
        super.onPause();
    }

    /**
     * Stops only AirplayMainService, and only when Airplay is enabled and the receiver is not in
     * Miracast-only mode.
     */
    private void stopMirrorService() {
        Log.e(TAG, "stopMirrorService");
        if (only_miracast_enable) return;

        //airplay: stop
        if (airplay_disable) {
            return;
        } else {
            Intent airplay_service = new Intent(this, AirplayMainService.class);
            stopService(airplay_service);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.e(TAG, "onStop");
        // The player config is released here; onRestart sets it up again.
        VideoPlayerIJKConfig.unInit();
        super.onStop();
    }

    /**
     * Restores the player configuration released in onStop, using the
     * VideoPlayerIJKConfig.IJKPlayerEnable value rather than the choice made in
     * configVideoPlayerConfig.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        VideoPlayerIJKConfig.init(VideoPlayerIJKConfig.IJKPlayerEnable);
    }

    /**
     * Binds all views and applies the D-DIN font from assets to the four text views before
     * initData lays them out.
     */
    private void setupView() {
        tv_title = findViewById(R.id.tv_title);
        tv_check_code = findViewById(R.id.tv_check_code);
        tv_help_txt2 = findViewById(R.id.tv_helptxt2);
        iv_rcode_check = findViewById(R.id.iv_rcode_check);
        tv_progress_hint = findViewById(R.id.tv_progress_hint);
        layoutMain = findViewById(R.id.layout_main);
        layoutRcode = findViewById(R.id.layout_rcode);
        layoutHelpTxt = findViewById(R.id.layout_helptxt);
        layoutHelpTxt2 = findViewById(R.id.layout_helptxt2);
        layoutTvset = findViewById(R.id.layout_tvset);
        tv_tvset = findViewById(R.id.tv_tvset);
        linearLayout = findViewById(R.id.nav_layout);
        lottieAnimationView = findViewById(R.id.lottie_anim);
        Typeface mTypeface = Typeface.createFromAsset(getAssets(), "fonts/D-DIN.ttf");
        tv_title.setTypeface(mTypeface);
        tv_check_code.setTypeface(mTypeface);
        tv_help_txt2.setTypeface(mTypeface);
        tv_tvset.setTypeface(mTypeface);

        // Creates the template manager before initData, whose updateTemplate reads images and text
        // items through TplManager's static methods.
        TplManager.getInstance();
        initData();
    }

    /**
     * Returns true once a phone type is recorded. Each call also refreshes the auth token from the
     * stored phone IP, even when it returns false.
     */
    private boolean checkPreDevice() {
        int type = sharedPreferences.getInt("detected_device", 0);
        ipAddress = sharedPreferences.getString("ip_address", "0.0.0.0");
        Log.e(TAG, "checkPreDevice type " + type + ", ipaddress " + ipAddress);
        if (!mNotLan) {
            //auth: same
            String str = "same:" + ipAddress;
            Log.e(TAG, "authStr: " + str);
            AuthenticationUtil.saveToken(str);
            ((RenderApplication) getApplication()).setAuthToken(str);
        } else {
            //use tv gate ip to auth
            if (null == mTvLanIP || mTvLanIP.length() == 0) {
                // Cross-network with no gateway IP yet: the stored phone IP stands in as the TV
                // gateway and is persisted as tv_gate_ip.
                mTvLanIP = ipAddress;
            }
            sharedPreferences.edit().putString("tv_gate_ip", mTvLanIP).commit();
            //auth: diff
            String str = "diff:" + ipAddress;
            Log.e(TAG, "authStr: " + str);
            AuthenticationUtil.saveToken(str);
            ((RenderApplication) getApplication()).setAuthToken(str);
        }
        // Types 1 and 2 also set mMobileDevType, which onResume and the QR step read to decide
        // whether mirroring can start without a QR.
        switch (type) {
            case 1:
                deviceType = DeviceType.IOS;
                mMobileDevType = "ios";
                return true;
            case 2:
                deviceType = DeviceType.ANDROID;
                mMobileDevType = "android";
                return true;
            case 0:
                deviceType = DeviceType.UNKNOWN;
                return false;
            default:
                return false;
        }
    }

    /**
     * Decides server, uuid and wifi gate mode from three launch shapes: a "content" JSON, plain
     * server and uuid extras, or no extras at all. It runs after parseIntent, so _cloudbrain_mode
     * is already known and overrides the result at the end.
     */
    private void initIntent() {
        HassApp.getInstance();
        // Saved wifi gate values are loaded first so a launch without Wi-Fi extras still shows the
        // last configured room and credentials.
        _iptv_gate = HassApp.getParam("iptv_gate");
        _wifi_gate = HassApp.getParam("wifi_gate");
        _room = HassApp.getParam("room");
        _wifi_name = HassApp.getParam("wifi_name");
        _wifi_pwd = HassApp.getParam("wifi_pwd");

        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            // A "content" launch carries no server of its own, so the server and uuid saved by an
            // earlier plain launch are restored.
            String value = bundle.getString("content");
            if (value != null) {
                Log.e(TAG, "Bundler Json is:" + value);
                sylavikServer = HassApp.getParam("bundle_server");//restore save record
                sylavikUuid = HassApp.getParam("bundle_uuid");
                if (sylavikServer == null || sylavikServer.length() == 0) {//wifi gate mode
                    _wifi_gate_mode = true;
                }
                try {
                    JSONObject jsonObject = new JSONObject(value);
                    String devtype = jsonObject.optString("mobile_type");
                    Toast.makeText(mContext, "devtype " + devtype, Toast.LENGTH_SHORT).show();
                    if (devtype.equals("ios")) {
                        stopAndroidMirrorService();
                        sharedPreferences.edit().putInt("detected_device", 1).commit();
                    } else {
                        stopMirrorService();
                        sharedPreferences.edit().putInt("detected_device", 2).commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A plain launch persists non-empty server and uuid as bundle_server and
                // bundle_uuid, so a later "content" launch can restore them.
                sylavikServer = bundle.getString("server");
                sylavikUuid = bundle.getString("uuid");
                if (sylavikServer != null && sylavikServer.length() > 0)
                    HassApp.saveParam("bundle_server", sylavikServer);
                if (sylavikUuid != null && sylavikUuid.length() > 0)
                    HassApp.saveParam("bundle_uuid", sylavikUuid);
                // Without cloud extras, an empty uuid means there is no account to log in with, so
                // wifi gate mode takes over.
                if (!_cloudbrain_mode) {
                    if (sylavikUuid == null || sylavikUuid.length() == 0) {
                        Log.e(TAG, "sylavikUuid is null");
                        _wifi_gate_mode = true;
                    }
                }

                // Wi-Fi name and password extras replace the saved ones for display only; they are
                // not written back here.
                if (bundle.containsKey("wifi_name")) {
                    _wifi_name = bundle.getString("wifi_name");
                }
                if (bundle.containsKey("wifi_pwd")) {
                    _wifi_pwd = bundle.getString("wifi_pwd");
                }
            }
        } else {//wifi gate mode
            // A launch with no extras at all always runs in wifi gate mode.
            _wifi_gate_mode = true;
        }

        // Cloud mode records the phone type and IP from the extras and uses the TV gateway IP as
        // server with the fixed all-zero uuid, both persisted for HassApp.
        if (_cloudbrain_mode) {
            if (mMobileDevType.equals("ios")) {
                stopAndroidMirrorService();
                sharedPreferences.edit().putInt("detected_device", 1).commit();
            } else if (mMobileDevType.equals("android")) {
                stopMirrorService();
                sharedPreferences.edit().putInt("detected_device", 2).commit();
            }
            // With a known phone IP saved, checkPreDevice can build the auth token without a QR
            // scan.
            if (_peer_ip.length() > 0) {
                sharedPreferences.edit().putString("ip_address", _peer_ip).commit();
            }
            sylavikServer = mTvLanIP;
            sylavikUuid = "00000000-0000-0000-0000-000000000000";
            HassApp.saveParam("server", sylavikServer);
            HassApp.saveParam("uuid", sylavikUuid);
        } else if (_wifi_gate_mode && _room.length() > 0) {
            // Wifi gate mode with a room logs in against the IPTV gateway; a uuid restored from
            // bundle_uuid is kept.
            sylavikServer = _iptv_gate;
            if (sylavikUuid == null || sylavikUuid.length() == 0) {
                sylavikUuid = "00000000-0000-0000-0000-000000000000";
                HassApp.saveParam("uuid", sylavikUuid);
            }
        }

        Logger.i("sylavikServer: %s, sylavikUuid: %s", sylavikServer, sylavikUuid);
    }

    /**
     * Must run before setupView so HassApp already has this activity and the progress listener
     * when initData may start a template update.
     */
    private void initSylavikConfig() {
        HassApp.setActivity(this);
        HassApp hassApp = HassApp.getInstance();

        if (_wifi_gate_mode) {
            HassApp.saveParam("server", _iptv_gate);
        }

        try {
            hassApp.setTplUpdateProgressNotify(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lays out the screen from the current template, then sets up the player; everything after
     * that, IP lookup and login, runs only if the player setup succeeds.
     */
    private void initData() {
        updateTemplate();
        configVideoPlayerConfig(new IVideoPlayerConfigListener() {
            @Override
            public void onSuccess() {
                showProgressHint(10);
                // Layout items supplied in the launch mean the screen is fully set from extras, so
                // no login is attempted and only the IP lookup runs.
                if (g_qrcode != null || g_tvset != null || (g_bgImgUrl != null && g_bgImgUrl.length() > 0)) {
                    getLocalIp();
                    return;
                }
                // IP lookup and login both start here and run concurrently; the login only updates
                // the cached client info and the progress text.
                if (!TextUtils.isEmpty(sylavikServer) && !TextUtils.isEmpty(sylavikUuid)) {
                    mClientInfo = HotelAccountManager.getCacheClientInfo(mContext);
                    getLocalIp();
                    // A silent login is used when the uuid matches the stored DLNA device uuid and
                    // a cached client exists; it skips the 20 percent progress step.
                    if (sylavikUuid.equals(DlnaUtils.getDevUUID(mContext)) && mClientInfo != null) {
                        Logger.v("start get ip...");
                        new LoginAsyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
                    } else {
                        Logger.v("start login...");
                        new LoginAsyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
                    }
                } else {
                    getLocalIp();
                }
            }

            @Override
            public void onError(String message) {
                Logger.e("加载播放器出错: " + message);
                showWarningDialog(R.string.errorinfo_player_init);
            }
        });
    }

    /**
     * Picks the IJK player when any of three switches asks for software decoding, then reports the
     * init result to the listener on the calling thread.
     */
    private void configVideoPlayerConfig(IVideoPlayerConfigListener listener) {
        boolean enableIjkPlayer = false;
        String dlna_decode_tpl = TplManager.getText("dlna_decode");
        String ijk_decode_local = HassApp.getParam("vid_decode");

        Log.e(TAG, "configVideoPlayerConfig dlna_decode:" + dlna_decode_tpl + " vid_decode:" + ijk_decode_local);
        // The checks are the launch extra softdecode "on", the template text dlna_decode "1", or
        // the saved vid_decode "soft"; with all three off the IJK player is disabled.
        if (softdecode.equals("on") || dlna_decode_tpl.equals("1") || ijk_decode_local.equals("soft")) {
            enableIjkPlayer = true;
        }
        // The app's DLNA IJK flag is stored only when init succeeds, so a failed init leaves the
        // previous flag in RenderApplication.
        boolean initRet = VideoPlayerIJKConfig.init(enableIjkPlayer);

        if (null != listener) {
            if (initRet) {
                ((RenderApplication) getApplication()).setDlna_enableijkplayer(enableIjkPlayer);
                listener.onSuccess();
            } else {
                listener.onError("播放器初始化失败");
            }
        }
    }

    /**
     * Runs on the UI thread after the IP and stream port are known. It needs a room name, since
     * the render name, device name and QR all include it.
     */
    private void loadData() {
        String localRoomNumber = getRoom();
        if (localRoomNumber == null || localRoomNumber.isEmpty()) {
            Toast.makeText(mContext, R.string.check_setting, Toast.LENGTH_SHORT).show();
            return;
        }

        // A new DevicesManager is created on each call; stopDLNAServer releases the current one on
        // destroy.
        mDevicesManager = new DevicesManager(this);
        resetDeviceInfo(localRoomNumber);
        // Port 0 is passed to the web server along with the language tag; this activity receives
        // its client-connect callbacks.
        if (!HttpServerProxy.startLocalWebServer(mContext, GlobalProxy.getLocalIpAddress().getHostAddress(), 0, _tplLang, this)) {
            showWarningDialog(R.string.create_rcode_fail);
            return;
        }

        showProgressHint(70);
        // In Miracast-only mode the DLNA engine is skipped and the QR step is posted straight
        // away.
        if (only_miracast_enable) {
            showProgressHint(90);
            mUiHandler.sendEmptyMessage(GET_QRCODE_FROM_RUIJIE);
        } else {
            // The 100 ms delay lets this handler call finish before the DLNA engine starts.
            mUiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startDLNAServer();
                }
            }, 100);
        }
    }

    /**
     * Tears down in reverse: DLNA engine, both mirroring services, local web server, then the
     * player configuration.
     */
    private void unInitData() {
        stopDLNAServer();
        stopAndroidMirrorService();
        stopMirrorService();
        HttpServerProxy.stopLocalWebServer();
        VideoPlayerIJKConfig.unInit();
    }

    /**
     * The connected device item is not read; a connection only moves the flow on to the QR step.
     */
    private void updateUI(DeviceItem deviceItem) {
        Log.e(TAG, "update UI");
        mUiHandler.sendEmptyMessage(GET_QRCODE_FROM_RUIJIE);
    }

    /**
     * Every new QR URL is stored, reported to the cloud reply channel and drawn.
     */
    private void createQrcodeImage(String rcodeStr) {
        _qrCodeTxt = rcodeStr;
        reportQRcode();
        createCheckRCodeImage(rcodeStr, QRCODE_SIZE);
    }

    /**
     * Every key is first fed to the secret-sequence detector; only BACK is consumed here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LOG.D("keyCode:" + keyCode);
        onKeyTrigger(keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                long now = System.currentTimeMillis();
                // Two BACK presses within 2000 ms exit; the first only records its time and shows
                // a hint toast.
                if (now < _lastBackKeyTime + 2000) {
                    isBackPress = true;
                    // isBackPress makes onDestroy end the process; CLEAR_DEVICE is queued before
                    // finish so the gateway authorization cleanup can run.
                    mUiHandler.sendEmptyMessage(CLEAR_DEVICE);
                    finish();
                } else {
                    _lastBackKeyTime = now;
                    Toast.makeText(MainActivity.this, R.string.exit_app, Toast.LENGTH_SHORT).show();
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops WFDSinkService unless Miracast is disabled.
     */
    private void stopAndroidMirrorService() {
        if (miracast_disable) return;
        Log.e(TAG, "stopAndroidMirrorService");
        Intent wfdService = new Intent(this, WFDSinkService.class);
        stopService(wfdService);
    }

    /**
     * Starts the service matching the detected phone type: WFDSinkService for ANDROID,
     * AirplayMainService for IOS. UNKNOWN starts nothing, and checkPreDevice never lets that case
     * reach here.
     */
    private void startMirrorServiceByType() {
        Log.e(TAG, "startMirrorServiceByType " + deviceType.name());
        if (only_dlna_enable) {
            Log.e(TAG, "only DLAN used, return now");
            return;
        }
        // Each branch stops the other service first, so only one mirroring service runs at a time.
        switch (deviceType) {
            case ANDROID:
                if (miracast_disable) {
                    Log.e(TAG, "miracast disable, return now");
                    return;
                }
                stopMirrorService();
                startService(new Intent(this, WFDSinkService.class));
                break;
            case IOS:
                if (only_miracast_enable) return;

                //airplay: start
                if (airplay_disable) {
                    Log.e(TAG, "airplay disable, return now");
                    return;
                } else {
                    Log.e(TAG, "airplay_first_start is " + airplay_first_start);
                    if (airplay_first_start) {
                        airplay_first_start = false;
                    }
                    stopAndroidMirrorService();

                    // Saved mirror_scale and mirror_fps default to "1080" and "30" when empty;
                    // launch extras below take priority when they hold an accepted value.
                    String mirror_scale = HassApp.getParam("mirror_scale");
                    String mirror_fps = HassApp.getParam("mirror_fps");
                    if (mirror_scale.length() == 0) mirror_scale = "1080";
                    if (mirror_fps.length() == 0) mirror_fps = "30";
                    Log.e(TAG, "mirror_scale: " + mirror_scale + " mirror_fps: " + mirror_fps);
                    Intent airplay_service = new Intent(this, AirplayMainService.class);
                    if (airplay_scale.length() > 0 && airplay_scale.equals("1080") || airplay_scale.equals("720")) {
                        Log.e(TAG, "airplay_scale: " + airplay_scale + " exist, use it");
                        airplay_service.putExtra("scale", airplay_scale);
                    } else {
                        airplay_service.putExtra("scale", mirror_scale);
                    }
                    // airplay_fps is used only when it is "60" or "30"; anything else falls back
                    // to the saved or default fps.
                    if (airplay_fps.length() > 0 && (airplay_fps.equals("60") || airplay_fps.equals("30"))) {
                        Log.e(TAG, "airplay_fps: " + airplay_fps + " exist, use it");
                        airplay_service.putExtra("fps", airplay_fps);
                    } else {
                        airplay_service.putExtra("fps", mirror_fps);
                    }
                    // The service is told the local IP found in getLocalIp, so GlobalProxy must
                    // already hold an address when this runs.
                    airplay_service.putExtra("local_ip", GlobalProxy.getLocalIpAddress().getHostAddress());
                    startService(airplay_service);
                }
                break;
        }
    }

    /**
     * Detects two hidden remote-key sequences that open the decode settings or the main settings
     * screen, using a list of distinct recent keys and a count of repeats of the last key.
     */
    private void onKeyTrigger(int keyCode) {
        long now = System.currentTimeMillis();
        // After more than 5 seconds of silence the sequence restarts; resetting _lastKeyTime here
        // makes the check below pass, so this key is recorded.
        if (now - _lastKeyTime > 5000) {
            _lastKeyTime = now;
            _pressedKeys.clear();
        }
        // Keys 3 to 5 seconds apart are ignored for the sequence but still update the time. A new
        // key is appended and resets the repeat count; a repeat of the same key only increments
        // it.
        if (now - _lastKeyTime < 3000) {
            if (_lastKey != keyCode) {
                _lastKey = keyCode;
                _pressedKeys.add(keyCode);

                _lastKeySameTimes = 0;
            } else _lastKeySameTimes++;
        }
        _lastKeyTime = now;

        // The list holds at most 8 keys, oldest removed first.
        if (_pressedKeys.size() > 8) _pressedKeys.remove(0);
        // UP, DOWN, LEFT, RIGHT with RIGHT pressed four times in all (one recorded press and three
        // repeats) opens the decode settings.
        if (_pressedKeys.size() == 4) {
            if (_pressedKeys.get(0) == KeyEvent.KEYCODE_DPAD_UP && _pressedKeys.get(1) == KeyEvent.KEYCODE_DPAD_DOWN &&
                    _pressedKeys.get(2) == KeyEvent.KEYCODE_DPAD_LEFT && _pressedKeys.get(3) == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (_lastKeySameTimes >= 3) {
                    _pressedKeys.clear();
                    beginShowDecodeSetting();
                }
            }
        } else if (_pressedKeys.size() >= 5) {
            while (_pressedKeys.size() > 5) _pressedKeys.remove(0);
            // With five or more keys only the last five count: UP, DOWN, LEFT, RIGHT, LEFT with
            // the final LEFT pressed four times in all opens the main settings.
            if (_pressedKeys.get(0) == KeyEvent.KEYCODE_DPAD_UP && _pressedKeys.get(1) == KeyEvent.KEYCODE_DPAD_DOWN &&
                    _pressedKeys.get(2) == KeyEvent.KEYCODE_DPAD_LEFT && _pressedKeys.get(3) == KeyEvent.KEYCODE_DPAD_RIGHT && _pressedKeys.get(4) == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (_lastKeySameTimes >= 3) {
                    _pressedKeys.clear();
                    beginShowSetting();
                }
            }
        }
    }

    private void beginShowSetting() {
        LOG.D("beginShowSettting");
        startActivity(new Intent(this, SettingActivity.class));
    }

    private void beginShowDecodeSetting() {
        LOG.D("beginShowDecodeSetting");
        startActivity(new Intent(this, DecodeSettingActivity.class));
    }

    /**
     * Uses the render name and UUID built by resetDeviceInfo, so that must run first, as loadData
     * does. A connection moves progress to 90 and on to the QR step; a disconnect shows a dialog
     * that exits the app.
     */
    private void startDLNAServer() {
        mDevicesManager.setRenderFriendName(mRenderName);
        mDevicesManager.setUUID(mDeviceUUID);
        mDevicesManager.setDlnaEngineListener(new DevicesManager.DLNAEngineListener() {
            @Override
            public void onConnected(DeviceItem deviceItem) {
                showProgressHint(90);
                updateUI(deviceItem);
            }

            @Override
            public void disConnected() {
                showWarningDialog(R.string.errorinfo_disconnect);
            }
        });
        mDevicesManager.startDLNAEngine();
    }

    private void stopDLNAServer() {
        if (mDevicesManager != null) {
            mDevicesManager.release();
            mDevicesManager = null;
        }
    }

    /**
     * Builds the DLNA render name and device UUID from the room, the default device name and the
     * local IP, and stores them through DlnaUtils.
     */
    private void resetDeviceInfo(String localRoomNumber) {
        String deviceName = GlobalProxy.getDefaultDeviceName(this);
        String ipAddress = GlobalProxy.getLocalIpAddress().getHostAddress();

        byte[] quads = GlobalProxy.getLocalIpAddress().getAddress();
        String lastOctet = ipAddress.substring(ipAddress.lastIndexOf(".") + 1);
        if (!ipAddress.contains(".")) {
            lastOctet = "00";
        }
        mRandomCode = CommonUtil.bytesToHex(quads);
        GlobalProxy.setRandomCode(mRandomCode);

        DlnaUtils.setRoomName(mContext, localRoomNumber + deviceName);
        // For room "101" and device name "TV" the render name is "101-TV-DLNA".
        mRenderName = localRoomNumber + "-" + deviceName + "-DLNA";
        String prefix = DlnaUtils.create12BitUUID(GlobalProxy.getContext());
        // Dots become "x", so the generated UUID is prefix-192x168x1x20-20 followed by the hex
        // code for 192.168.1.20.
        ipAddress = ipAddress.replaceAll("\\.", "x");

        StringBuilder sb = new StringBuilder();
        sb.append(prefix).append("-").append(ipAddress).append("-").append(lastOctet + mRandomCode);
        // A real uuid from the launch wins; the generated value is used only when the uuid is
        // empty or the fixed all-zero form.
        if (TextUtils.isEmpty(sylavikUuid) || sylavikUuid.equals("00000000-0000-0000-0000-000000000000")) {
            mDeviceUUID = sb.toString();
        } else {
            mDeviceUUID = sylavikUuid;
        }

        Log.e(TAG, "resetDeviceInfo mDeviceUUID: " + mDeviceUUID + " uuid: " + sylavikUuid);
        DlnaUtils.setDevName(this, mRenderName);
        DlnaUtils.setDevUUID(this, mDeviceUUID);
    }

    /**
     * 创建二维码，优先以文件存储，如果创建失败，则使用Bitmap格式加载
     *
     * @param connectUrl
     * @param size
     */
    private void createCheckRCodeImage(String connectUrl, int size) {
        // Runs on a new thread because it touches files; the handler message it posts moves the
        // display work back to the UI thread.
        new Thread(() -> {
            String rootPath = FileHelper.getFileRoot(MainActivity.this, "metoCache");
            // The cache folder is wiped before each QR, so only the newest image file remains on
            // disk.
            FileHelper.deleteDirectory(rootPath);
            if (!FileHelper.createDirectory(rootPath)) {
                createQRBitmap(connectUrl, size);
            } else {
                // The millisecond timestamp in the name gives each QR a new path, so the image
                // loader does not reuse an older image cached for the same file.
                filePathCheck = rootPath + File.separator + "qr_" + System.currentTimeMillis() + ".jpg";
                // The logo overlay is used only when isAdded is true; with it false the QR is
                // plain.
                if (QRCodeUtil.createQRImage(connectUrl, size,
                        size, isAdded ? BitmapFactory.decodeResource(getResources(), R.drawable.logo) : null, filePathCheck)) {
                    showProgressHint(100);
                    runOnUiThread(() -> {
                        Logger.i("生成二维码成功:" + connectUrl);
                        mUiHandler.sendEmptyMessage(GET_RCODE_ROOM_NUMBER);
                    });
                } else {
                    Logger.e("生成二维码失败, 使用Bitmap格式：" + connectUrl);
                    createQRBitmap(connectUrl, size);
                }
            }
        }).start();
    }

    /**
     * Fallback that keeps the QR in memory. Clearing filePathCheck first makes
     * GET_RCODE_ROOM_NUMBER load the bitmap; a null bitmap posts CREATE_DIR_ERROR, which shows a
     * toast.
     */
    private void createQRBitmap(String connectUrl, int size) {
        filePathCheck = "";
        _qrBitMap = QRCodeUtil.createQRImage(connectUrl, size,
                size, isAdded ? BitmapFactory.decodeResource(getResources(), R.drawable.logo) : null);
        if (_qrBitMap != null) {
            showProgressHint(100);
            Logger.i("生成二维码bitmap成功:" + connectUrl);
            mUiHandler.sendEmptyMessage(GET_RCODE_ROOM_NUMBER);
        } else {
            Logger.i("生成二维码bitmap失败:" + connectUrl);
            mUiHandler.sendEmptyMessage(CREATE_DIR_ERROR);
        }
    }

    /**
     * Runs on a new thread. The IP and a free stream port are both needed before GET_IP_SUC; a
     * missing IP posts GET_IP_FAIL after 2 seconds and nothing retries.
     */
    private void getLocalIp() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                InetAddress localIpAddress = WifiManager.getLocalIPAddress();
                if (localIpAddress != null) {
                    // getFreePort(0) returns 0 when no port could be found, which posts
                    // GET_PORT_FAIL and stops the chain.
                    mStreamPort = getFreePort(0);
                    if (mStreamPort == 0) {
                        mUiHandler.sendEmptyMessageDelayed(GET_PORT_FAIL, 1000);
                        return;
                    }
                    Logger.e("MediaRender ip:port-> %s:%d", localIpAddress.getHostAddress(), mStreamPort);
                    message.obj = localIpAddress;
                    message.what = GET_IP_SUC;
                    mUiHandler.sendMessage(message);
                } else {
                    mUiHandler.sendEmptyMessageDelayed(GET_IP_FAIL, 2000);
                }
            }
        }).start();
    }

    /**
     * Delegates to SystemUtil; the callers treat a result of 0 as failure.
     */
    private int getFreePort(int port) {
        return new SystemUtil().getFreePort(port);
    }

    private String createRCodeContent() {
        // useLocalWebserver always returns true, so connectServer is always replaced by the local
        // web server's connect page.
        if (useLocalWebserver()) {
            connectServer = "http://" + GlobalProxy.getLocalIpAddress().getHostAddress() + ":" + HttpServer.DEFAULT_PORT + "/meto/meto-connect.html";
        }
        StringBuilder builder = new StringBuilder();
        builder.append(connectServer);
        builder.append("?ip=");
        builder.append(GlobalProxy.getLocalIpAddress().getHostAddress());
        builder.append(":" + mStreamPort);
        builder.append("&name=" + Uri.encode(getRoom(), "utf-8"));
        builder.append("&uuid=" + mRandomCode);
        // Cleared before posting so the UPDATE_QRCODE_URL handler encodes this URL directly
        // instead of wrapping it for the cross-network case.
        mNotLan = false;
        Message rcodeMsg = new Message();
        rcodeMsg.what = UPDATE_QRCODE_URL;
        rcodeMsg.obj = builder.toString();
        mUiHandler.sendMessage(rcodeMsg);
        return builder.toString();
    }

    /**
     * Builds the cross-network QR URL that points at the phone-side gateway. Without a phone
     * gateway IP it falls back to the same-LAN URL, which also posts its own update message.
     */
    private String createMixRCode(String ruijieRcode) {
        String localRoomNumber = getRoom();
        if (null == mMobileLanIP || mMobileLanIP.length() == 0) {
            LOG.E("设置为跨网，但并未获取到投屏网关地址，因此生成网段内投屏!");
            return createRCodeContent();
        }

        StringBuilder builder = new StringBuilder();
        builder.append("http://" + mMobileLanIP + ":" + METO_PROXY_PORT + "/meto-connect?");
        builder.append("ip=" + GlobalProxy.getLocalIpAddress().getHostAddress());
        builder.append("&name=" + Uri.encode(localRoomNumber, "utf-8"));
        builder.append("&uuid=" + mDeviceUUID);
        // A non-empty argument is appended in double quotes as one more parameter; the handler
        // always passes an empty string.
        if (ruijieRcode.length() > 0) {
            builder.append("&ruijieUrl=\"" + ruijieRcode + "\"");
        }
        LOG.D(" Mix url = " + builder.toString());
        return builder.toString();
    }

    /**
     * Turns a colon-separated MAC into dotted groups of four: "AA:BB:CC:DD:EE:FF" becomes
     * "AA.BB.CC.DD.EE.FF", the dots at indexes 2, 8 and 14 are skipped, leaving "aabb.ccdd.eeff"
     * after lowercasing.
     */
    private String changeMacFormat(String mac) {
        char[] chars = mac.replace(":", ".").toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chars.length; i++) {
            if (i == 2 || i == 8 || i == 14) {
                continue;
            }
            sb.append(chars[i]);
        }
        return sb.toString().toLowerCase();
    }

    /**
     * Non-cancelable dialog in which both buttons end the process, used for fatal startup errors.
     */
    private void showWarningDialog(int msgId) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

        alertDialogBuilder.setTitle(R.string.hint_title).setMessage(msgId).setCancelable(false).setPositiveButton(R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        System.exit(0);
                    }
                }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                System.exit(0);
            }
        }).show();
    }

    /**
     * String form with a single OK button that also ends the process.
     */
    private void showWarningDialog(String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

        alertDialogBuilder.setTitle(R.string.hint_title).setMessage(msg).setCancelable(false).setPositiveButton(R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        System.exit(0);
                    }
                }).show();
    }

    /**
     * Template download feedback: 0 shows the guest name in the title, 100 reloads templates and
     * reruns initData once, and other values show the percentage.
     */
    @Override
    public void onTplUpdateProgress(int percent) {
        // Errors reading guest info are caught and logged, leaving the title as it was.
        if (percent == 0) {
            try {
                GuestInfo guestInfo = HassApp.getInstance().getClient().getGuestInfo();
                Logger.i("客人名:" + guestInfo.getName());
                tv_title.setText("2131820605: " + guestInfo.getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (percent == 100) {
            // initData runs again after the reload, which redraws the layout and starts another IP
            // lookup and login.
            if (!mTplUpdated) {
                mTplUpdated = true;
                tv_title.setText(R.string.tpl_ok);
                LOG.D("模板元素更新完成！");
                TplManager.reload();
                initData();
            }
        } else {
            tv_title.setText(getString(R.string.tpl_progress) + "：" + String.valueOf(percent) + "%");
        }
    }

    /**
     * Cloud mode wins over wifi gate mode; otherwise the room is the HassApp user name.
     */
    private String getRoom() {
        String room = HassApp.getUserName();
        if (_cloudbrain_mode) room = _room_brain;
        else if (_wifi_gate_mode) room = _room;
        return room;
    }

    /**
     * Fills in the room and turns the two-character text \n into a real newline, e.g. "Room
     * {ROOM}\nWelcome" in room 101 becomes "Room 101" and "Welcome" on two lines.
     */
    private String replaceWithTpl(String txt) {
        txt = txt.replace("{ROOM}", getRoom());
        txt = txt.replace("\\n", "\n");
        return txt;
    }

    /**
     * Applies the background, help texts, gateway IPs, QR placement and device-name text. Each
     * item prefers the launch extra, then the template item, then fixed defaults.
     */
    private void updateTemplate() {
        // With no background URL from the launch, the template image "backgroud" is used, falling
        // back to bg_international when it is missing or cannot be decoded.
        if (g_bgImgUrl == null || g_bgImgUrl.length() == 0) {
            String image_path = TplManager.getImage("backgroud");
            if (!TextUtils.isEmpty(image_path)) {
                Bitmap bitmap = BitmapUtil.getLocalBitmap(image_path, 1, 1280, 720);
                if (null != bitmap) {
                    layoutMain.setBackground(new BitmapDrawable(
                            this.getResources(), bitmap));
                } else {
                    layoutMain.setBackgroundResource(R.drawable.bg_international);
                }
            } else {
                layoutMain.setBackgroundResource(R.drawable.bg_international);
            }
        } else if (g_bgImgSavePath == null || g_bgImgSavePath.length() == 0) {
            // A URL is set but nothing is saved yet: the default shows until the download in
            // onResume succeeds.
            layoutMain.setBackgroundResource(R.drawable.bg_international);
        }

        RelativeLayout.LayoutParams textlayoutParams = (RelativeLayout.LayoutParams) layoutHelpTxt.getLayoutParams();
        TplItemTextData help = g_help;
        if (help == null) {
            help = TplManager.getTextItem("help");
        }
        // Template positions and font sizes are converted with DisplayUtil.pct2px_w and pct2px_h
        // before being used as margins and text size.
        if (help != null) {
            textlayoutParams.leftMargin = DisplayUtil.pct2px_w(help.pos_x);
            textlayoutParams.topMargin = DisplayUtil.pct2px_h(help.pos_y);
            tv_check_code.setTextColor(help.color_8);
            tv_check_code.setTextSize(DisplayUtil.pct2px_w(help.font_size));
            tv_check_code.setText(replaceWithTpl(help.getContent()));
        } else {
            // Without a help item the text shows the Wi-Fi name, if one is set, at a fixed place
            // in white.
            textlayoutParams.leftMargin = DisplayUtil.pct2px_w(120);
            textlayoutParams.topMargin = DisplayUtil.pct2px_h(550);
            tv_check_code.setTextSize(20);
            tv_check_code.setTextColor(Color.rgb(255, 255, 255));
            if (_wifi_name != null && _wifi_name.length() > 0) {
                tv_check_code.setText(replaceWithTpl(_wifi_name));
            }
        }

        RelativeLayout.LayoutParams textlayoutParams2 = (RelativeLayout.LayoutParams) layoutHelpTxt2.getLayoutParams();
        TplItemTextData help2 = g_help2;
        if (help2 == null) {
            help2 = TplManager.getTextItem("help2");
        }
        if (help2 != null) {
            textlayoutParams2.leftMargin = DisplayUtil.pct2px_w(help2.pos_x);
            textlayoutParams2.topMargin = DisplayUtil.pct2px_h(help2.pos_y);
            tv_help_txt2.setTextColor(help2.color_8);
            tv_help_txt2.setTextSize(DisplayUtil.pct2px_w(help2.font_size));
            tv_help_txt2.setText(replaceWithTpl(help2.getContent()));
        } else {
            // Without a help2 item the text shows the Wi-Fi password; the position and size depend
            // on whether a password exists.
            if (_wifi_pwd != null && _wifi_pwd.length() > 0) {
                textlayoutParams2.leftMargin = DisplayUtil.pct2px_w(156);
                textlayoutParams2.topMargin = DisplayUtil.pct2px_h(666);
                tv_help_txt2.setTextSize(17);
            } else {
                textlayoutParams2.leftMargin = DisplayUtil.pct2px_w(470);
                textlayoutParams2.topMargin = DisplayUtil.pct2px_h(735);
                tv_help_txt2.setTextSize(20);
            }
            tv_help_txt2.setTextColor(Color.rgb(255, 255, 255));
            if (_wifi_pwd != null && _wifi_pwd.length() > 0) {
                tv_help_txt2.setText(replaceWithTpl(_wifi_pwd));
            }
        }
        // Template items named "tv gateip" and "mobile gateip" supply the gateway IPs; wifi gate
        // mode then replaces both with the values from the settings screen.
        TplItemTextData tvGateIP = TplManager.getTextItem("tv gateip");
        if (tvGateIP != null)
            mTvLanIP = tvGateIP.content;
        TplItemTextData mobileGateIP = TplManager.getTextItem("mobile gateip");
        if (mobileGateIP != null)
            mMobileLanIP = mobileGateIP.content;

        if (_wifi_gate_mode) {//wifi gate
            LOG.D("配置页中参数有效，以配置页中参数为准！");
            mTvLanIP = _iptv_gate;
            mMobileLanIP = _wifi_gate;
        }

        // The QR item's font_size sets the shown view's width and height, while the generated
        // image is four times that size, e.g. the default view of 121 units gets a 484-unit image.
        RelativeLayout.LayoutParams qrcodelayoutParams = (RelativeLayout.LayoutParams) layoutRcode.getLayoutParams();
        ViewGroup.LayoutParams lp = iv_rcode_check.getLayoutParams();
        TplItemTextData qrcode = g_qrcode;
        if (qrcode == null) {
            qrcode = TplManager.getTextItem("qrcode");
        }
        if (qrcode != null) {
            Log.e(TAG, "pos[" + qrcode.pos_x + "," + qrcode.pos_y + "]" + " font_size[" + qrcode.font_size + "] content[" + qrcode.content + "]");

            qrcodelayoutParams.leftMargin = DisplayUtil.pct2px_w(qrcode.pos_x);
            qrcodelayoutParams.topMargin = DisplayUtil.pct2px_h(qrcode.pos_y);
            lp.width = DisplayUtil.pct2px_w(qrcode.font_size);
            lp.height = DisplayUtil.pct2px_w(qrcode.font_size);
            QRCODE_SIZE = DisplayUtil.pct2px_w(qrcode.font_size * 4);

            // The QR item's content decides the network mode: "1" means cross-network, any other
            // value means same LAN. This overrides what the launch extras set.
            if (qrcode.content.equals("1")) mNotLan = true;
            else mNotLan = false;
        } else {
            Log.e(TAG, "qrcode is null");
            qrcodelayoutParams.leftMargin = DisplayUtil.pct2px_w(440);
            qrcodelayoutParams.topMargin = DisplayUtil.pct2px_h(250);
            lp.width = DisplayUtil.pct2px_w(121);
            lp.height = DisplayUtil.pct2px_w(121);
            QRCODE_SIZE = DisplayUtil.pct2px_w(484);
        }

        // In cross-network mode with a room and TV gateway, the gateway is asked for a pin that
        // replaces the help2 text.
        if (mNotLan && getRoom().length() > 0) {
            if (null != mTvLanIP && mTvLanIP.length() > 0)
                getPinCode(mTvLanIP, getRoom());
        }
        layoutRcode.setLayoutParams(qrcodelayoutParams);

        // The device-name item can center the text across the full width or place it at its x
        // position; either way its text is saved as "deviceName" in preferences.
        RelativeLayout.LayoutParams deviceNamelayoutParams = (RelativeLayout.LayoutParams) layoutTvset.getLayoutParams();
        TplItemTextData tvset = g_tvset;
        if (tvset == null) {
            tvset = TplManager.getTextItem("tvset");
        }
        if (tvset != null) {
            Log.e(TAG, "pos[" + tvset.pos_x + "," + tvset.pos_y + "]" + " font_size[" + tvset.font_size + "] content[" + tvset.content + "]");
            if (tvset.center_show) {
                deviceNamelayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                deviceNamelayoutParams.leftMargin = 0;
                layoutTvset.setGravity(Gravity.CENTER);
            } else {
                deviceNamelayoutParams.leftMargin = DisplayUtil.pct2px_w(tvset.pos_x);
            }
            deviceNamelayoutParams.topMargin = DisplayUtil.pct2px_h(tvset.pos_y);
            tv_tvset.setTextColor(tvset.color_8);
            tv_tvset.setTextSize(DisplayUtil.pct2px_w(tvset.font_size));
            mDeviceName = replaceWithTpl(tvset.getContent());
            tv_tvset.setText(mDeviceName);
            sharedPreferences.edit().putString("deviceName", mDeviceName).commit();
        } else {
            mDeviceName = getRoom();
            deviceNamelayoutParams.leftMargin = DisplayUtil.pct2px_w(770);
            deviceNamelayoutParams.topMargin = DisplayUtil.pct2px_h(654);
            tv_tvset.setTextSize(20);
            tv_tvset.setTextColor(Color.rgb(255, 255, 255));
            tv_tvset.setText("ROOM " + mDeviceName);
            // The default shown text is "ROOM " plus the room, while the saved deviceName is the
            // room followed by the device_name_suffix string.
            sharedPreferences.edit().putString("deviceName", mDeviceName + getResources().getString(R.string.device_name_suffix)).commit();
        }
    }

    /**
     * Progress label; showProgressHint hides it one second after 100 percent.
     */
    private TextView tv_progress_hint;

    /**
     * Returns true only for non-empty text that starts with "http", which also covers "https"
     * addresses.
     */
    private boolean checkMetoConnectUrl(String connectUrl) {
        Logger.e("Meto connect server: %s", connectUrl);
        if (TextUtils.isEmpty(connectUrl)) {
            return false;
        }
        return connectUrl.startsWith("http");
    }

    /**
     * Safe to call from any thread because the text change is posted to the UI thread. Stages: 10
     * player ready, 20 login done, 30 IP found, 70 web server up, 90 DLNA connected, 100 QR ready.
     */
    private void showProgressHint(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tv_progress_hint != null) {
                    StringBuilder hint = new StringBuilder();
                    hint.append(getString(R.string.buffering)).append(progress).append("%");
                    /*
                      更新进度时显示的文字
                     */
                    switch (progress) {
                        // Only these values get a stage label; others, such as 100, show the bare
                        // percentage.
                        case 10:
                            hint.append("(" + getString(R.string.login) + ")");
                            break;
                        case 20:
                            hint.append("(" + getString(R.string.get_ip) + ")");
                            break;
                        case 30:
                            hint.append("(" + getString(R.string.open_local_service) + ")");
                            break;
                        case 70:
                            hint.append("(" + getString(R.string.open_cast_service) + ")");
                            break;
                        case 90:
                            hint.append("(" + getString(R.string.create_qr) + ")");
                            break;
                    }
                    tv_progress_hint.setText(hint.toString());

                    // At 100 the label is hidden after one second, so the finished text is still
                    // visible briefly.
                    if (100 == progress) {
                        mUiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tv_progress_hint.setVisibility(View.GONE);
                            }
                        }, 1000);
                    }
                }
            }
        });

    }

    /**
     * Turns Wi-Fi off through the system service when it is on; when it is already off nothing
     * happens.
     */
    void closeWifiConnect() {
        android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm.isWifiEnabled()) {
            wm.setWifiEnabled(false);
            Log.e(TAG, "closeWifiConnect");
        }
    }

    /**
     * Sends a GET to port 2021 on the TV gateway. Only a reply containing "stamp" and a colon is
     * used; failures are ignored.
     */
    void sendCmdToGW(String tv_gw_ip, String cmd) {
        String url = "http://" + tv_gw_ip + ":2021" + "/" + cmd;
        GetFromUrl.start(url, new GetFromUrl.UrlListener() {
            @Override
            public void onSuccess(String result) {
                if (result.contains("stamp")) {
                    if (result.contains(":")) {
                        int idx = result.indexOf(":");
                        // The text after the first colon, with all double quotes removed, becomes
                        // the timestamp; the QR step is then posted again.
                        timestamp = result.substring(idx + 1);
                        timestamp = timestamp.replace("\"", "");
                        Log.e("MainActivity", "onResponse timestamp " + timestamp);

                        mUiHandler.sendEmptyMessage(GET_QRCODE_FROM_RUIJIE);
                    }
                }
            }

            @Override
            public void onFailure() {

            }
        });
    }

    /**
     * Asks the TV gateway for this room's pin through managedevice.php with the encoded room
     * number, then shows the result in the help2 text.
     */
    void getPinCode(String tv_gw_ip, String roomno) {
        String url = "http://" + tv_gw_ip + "/meto/template/managedevice.php?action=autoupdatedevip&roomno=" + Uri.encode(roomno);
        Log.e(TAG, "getPinCode url: " + url);
        GetFromUrl.start(url, new GetFromUrl.UrlListener() {
            @Override
            public void onSuccess(String result) {
                Log.e(TAG, "getPinCode res: " + result);
                // A reply containing "pin" is parsed as JSON and its "pin" value shown; any other
                // reply shows "----", and a parse error leaves the text unchanged.
                if (result.contains("pin")) {
                    JSONObject jsonObject=null;
                    try {
                        jsonObject = new JSONObject(result);
                        final String pincode = jsonObject.getString("pin");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv_help_txt2.setText(pincode);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_help_txt2.setText("----");
                        }
                    });
                }
            }

            @Override
            public void onFailure() {

            }
        });
    }

    /**
     * True only when Integer.parseInt accepts the text: "42" and "-7" pass, while "4.2", "" and
     * null fail.
     */
    public static boolean isNumeric(String str) {
        try {
            Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Runs on a new thread because InetAddress.getByName may do a network lookup, which Android
     * does not allow on the main thread.
     */
    private void check_ip_subnet(String gate_ip, InetAddress localAddress) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The same subnet needs no action; a different one shows a dialog that exits
                    // the app, and an unresolvable gateway is only logged.
                    if (WifiManager.isSameSubnet(InetAddress.getByName(gate_ip), localAddress)) {
                        return;
                    } else {
                        Log.e(TAG, "tvIp[" + localAddress.getHostAddress() + "] tvLanIp[" + gate_ip + "] is not in same subnet");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showWarningDialog("TV IP: " + localAddress.getHostAddress() + "\nServer IP: " + gate_ip + "\nThey are not in the same subnet");
                            }
                        });
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Always true, so createRCodeContent always points the QR at the local web server.
     */
    private boolean useLocalWebserver() {
        return true;
    }

    @Override
    public String getActivityName() {
        return "MainActivity";
    }

    /**
     * Logs in to the cloud server in the background and caches the client info on success; the
     * result does not change the startup chain.
     */
    class LoginAsyncTask extends AsyncTask<String, LoginInfo, LoginInfo> {

        /**
         * When true the login skips the 20 percent progress step, because a cached client was
         * already present.
         */
        private boolean silentLogin = false;

        public LoginAsyncTask(boolean status) {
            silentLogin = status;
        }

        @Override
        protected LoginInfo doInBackground(String... params) {
            // Both server and uuid are needed; otherwise null is returned and onPostExecute
            // ignores it.
            if (!TextUtils.isEmpty(sylavikServer) && !TextUtils.isEmpty(sylavikUuid)) {
                // The fixed all-zero uuid switches HassApp to the "/meto" sub root before the
                // client is created.
                if (sylavikUuid.equals("00000000-0000-0000-0000-000000000000")) {
                    HassApp.getInstance().setSubRoot("/meto");
                }
                CloudClient client = new CloudClient(sylavikServer, sylavikUuid);
                return client.login();
            } else {
                Logger.e("hassmeida server or uuid is null.");
                return null;
            }
        }

        @Override
        protected void onPostExecute(LoginInfo loginInfo) {
            super.onPostExecute(loginInfo);
            // Runs on the UI thread. A failed or missing login returns quietly, with no message to
            // the user.
            if (loginInfo == null || !loginInfo.isLogin()) {
                return;
            }
            if (!silentLogin) {
                showProgressHint(20);
            }
            mClientInfo = CloudClient.getClientInfo();
            try {
                // The client info is stored as JSON through LocalConfigSharePreference;
                // serialization errors are caught and logged.
                LocalConfigSharePreference.commitMetoClientInfo(mContext, JsonUtils.jsonFromObject(mClientInfo));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
