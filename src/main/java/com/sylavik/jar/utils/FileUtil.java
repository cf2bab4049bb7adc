/*
 * Static helpers for deleting a file or directory tree, copying a file, reading size and
 * existence, and checking free space on the internal data partition. The space check chains three
 * methods: StatFs figures become a byte count, formatSize renders it as a KB or MB string, and
 * isInternalStorageEnough parses that string back and compares it with 1024 MB.
 */
package com.sylavik.jar.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileUtil {


    /**
     * Deletes depth-first because File.delete does not remove a non-empty directory. A path that
     * is neither a file nor a directory, such as a missing one, is left alone.
     */
    public static void RecursionDeleteFile(String filePath){
        File f = new File(filePath);
        if(f.isFile()){
            f.delete();
            return;
        }
        if(f.isDirectory()){
            File[] fileArr = f.listFiles();
            if(fileArr==null || fileArr.length==0){
                f.delete();
                return;
            }
            for(File childFile:fileArr){
                RecursionDeleteFile(childFile.getPath());
            }
            f.delete();
        }
    }

    /**
     * Performs the same checks and 1 KB copy loop as FileCall.copyFile, but any exception during
     * the copy calls System.exit(0), which ends the process.
     */
    public static boolean copyFile(String oldPath, String newPath) {
        try {
            File sourceFile = new File(oldPath);
            if (!sourceFile.exists()) {
                return false;
            } else if (!sourceFile.isFile()) {
                return false;
            } else if (!sourceFile.canRead()) {
                return false;
            } else {
                FileInputStream fosfrom = new FileInputStream(oldPath);
                FileOutputStream fosto = new FileOutputStream(newPath);
                byte[] bt = new byte[1024];
                int c;
                while ((c = fosfrom.read(bt)) != -1) {
                    fosto.write(bt, 0, c);
                }
                fosfrom.close();
                fosto.flush();
                fosto.close();
                LOG.D("copyFile: Success");
                return true;
            }
        } catch (Exception e) {
            LOG.D("copyFile: Defeated");
            e.printStackTrace();
            System.exit(0);
        }
        return false;
    }

    /**
     * File.length gives 0 for a missing path, so a result of 0 cannot tell an empty file from an
     * absent one.
     */
    public static long getFileSize(String strFile) {
        long size = 0;
        try {
            File f = new File(strFile);
            size = f.length();
        } catch (Exception e) {

        }
        return size;
    }

    public static boolean isFileExists(String strFile) {
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * True only when the free-space string is in MB and above 1024, e.g. "3072MB" passes while
     * "900MB" or any "KB" value fails; a parse error also gives false.
     */
    public static boolean isInternalStorageEnough(){
        try {
            String availableSize = getAvailableInternalMemorySize();
            if(availableSize.contains("MB")){
                if(Integer.parseInt(availableSize.replace("MB",""))>1024){
                    return true;
                }
                return false;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取可用内存大小
     */
    public static String getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        // Free bytes are available blocks times block size, e.g. 786432 blocks of 4096 bytes give
        // 3221225472.
        return formatSize(availableBlocks * blockSize);
    }

    /**
     * 格式化单位
     */
    public static String formatSize(long size) {
        // Divides by 1024 at most twice, so MB is the largest unit: 3221225472 becomes 3145728 KB
        // and then "3072MB". Division truncates, and values under 1024 get no suffix.
        String suffix = null;

        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            commaOffset -= 3;
        }

        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }
}
