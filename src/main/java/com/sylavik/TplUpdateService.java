package com.sylavik;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.sylavik.cloud.tpl.TplUpdateProgressListener;
import com.sylavik.cloud.tpl.TplUpdateTask;
import com.sylavik.jar.utils.LOG;

public class TplUpdateService extends Service {

    /**
     * One task per service instance, started in onCreate. The update is already running before the
     * binder reaches HassApp and the listener is attached.
     */
    TplUpdateTask task = new TplUpdateTask();

    @Override
    public IBinder onBind(Intent intent) {
        return new CallbackBinder();
    }

    @Override
    public void onCreate() {
        LOG.D("TplUpdateService oncreate");
        task.execute("");
    }


    public void setTplUpdateProgressListener(TplUpdateProgressListener listener) {
        task.setTplUpdateProgressListener(listener);
    }

    @Override
    public void onDestroy() {
    }

    public class CallbackBinder extends Binder {
        /**
         * Hands back the service object itself, which only works for a bind within the same
         * process.
         */
        public TplUpdateService getService() {
            return TplUpdateService.this;
        }
    }


}
