package com.sylavik.metotv.util;

import android.graphics.Point;

import com.sylavik.cloud.tpl.TplManager;
import com.sylavik.jar.net.DownloadUtils;

public class CommonUtil {

    /**
     * "x,y" to a point, parsed as template positions are.
     */
    public static Point getPos(String str) {
        return TplManager.getPos(str);
    }

    /**
     * Two lower-case hex digits per byte, so 192.168.1.5 gives "c0a80105".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Blocking GET of url into dir/fileName; dir is made when missing (its parent must exist).
     * Returns "ok" on success, else "".
     */
    public static String DownloadFile(String dir, String url, String fileName) {
        return DownloadUtils.DownloadFile(url, dir + "/" + fileName, null);
    }
}
