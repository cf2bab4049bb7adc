/*
 * Groups file-system helpers: existence checks, copying, renaming, recursive deletion, appending
 * text lines, building an uncompressed ZIP, unpacking ZIP, tar and tar.gz archives into a
 * directory, and gzip of strings in memory. The methods share no state beyond the TAG log label.
 * The recursive ones (removeFile, writeZip) call themselves once per child. Each extractor
 * resolves every entry against its output directory through isInsideDirectory and skips entries
 * that would land outside it. Most failures are logged or printed rather than thrown; unZipFile
 * and UnZipFolder are the exceptions and propagate them.
 */
package com.sylavik.jar.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

public class FileCall {
    public static final String GZIP_ENCODE_UTF_8 = "UTF-8";
    public static final String GZIP_ENCODE_ISO_8859_1 = "ISO-8859-1";
    /**
     * Log tag for the instance methods; the static helpers log under their own literal tags or
     * through LOG.D.
     */
    private String TAG = "FileCall";

    public FileCall() {
    }

    /**
     * Returns false both when the path does not exist and when building or checking the File
     * throws, as new File(null) does with a NullPointerException.
     */
    public boolean fileIsExists(String strFile) {
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    /**
     * Joins folder and file by plain concatenation, so strFolder needs a trailing separator for f
     * to name a child of it.
     */
    public void NewFiles(String strFolder, String strFile) {
        File f = new File(strFolder + strFile);
        File d = new File(strFolder);
        // mkdirs also creates every missing parent of strFolder.
        if (!d.exists()) {
            d.mkdirs();
        }

        if (!f.exists()) {
        }

    }

    /**
     * Copies byte for byte in 1 KB chunks. Returns false without touching newPath when the source
     * is missing, is not a regular file, or cannot be read. An existing newPath is overwritten.
     */
    public boolean copyFile(String oldPath, String newPath) {
        Log.d(this.TAG, "copyFile: Go……");
        File sourceFile = new File(oldPath);
        if (!sourceFile.exists()) {
            return false;
        } else if (!sourceFile.isFile()) {
            return false;
        } else if (!sourceFile.canRead()) {
            return false;
        } else {
            try (FileInputStream fosfrom = new FileInputStream(oldPath);
                 FileOutputStream fosto = new FileOutputStream(newPath)) {
                byte[] bt = new byte[1024];

                int c;
                while ((c = fosfrom.read(bt)) != -1) {
                    fosto.write(bt, 0, c);
                }

                fosfrom.close();
                fosto.flush();
                fosto.close();
                Log.d(this.TAG, "copyFile: Success");
                    return true;
            } catch (FileNotFoundException fileNotFoundEX) {
                fileNotFoundEX.printStackTrace();
                Log.e(this.TAG, "copyFile: Failure--" + fileNotFoundEX);
                return false;
            } catch (IOException io) {
                io.printStackTrace();
                Log.e(this.TAG, "copyFile: Failure--" + io);
                return false;
            }
        }
    }

    /**
     * The boolean from renameTo is not passed back, so both paths are logged whether or not the
     * rename took place.
     */
    public static void renameFile(String oldFile,String newFile){
        File oF=new File(oldFile);
        File nF=new File(newFile);
        oF.renameTo(nF);
        Log.d("renameFile", "oldFile:"+oldFile);
        Log.d("renameFile", "newFile:"+newFile);
    }

    /**
     * Ignores null, empty and nonexistent paths, then hands off to the recursive overload;
     * exceptions are printed, not thrown.
     */
    public void removeFile(String filePath) {
        LOG.D("=======removeFile====== ");

        if(filePath != null && filePath.length() != 0) {
            try {
                File originFile = new File(filePath);
                if (!originFile.exists()) {
                    return;
                }
                removeFile(originFile);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Deletes depth-first: children first, then the directory itself, because File.delete does not
     * remove a non-empty directory. A null listFiles result is handled like an empty directory.
     */
    private void removeFile(File file) {
        if (file.isFile()) {
            file.delete();
        } else {
            if (file.isDirectory()) {
                File[] childFiles = file.listFiles();
                if (childFiles == null || childFiles.length == 0) {
                    file.delete();
                } else {
                    for(File cFile : childFiles) {
                        removeFile(cFile);
                    }
                    file.delete();
                }
            }
        }
    }

    /**
     * Appends content plus CRLF to filePath+fileName, which are concatenated directly, so filePath
     * must end with a separator; for example ("a", "/sdcard/log/", "x.txt") appends "a\r\n" to
     * /sdcard/log/x.txt.
     */
    public void writeTxtToFile(String content, String filePath, String fileName) {
        // makeFilePath only succeeds when the parent already exists; otherwise it prints the
        // error, and the exists check below creates the parent chain and the file.
        this.makeFilePath(filePath, fileName);
        String strFilePath = filePath + fileName;
        String strContent = content + "\r\n";

        try {
            File file = new File(strFilePath);
            if (!file.exists()) {
                Log.d("TestFile", "Create the file:" + strFilePath);
                file.getParentFile().mkdirs();
                file.createNewFile();
            }

            // Mode "rwd" makes each write reach the storage device before returning, and seeking
            // to the current length turns the write into an append.
            RandomAccessFile randomFile = new RandomAccessFile(file, "rwd");
            randomFile.seek(file.length());
            // getBytes without a charset uses the platform default encoding.
            randomFile.write(strContent.getBytes());
            randomFile.close();
        } catch (Exception e) {
            Log.e("TestFile", "Error on write File:" + e);
        }

    }

    /**
     * Returns the File even when creation failed, and null only if the constructor itself threw.
     */
    private File makeFilePath(String filePath, String fileName) {
        File file = null;

        try {
            file = new File(filePath + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return file;
    }

    //压缩文件
    public static void zip(String inputFileName, String zipFileName) {
        // Swaps the argument order to reach the private overload: the first parameter here is the
        // source and the second is the archive path.
        zip(zipFileName, new File(inputFileName));
    }

    //zip 压缩
    private static void zip(String zipFileName, File inputFile) {
        try {
            // STORED entries are not compressed, and ZipOutputStream then requires each entry's
            // size and CRC before putNextEntry, which is why writeZip computes both up front.
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFileName));
            out.setMethod(ZipOutputStream.STORED);
            // A directory source starts with an empty base so its children get top-level names; a
            // single file is stored under its bare name.
            writeZip(out, inputFile, inputFile.isDirectory() ? "" : inputFile.getName());
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes f under the entry name base, recursing into directories. A directory first adds a
     * "base/" entry with size 0 and the CRC of no data, then recurses with each child's name
     * appended, e.g. base "docs" and child a.txt give "docs/a.txt". A file is read whole into
     * memory to compute its CRC before the entry header is written.
     */
    public static void writeZip(ZipOutputStream out, File f, String base) {
        CRC32 crc=new CRC32();
        byte[] buffer;
        if (f.isDirectory()) {
            File[] fl = f.listFiles();
            try {
                ZipEntry entry = new ZipEntry(base + "/");
                crc.reset();
                entry.setCrc(crc.getValue());
                entry.setSize(0);// 文件大小
                entry.setTime(System.currentTimeMillis());// 设置最后修改事件
                out.putNextEntry(entry);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Leaves the root's children unprefixed when base is empty; otherwise adds the
            // separator for the next level.
            base = base.length() == 0 ? "" : base + "/";


            for (int i = 0; i < fl.length; i++) {
                writeZip(out, fl[i], base + fl[i].getName());
            }
        } else {
            try {
                System.out.println(f);
                FileInputStream inputStream = new FileInputStream(f);
                ZipEntry entry = new ZipEntry(base);

                // The buffer is sized from f.length() cast to int, so each file's length must fit
                // in an int and the whole file is held in memory at once.
                buffer = new byte[(int)f.length()];
                inputStream.read(buffer, 0, (int)f.length());
                crc.reset();
                crc.update(buffer);
                entry.setCrc(crc.getValue());
                entry.setSize(f.length());
                entry.setTime(System.currentTimeMillis());
                out.putNextEntry(entry);
                inputStream.close();
                // The data follows putNextEntry for this entry; the next putNextEntry call or
                // close ends it.
                out.write(buffer,0,buffer.length);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, so an entry like "../x"
     * resolves outside baseDir and fails. The separator-terminated prefix stops a sibling such as
     * /out2 from passing as inside /out. A target equal to baseDir itself also counts as inside.
     */
    private static boolean isInsideDirectory(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    //解压
    public static void unZipFile(String zipFileName, String outputDirectory, boolean isDelete) throws IOException {
        // Extracts by random access over the ZIP's entries. Directory entries are recreated at
        // their full relative path, but file entries are flattened to the part after the last "/",
        // so "a/b/c.txt" is written as outputDirectory/c.txt, and later entries with the same name
        // replace earlier ones.
        ZipFile zipFile = new ZipFile(zipFileName);
        Enumeration e = zipFile.entries();

        while(e.hasMoreElements()) {
            ZipEntry zipEntry = (ZipEntry)e.nextElement();
            String fileName = zipEntry.getName();
            String outFileName = outputDirectory + "/" + fileName;
            if (zipEntry.isDirectory()) {
                File file = new File(outFileName);
                if (!isInsideDirectory(new File(outputDirectory), file)) {
                    continue;
                }
                if (!file.exists()) {
                    file.mkdirs();
                }
            } else {
                // The output root is created when a file entry arrives, since file entries are
                // written straight into it.
                File file = new File(outputDirectory);
                if (!file.exists()) {
                    file.mkdirs();
                }

                // For a name with no slash, lastIndexOf returns -1, so the substring starts at 0
                // and the whole name is kept.
                String fname = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
                if (!isInsideDirectory(file, new File(outputDirectory + "/" + fname))) {
                    continue;
                }
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputDirectory + "/" + fname));
                BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                byte[] buffer = new byte[1024];

                for(int readLen = bis.read(buffer); readLen != -1; readLen = bis.read(buffer)) {
                    bos.write(buffer, 0, readLen);
                }

                bos.close();
            }
        }

        zipFile.close();
        // The archive is deleted only when isDelete is set, the file still exists and its name
        // ends in ".zip".
        if (isDelete) {
            File file = new File(zipFileName);
            if (file.exists()) {
                String fileName = file.getName();
                if (fileName.endsWith(".zip")) {
                    file.delete();
                }
            }
        }
    }
    //解压压缩文件
    public static void UnZipFolder(String zipFileString, String outPathString) throws Exception {
        Log.d("UnZipFolder", "UnZipFolder: 开始解压文件001");
        // Reads entries sequentially in archive order, keeping the folder structure under
        // outPathString.
        ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFileString));
        Log.d("UnZipFolder", "UnZipFolder: 开始解压文件002");
        ZipEntry zipEntry;
        while ((zipEntry = inZip.getNextEntry()) != null) {
            Log.d("UnZipFolder", "UnZipFolder: 开始解压文件003");
            String szName = zipEntry.getName();

            if (zipEntry.isDirectory()) { //获取部件的文件夹名

                // Directory names end in "/", which is dropped before building the File.
                szName = szName.substring(0, szName.length() - 1);
                File dir = new File(outPathString + File.separator + szName);
                if (!isInsideDirectory(new File(outPathString), dir)) {
                    continue;
                }
                dir.mkdirs();

            } else {
                File f = new File(outPathString + File.separator + szName);
                if (!isInsideDirectory(new File(outPathString), f)) {
                    continue;
                }
                // createNewFile needs the parent directory to exist; the code relies on an earlier
                // directory entry in the archive having created it.
                f.createNewFile();
                // 获取文件的输出流
                FileOutputStream out = new FileOutputStream(f);
                int len;
                byte[] buffer = new byte[1024];
                // 读取（字节）字节到缓冲区
                while ((len = inZip.read(buffer)) != -1) {
                    // 从缓冲区（0）位置写入（字节）字节
                    out.write(buffer, 0, len);
                    out.flush();
                }
                out.close();
            }
        }
        inZip.close();
    }

    /**
     * Returns null for null or empty input. GZIPOutputStream.close writes the gzip trailer, so
     * toByteArray must come after it; on an IOException, the bytes written so far are returned.
     */
    public byte[] compress(String str, String encoding) {
        if (str != null && str.length() != 0) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            try {
                GZIPOutputStream gzip = new GZIPOutputStream(out);
                gzip.write(str.getBytes(encoding));
                gzip.close();
            } catch (IOException ex) {
                Log.e("gzip compress error.", ex.getMessage());
            }

            return out.toByteArray();
        } else {
            return null;
        }
    }

    public String uncompressToString(byte[] bytes) {
        // Uses UTF-8 as the default charset.
        return this.uncompressToString(bytes, "UTF-8");
    }

    /**
     * Inflates the whole gzip stream into memory, then decodes it with the given charset. Returns
     * null for null or empty input and for data that fails to parse as gzip.
     */
    public String uncompressToString(byte[] bytes, String encoding) {
        if (bytes != null && bytes.length != 0) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);

            try {
                GZIPInputStream gzip = new GZIPInputStream(in);
                byte[] buffer = new byte[1024];

                int offset;
                while ((offset = gzip.read(buffer)) >= 0) {
                    out.write(buffer, 0, offset);
                }

                return out.toString(encoding);
            } catch (IOException ex) {
                Log.e("gzip compress error.", ex.getMessage());
                return null;
            }
        } else {
            return null;
        }
    }

    public boolean isGzip(byte[] bytes) {
        // Combines the first two bytes big-endian, with the second masked by 255 so it stays
        // unsigned. 8075 is 0x1F8B, the two bytes that open gzip data. An array shorter than two
        // bytes throws ArrayIndexOutOfBoundsException.
        int head = bytes[0] << 8 | bytes[1] & 255;
        return head == 8075;
    }

    /**
     * Unlike unZipFile, keeps each entry's full path under outFile. Directory entries use mkdir,
     * which creates only the last level, so their parents must come from earlier entries. Any
     * exception is logged and ends the extraction.
     */
    public void decompress(String zipFile, String outFile) {

        Log.d(TAG, "decompress: 开始解压");
        File path = new File(outFile);
        // Creates the output root before any entry is resolved against it.
        path.mkdirs();
        try {
            ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFile));
            Log.d(TAG, "decompress: 解压中");
            while(true) {
                ZipEntry entry = zipIn.getNextEntry();
                if (entry == null) {
                    Log.d(TAG, "decompress: 解压完毕");
                    zipIn.close();
                    return;
                }

                Log.d(TAG, "decompressing ："+entry.getName()+"... ..." );
                File file = new File(path,entry.getName());
                if (!isInsideDirectory(path, file)) {
                    continue;
                }

                if (entry.isDirectory()) {
                    Log.d(TAG, "add filder ："+file.getName() );
                    file.mkdir();
                } else {
                    Log.d(TAG, "add file ："+file.getName() );
                    OutputStream output = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];

                    int offset;
                    while ((offset = zipIn.read(buffer)) != -1) {
                        output.write(buffer, 0, offset);
                    }

                    output.close();

                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "decompress: "+ex.toString(), ex);
        }
    }

    /**
     * Stacks a gzip decompressor under a tar reader over the file and writes each entry under
     * outputDir, creating missing parents for file entries. Errors are printed, and the three
     * streams are closed in the finally block.
     */
    public static void untarGZip(File srcFile,String outputDir){
        LOG.D("--------     untarGzip_TplFile"+srcFile.getName());
        byte buffer[] = new byte[1024];


        FileInputStream fis =null;
        GzipCompressorInputStream gzis = null;
        TarArchiveInputStream tis = null;
        TarArchiveEntry tarEntry;

        File dir = new File(outputDir);
        if(!dir.exists() || !dir.isDirectory()){
            dir.mkdirs();
        }


        try {
            fis= new FileInputStream(srcFile);
            gzis = new GzipCompressorInputStream(fis);
            tis = new TarArchiveInputStream(gzis);

            // getNextTarEntry also positions tis at this entry's data, so tis.read below returns
            // only this entry's bytes and then -1 at its end.
            while((tarEntry = tis.getNextTarEntry()) != null){
                // 创建文件
                File outFile = new File(outputDir + File.separator + tarEntry.getName());
                if (!isInsideDirectory(dir, outFile)) {
                    continue;
                }
                if(tarEntry.isDirectory()){
                    outFile.mkdirs();
                }else {
                    File fileParent = outFile.getParentFile();
                    if (!fileParent.exists()) {
                        fileParent.mkdirs();
                    }
                    FileOutputStream fos = new FileOutputStream(outFile);

                    int byteCount;
                    //一次读取1024个字节
                    while ((byteCount = tis.read(buffer)) !=-1){
                        //将字节写入,offset偏移量为零,一次读取写入byteCount个字节
                        fos.write(buffer, 0, byteCount);
                    }

                    fos.flush();
                    fos.close();
                }
            }
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }finally{
            try {
                if(fis != null)
                    fis.close();
                if(tis != null)
                    tis.close();
                if(gzis != null)
                    gzis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     *
     * 解压文件
     * @param tarFile .tar压缩文件
     */
    public static List<String> unTarFile(File tarFile,String targetDir){
        LOG.D("--------     unTarFile_tarFile:"+targetDir);

        // Collects every entry name in archive order, including names later skipped for resolving
        // outside targetDir.
        List<String> entryNames =new ArrayList<>();

        TarArchiveInputStream tais=null;

        try {
            tais =new TarArchiveInputStream(new FileInputStream(tarFile));

            TarArchiveEntry archiveEntry=null;

            FileOutputStream fos=null;

            while((archiveEntry =tais.getNextTarEntry()) !=null) {

                entryNames.add(archiveEntry.getName());

                // targetDir is joined to the entry name without a separator, so it needs a
                // trailing one: "/data/out/" plus "a/b.txt" gives /data/out/a/b.txt, whereas
                // "/data/out" would give /data/outa/b.txt, which fails this check and is skipped.
                if (!isInsideDirectory(new File(targetDir), new File(targetDir+archiveEntry.getName()))) {
                    continue;
                }

                if(archiveEntry.isDirectory()) {

                    new File(targetDir+archiveEntry.getName()).mkdirs();

                    continue;

                }else {

                    fos = null;

                    try {

                        File outputFile =null;


                        outputFile =new File(targetDir+archiveEntry.getName());

                        File fileParentDir =outputFile.getParentFile();

                        if(!fileParentDir.exists()) {

                            fileParentDir.mkdirs();

                        }

                        if(!outputFile.exists()) {

                            outputFile.createNewFile();

                        }

                        fos =new FileOutputStream(outputFile);

                        byte[] buffer=new byte[2048];

                        int count=-1;

                        while((count =tais.read(buffer)) !=-1) {

                            fos.write(buffer, 0, count);

                        }

                        fos.flush();

                    }catch(Exception e) {

                        // A failure on one entry is printed, its stream is closed in finally, and
                        // the loop moves on to the next entry.
                        e.printStackTrace();

                    }finally {

                        if (fos != null) fos.close();

                    }



                }



            }

        }catch(Exception e) {

            e.printStackTrace();

        }finally {

            try {

                if(tais != null)
                    tais.close();

            }catch (IOException e) {

                e.printStackTrace();

            }

        }

        // After an error stops reading early, the list still holds the names seen up to that
        // point.
        return entryNames;

    }
}
