/*
 * Base for the app's screens. On create it builds a handler and a handler controller named by the
 * subclass's getActivityName; on destroy it tears both down. While the screen is resumed, an inner
 * receiver listens for a close-system-dialogs broadcast and a panel-event broadcast, and either
 * can set a home flag that onPause reads before unregistering, calling the application's exit when
 * it is set. A Home key press calls exit directly. Subclasses may pair registerDLNAListener with
 * unregisterDlnaListener, and a remote-device-connect broadcast then calls onDLNAReconnect, which
 * finishes the screen by default.
 */
package com.sylavik.metotv.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.sylavik.dlna.dmr.RenderMediaListener;
import com.sylavik.jar.ui.HassActivity;
import com.sylavik.metotv.CommonHandler;
import com.sylavik.metotv.HandlerControl;
import com.sylavik.metotv.RenderApplication;
import com.sylavik.metotv.center.DLNAConnectBrocastFactory;

public abstract class BaseActivity extends HassActivity {

    private CommonHandler mainHandler;
    private HandlerControl mainHandlerControl;
    private RenderApplication app;

    private DLNAConnectBrocastReceiver dlnaConnectBrocastReceiver;


    /**
     * Static, so it is one value shared by every subclass and instance, and setting it from one
     * screen replaces it for all of them.
     */
    protected static RenderMediaListener renderMediaListener;

    public static RenderMediaListener getRenderMediaListener() {
        return renderMediaListener;
    }

    public static void setRenderMediaListener(RenderMediaListener renderMediaListener) {
        BaseActivity.renderMediaListener = renderMediaListener;
    }


    /**
     * Called from onCreate to name the HandlerControl, so it must not depend on state that a
     * subclass sets up in its own onCreate after calling super.
     */
    public abstract String getActivityName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (RenderApplication) RenderApplication.getInstance();

        mainHandler = (new CommonHandler(BaseActivity.this));
        mainHandlerControl = new HandlerControl(getActivityName(),
                mainHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token makes removeCallbacksAndMessages drop every pending callback and message of
        // this handler. This runs before the controller is destroyed.
        mainHandler.hideDialog();
        mainHandler.removeCallbacksAndMessages(null);
        mainHandlerControl.destroy();

    }

    @Override
    protected void onPause() {
        android.util.Log.i("BaseActivity", "onPause is called.");
        super.onPause();
        mainHandler.hideDialog();
        RenderApplication.onPause(BaseActivity.this);
        // The receiver exists only between onResume and onPause. Without this check, a pause with
        // no receiver registered would call unregisterReceiver on nothing, which throws.
        if (innerReceiver != null) {

            // The flag is read before the receiver is dropped because it lives in that object, and
            // the next onResume creates a new receiver whose flag starts false.
            Boolean homeFlag = innerReceiver.getHomeFlag();
            unregisterReceiver(innerReceiver);
            innerReceiver = null;
            if(homeFlag){
                android.util.Log.e("BaseActivity", "onPause and HomeFlag is true");
                ((RenderApplication) getApplication()).exit();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        RenderApplication.onResume(BaseActivity.this);
        android.util.Log.e("BaseActivity", "onResume is called");
        // Each resume registers both actions on a fresh receiver, because onPause nulls the field,
        // so a home press seen in an earlier resume does not carry over.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        filter.addAction("com.jamdeo.tv.policy.PANEL_EVENT");
        if (innerReceiver == null)
            innerReceiver = new InnerRecevier();
        registerReceiver(innerReceiver, filter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Exit is requested here, but the key still goes on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            android.util.Log.e("BaseActivity", "onKeyDown recv KEYCODE_HOME");
            ((RenderApplication) getApplication()).exit();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onUserLeaveHint() {
        android.util.Log.e("BaseActivity", "onUserLeaveHint is called");
        super.onUserLeaveHint();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        android.util.Log.e("BaseActivity", "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }


    /**
     * Sets HomeFlag when a close-system-dialogs broadcast has reason "homekey", or when a panel
     * event has panel_id_mask equal to 1. Nothing here clears the flag; only onPause acts on it.
     */
    class InnerRecevier extends BroadcastReceiver {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        private Boolean HomeFlag = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            android.util.Log.e("BaseActivity", "recv action: " + action);
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason != null) {
                    android.util.Log.e("BaseActivity", "recv reason: " + reason);
                    if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        android.util.Log.e("BaseActivity", "recv HOME key");
                        HomeFlag = true;
                    }
                }
            } else if ("com.jamdeo.tv.policy.PANEL_EVENT".equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras != null && !extras.isEmpty()) {
                    android.util.Log.e("BaseActivity", "extras: " + extras);
                    // getInt returns 0 when the key is absent, so a panel event without a mask
                    // never sets the flag.
                    int panel_id_mask = extras.getInt("panel_id_mask");
                    android.util.Log.e("BaseActivity", "panel_id_mask: " + panel_id_mask);
                    if (panel_id_mask == 1) {
                        android.util.Log.e("BaseActivity", "recv id 1");
                        HomeFlag = true;
                    }
                }
            }
        }

        public Boolean getHomeFlag() {
            return HomeFlag;
        }

    }

    /**
     * Created in onResume and set back to null in onPause.
     */
    private InnerRecevier innerReceiver = null;

    /**
     * Matches the action without regard to case and drops broadcasts that have no action.
     */
    private class DLNAConnectBrocastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (DLNAConnectBrocastFactory.DLNA_REMOTE_DEVICE_CONNECT
                    .equalsIgnoreCase(action)) {
                onDLNAReconnect();
            }
        }

    }

    /**
     * The null check means repeated calls register one receiver. On API 33 and later it is
     * registered as not exported, which still admits the package-scoped broadcast that
     * DLNAConnectBrocastFactory sends.
     */
    public void registerDLNAListener() {
        if (dlnaConnectBrocastReceiver == null) {
            dlnaConnectBrocastReceiver = new DLNAConnectBrocastReceiver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(
                        dlnaConnectBrocastReceiver,
                        new IntentFilter(
                                DLNAConnectBrocastFactory.DLNA_REMOTE_DEVICE_CONNECT),
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(
                        dlnaConnectBrocastReceiver,
                        new IntentFilter(
                                DLNAConnectBrocastFactory.DLNA_REMOTE_DEVICE_CONNECT));
            }
        }
    }

    /**
     * Does nothing if called without a prior register or called twice, because the field is nulled
     * after unregistering.
     */
    public void unregisterDlnaListener() {
        if (dlnaConnectBrocastReceiver != null) {
            unregisterReceiver(dlnaConnectBrocastReceiver);
            dlnaConnectBrocastReceiver = null;
        }
    }

    /**
     * By default a reconnect closes the screen; subclasses can override this to react differently.
     */
    protected void onDLNAReconnect() {
        this.finish();

    }
}
