/*
 * Fetches a URL as text on a new thread per call. The connection gets separate connect and read
 * timeouts. Each call ends in exactly one listener callback, made after the connection is closed.
 */
package com.sylavik.metotv.util;

import android.util.Log;

import com.sylavik.jar.net.HttpUtils;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asynchronous HTTP GET. The listener is called on the worker thread, not on the UI thread.
 */
public class GetFromUrl {
    /**
     * Ten seconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 10 * 1000;

    public interface UrlListener {
        /**
         * The body of a 200 reply, as UTF-8 text.
         */
        void onSuccess(String result);

        /**
         * No connection, an error status or a read error.
         */
        void onFailure();
    }

    public static void start(final String url, final UrlListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    // Only status 200 counts as a reply; any other status, such as 204 or 404,
                    // leaves result null and ends in onFailure.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        result = HttpUtils.Inputstr2Str_Reader(connection.getInputStream(), "UTF-8");
                    } else {
                        Log.e("GetFromUrl", "url:" + url + " HTTP " + connection.getResponseCode());
                    }
                } catch (Exception e) {
                    Log.e("GetFromUrl", "url:" + url + " failed: " + e);
                } finally {
                    // Runs whether the read succeeded or threw, so the connection is released on
                    // every path.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // The listener is called outside the try block, so an exception thrown by the
                // listener is not caught and turned into onFailure.
                if (result != null) {
                    listener.onSuccess(result);
                } else {
                    listener.onFailure();
                }
            }
        }).start();
    }
}
