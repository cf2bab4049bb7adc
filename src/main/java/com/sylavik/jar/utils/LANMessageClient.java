/*
 * Runs one multicast server lookup off the main thread and hands the result to a listener. start()
 * runs ServerTask on the shared pool executor. Its background step does the blocking OutServerIp
 * lookup and publishes it. onProgressUpdate then passes it to the listener on the UI thread. The
 * listener is read only at delivery, so it can be set any time before then.
 */
package com.sylavik.jar.utils;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * 数据包客户端
 */
public class LANMessageClient {

    /**
     * Held weakly, so a listener that has been garbage-collected simply misses the callback.
     */
    public WeakReference<LANMessageNotify> mMessageListener;
    private String msg = "Test";
    public void setServerMessageNotify(LANMessageNotify listener)
    {
        mMessageListener = new WeakReference<LANMessageNotify>(listener);
    }

    public void start() {
        // The pool executor lets this run alongside other AsyncTasks instead of queuing serially;
        // the empty parameter is ignored.
        new ServerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{""});
    }

    class ServerTask extends AsyncTask<String, OutServerIp, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            getServerip();
            return false;
        }
        private void getServerip() {
            final OutServerIp ip = new OutServerIp();
            ip.getIP(msg);
            // Published even when discovery failed, so the listener can receive an OutServerIp
            // whose sc.serverIp is still null.
            publishProgress(ip);
        }
        @Override
        protected void onProgressUpdate(OutServerIp... values) {
            final OutServerIp ip = values[0];
            LANMessageNotify listener = mMessageListener != null ? mMessageListener.get() : null;
            if (listener != null) {
                listener.onServerIp(ip);
            }
            super.onProgressUpdate(values);
        }
    }
}
