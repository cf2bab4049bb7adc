/*
 * A Handler tied to an activity through a weak reference that reacts to the player-not-supported
 * message by showing an auto-closing warning dialog. Messages are dropped once the activity is
 * collected or finishing. hideDialog lets the owner dismiss the dialog early.
 */
package com.sylavik.metotv;

import android.os.Handler;
import android.os.Message;

import com.sylavik.metotv.activity.MainActivity;
import com.sylavik.metotv.base.BaseActivity;

import java.lang.ref.WeakReference;

public class CommonHandler extends Handler {
    /**
     * Weak so that a queued message does not keep a destroyed activity in memory.
     */
    private WeakReference<BaseActivity> weakReference;
    private AutoCloseDialog autoDismissDialog;
    public CommonHandler(BaseActivity activity) {
        weakReference = new WeakReference<BaseActivity>(activity);
        autoDismissDialog = new AutoCloseDialog();
    }
    
    public void hideDialog() {
        if(autoDismissDialog != null) {
            autoDismissDialog.cancelDialog();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        BaseActivity activity = weakReference.get();
        if (activity == null) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        // local acceleration is not supported by the media player
        if(msg.what == MainActivity.PLAYER_NOT_SUPPORT) {
            // Only an active activity shows the dialog, and AutoCloseDialog also ignores repeats
            // while one is still showing.
            if(activity.isActive()) {
                if(autoDismissDialog != null) {
                    autoDismissDialog.showDialog(activity, "Mediaplayer does not support local acceleration\n" +
                        "Please turn off the local acceleration button in the application");
                }
            }
        }
    }
    
}
