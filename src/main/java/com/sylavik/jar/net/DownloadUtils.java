package com.sylavik.jar.net;

import com.sylavik.HassApp;
import com.sylavik.jar.utils.LOG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

public class DownloadUtils {
    /**
     * Downloads url to HassApp.getResSavePath()/fileName. Mode 0 always downloads. Mode 1 keeps
     * the server's Last-Modified in param "<key>_last_modify" and skips the transfer when the
     * header is unchanged and the file is there; clearing that param forces a fresh download.
     * Returns "ok" on success, "" otherwise.
     */
    public static String DownloadFileToResPath(String url, String key, String fileName, int mode) {
        String filePath = HassApp.getResSavePath() + "/" + fileName;
        return download(url, filePath, null, mode == 1 ? key + "_last_modify" : null);
    }

    /**
     * The download loop shared with GetImageTask: reads url into filePath (its folder is made
     * when missing). Returns "ok" once the stream is read to its end, "" after an error (the file
     * is then deleted) or when intercepted reports true after a chunk was written.
     */
    public static String DownloadFile(String url, String filePath, BooleanSupplier intercepted) {
        return download(url, filePath, intercepted, null);
    }

    private static String download(String strPath, String filePath, BooleanSupplier intercepted,
                                   String lastModifyParam) {
        String ret = "";
        String dirpath = filePath.substring(0, filePath.lastIndexOf("/"));
        try {
            URL url = new URL(strPath);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(10 * 1000);
            connection.setConnectTimeout(30 * 1000);
            connection.connect();
            int contentLength = connection.getContentLength();
            LOG.D("download url:" + strPath + " contentLength: " + contentLength);
            InputStream input = connection.getInputStream();

            String lastModified = connection.getHeaderField("Last-Modified");
            if (lastModifyParam != null && lastModified != null
                    && lastModified.equals(HassApp.getParam(lastModifyParam))
                    && new File(filePath).exists()) {
                LOG.D("download url:" + strPath + " not modified since " + lastModified);
                input.close();
                connection.disconnect();
                return "ok";
            }

            File updatedir = new File(dirpath);
            if (!updatedir.exists()) {
                updatedir.mkdir();
            }

            try (InputStream in = input; FileOutputStream os = new FileOutputStream(new File(filePath))) {
                byte[] buffer = new byte[8 * 1024];
                int length;
                int readBytes = 0;
                while (true) {
                    length = in.read(buffer);
                    if (length <= 0) {
                        ret = "ok";
                        LOG.D("download url:" + strPath + " read len[" + readBytes + "/" + contentLength + "]");
                        break;
                    }
                    readBytes += length;
                    os.write(buffer, 0, length);
                    if (intercepted != null && intercepted.getAsBoolean()) {
                        break;
                    }
                }
            } finally {
                connection.disconnect();
            }

            if (ret.equals("ok") && lastModifyParam != null) {
                HassApp.saveParam(lastModifyParam, lastModified == null ? "" : lastModified);
            }
        } catch (IOException e) {
            LOG.E("download url:" + strPath + " failed: " + e);
            new File(filePath).delete();
        }
        return ret;
    }
}
