package com.sylavik.jar.net;

import com.sylavik.jar.utils.LOG;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class HttpUtils {
    private static final int TIMEOUT = 30 * 1000;

    public static String getUrl(String url) {
        return getUrl(url, TIMEOUT);
    }

    /**
     * GET; returns the body as UTF-8 text, or "" on any error or a status other than 200.
     */
    public static String getUrl(String url, int timeout) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LOG.E("getUrl " + url + ": HTTP " + connection.getResponseCode());
                return "";
            }
            return Inputstr2Str_Reader(connection.getInputStream(), "UTF-8");
        } catch (Exception e) {
            LOG.E("getUrl " + url + ": " + e);
            return "";
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * URL-encodes as UTF-8.
     */
    public static String toURLEncoded(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Reads the whole stream as text in the given encoding (UTF-8 when null) and closes it.
     */
    public static String Inputstr2Str_Reader(InputStream in, String encode) throws IOException {
        if (encode == null)
            encode = "UTF-8";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toString(encode);
    }

    /**
     * POSTs a JSON body; returns the response body, or null on error or a status other than 200.
     */
    public static String sendPostMessageJson(String url, String json) {
        HttpURLConnection connection = null;
        try {
            byte[] body = json.getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream os = connection.getOutputStream();
            os.write(body);
            os.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LOG.E("sendPostMessageJson " + url + ": HTTP " + connection.getResponseCode());
                return null;
            }
            return Inputstr2Str_Reader(connection.getInputStream(), "UTF-8");
        } catch (Exception e) {
            LOG.E("sendPostMessageJson " + url + ": " + e);
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
