/*
 * Builds a DlnaMediaModel from a URL alone. The title comes from getFileName and the object class
 * from how the URL ends. getFileName opens a connection and searches the response header values
 * for "filename", taking the text after the next "="; if that yields nothing it falls back to the
 * last path segment run through decode. The type checks are plain suffix tests on the whole URL,
 * so a URL ending in a query string matches none of them and becomes a video item.
 */
package com.sylavik.metotv.center;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DlnaMediaModelUriFactory {
    public static DlnaMediaModel createFromMetaData(String url) {
        DlnaMediaModel dlnaMediaModel = new DlnaMediaModel();
        dlnaMediaModel.setTitle(getFileName(url));
        dlnaMediaModel.setUrl(url);
        dlnaMediaModel.setObjectClass(getObjectClassFromUri(url));
        return dlnaMediaModel;
    }

    /**
     * Audio is tested before image, and anything else becomes video. For example, ".../a.png"
     * gives object.item.imageItem and ".../a.mkv" gives object.item.videoItem.
     */
    public static String getObjectClassFromUri(String url) {
        String objectClass;
        if (isAudio(url)) {
            objectClass = "object.item.audioItem";
        } else if (isImage(url)) {
            objectClass = "object.item.imageItem";
        } else {
            objectClass = "object.item.videoItem";
        }
        return objectClass;
    }

    public static boolean isAudio(String url) {


        // The test is case-sensitive and needs no dot, so "x.MP3" is not audio.
        return url.endsWith("mp3") || url.endsWith("amr");
    }

    public static boolean isVideo(String url) {


        return url.endsWith("mp4") || url.endsWith("avi") || url.endsWith("rmvb") || url.endsWith("mpg") || url.endsWith("mpeg")
                || url.endsWith("avi");
    }


    public static boolean isImage(String url) {

        return url.endsWith("jpg") || url.endsWith("jpeg") || url.endsWith("bmp") || url.endsWith("gif") || url.endsWith("png");
    }


    public static String getFileName(String strUrl) {
        String strFileName = "";
        URL url;
        try {
            // A string that is not a valid URL throws MalformedURLException, caught below, so the
            // name stays empty and the path fallback is used.
            url = new URL(strUrl);
            URLConnection conn = url.openConnection();
            if (conn == null) {
                // These early returns give null and skip the path fallback entirely.
                return null;
            }
            Map<String, List<String>> hf = conn.getHeaderFields();
            if (hf == null) {
                return null;
            }
            Set<String> key = hf.keySet();
            if (key == null) {
                return null;
            }
            boolean bExit = false;
            for (String skey : key) {
                List<String> values = hf.get(skey);
                // every value of the header is checked; the last match wins
                for (String value : values) {

                    try {
                        // Each header value is re-read as GBK from its UTF-8 bytes before the
                        // search.
                        String temp = new String(value.getBytes("utf-8"),
                                "GBK");
                        Log.v("filename-fromurl", temp);
                        int iPos = temp.indexOf("filename");
                        if (iPos >= 0) {
                            // "filename" is 8 characters. For example, the value attachment;
                            // filename="a.mp4" becomes ="a.mp4" and then "a.mp4", with the quotes
                            // kept.
                            strFileName = temp.substring(iPos + 8);
                            strFileName = strFileName.substring(strFileName
                                    .indexOf("=") + 1);
                            bExit = true;
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // Once any value of a header has matched, no further headers are scanned.
                if (bExit) {
                    break;
                }
            }
            // Only HTTP connections are disconnected, and this is skipped if an exception was
            // thrown earlier.
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (strFileName == null || "".equals(strFileName)) {
            strFileName = strUrl.substring(strUrl.lastIndexOf("/") + 1);
            strFileName = decode(strFileName);
            Log.v("filename-frompath", strFileName);
        }

        return strFileName;
    }

    //对可能乱码的文件名尝试解码
    public static String decode(String url) {
        try {
            String prevURL = "";
            String decodeURL = url;
            // Decodes until the text stops changing, so a double-encoded "%2520" becomes "%20" and
            // then " ". A literal "+" also turns into a space. A "%" that starts no escape ends the
            // decoding with the text as it stands.
            while (!prevURL.equals(decodeURL)) {
                prevURL = decodeURL;
                try {
                    decodeURL = URLDecoder.decode(decodeURL, "UTF-8");
                } catch (IllegalArgumentException e) {
                    break;
                }
            }
            return decodeURL;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run. If it did, it would return a message in place of a name.
            return "Issue while decoding" + e.getMessage();
        }
    }
}
