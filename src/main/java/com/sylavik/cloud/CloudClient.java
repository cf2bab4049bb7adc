/*
 * Talks to a remote HTTP API to register or log in a device, keeps the login in app parameters,
 * and brings a local template of text, image, video and menu items up to the server's version.
 * updateTpl is the main path and needs a prior reg or login. It reads the server's template
 * version and, when that is newer, first tries to copy files from LAN peers reporting the same
 * version. If that fails, it downloads the item list and files from the API and rebuilds the
 * SQLite tables. USB_updateTpl rebuilds the same tables from an archive instead, guest details
 * come from a PMS source described in a serialized file, and progress from every path flows
 * through updateProgress.
 */
package com.sylavik.cloud;

import android.graphics.Point;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.sylavik.HassApp;
import com.sylavik.cloud.tpl.TplItem;
import com.sylavik.cloud.tpl.TplItemImage;
import com.sylavik.cloud.tpl.TplItemMenu;
import com.sylavik.cloud.tpl.TplItemMenuData;
import com.sylavik.cloud.tpl.TplItemText;
import com.sylavik.cloud.tpl.TplItemTextData;
import com.sylavik.cloud.tpl.TplItemType;
import com.sylavik.cloud.tpl.TplItemVideo;
import com.sylavik.cloud.tpl.TplManager;
import com.sylavik.cloud.tpl.TplUpdateProgressListener;
import com.sylavik.jar.net.DownloadUtils;
import com.sylavik.jar.net.HttpUtils;
import com.sylavik.jar.utils.ColorUtil;
import com.sylavik.jar.utils.FileCall;
import com.sylavik.jar.utils.JsonUtils;
import com.sylavik.jar.utils.LOG;
import com.sylavik.jar.utils.MD5Util;
import com.sylavik.jar.utils.StringUtil;
import com.sylavik.jar.utils.SystemInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudClient {
    private static Map<String, TplItem> mTplItems = new HashMap<String, TplItem>();
	/**
	 * Static staging list shared by every instance. SyncTpl and USB_JSON clear and fill it, and
	 * the two Dump methods write it to the database, so a fill must precede its dump.
	 */
	private static ArrayList<TplItem> mAllTplItems = new ArrayList<TplItem>();
	public static long time_Difference = 0;
	private static int try_Times = 1;
    /**
     * mApiRoot starts as the relative API path, and the two-argument constructor prefixes it with
     * the server; an empty value makes reg and login return null at once. mTplVerOfServer keeps
     * the version read in updateTpl so isNewestTpl can compare peers against it.
     */
    private String mApiRoot="/api/v1.php", mUUID, mTplVerOfServer;
    private GuestInfo mGuestInfo;
    private int mGroupId = 0;
    /**
     * Appended after the package name as the sw value that reg sends.
     */
    private String CLIENT_VERSION = "1";
    private String mDefaultApp    = "";
    private LoginInfo mLoginInfo=null;
	/**
	 * Static and starting at -1 so the first updateProgress(0) is reported; because it is shared
	 * by all instances, a repeated value is dropped even across clients.
	 */
	static int last_progress = -1;
	private TplUpdateProgressListener mTplUpdateProgressListener;
	private List<String> friends = new ArrayList<String>();
	/**
	 * Counts consecutive failed template downloads in updateTpl and is reset only after a
	 * successful update.
	 */
	private int tplUpdateTryTimes = 0;
	/**
	 * Set once a PMS query has run, so getGuestInfo does not query again.
	 */
	private boolean bPmsQueryed  = false;
	private FileCall fileCall = new FileCall();
	/**
	 * Leaves the API root empty, so reg and login return null before any request.
	 */
	public CloudClient() {
        mApiRoot = "";
        mUUID = "";
        mGuestInfo = new GuestInfo();
    }

	public CloudClient(String server, String uuid) {
		// subRoot is inserted between the server and the API path, so the root ends in subRoot
		// followed by /api/v1.php.
		String subRoot = HassApp.getInstance().getSubRoot();
		
    	// A null or empty server leaves the root empty, which disables reg and login.
    	if(server!=null&& server.length()>0) {
    		mApiRoot = "http://" + server + subRoot + mApiRoot;
    	} else 
    		mApiRoot = "";
    	mUUID    = uuid;
    	mGuestInfo = new GuestInfo();
    	
    	LOG.D("new CloudClient:"+server+",uuid="+uuid+",subRoot:"+subRoot);
	}
    
    /**
     * Rebuilds the client record from the JSON that saveLoginData stored under "savedLogin";
     * returns null when nothing parses into a LoginInfo.
     */
    public static ClientInfo getClientInfo(){
    	String last_login = HassApp.getInstance().getParam("savedLogin");
    	LoginInfo loginInfo = (LoginInfo) JsonUtils.objectFromJson(last_login, LoginInfo.class);
    	if (loginInfo==null)
    		return null;
    	return loginInfo.getClient();
    }

    /**
     * Registers this device with the server and adopts the reply as the current login. Device
     * identity is the local MAC, the URL-encoded model and OS release, and the package name joined
     * with CLIENT_VERSION; org_room, org_id and check are appended as given, unencoded. Returns
     * null only when the network check fails, the root is empty or the reply is empty. A reply
     * that fails to parse leaves the blank LoginInfo created first, which is still stored and
     * returned.
     */
    public LoginInfo reg(String org_id, String check, String org_room) {
    	if (!SystemInfo.netApiCheck()|| mApiRoot.length()==0)
    		return null;
    	
    	LoginInfo loginInfo=new LoginInfo();
    	String url = mApiRoot + "?action=reg";    	
    	String mac = SystemInfo.getLocalMacAddr();
    	String hw  = HttpUtils.toURLEncoded(Build.MODEL);
    	String hs  = HttpUtils.toURLEncoded(Build.VERSION.RELEASE);
    	String sw  = HassApp.getApkPackageName()+"_"+CLIENT_VERSION;
    	url += "&dev="+mac+"&hw="+hw+"&hs="+hs+"&sw="+sw+"&room="+org_room+"&org="+org_id+"&check="+check;
    	try {
    		String strResult = HttpUtils.getUrl(url);
    		if(strResult==null || strResult.equals("")){
    			return null;
    		}
    		JSONObject jsonObj = new JSONObject(strResult);
    		// Both branches map the whole reply to LoginInfo; a nonzero result is kept in it, so
    		// isLogin reports false afterwards.
    		if(jsonObj.getInt("result")==0){
    			ObjectMapper mapper = new ObjectMapper();
				loginInfo = mapper.readValue(strResult, LoginInfo.class);
    			LOG.D("login_info:" + loginInfo.toString());
    		}else {
    			ObjectMapper mapper = new ObjectMapper();
    			loginInfo = mapper.readValue(strResult, LoginInfo.class);
    		}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	mLoginInfo=loginInfo;
    	// The UUID from registration replaces the constructor's, so later login and
    	// tplUpdatedNotify calls send it.
    	if (loginInfo.getClient() != null)
    		mUUID = loginInfo.getClient().getUuid();
        saveLoginData(mLoginInfo);
        return loginInfo;
    }

    /**
     * Logs in with the current UUID and, like reg, stores the reply as mLoginInfo and in the saved
     * parameters; a parse failure leaves a blank LoginInfo that is still saved and returned.
     */
    public LoginInfo login() {
        if(!SystemInfo.netApiCheck() || mApiRoot.length()==0)
        	return null;
        
        LoginInfo loginInfo= new LoginInfo();
        String url = mApiRoot + "?action=login";
        url += "&uuid="+mUUID;
        try {
        	String strResult= HttpUtils.getUrl(url);
        	if(strResult==null || strResult.equals(""))
        		return null;
        	JSONObject jsonObj = new JSONObject(strResult);
        	if(jsonObj.getInt("result")==0){
        		ObjectMapper mapper = new ObjectMapper();
				loginInfo = mapper.readValue(strResult, LoginInfo.class);
        	}else {
    			ObjectMapper mapper = new ObjectMapper();
    			loginInfo = mapper.readValue(strResult, LoginInfo.class);
    		}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
        mLoginInfo=loginInfo;
        saveLoginData(mLoginInfo);
    	return loginInfo;
    }
    
    public boolean updateTpl(){
    	return updateTpl(null);
    }

    /**
     * Brings the local template up to the server's version and returns whether an update
     * completed. The default app and guest info are refreshed before the network check. The guest
     * query reads the PMS file from an earlier updatePms, since updatePms runs later and only when
     * the version is newer. A failed attempt sleeps 60 seconds and recurses; starting from 0,
     * three attempts run and the fourth call returns false at the counter check.
     */
    public boolean updateTpl(TplUpdateProgressListener progress_listener) {
    	mTplUpdateProgressListener = progress_listener;
    	
    	if (!isLogin()) {
    		LOG.E("client is not login!");
    		return false;
    	}

    	queryDefaultApp();
    	mGuestInfo = queryPmsGuest();
    	updateProgress(0);
    	
    	if(!SystemInfo.netApiCheck())
    		return false;

    	String tplServerVer = getTplVersion();
    	mTplVerOfServer    = tplServerVer;
        String tplLocalVer = HassApp.getInstance().getParam("tpl_version");
        int tplLocalVerInt = StringUtil.toInt(tplLocalVer);
        // Versions compare as integers, so an equal or lower server version skips the update and
        // returns false.
        int tplServerVerInt= StringUtil.toInt(tplServerVer);
        LOG.E("Tpl Local Version:"+tplLocalVer+", Remote Version:"+tplServerVer);
        boolean tplUpdated=false;
        if (tplServerVerInt > tplLocalVerInt) {
			if (++tplUpdateTryTimes > 3) {	// 连续3次下载模板均不成功，则下次再说。
				return tplUpdated;
			}
			
			updateProgress(1);
			// Refreshes the stored PMS description during an update, so guest queries after this
			// one see the new settings.
			updatePms();
        	// The LAN path is tried first; the API download runs only if no peer supplied
        	// everything.
        	tplUpdated = updateFromLan(tplServerVer);
        	if (!tplUpdated)
        		tplUpdated = SyncTpl();
        	LOG.E("################################ tplUpdated:" + tplUpdated);
        	if (tplUpdated) {
        		tplUpdateTryTimes = 0;
        		// The local version is saved only after success, so a failed update is attempted
        		// again on the next call.
        		HassApp.getInstance().saveParam("tpl_version", tplServerVer);
        		LOG.D("Local Tpl Version Updated:"+tplServerVer);
        		tplUpdatedNotify(tplServerVer);
        		updateProgress(100);
        	}
        	else {
        		LOG.E("################################ updateTpl fail, now retry!");
        		// Blocks the calling thread for a minute before the retry.
        		try { Thread.sleep(60000); } catch (Exception e) { }	
        		tplUpdated = updateTpl(mTplUpdateProgressListener);
        	}
        }

        LOG.E("################################ updateTpl:"+tplUpdated+":tplServerVer="+tplServerVer+", tplLocalVer="+tplLocalVer);
        return tplUpdated;
    }
    
    /**
     * Reports the applied template version to the server, together with app name, app version,
     * client id, org and UUID. The reply is only parsed, so a failure changes nothing locally. It
     * reads the client from mLoginInfo, so it is called only after a login.
     */
    void tplUpdatedNotify(String tplVersion){
    	String apkName = HassApp.getApkPackageName();
    	String apkVer = String.valueOf(HassApp.getVersion());
    	String apkId = mLoginInfo.getClient().getId();
    	String org = mLoginInfo.getClient().getOrg();
    	String uuid = mUUID;
    	String url = mApiRoot + "?action=tplupdated&id="+apkId+"&org="+org+"&app="+apkName+"&ver="+apkVer+"&tplver="+tplVersion+"&uuid="+uuid;
    	
    	String strResult= HttpUtils.getUrl(url);
    		
    	try {
        	JSONObject jsonObj = new JSONObject(strResult);
            if(jsonObj.getInt("result") != 0){
            	return;
            }
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

    }
    
    public boolean isLogin() {
    	if (mLoginInfo == null || mLoginInfo.getResult() != 0)
    		return false;
    	return true;
    }
    /**
     * Runs the PMS query once per instance and then returns the cached guest; updateTpl also
     * replaces mGuestInfo on each call.
     */
    public GuestInfo getGuestInfo() {
    	if (!bPmsQueryed) {
			mGuestInfo = queryPmsGuest();
			bPmsQueryed = true;
    	}
    	return mGuestInfo;
    }
    
    /**
     * Looks up the guest for the room name from HassApp.getUserName() through the source described
     * in the saved PMS file. It returns an empty GuestInfo when there is no file, docking is "0",
     * the call is on the main thread or the query fails. Type "http" calls a URL, "mysql" uses the
     * MySQL driver, and any other type is passed to jTDS as its subprotocol.
     */
    private GuestInfo queryPmsGuest() {
    	GuestInfo guest = new GuestInfo();
    	
    	String hassguest = HassApp.getInstance().getUserName();
    	
    	PmsClient pmsClient = getPmsMeta();
    	if(pmsClient==null || pmsClient.pms_docking.equals("0")) {
    		return guest;
    	}
    	
    	// Android forbids network I/O on the main thread, so the query is refused there instead of
    	// throwing.
    	if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
    		LOG.E("在主线程运行PMS查询！请修正hassjar代码！");
    		return guest;
    	}
    	
		try {
			if(pmsClient.pms_type.equals("http")) {
				// The http query is a URL template whose {ROOM} is replaced by the raw room name.
				guest = getHttpPms(pmsClient.pms_query.replace("{ROOM}", hassguest));
			}else {
				String jdbcUrl;
				
				if (pmsClient.pms_type.equals("mysql")) {
					// Loading the driver class registers it with DriverManager before
					// getConnection is called.
					Class.forName("com.mysql.jdbc.Driver");	
					jdbcUrl = "jdbc:" + pmsClient.pms_type + "://" + pmsClient.pms_ip + ":" + pmsClient.pms_port + "/" + pmsClient.pms_name + "?useUnicode=true&characterEncoding=UTF-8";
					
				}else{
					Class.forName("net.sourceforge.jtds.jdbc.Driver");
					jdbcUrl = "jdbc:jtds:" + pmsClient.pms_type + "://" + pmsClient.pms_ip + ":" + pmsClient.pms_port + "/" + pmsClient.pms_name;
				}

				LOG.D("getGuest:"+jdbcUrl);
				// The JDBC URL carries host, port and database from the PMS file; user and
				// password are passed separately.
				Connection con = DriverManager.getConnection(jdbcUrl,
						pmsClient.pms_user, pmsClient.pms_pwd);
				String pmsQuery = pmsClient.pms_query;
				// Each {ROOM} becomes a bound parameter. countRoomParams counts them on the raw
				// query, which matches the number of ? produced, and every parameter receives the
				// same room value.
				PreparedStatement stmt = con.prepareStatement(toPmsStatement(pmsQuery));
				int roomParams = countRoomParams(pmsQuery);
				for (int p = 1; p <= roomParams; ++p) {
					stmt.setString(p, hassguest);
				}
				ResultSet rs = stmt.executeQuery();
				
				int columnCount = rs.getMetaData().getColumnCount();
			    
				// Only the first row is read. Column 1 is the name; an optional column 2 maps "1"
				// to MAN, "2" to WOMAN and anything else to UNKNOW; an optional column 3 is the
				// title.
				if (rs.next()) { 
					guest.setName(rs.getString(1));
					if (columnCount >= 2) {
						String strSex = rs.getString(2);
						if (strSex.equals("1"))
							guest.setSex(GuestInfo.GuestSex.MAN);
						else if (strSex.equals("2"))
							guest.setSex(GuestInfo.GuestSex.WOMAN);
						else 
							guest.setSex(GuestInfo.GuestSex.UNKNOW);
					}
					if (columnCount >= 3) {
						guest.setTitle(rs.getString(3));
					}
					LOG.D("guest.name-->" + guest.getName());
				}
				
				rs.close();
		        stmt.close();
		        con.close();
				LOG.D("success to connect!");
			}
		} catch (Exception e) {
			LOG.D("fail to connect!  "+e.getMessage());
		}
		// Marks the query as done even after a failure, so getGuestInfo will not retry.
		bPmsQueryed = true;
		return guest;
    }
    
    /**
     * Replaces each {ROOM} form with a JDBC ? placeholder. Quoted forms go first so their quotes
     * vanish with them: N'{ROOM}' and '{ROOM}' both become ?, while replacing the bare {ROOM}
     * first would leave N'?' as a literal with no parameter. For example, "where room='{ROOM}'"
     * becomes "where room=?".
     */
    private static String toPmsStatement(String query) {
    	return query.replace("N'{ROOM}'", "?")
    			.replace("'{ROOM}'", "?")
    			.replace("\"{ROOM}\"", "?")
    			.replace("{ROOM}", "?");
    }

    /**
     * Counts non-overlapping occurrences of {ROOM}, stepping past each match by its six
     * characters; "a={ROOM} or b={ROOM}" gives 2.
     */
    private static int countRoomParams(String query) {
    	int count = 0;
    	int idx = query.indexOf("{ROOM}");
    	while (idx != -1) {
    		++count;
    		idx = query.indexOf("{ROOM}", idx + "{ROOM}".length());
    	}
    	return count;
    }

    /**
     * Reads name, sex, title and ismember from a JSON reply. Unlike the JDBC path, sex defaults to
     * MAN and only 2 gives WOMAN. An empty reply or a parse error returns whatever was set so far.
     */
    private GuestInfo getHttpPms(String url){
    	GuestInfo guest = new GuestInfo();
    	try {
			String strResult= HttpUtils.getUrl(url);
			if(strResult==null || strResult.equals(""))
				return guest;
			
			JSONObject jsonObj = new JSONObject(strResult);
			
			guest.setName(jsonObj.optString("name"));
			int sex = jsonObj.optInt("sex");
			guest.setSex(GuestInfo.GuestSex.MAN);
			if(sex == 2)
			    guest.setSex(GuestInfo.GuestSex.WOMAN);
			guest.setTitle(jsonObj.optString("title"));
			
			String is_member = jsonObj.optString("ismember");
			if (is_member.equals("1")) 
			    guest.setMember(true);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    	bPmsQueryed = true;
        return guest;
    }
    
    /**
     * Fetches the PMS settings for the current group and serializes them to the file "pms" in the
     * app files directory, where getPmsMeta reads them. When docking is not "1", the result is
     * nonzero or the request fails, null is written, so later guest queries return an empty guest.
     */
    private PmsClient updatePms(){
    	String url = mApiRoot + "?action=pms&org=" + HassApp.getInstance().getGroupID();
    	PmsClient pmsClient = null;
    	String strResult= HttpUtils.getUrl(url);
    	try {
			JSONObject jsonObj = new JSONObject(strResult);
			if(jsonObj.getInt("result")==0){
				JSONObject clientObj = jsonObj.getJSONObject("client");
				if(clientObj.getString("pms_docking").equals("1")){
					ObjectMapper mapper = new ObjectMapper();
					// Field visibility and ignoring unknown properties let the reply fill
					// PmsClient fields directly even when it carries extra keys.
					mapper.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY);
					mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
							false);
					pmsClient = mapper.readValue(clientObj.toString(),
							PmsClient.class);
				
					
				}
			}else{
				LOG.D("无PMS信息！");
			}
		} catch (JsonGenerationException e1) {
			e1.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			FileOutputStream fos = new FileOutputStream(
					new File(HassApp.getContext().getFilesDir(), "pms"));
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(pmsClient);
			oos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return pmsClient;
    }
    
    /**
     * Deserializes the PmsClient written by updatePms; returns null when the file is missing,
     * holds null or cannot be read.
     */
    private PmsClient getPmsMeta() {
    	ObjectInputStream ois = null;
    	PmsClient pmsClient = null;
    	String pmsPath = new File(HassApp.getContext().getFilesDir(), "pms").getPath();
		boolean pmsFileExists = (new File(pmsPath)).exists();

		if (pmsFileExists) {
			try {
				ois = new ObjectInputStream(new FileInputStream(pmsPath));
				pmsClient = (PmsClient) ois.readObject();
				ois.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
			LOG.D("本地无PMS数据文件");
		
		return pmsClient;
    }

    /**
     * Asks the server which template version applies to this app, its version and the client's
     * org, and also stores the returned apk_id. Returns "" when not logged in, on a nonzero result
     * or on a parse error.
     */
    private String getTplVersion() {
        if(!isLogin())
            return "";

		String url = mApiRoot  + "?action=uiversion";
        
        url += "&app=" + HassApp.getApkPackageName() + "&ver=" + HassApp.getVersion() + "&org=" + mLoginInfo.getClient().getOrg();
		String newVersion = "";
        String strResult=HttpUtils.getUrl(url);
        try {
            JSONObject jsonObj = new JSONObject(strResult);
            if(jsonObj.getInt("result")!=0)
                return newVersion;
            
            JSONObject clientObj = jsonObj.getJSONObject("client");
            newVersion = clientObj.getString("tpl_version");

			HassApp.getInstance().saveParam("apk_id", clientObj.getString("apk_id"));
  		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
  
        return newVersion;
	}
	
	/**
	 * Asks the server which LAN clients already run template version ver, appends their addresses
	 * to friends, then tries to copy from them. Entries go into the instance list, which this
	 * class does not clear, so addresses from earlier calls remain.
	 */
	private boolean updateFromLan(String ver) {	
        String url = mApiRoot  + "?action=newtplclients";
        url += "&app=" + HassApp.getApkPackageName() + "&tplver=" + ver + "&org=" + mLoginInfo.getClient().getOrg();
        String strResult=HttpUtils.getUrl(url);
        boolean updated = false;
        try {
            JSONObject jsonObj = new JSONObject(strResult);
            if(jsonObj.getInt("result")!=0)
                return updated;
            
            JSONArray clientObj = jsonObj.getJSONArray("client");
            for (int i=0; i<clientObj.length(); ++i) {
            	LOG.D("ActiveClient:"+clientObj.getString(i));
            	friends.add(clientObj.getString(i));
            }
            updated = updateFromFriends();
            
  		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return updated;
	}

	/**
	 * Clamps to 100 and drops a value equal to the last one reported, then notifies the listener
	 * if one is set, and always HassApp.
	 */
	private void updateProgress(int progress) {
		if (progress > 100)
			progress = 100;
		if (last_progress == progress)
			return;
		
		last_progress = progress;
		
		if (mTplUpdateProgressListener != null) {
			mTplUpdateProgressListener.onProgress(progress);
		}
		HassApp.getInstance().onTplUpdateProgress(progress);
	}
	
	/**
	 * Copies the template from LAN peers: first config.db with no checksum, then every file
	 * referenced by the reloaded items. Progress is divided into total+2 steps; with 3 items the
	 * loop reports 20, 40 and 60 percent and the final step 80. Returns false when config.db or
	 * any file could not be obtained from a peer.
	 */
	private boolean updateFromFriends() {
		boolean updated = downFromFriends("config.db", "");
		if (!updated)
			return updated;
		
		int progress = 1;
		updateProgress(progress);
		
		TplManager tplManager = TplManager.getInstance();
		// The items iterated below come from TplManager's static map after this reload, not from
		// mAllTplItems.
		tplManager.reload(); 
		
		progress = 2;
		updateProgress(progress);

		Map<String, TplItem> tplItems = TplManager.mTplItems;
		Set<String> keys = tplItems.keySet();
		Iterator<String> it = keys.iterator();

		int total = tplItems.size();
		progress = 0;
		updated  = true;
		// 上一次下载的结果；非图片/视频/菜单元素沿用该结果
		boolean ok = true;
		
		while (it.hasNext()) {
			String key = it.next();
			TplItem ti = tplItems.get(key);
			String md5 = "";
			String url = "";
			
			if (ti instanceof TplItemImage) {
				TplItemImage timg = (TplItemImage)ti;
				// Only the first data entry of image and video items is fetched.
				url = timg.data.get(0).url;
				md5 = timg.data.get(0).md5;
				ok = downFromFriends(url, md5);
			} 
			else if (ti instanceof TplItemVideo) {
				TplItemVideo tvideo = (TplItemVideo)ti;
				url = tvideo.data.get(0).url;
				md5 = tvideo.data.get(0).md5;
				ok = downFromFriends(url, md5);
			} 
			else if (ti instanceof TplItemMenu) {
				TplItemMenu tmenu = (TplItemMenu)ti;
				List<TplItemMenuData> datas = tmenu.data;
				int datas_count = datas.size();
				// Every menu entry is tried even after one fails; any failure clears updated.
				for (int i=0; i<datas_count; ++i) {
					ok = downFromFriends(datas.get(i).image, datas.get(i).md5);
					if (!ok) 
						updated = false;
				}
			}
			
			if (!ok)
				updated = false;
			
			++progress;
			// total+2 keeps the loop below 100 percent, leaving one step for after the loop.
			int p = (progress * 100) / (total+2);
			updateProgress(p);
		}
		
		progress = progress + 1;
		updateProgress(progress * 100 / (total + 2));

		return updated;
	}
	
	/**
	 * Tries peers in list order, only those whose status reports the server's template version,
	 * and stops at the first successful copy; returns false when no such peer supplies the file.
	 */
	private boolean downFromFriends(String url, String md5) {
		// an item without a file (empty path, as DumpTplItemsToLocal stores it) has nothing to fetch
		if (url.length() == 0)
			return true;
		boolean ok = false;
		for (int i=0; i<friends.size(); ++i) {
			if (isNewestTpl(friends.get(i))) {
				ok = downFromIp(friends.get(i), url, md5);
			}
			if (ok)
				return ok;
		}
		return ok;
	}
	
	/**
	 * Asks the peer's local status endpoint for its template version, passing 5000 to getUrl, and
	 * accepts the peer only when the version equals mTplVerOfServer. An empty reply or any error
	 * counts as not newest.
	 */
	private boolean isNewestTpl(String ip) {
		String url = "http://"+ip+":"+HassApp.getHttpPort()+"/local?action=status";
		try {
        	String strResult = HttpUtils.getUrl(url, 5000);
        	if (strResult == null || strResult.equals(""))
        		return false;
        	
        	JSONObject jsonObj = new JSONObject(strResult);
        	String ver = jsonObj.getString("tplver");
        	if (ver.equals(mTplVerOfServer))
        		return true;
        	
		} catch (Exception e) {
			return false;
		}
		return false;
	}
	
	/**
	 * Downloads a file by name from a peer's HTTP port and checks it. Only the last path segment
	 * is kept, so "res/a/logo.png" is requested as "/logo.png" and split into name "logo" and
	 * extension ".png" for DownloadFileToResPath. An "ok" result passes when no md5 is given, when
	 * the file's MD5 matches, or when the expected md5 is not 32 characters long.
	 */
	private boolean downFromIp(String ip, String url, String md5) {
		String file = url;
        if(url.indexOf("/")!=-1){
        	url = url.substring(url.lastIndexOf("/")+1);
        }
        url = "http://"+ip+":"+HassApp.getHttpPort()+"/"+url;
		
		if(file.indexOf("/")!=-1){
        	file = file.substring(file.lastIndexOf("/")+1);
        }
		String ext="";
		if(file.indexOf(".")!=-1){
			ext = file.substring(file.lastIndexOf("."));
			file = file.substring(0, file.lastIndexOf("."));
		}
        
        String ret = DownloadUtils.DownloadFileToResPath(url, file, file + ext, 0);
        LOG.D("downFromIp:"+url+", ret="+ret);
        if (ret.equals("ok")) {
			if (md5 == null || md5.length() == 0) {
				return true;
			}
			try {
				String file_path = HassApp.getResSavePath() + "/" + file + ext;
				String md5_str = MD5Util.getFileMD5String(new File(file_path));
				if (md5_str.equals(md5) || md5.length() != 32)
					return true;
			} catch (Exception e) {
			return false;
			}
		}
		return false;
	}
	
	/**
	 * Fetches the whole item list from the API and rebuilds the local tables from it. Each element
	 * is read twice: first as a base TplItem to learn its type, then as the matching subclass.
	 * Unknown types stay base items and reach tpl_items only. An empty list returns true without
	 * touching the tables, and any exception returns false.
	 */
	private boolean SyncTpl() {
		mAllTplItems.clear();
		String url = mApiRoot + "?action=ui&app=" + HassApp.getApkPackageName() + "&ver=" + HassApp.getVersion() + "&org="
				+ mLoginInfo.getClient().getOrg();
		String strResult = HttpUtils.getUrl(url);

		try {
			JSONObject jsonObj = new JSONObject(strResult);
			if (jsonObj.getInt("result") != 0) {
				LOG.D("获取模板元素失败！");
				return false;
			} else {
				JSONArray clientObj = jsonObj.getJSONArray("client");
				if (clientObj.length() == 0) {
					LOG.E("模板元素集为空！");
					return true;
				}

				for (int i = 0; i < clientObj.length(); ++i) {
					JSONObject obj = clientObj.getJSONObject(i);
					String content = obj.toString();
					ObjectMapper mapper = new ObjectMapper();
					mapper.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY);
					mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
					TplItem item = mapper.readValue(content, TplItem.class);

					if (item.type.equals(TplItemType.IMG.toString())) {
						item = mapper.readValue(content, TplItemImage.class);
					} else if (item.type.equals(TplItemType.VIDEO.toString())) {
						item = mapper.readValue(content, TplItemVideo.class);
					} else if (item.type.equals(TplItemType.TEXT.toString())) {
						TplItemText data = mapper.readValue(content, TplItemText.class);
						item = data;
						int data_count = data.data.size();
						// Text entries get pos_x and pos_y from position via TplManager.getPos and
						// color_8 from the hex color; empty positions and null colors leave those
						// fields unset.
						for (int j=0; j<data_count; ++j) {
							TplItemTextData td = data.data.get(j);
							String pos = td.position;
							if (pos!=null && pos.length()>0) {
								Point p = TplManager.getPos(pos);
								td.pos_x = p.x;
								td.pos_y = p.y;
							}
							if (td.color != null)
								td.color_8 = ColorUtil.HextoColor(td.color);
						}
					} else if (item.type.equals(TplItemType.MENU.toString())) {
						item = mapper.readValue(content, TplItemMenu.class);
					}

					mAllTplItems.add(item);
				}

				updateProgress(1);
				// Tables are rebuilt only after every element has parsed, so a parse error leaves
				// the previous tables intact.
				return DumpTplItemsToLocal();
			}
		}

		catch (Exception e) {
			e.printStackTrace();
			LOG.D("更新模板时发生异常，更新模板失败！");
            return false;
		}
	}	

	/**
	 * Replaces the five template tables with fresh ones and writes mAllTplItems into them,
	 * downloading each image, video and menu image into the resource path. Returns false when any
	 * file could not be obtained in three tries. The rows are still written, with an empty path
	 * for files never downloaded.
	 */
	private boolean DumpTplItemsToLocal() {
		// Dropping first makes the rebuild wholesale: items absent from the new list disappear.
		HassApp.getDB().execSQL("DROP TABLE IF EXISTS tpl_items");
		HassApp.getDB().execSQL("DROP TABLE IF EXISTS hass_text");
		HassApp.getDB().execSQL("DROP TABLE IF EXISTS hass_image");
		HassApp.getDB().execSQL("DROP TABLE IF EXISTS hass_video");
		HassApp.getDB().execSQL("DROP TABLE IF EXISTS hass_menutree");
		HassApp.getDB().execSQL("CREATE TABLE tpl_items(id INTEGER PRIMARY KEY,"
				+ "  cname VARCHAR, name VARCHAR, detail VARCHAR, type VARCHAR, version INTEGER, appliedtime VARCHAR, language VARCHAR)");
		HassApp.getDB().execSQL("CREATE TABLE hass_text(id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTERGER, content VARCHAR, font_size INTERGER, font_type VARCHAR, color VARCHAR, position VARCHAR)");
		HassApp.getDB().execSQL("CREATE TABLE hass_image(id INTEGER PRIMARY KEY AUTOINCREMENT,item_id INTERGER, name VARCHAR, url VARCHAR, text VARCHAR, md5 VARCHAR)");
		HassApp.getDB().execSQL("CREATE TABLE hass_video(id INTEGER PRIMARY KEY AUTOINCREMENT,item_id INTERGER, name VARCHAR, url VARCHAR, md5 VARCHAR)");
		HassApp.getDB().execSQL("CREATE TABLE hass_menutree(id INTEGER PRIMARY KEY AUTOINCREMENT,item_id INTERGER,uid INTERGER,pid INTERGER, sortid INTERGER, name VARCHAR, image VARCHAR, url VARCHAR, attach VARCHAR, parameter VARCHAR, md5 VARCHAR)");

		int c = 0;
		boolean has_error = false;

		Iterator i = mAllTplItems.iterator();
		int total = mAllTplItems.size();
		// The item count is saved before any row is written.
		HassApp.getInstance().saveParam("tpl_items_count", String.valueOf(total));
		
		LOG.E("共保存到本地模板元素数量："+total);
	    while (i.hasNext()) {
	      TplItem item = (TplItem)i.next();
      	  HassApp.getDB().execSQL("INSERT INTO tpl_items VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
      	  		new Object[] { Integer.valueOf(item.id), item.cname, item.name, item.detail, item.type, item.version, item.appliedtime, item.language });
      	  
	      if (item.type.equals(TplItemType.TEXT.toString()))
	      {
	        TplItemText text = (TplItemText)item;
	        // Only the first text entry of an item is stored.
	        TplItemTextData data = text.data.get(0);
      	  HassApp.getDB().execSQL("INSERT INTO hass_text VALUES (NULL, ?, ?, ?, ?, ?, ?)",
      	  		new Object[] { Integer.valueOf(item.id), data.content, Integer.valueOf(data.font_size), data.font_type, data.color, data.position });
      	  }
	      
	      else if (item.type.equals(TplItemType.IMG.toString())) {
          	TplItemImage img = (TplItemImage)item;
          	
          	String file_url = img.data.get(0).url;
          	String md5 = img.data.get(0).md5;
			String full_path = "";
			if(file_url.length()>0){
				// The extension is taken from the last dot in the URL; a URL without a dot makes
				// substring throw, which ends the rebuild through SyncTpl's catch.
				String ext = file_url.substring(file_url.lastIndexOf("."));
				String file = "tplimg_"+item.id;
				int tries = 0;
				boolean down_ok = false;
				// Allows up to three attempts. A failed download retries via continue, and a
				// checksum mismatch against a 32-character md5 first clears the saved
				// tplimg_<id>_last_modify parameter. The fourth pass breaks out.
				while(!down_ok) {
					if (++tries > 3)
						break;
					
					try {
	             		String ret = DownloadUtils.DownloadFileToResPath(file_url, file, file + ext, 1);
	              		if (!ret.equals("ok"))
	              			continue;
		              		
						// full_path is set as soon as a download returns ok, so the row records
						// the path even if the checksum never matched.
						full_path = HassApp.getResSavePath() + "/" + file + ext;
						String md5sum = MD5Util.getFileMD5String(new File(full_path));
						LOG.D("md5sum:"+md5sum+", md5:"+md5);
						if (!md5sum.equals(md5) && md5.length() == 32) {
							HassApp.getInstance().saveParam(file+"_last_modify", "");
							continue;
						}
						else
							down_ok = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (!down_ok) {
          			LOG.E("get image elements fail! " + file_url);
					has_error = true;
				}
          	}
      	  HassApp.getDB().execSQL("INSERT INTO hass_image VALUES (NULL, ?, ?, ?, ? ,?)",
		      	  new Object[] { Integer.valueOf(item.id), item.name, full_path, img.data.get(0).text, img.data.get(0).md5});
	      }
	      
	      else if (item.type.equals(TplItemType.VIDEO.toString())) {
	         TplItemVideo video = (TplItemVideo)item;
	         
	         String file_url = video.data.get(0).url;
          	 String md5 = video.data.get(0).md5;
          	 String full_path = "";
          	 
	         if(file_url.length()>0){
				String ext = file_url.substring(file_url.lastIndexOf("."));
				String file = "tplvideo_"+item.id;
				int tries = 0;
				boolean down_ok = false;
				while (!down_ok) {
					if (++tries > 3)
						break;
					try {
						String ret = DownloadUtils.DownloadFileToResPath(file_url, file, file + ext, 1);
						if (!ret.equals("ok"))
							continue;

						full_path = HassApp.getResSavePath() + "/" + file + ext;
						String md5sum = MD5Util.getFileMD5String(new File(full_path));
						if (!md5sum.equals(md5) && md5.length() == 32) {
							HassApp.getInstance().saveParam(file+"_last_modify", "");
							continue;
						}
						else
							down_ok = true;
	             		
					} catch (Exception e) {
						e.printStackTrace();
					}
	          	 }
				if (!down_ok) {
          			LOG.E("get video elements fail! " + file_url);
					has_error = true;
				}
          	}
          	
      	  HassApp.getDB().execSQL("INSERT INTO hass_video VALUES (NULL, ?, ?, ?, ?)",
		      	  new Object[] { Integer.valueOf(item.id), item.name, full_path, md5});
	      }
	      
	      else if (item.type.equals(TplItemType.MENU.toString())) {
          	TplItemMenu tpl_menu = (TplItemMenu)item;
          	List<TplItemMenuData> data = tpl_menu.data;
          	for (int j=0; j<data.size(); ++j) {
             TplItemMenuData td = data.get(j);
				if (td.image.length() > 0) {
					String ext = td.image.substring(td.image.lastIndexOf("."));
					// Menu images are named per item and entry uid, so each entry keeps its own
					// file.
					String file = "tplmenu_" + item.id + "_" + td.uid;
					String md5 = td.md5;
					boolean down_ok = false;
					int tries = 0;
					String full_path = "";
					while (!down_ok) {
						if (++tries > 3)
							break;
						try {
							String ret = DownloadUtils.DownloadFileToResPath(td.image, file, file + ext, 1);
							if (ret.equals("ok")) {
								full_path = HassApp.getResSavePath() + "/" + file + ext;							
								String md5sum = MD5Util.getFileMD5String(new File(full_path));
								if (!md5sum.equals(md5) && md5.length() == 32) {
									HassApp.getInstance().saveParam(file + "_last_modify", "");
									continue;
								}
								else
									down_ok = true;
							}
	             		} catch (Exception e) {
	             		}
	          	 }
					if (!down_ok) {
						LOG.E("get menu image elements fail! " + td.image);
						has_error = true;
					}
					// td.image is overwritten with the local path, which is empty after three
					// failures, so hass_menutree stores that instead of the source URL.
					td.image = full_path;
				}
      	  // Entries without an image are inserted with their image value unchanged.
      	  HassApp.getDB().execSQL("INSERT INTO hass_menutree VALUES (NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
		      	  new Object[] { Integer.valueOf(item.id), td.uid, td.pid, td.sortid, td.name, td.image, td.url, td.attach, td.parameter, td.md5});
          }
      }
			
      	// Progress is reported before c is incremented, so 4 items give 0, 25, 50 and 75 percent;
      	// updateTpl reports 100 after success.
      	if (total != 0) {
      		if (has_error && c == total) {
				LOG.E("更新过程中有错误发生，请检查模板元素文件可用性！");
      		} 
			else {
				updateProgress(c * 100 / total);
      		}
		}
      	++c;
	    }

		return !has_error;
	}

	/**
	 * Saves the full reply as JSON under "savedLogin", which getClientInfo reads back. When a
	 * client is present, its check value goes under both "joinCheck" and "settingPwd" and its name
	 * under "guestName". Its org is passed to setGroupID and its room to setUserName.
	 */
	private void saveLoginData(LoginInfo loginInfo) {
		HassApp.getInstance().saveParam("savedLogin", JsonUtils.jsonFromObject(loginInfo));
        if(loginInfo.getClient() != null){
            HassApp.getInstance().saveParam("joinCheck", loginInfo.getClient().getCheck());
            HassApp.getInstance().saveParam("settingPwd", loginInfo.getClient().getCheck());
            HassApp.getInstance().saveParam("guestName",loginInfo.getClient().getName());

            HassApp.getInstance().setGroupID(loginInfo.getClient().getOrg());
            HassApp.getInstance().setUserName(loginInfo.getClient().getRoom());
   
        }
	}
	
// <<--   USB 更新所需要的新方法
	private static String USB_maintxt;	// 主文本
	/**
	 * USB_Apk_Tpl holds the name of the inner .tpl archive and USB_Tpl_Version the version parsed
	 * from it; both are static and keep their last values between runs.
	 */
	private static String USB_Apk_Tpl;		// 最外层压缩包名称
	private static String USB_Tpl_Version;

	/**
	 * Updates the template from the archive whose path is in the "usbpath" parameter, without
	 * network calls. The archive is untarred into update/ under the resource path, and this
	 * package's .tpl entry is gunzipped into update/tpl. USB_Main_Txt then rebuilds the tables
	 * from main.txt and the files beside it. On failure the update directory is removed and the
	 * process exits after 5 seconds, so false never reaches the caller.
	 */
	public boolean USB_updateTpl(TplUpdateProgressListener progress_listener) {
		mTplUpdateProgressListener = progress_listener;
		updateProgress(0);
		// The tpl subfolder is created only together with update/, so an existing update/ without
		// tpl is left as it is.
		if(!fileCall.fileIsExists(HassApp.getResSavePath()+"/update")){
			fileCall.NewFiles(HassApp.getResSavePath()+"/update", HassApp.getResSavePath()+"/update");
			fileCall.NewFiles(HassApp.getResSavePath()+"/update/tpl", HassApp.getResSavePath()+"/update/tpl");
		}
		updateProgress(1);
		// The returned entry names are used below as names relative to update/.
		List<String> USB_all = FileCall.unTarFile(new File(HassApp.getInstance().getParam("usbpath")),HassApp.getResSavePath()+"/update/");
		updateProgress(8);
		// Keeps the entry that ends in .tpl and contains the package name, and deletes every other
		// extracted entry.
		for(int i= 0;i<USB_all.size();i++){
			if(USB_all.get(i).endsWith(".tpl")&&USB_all.get(i).contains(HassApp.getApkPackageName())){
				USB_Apk_Tpl = USB_all.get(i);
				USB_Tpl_Version = USB_all.get(i);
				// The version is the text between the package name plus one separator character
				// and the ".tpl" suffix. For package "com.x" and file "com.x_37.tpl" (12
				// characters), the length is 12-4-1-5 = 2 and substring(6, 8) gives "37". This
				// requires the name to start with the package name.
				int tpl_length = USB_Tpl_Version.length()-4-1-HassApp.getApkPackageName().length();
				USB_Tpl_Version = USB_Tpl_Version.substring(HassApp.getApkPackageName().length()+1,HassApp.getApkPackageName().length()+1+tpl_length);
			}else{
				fileCall.removeFile(HassApp.getResSavePath()+"/update/"+USB_all.get(i));
			}
		}
			LOG.D("=========   untarGZip_tpl");
			FileCall.untarGZip(new File(HassApp.getResSavePath()+"/update/"+USB_Apk_Tpl), HassApp.getResSavePath()+"/update/tpl");
			updateProgress(15);
			boolean USB_tplUpdated=USB_Main_Txt();
			if(USB_tplUpdated){
				LOG.D("=========   updateTpl_end。"+USB_tplUpdated);
				// The new version is saved only after the tables were rebuilt from the archive.
				HassApp.getInstance().saveParam("tpl_version", USB_Tpl_Version);
				fileCall.removeFile(HassApp.getResSavePath()+"/update/");
				fileCall.removeFile(HassApp.getResSavePath()+"/update/"+USB_Apk_Tpl);
				updateProgress(100);
				
			}else{
				LOG.E("################################ USB_updateTpl fail, now retry!");
				fileCall.removeFile(HassApp.getResSavePath()+"/update/");
				try { Thread.sleep(5000); } catch (Exception e) { }
				System.exit(0);
			}
			return USB_tplUpdated;
			
		
		
	}
	
	
	
	/**
	 * Fills tplFilePaths with the extracted files, reads main.txt from update/tpl as UTF-8 and
	 * hands its content to USB_JSON. A missing file or read error returns false, and the JSON
	 * array has to sit on main.txt's last line.
	 */
	private boolean USB_Main_Txt(){
		getFilesAllName(HassApp.getResSavePath()+"/update/tpl");
		try {
			InputStream is = new FileInputStream(HassApp.getResSavePath()+"/update/tpl/main.txt");
			LOG.D("main.txt文件");
			String line; // 用来保存每行读取的内容  
			InputStreamReader read = new InputStreamReader(is, "UTF-8");// 考虑到编码格式  
			BufferedReader reader = new BufferedReader(read);  
	        line = reader.readLine(); // 读取第一行  
	        while (line != null) { // 如果 line 为空说明读完了  
	        	USB_maintxt = line+"\n"; // 只保留最后读到的一行  
	        	line = reader.readLine(); // 读取下一行  
	        }
			is.close();
			if(USB_maintxt!=null){
				LOG.D("usbJson："+"读取maintxt："+false);
			}
		} catch (FileNotFoundException e) {  
            LOG.D("The File doesn't not exist.");  
            return false;
        } catch (IOException e) {  
            LOG.D("The File doesn't not exist."+e.getMessage());  
            return false;
        }
        return USB_JSON();
	}
	/**
	 * Filled by getFilesAllName and searched by DumpTplItemsToLocalUSB; being static and not
	 * cleared here, paths from earlier runs stay in the list.
	 */
	private static List<String> tplFilePaths = new ArrayList<String>();
	private static List<String> tplDirPaths = new ArrayList<String>();
	/**
	 * Walks exactly two levels: each entry directly under path goes into tplDirPaths, and the
	 * entries inside each of those go into tplFilePaths, so media files must sit one folder deep.
	 * Returns null when listFiles gives null for path.
	 */
	private static List<String> getFilesAllName(String path) {
		File file = new File(path);
		File[] files = file.listFiles();
		if (files == null) { 
			Log.e("error","空目录");
			return null;
			}
		for(int j = 0; j < files.length; j++){
			tplDirPaths.add(files[j].getAbsolutePath());
			File file2 = files[j];
			File[] files2 = file2.listFiles();
			if (files2 == null) { 
				Log.e("error","空目录");
				continue;
				}
			for(int i = 0; i < files2.length; i++){
				tplFilePaths.add(files2[i].getAbsolutePath());
				}
		}
		return tplDirPaths;
	}
	
	/**
	 * Parses USB_maintxt as a JSON array of template items with the same two-step typing as
	 * SyncTpl, then rebuilds the tables from the archive files. Any parse error returns false
	 * before the tables are touched.
	 */
	private boolean USB_JSON(){
		mAllTplItems.clear();
		LOG.D("USBJSON ");
		try {
			// The newline appended while reading is whitespace to the JSON parser.
			JSONArray jsonArray = new JSONArray(USB_maintxt);
			for (int i = 0; i < jsonArray.length(); ++i) {
				Object obj = jsonArray.get(i);
				String ss = obj.toString();
				JSONObject jsonObj = new JSONObject(ss);
				
				String my_str = jsonObj.toString();
				
				ObjectMapper mapper = new ObjectMapper();
				mapper.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY);
				mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,false);
				TplItem myjson= mapper.readValue(my_str, TplItem.class);

				LOG.D("USB_JSON_Myjson: "+myjson.type);
				
				if (myjson.type.equals(TplItemType.IMG.toString())) {
					myjson = mapper.readValue(my_str, TplItemImage.class);
				} else if (myjson.type.equals(TplItemType.VIDEO.toString())) {
					myjson = mapper.readValue(my_str, TplItemVideo.class);
				} else if (myjson.type.equals(TplItemType.TEXT.toString())) {
					TplItemText data = mapper.readValue(my_str, TplItemText.class);
					myjson = data;
					int data_count = data.data.size();
					for (int j=0; j<data_count; ++j) {
						TplItemTextData td = data.data.get(j);
						String pos = td.position;
						if (pos!=null && pos.length()>0) {
							Point p = TplManager.getPos(pos);
							td.pos_x = p.x;
							td.pos_y = p.y;
						}
						if (td.color != null)
							td.color_8 = ColorUtil.HextoColor(td.color);
					}
				} else if (myjson.type.equals(TplItemType.MENU.toString())) {
					myjson = mapper.readValue(my_str, TplItemMenu.class);
				}

				mAllTplItems.add(myjson);
			}
			return DumpTplItemsToLocalUSB();
		} catch (Exception e) {
			e.printStackTrace();
			LOG.D("更新模板时发生异常，更新模板失败！");
            return false;
		}
	}
	
	

	/**
	 * Performs the same table rebuild as DumpTplItemsToLocal, but media come from the extracted
	 * archive instead of a download, and no checksum is checked. An item's url is matched against
	 * the last 36 characters of each path in tplFilePaths. A match is copied into the resource
	 * path under that name, renamed to the tplimg_, tplvideo_ or tplmenu_ name, and deleted from
	 * the archive folder.
	 */
	private boolean DumpTplItemsToLocalUSB(){
		LOG.D("========     USBUpdateSQL ");
		HassApp.getDB().execSQL("DROP TABLE IF EXISTS tpl_items");
		HassApp.getDB().execSQL("DROP TABLE IF EXISTS hass_text");
		HassApp.getDB().execSQL("DROP TABLE IF EXISTS hass_image");
		HassApp.getDB().execSQL("DROP TABLE IF EXISTS hass_video");
		HassApp.getDB().execSQL("DROP TABLE IF EXISTS hass_menutree");
		HassApp.getDB().execSQL("CREATE TABLE tpl_items(id INTEGER PRIMARY KEY,"
				+ "  cname VARCHAR, name VARCHAR, detail VARCHAR, type VARCHAR, version INTEGER, appliedtime VARCHAR, language VARCHAR)");
		HassApp.getDB().execSQL("CREATE TABLE hass_text(id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTERGER, content VARCHAR, font_size INTERGER, font_type VARCHAR, color VARCHAR, position VARCHAR)");
		HassApp.getDB().execSQL("CREATE TABLE hass_image(id INTEGER PRIMARY KEY AUTOINCREMENT,item_id INTERGER, name VARCHAR, url VARCHAR, text VARCHAR, md5 VARCHAR)");
		HassApp.getDB().execSQL("CREATE TABLE hass_video(id INTEGER PRIMARY KEY AUTOINCREMENT,item_id INTERGER, name VARCHAR, url VARCHAR, md5 VARCHAR)");
		HassApp.getDB().execSQL("CREATE TABLE hass_menutree(id INTEGER PRIMARY KEY AUTOINCREMENT,item_id INTERGER,uid INTERGER,pid INTERGER, sortid INTERGER, name VARCHAR, image VARCHAR, url VARCHAR, attach VARCHAR, parameter VARCHAR, md5 VARCHAR)");

		int c = 0;
		boolean has_error = false;

		Iterator i = mAllTplItems.iterator();
		int total = mAllTplItems.size();
		HassApp.getInstance().saveParam("tpl_items_count", String.valueOf(total));
	    while (i.hasNext()) {
	      TplItem item = (TplItem)i.next();
      	  HassApp.getDB().execSQL("INSERT INTO tpl_items VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
      	  		new Object[] { Integer.valueOf(item.id), item.cname, item.name, item.detail, item.type, item.version, item.appliedtime, item.language });
      	  
	      if (item.type.equals(TplItemType.TEXT.toString()))
	      {
	        TplItemText text = (TplItemText)item;
	        TplItemTextData data = text.data.get(0);
      	  HassApp.getDB().execSQL("INSERT INTO hass_text VALUES (NULL, ?, ?, ?, ?, ?, ?)",
      	  		new Object[] { Integer.valueOf(item.id), data.content, Integer.valueOf(data.font_size), data.font_type, data.color, data.position });
      	  }
	      
	      else if (item.type.equals(TplItemType.IMG.toString())) {
          	TplItemImage img = (TplItemImage)item;
          	
          	String file_url = img.data.get(0).url;
			String full_path = "";
			if(file_url.length()>0){
				String ext = file_url.substring(file_url.lastIndexOf("."));
				String file = "tplimg_"+item.id;
				
				full_path = HassApp.getResSavePath() + "/" + file + ext;
				 
				fileCall = new FileCall();
				boolean copied = false;
				try {
					for(int j=0;j<tplFilePaths.size();j++){
						// A path shorter than 36 characters makes substring throw; the empty catch
						// then ends the scan for this item and leaves copied as it was.
						String fileName = tplFilePaths.get(j).substring(tplFilePaths.get(j).length()-36);
						if(fileName.equals(file_url)){
							if(fileCall.copyFile(tplFilePaths.get(j).toString(), HassApp.getResSavePath() + "/" + fileName)){
								FileCall.renameFile(HassApp.getResSavePath() + "/" + fileName, full_path);
								fileCall.removeFile(tplFilePaths.get(j)); 
								copied = true;
							}
						}
						
					}
				} catch (Exception e1) {
				}
				// A non-empty url with no matching file fails the whole update, but the row is
				// still written with the intended path.
				if (!copied)
					has_error = true;
				
          	}
      	  HassApp.getDB().execSQL("INSERT INTO hass_image VALUES (NULL, ?, ?, ?, ? ,?)",
		      	  new Object[] { Integer.valueOf(item.id), item.name, full_path, img.data.get(0).text, img.data.get(0).md5});
	      }
	      
	      else if (item.type.equals(TplItemType.VIDEO.toString())) {
	         TplItemVideo video = (TplItemVideo)item;
	         
	         String file_url = video.data.get(0).url;
          	 String md5 = video.data.get(0).md5;
          	 String full_path = "";
          	 
	         if(file_url.length()>0){
				String ext = file_url.substring(file_url.lastIndexOf("."));
				String file = "tplvideo_"+item.id;
				
				full_path = HassApp.getResSavePath() + "/" + file + ext;

				boolean copied = false;
				 try {
						for(int j=0;j<tplFilePaths.size();j++){
							String fileName = tplFilePaths.get(j).substring(tplFilePaths.get(j).length()-36);
							if(fileName.equals(file_url)){
								if(fileCall.copyFile(tplFilePaths.get(j).toString(), HassApp.getResSavePath() + "/" + fileName)){
									FileCall.renameFile(HassApp.getResSavePath() + "/" + fileName, full_path);
									fileCall.removeFile(tplFilePaths.get(j));
									copied = true;
								}
							}
							
						}
					} catch (Exception e1) {
					}
				if (!copied)
					has_error = true;
          	 }
          	 
      	  HassApp.getDB().execSQL("INSERT INTO hass_video VALUES (NULL, ?, ?, ?, ?)",
		      	  new Object[] { Integer.valueOf(item.id), item.name, full_path, md5});
	      }
	      
	      else if (item.type.equals(TplItemType.MENU.toString())) {
          	TplItemMenu tpl_menu = (TplItemMenu)item;
          	List<TplItemMenuData> data = tpl_menu.data;
          	for (int j=0; j<data.size(); ++j) {
             TplItemMenuData td = data.get(j);
				if (td.image.length() > 0) {
					String ext = td.image.substring(td.image.lastIndexOf("."));
					String file = "tplmenu_" + item.id + "_" + td.uid;
					String full_path = HassApp.getResSavePath() + "/" + file + ext;
					boolean copied = false;
					try {
						for(int k=0;k<tplFilePaths.size();k++){
							String fileName = tplFilePaths.get(k).substring(tplFilePaths.get(k).length()-36);
							if(fileName.equals(td.image)){
								if(fileCall.copyFile(tplFilePaths.get(k).toString(), HassApp.getResSavePath() + "/" + fileName)){
									FileCall.renameFile(HassApp.getResSavePath() + "/" + fileName, full_path);
									fileCall.removeFile(tplFilePaths.get(k));
									copied = true;
					
								}
							}
						}
					} catch (Exception e1) {
					}
					if (!copied)
						has_error = true;
					// As in the download path, the menu entry's image becomes the local path, set
					// here even when no file was copied.
					td.image = full_path;
				}
      	  HassApp.getDB().execSQL("INSERT INTO hass_menutree VALUES (NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
		      	  new Object[] { Integer.valueOf(item.id), td.uid, td.pid, td.sortid, td.name, td.image, td.url, td.attach, td.parameter, td.md5});
          }
      }
			
      	if (total != 0) {
      			LOG.D("c:-----"+c);
				// Progress runs from 0 up to (total-1)*100/total; USB_updateTpl reports 100 after
				// success.
				updateProgress(c * 100 / total);
		}
      	++c;
	    }

		return !has_error;
	
	}
	
	/**
	 * Asks the server for the default boot app of this group and device MAC and keeps its apk_data
	 * value; a reply without that key stores "". A failed request or nonzero result leaves the
	 * previous value, initially "".
	 */
	private void queryDefaultApp() {
        String url = mApiRoot + "?action=defaultboot&org=" + HassApp.getInstance().getGroupID() + "&dev="+SystemInfo.getLocalMac();
        String strResult= HttpUtils.getUrl(url);

        try {
            JSONObject jsonObj = new JSONObject(strResult);
            if(jsonObj.getInt("result")!=0){
                LOG.D("获取默认应用失败");
                return;
            }

            JSONObject clientObj = jsonObj.getJSONObject("client");

            mDefaultApp = clientObj.optString("apk_data");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the value from the last queryDefaultApp, which updateTpl calls first.
     */
    public String getDefaultApp(){
        return mDefaultApp;
    }
    
}
