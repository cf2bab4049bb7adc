package com.sylavik.metotv.util;

import android.content.Context;

import com.sylavik.jar.utils.FileUtil;

import java.io.File;

public class FileHelper {

    /**
     * The sub folder's path under the app's files dir, without a trailing slash. The folder itself
     * is not made.
     */
    public static String getFileRoot(Context context, String sub) {
        return context.getFilesDir().getPath() + File.separator + sub;
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public static boolean fileIsExist(String path) {
        return FileUtil.isFileExists(path);
    }

    /**
     * Deletes the folder with everything in it.
     */
    public static void deleteDirectory(String path) {
        FileUtil.RecursionDeleteFile(path);
    }

    /**
     * True when the folder exists afterwards.
     */
    public static boolean createDirectory(String path) {
        File dir = new File(path);
        return dir.mkdirs() || dir.isDirectory();
    }
}
