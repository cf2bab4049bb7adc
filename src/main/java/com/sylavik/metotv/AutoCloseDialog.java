/*
 * Shows a non-cancelable message dialog and dismisses it automatically five seconds later unless
 * cancelDialog runs first. The showing flag, cleared by both paths, stops a second dialog from
 * opening while one is up.
 */
package com.sylavik.metotv;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;

public class AutoCloseDialog {
    private Handler handler = new Handler();
    private AlertDialog dialog;
    private Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                showing = false;
            }
        }
    };
    private Boolean showing = false;
    
    public void showDialog(Context context, String msg) {
        if(showing) {
            return ;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg).setCancelable(false);
        dialog = builder.create();
        dialog.show();
        showing = true;
        // 5 * 1000 ms = 5000 ms. cancelDialog removes this same runnable, so a cancelled dialog's
        // timer never fires later.
        handler.postDelayed(showRunnable, 5 * 1000);
    }
    
    public void cancelDialog() {
        if (dialog != null) {
            handler.removeCallbacks(showRunnable);
            dialog.dismiss();
            showing = false;
        }
    }
}
