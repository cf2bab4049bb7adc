package com.sylavik;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.sylavik.cloud.CloudClient;
import com.sylavik.cloud.tpl.TplManager;
import com.sylavik.cloud.tpl.TplUpdateProgess;
import com.sylavik.cloud.tpl.TplUpdateProgressListener;
import com.sylavik.jar.ui.HassActivity;
import com.sylavik.jar.ui.HassFragmentActivity;
import com.sylavik.jar.utils.FileUtil;
import com.sylavik.jar.utils.LOG;
import com.sylavik.jar.utils.SystemInfo;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HassApp extends Application implements Thread.UncaughtExceptionHandler {
    public final static String RES_DIR = "res";
    public final static String DB_FILE = "config.db";
    private final static int KEYS_LENGTH = 3;

    private static ArrayList<Integer> keys = new ArrayList<Integer>();
    private static long nLastKeyTime = 0;

    // 缓存一些参数,如username等
    private static Map<String, String> mParams = new HashMap<String, String>();

    private static HassApp sApp = null;

    private static Handler toastMsgHandler = null;

    private static volatile boolean IS_RUNNING = false;
    private static volatile boolean IS_TPL_UPDATING = false;

    /**
     * 模板全局DB
     */
    private static SQLiteDatabase mDB = null;

    static HassActivity _HassActivity;
    static HassFragmentActivity _HassFragmentActivity;

    // 当前活动的activity
    public static Activity sCurrActivity;

    public CloudClient mClient;

    private final Handler mHandler;

    /**
     * Runnables posted to getHandler() run on this background thread, not on the main thread.
     */
    public HassApp() {
        super();
        HandlerThread handlerThread = new HandlerThread("HassApp");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    private String mTplHttpUri;
    private TplUpdateProgressListener mTplUpdateListener;
    private WeakReference<TplUpdateProgess> mTplUpdateListenerUI;

    private int mTplUpdatedPercent;
    /**
     * Built while the application object is constructed, so it uses that thread's looper (the main
     * thread). runnableUi therefore runs where UI calls are allowed.
     */
    private Handler handlerTplUpdate = new Handler();

    // 子文件夹
    private String subRoot = "";

    public void setTplUpdateProgressListener(
            TplUpdateProgressListener tplUpdateProgressListener) {
        this.mTplUpdateListener = tplUpdateProgressListener;
    }

    /**
     * Held weakly so this reference does not keep the UI object alive. Once it is cleared,
     * runnableUi drops the updates.
     */
    public void setTplUpdateProgressNotify(TplUpdateProgess tplUpdateProgess) {
        this.mTplUpdateListenerUI = new WeakReference<TplUpdateProgess>(tplUpdateProgess);
    }

    public void onTplUpdateProgress(int percent) {
        // At 100% with a non-empty "usbpath" param, the param is cleared (so the next start takes
        // the network path) and the process exits before the UI hears of completion.
        if (percent == 100&& !TextUtils.isEmpty(HassApp.getParam("usbpath")))
        {
            saveParam("usbpath", "");
            System.exit(0);
        }
        // Only the latest percent is kept. Several posts queued before runnableUi runs all report
        // the newest value.
        mTplUpdatedPercent=percent;
        handlerTplUpdate.post(runnableUi);

    }

    public ServiceConnection sc = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LOG.D("onServiceConnected=" + name.toString());
            // This cast holds only because TplUpdateService.onBind returns a CallbackBinder, which
            // requires a same-process bind.
            TplUpdateService.CallbackBinder callbackBinder = (TplUpdateService.CallbackBinder) service;
            TplUpdateService tplUpdateService = callbackBinder.getService();
            // The listener is read once, at connect time. Calling setTplUpdateProgressListener
            // after this does not reach the task.
            tplUpdateService.setTplUpdateProgressListener(mTplUpdateListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LOG.D("onServiceDisconnected=" + name);
        }
    };

    Runnable runnableUi = new Runnable() {
        @Override
        public void run() {
            if (mTplUpdateListenerUI == null || mTplUpdateListenerUI.get() == null)
                return;

            mTplUpdateListenerUI.get().onTplUpdateProgress(mTplUpdatedPercent);
        }
    };

    @Override
    public void onCreate() {

        super.onCreate();

        // sApp must be set first: getContext, getParam and getApkPackageName, used just below, all
        // go through it.
        sApp = this;
        LOG.initTag("sylavik", true);
        IS_RUNNING = true;

        broadcastMyBirth();

        // Created here, on the main thread, so toast() can post from any thread. Calling toast()
        // before onCreate fails because the handler is still null.
        toastMsgHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Toast.makeText(getApplicationContext(), msg.arg1, Toast.LENGTH_SHORT)
                    .show();
            }
        };

        // The database is opened before the template update starts.
        mDB = SQLiteDatabase.openOrCreateDatabase(getDbFile(), null);
        launchTplUpdateService();
    }

    private void broadcastMyBirth() {
        Intent intent = new Intent();
        intent.putExtra("action", "apklaunched");
        intent.putExtra("apkname", getApkPackageName());
        intent.setAction("com.sylavik.action.APK_BROADCAST");
        // Only receivers holding this permission get the launch announcement.
        getContext()
            .sendBroadcast(intent, "com.sylavik.permission.APK_BROADCAST");
    }

    @Override
    public void onTerminate() {
        LOG.D("--------------------------退出app------------------------ "
            + SystemInfo.getAppPackageName(getContext()));
        IS_RUNNING = false;
        super.onTerminate();
    }

    public static boolean isRunning() {
        return IS_RUNNING;
    }

    public static boolean isTplUpdating() {
        return IS_TPL_UPDATING;
    }

    public void launchTplUpdateService() {
        Intent service = new Intent(HassApp.this,
            TplUpdateService.class);
        service.setPackage(getPackageName());
        // The flag is set when the bind is requested and cleared only by unbindTplUpdateService,
        // not when the update task ends.
        IS_TPL_UPDATING = true;
        bindService(service, sc, Context.BIND_AUTO_CREATE);
    }

    public void unbindTplUpdateService() {
        if (sc != null) {
            unbindService(sc);
            IS_TPL_UPDATING = false;
            LOG.D("解绑模板更新服务");
        }
    }

    public static void toast(int resourceId) {
        Message msg = toastMsgHandler.obtainMessage();
        msg.arg1 = resourceId;
        toastMsgHandler.sendMessage(msg);
    }

    /**
     * 关闭并重新打开全局数据库
     */
    public void reloadDb() {
        // Closes the old handle first. Any reference obtained earlier from getDB() is closed
        // afterwards and must be fetched again.
        if (mDB != null)
            mDB.close();
        mDB = SQLiteDatabase.openOrCreateDatabase(getDbFile(), null);
    }

    public CloudClient getClient() {
        return mClient;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public void launchDefaultApp() {
        String defaultApp = getClient().getDefaultApp();
        // Does nothing when the default app is this package, so the app never relaunches itself.
        if (defaultApp.equals(SystemInfo
            .getAppPackageName(HassApp.getContext())))
            return;

        String packageName = "apk://" + defaultApp;
        LOG.D("launchDefaultApp:" + packageName);
        SystemInfo.launchApk(getContext(), packageName);
    }


    /**
     * 判断是否是切换语言的上下键
     *
     * @param keycode
     * @return 下一种语言标识, null表示此键不是语言切换控制键
     */
    public static String detectMultiLanguage(int keycode) {
        // UP steps forward and DOWN steps back through the template languages, wrapping at both
        // ends. With 3 languages and the current one at index 2, UP gives index 0. If the current
        // language isn't found, UP picks the first and DOWN the last. Returns "" when there are no
        // languages and null for any other key.
        if (keycode == KeyEvent.KEYCODE_DPAD_UP
                || keycode == KeyEvent.KEYCODE_DPAD_DOWN) {
            TplManager tpl = TplManager.getInstance();
            ArrayList<String> langs = tpl.getLanguages();
            int count = langs.size();
            int index = -1;
            String currLang = HassApp.getParam("tplLang");
            for (int i = 0; i < count; i++) {
                if (currLang.equals(langs.get(i))) {
                    index = i;
                    break;
                }
            }
            index = keycode == KeyEvent.KEYCODE_DPAD_UP ? index + 1 : index - 1;
            if (count == 0) {
                LOG.E("未找到任何一项语言支持，请确认模板存在！");
                return "";
            }
            if (index < 0) {
                index = count - 1;
            }
            if (index >= count) {
                index = 0;
            }
            String nextLang = langs.get(index);
            tpl.setLanguage(nextLang);
            LOG.D("Now Language=" + nextLang);
            return nextLang;
        }
        return null;
    }

    // 缓存全局数据
    public static SQLiteDatabase getDB() {
        return mDB;
    }

    public static String getDbFile() {
        return getResSavePath() + "/" + DB_FILE;
    }

    public static HassApp getInstance() {
        return sApp;
    }

    public static void setActivity(Activity activity) {
        sCurrActivity = activity;

        if (sCurrActivity instanceof HassActivity) {
            CloudApiReceiver.setActivity((HassActivity) sCurrActivity);
        } else if (sCurrActivity instanceof HassFragmentActivity) {
            CloudApiReceiver.set_FragmentActivity((HassFragmentActivity) sCurrActivity);
        }
        // Every intent extra is stored as a string in both SharedPreferences and the in-memory
        // map. A null value becomes "". A "lang" extra also switches the template language.
        Bundle bundle = sCurrActivity.getIntent().getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                Object value = bundle.get(key);
                String valueStr = "";
                if (null != value) {
                    valueStr = value.toString();
                }
                saveParam(key, valueStr);
                LOG.D("Intent key=" + key + ",value=" + valueStr);
                mParams.put(key, valueStr);

                if (key.equals("lang")) {// 改变模板语言
                    TplManager tm = TplManager.getInstance();
                    tm.setLanguage(valueStr);
                }
            }// for
        }// if (bundle != null)
    }

    /**
     * 获取参数值
     *
     * @param key
     * @return
     */
    public static String getParam(String key) {
        // A non-empty saved preference wins. The in-memory map is used only when the preference is
        // empty. The result is never null.
        String v = getSavedParam(key, "");
        if ((v == null || v.length() == 0) && mParams.get(key) != null
                && mParams.get(key).length() > 0)
            v = mParams.get(key);

        if (v == null)
            v = "";

        return v;
    }

    public static Context getContext() {
        return sApp.getApplicationContext();
    }

    public static Context getWindowContext() {
        return sCurrActivity;
    }

    private static String getSavedParam(String key, String defaultVal) {

        SharedPreferences prefs = PreferenceManager
            .getDefaultSharedPreferences(sApp.getApplicationContext());
        return prefs.getString(key, defaultVal);
    }

    public static void saveParam(String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sApp
            .getApplicationContext());

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit() writes synchronously, so the caller blocks until the preference is on disk.
        editor.commit();
    }



    public static String getUUID() {
        return getParam("uuid");
    }

    public static String getServer() {
        return getParam("server");
    }

    public static String getGroupID() {
        return getParam("group_id");
    }

    public static void setGroupID(String groupID) {
        saveParam("group_id", groupID);
    }

    public static void setUserName(String userName) {
        saveParam("username", userName);
    }

    public static String getUserName() {
        // Reads only SharedPreferences, never the in-memory map.
        return getSavedParam("username", "");
    }


    public static String getResSavePath() {
        return getFilesPath(getContext());
    }

    public static String getFilesPath(Context context) {
        // The internal files dir is preferred while FileUtil reports enough space. The external
        // app dir is used only when space is low and that dir exists. The result can change
        // between calls as free space changes, which moves where getDbFile and getLocalFilePath
        // look.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            if (FileUtil.isInternalStorageEnough())
                return context.getFilesDir().getPath();
            else
                return context.getExternalFilesDir(null) != null && FileUtil.isFileExists(context.getExternalFilesDir(null).getPath())
                        ? context.getExternalFilesDir(null).getPath()
                        : context.getFilesDir().getPath();
        } else {
            return context.getFilesDir().getPath();
        }
    }

    /**
     * 用于响应手机HTTP请求的端口
     */
    public static int getHttpPort() {
        PackageInfo info = getPackageInfo();
        int versionCode = info.versionCode;

        // A non-empty "apk_id" param replaces versionCode, and a non-numeric one throws
        // NumberFormatException. For a non-negative value the port is 30000 to 39999. versionCode
        // 123456 gives 30000 + 3456 = 33456.
        String apkId = getParam("apk_id");
        if (apkId != null && apkId.length() > 0) {
            versionCode = Integer.valueOf(apkId);
        }
        return 30000 + versionCode % 10000;

    }

    /**
     * 获取下载文件到本地的路径
     *
     * @param fileUri 要下载的路径 例如/local/black_back.ipg
     * @return 如果本地文件存在则返回本地文件路径，否则返回null
     */
    public static String getLocalFilePath(String fileUri) {
        // Returns null when no file exists at the resource path plus fileUri.
        String localFilePath = getResSavePath() + "/" + fileUri;
        File file = new File(localFilePath);
        if (file.exists()) {
            return localFilePath;
        }
        return null;
    }

    public static String getApkPackageName() {
        String name = getPackageInfo().packageName;

        // 如果参数packageName不为空且与实际包名不同，则以参数中的包名为准
        if (!getParam("packageName").isEmpty()
                && !name.equals(getParam("packageName"))) {
            name = getParam("packageName");
        }
        return name;
    }

    public static String getVersion() {
        String version = getPackageInfo().versionCode + "";
        if (!getParam("version").isEmpty()
                && !version.equals(getParam("version"))) {
            version = getParam("version");
        }
        return version;
    }

    public static PackageInfo getPackageInfo() {
        // Returns null if the package lookup fails.
        PackageInfo info = null;
        try {
            info = HassApp
                .getContext()
                .getPackageManager()
                .getPackageInfo(HassApp.getContext().getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return info;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter info = new StringWriter();
        PrintWriter printWriter = new PrintWriter(info);
        ex.printStackTrace(printWriter);
        String errorReport = info.toString();
        LOG.D("uncaughtException errorReport=" + errorReport);
    }

    public void setTplHttpUri(String uri) {
        LOG.D("TPL HTTP URI=" + uri);

        mTplHttpUri = uri;
    }

    public String getTplHttpUri(String localRes) {
        return mTplHttpUri;
    }

    public void setSubRoot(String subRoot) {
        this.subRoot = subRoot;
    }

    public String getSubRoot() {
        return subRoot;
    }
}
