/*
 * Serves a NanoHTTPD endpoint that records details about each caller and hands out static files.
 * For each request, the user-agent, client IP header and cookie are first written into the
 * StartActivity shared preferences. The body is then parsed so that form parameters are available.
 * URIs containing /dlna/action only answer CORS OPTIONS probes. Every other URI is served from the
 * app's assets, except the background image, which is looked up through TplProxy first.
 */
package com.sylavik.common.httpserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.sylavik.miracast.utils.OPENLOG;
import com.orhanobut.logger.Logger;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class HttpServer extends NanoHTTPD {

    /**
     * Used when the constructor receives a port of zero or less.
     */
    public static final int DEFAULT_PORT = 9543;

    public static final String DEFAULT_SHOW_PAGE = "index.html";
    /**
     * Static, so each new HttpServer overwrites it for all instances, and the value is handed to
     * TplProxy when the background image is served.
     */
    private static  String _lang = "CN";

    private final static String DEFAULT_ACTION_SUFFIX = "/dlna/action";

    private Context mContext;
    private IClientConnectListener conn_callback;

    private static final String TAG = "HttpServer";

    public HttpServer(Context context, String serverip, int port, String lang, IClientConnectListener connect_callback) {
        super(serverip, port > 0 ? port : DEFAULT_PORT);
        _lang = lang;

        conn_callback = connect_callback;
        mContext = context;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        Map<String, String> header = session.getHeaders();
        Log.e(TAG, "headers: " + header);
        // All client facts are stored in this preference file with commit, which writes
        // synchronously before the request continues.
        SharedPreferences sharedPreferences = mContext.getApplicationContext()
                .getSharedPreferences("StartActivity", Context.MODE_PRIVATE);
        try {
            String user_agent = header.get("user-agent");
            OPENLOG.INSTANCE.E("**************** user-agent:" + user_agent);
            // A request without a user-agent header throws here, and the catch below then skips
            // recording the IP and cookie for that request.
            String ua = user_agent.toLowerCase();
            if (ua.contains("iphone") || ua.contains("ipad") || ua.contains("macintosh")) {
                // Only the two mobile groups record a device code (1 or 2) and can fire the
                // connect callback, and only when the URI contains meto-connect; desktop agents
                // are left unrecorded.
                sharedPreferences.edit().putInt("detected_device", 1).commit();
                if (conn_callback != null && uri.contains("meto-connect"))
                    conn_callback.onClientConnected(uri);
            } else if (ua.contains("android") || ua.contains("harmony")) {
                sharedPreferences.edit().putInt("detected_device", 2).commit();
                if (conn_callback != null && uri.contains("meto-connect"))
                    conn_callback.onClientConnected(uri);
            } else if (ua.contains("windows") || ua.contains("win64")) {
                // 桌面客户端不做记录
            }
            String ip = header.get("http-client-ip");
            if (ip != null) {
                Log.e(TAG, "Ip Address is " + ip);
                sharedPreferences.edit().putString("ip_address", ip).commit();
            }
            // The cookie takes priority for mobile_ip: a cookie header without mobile_ip stores
            // nothing, and http-client-ip is used only when no cookie header exists.
            String mobileIp = header.get("cookie");
            if (mobileIp != null) {
                Log.e(TAG, "mobileIp " + mobileIp);
                if (mobileIp.contains("mobile_ip=")) {
                    mobileIp = mobileIp.substring(mobileIp.indexOf("mobile_ip=") + 10).split(";")[0];
                    sharedPreferences.edit().putString("mobile_ip", mobileIp).commit();
                }
            } else {
                Log.e(TAG, "mobileIp is null");
                if (ip != null) {
                    sharedPreferences.edit().putString("mobile_ip", ip).commit();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // Parsing the body first lets getParms below also see form fields from a POST body; a
            // failed parse is only logged.
            session.parseBody(new HashMap<String, String>());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ResponseException e) {
            e.printStackTrace();
        }
        Map<String, String> params = session.getParms();

        try {
            Logger.d(uri);

            // Action URIs only answer OPTIONS here; any other method on them falls through to the
            // NOT_FOUND response at the end.
            if (checkUri(uri)) {
                if (header != null) {
                    Logger.d(header.toString());
                }

                if (params != null) {
                    Logger.d(params.toString());
                }

                if (TextUtils.isEmpty(uri)) {
                    throw new RuntimeException("无法获取请求地址");
                }

                // 响应跨域options请求
                if (Method.OPTIONS.equals(session.getMethod())) {
                    Logger.d("OPTIONS探测性请求");
                    return addHeaderResponse(Response.Status.OK);
                }
            } else {
                InputStream fis;
                // The background image comes from the file recorded in config.db for the current
                // language, with the bundled asset of the same path used when TplProxy returns
                // null.
                if (uri.indexOf("meto/img/bg.jpg") != -1) {
                    TplProxy.setContext(mContext, _lang);
                    fis = TplProxy.getBgPic();
                    if (fis == null) {
                        fis = readAssetsFile(uri.substring(1));
                    }
                } else {
                    // Dropping the leading slash turns the URI into an asset-relative path, e.g.
                    // /meto/index.html opens meto/index.html.
                    fis = readAssetsFile(uri.substring(1));
                }

                // Missing assets are handed to NanoHTTPD's default serve.
                if (fis == null) {
                    Logger.d("sd卡没有找到");
                    return super.serve(session);
                }

                if (fis != null) {
                    String mimeType = MimeType.getMIMEType(uri);
                    // The content length is taken from available(), and the CORS headers let pages
                    // from any origin read the file.
                    Response response = addHeaderResponse(Response.Status.OK, mimeType, fis, fis.available());
                    response.addHeader("Access-Control-Allow-Headers", "x-requested-with,content-type");
                    response.addHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, HEAD");
                    response.addHeader("Access-Control-Allow-Credentials", "true");
                    response.addHeader("Access-Control-Allow-Origin", "*");
                    response.addHeader("Access-Control-Max-Age", "151200");
                    return response;

                } else {
                    Logger.d("file path = %s", getFilePath(uri.substring(1)) + "的资源不存在");
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached for action URIs that are not OPTIONS and whenever a step above throws.
        return addHeaderResponse(Response.Status.NOT_FOUND);
    }

    private Response addHeaderResponse(Response.Status status, String type, InputStream data, int totalSize) {
        return newFixedLengthResponse(status, type, data, totalSize);
    }

    /**
     * Error and probe responses carry only the status description as a text/xml body.
     */
    private Response addHeaderResponse(Response.Status status) {
        String msg = status.getDescription();
        return newFixedLengthResponse(status, "text/xml", msg);
    }

    private String getFilePath(String url) {
        return "file:///android_asset/" + url;
    }

    /**
     * Returns null instead of throwing when the asset cannot be opened, which serve uses to pick
     * its fallback.
     */
    public InputStream readAssetsFile(String fileName) {
        InputStream is = null;
        try {
            is = mContext.getResources().getAssets().open(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return is;
    }

    private boolean checkUri(String uri) {
        return !TextUtils.isEmpty(uri) && uri.contains(DEFAULT_ACTION_SUFFIX);
    }
}
