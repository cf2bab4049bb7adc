/*
 * Keeps one static HttpServer and manages its start and stop. Every start call with an existing
 * server stops that server and builds a new one, so the latest arguments always take effect.
 */
package com.sylavik.common.httpserver;

import android.content.Context;

import com.orhanobut.logger.Logger;

public class HttpServerProxy {

    private static HttpServer sHttpServer;

    /**
     * 创建web服务器、启动服务器
     */
    public static boolean startLocalWebServer(Context context, String serverip, int port, String lang, IClientConnectListener connect_callback) {
        if (sHttpServer != null) {
            stopLocalWebServer();
            sHttpServer = new HttpServer(context, serverip, port, lang, connect_callback);
        }

        if (sHttpServer == null) {
            sHttpServer = new HttpServer(context, serverip, port, lang, connect_callback);
        }
        boolean success = false;
        try {
            // Returns true only when this call starts the server; an exception during start stops
            // the server and returns false.
            if (!sHttpServer.isAlive()) {
                success = true;
                sHttpServer.start();
            }
            Logger.i("本地web服务器打开: %d", port);
            return success;
        } catch (Exception e) {
            e.printStackTrace();
            sHttpServer.stop();
            Logger.e("本地web服务器打开失败: " + e.toString());
        }
        return false;
    }

    /**
     * 关闭web服务器
     */
    public static void stopLocalWebServer() {
        // The reference is kept after stopping, and the next start call replaces the stopped
        // instance.
        if (sHttpServer != null && sHttpServer.isAlive()) {
            sHttpServer.stop();
            Logger.d("本地web服务器关闭");
        }
    }
}
