/*
 * Keeps the log directory bounded and packs logs into archives. Before each write, JeLog calls
 * detectLogMaxLimit. Once log.txt is larger than 16 MiB, that method gets a path from
 * JeLog.renameLogFile, gzips that file into the log directory under a timestamped name, and
 * deletes the source only when compression fully succeeded. detectExpiredFile, run from
 * JeLog.init, deletes .txt and .gzip files whose modification time is more than 30 days old.
 * compressDir writes a directory tree into one zip file.
 */
package com.syvitec.sdk.utils.log;

import android.os.Environment;
import android.util.Log;

import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.utils.CursorUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileLogUtils {

    private static final String TAG = FileLogUtils.class.getSimpleName();
    public static final String LOG_FILE = "log.txt";

    /**
     * 1024 * 1024 * 16 is 16,777,216 bytes, and compression starts only when the log is strictly
     * larger than this.
     */
    private static final int COMPRESS_LIMIT = 1024 * 1024 * 16;
    /**
     * 30 * 24 * 3600 is 2,592,000 in int arithmetic, and multiplying by 1000L widens the result to
     * long, giving 2,592,000,000 ms; without the L the product would exceed Integer.MAX_VALUE and
     * wrap.
     */
    private static final long EXPIRED = 30 * 24 * 3600 * 1000L;  /* 一个月的时间 */

    // 是否存在SDCard
    private static boolean isSDCardExist = Environment.getExternalStorageState().equals(
            Environment.MEDIA_MOUNTED);

    private static int mLevel = Log.VERBOSE;

    public static void setLevel(int level) {
        mLevel = level;
    }

    /**
     * 日志文件大于指定大小时, 压缩日志文件
     */
    public static void detectLogMaxLimit() {
        // Returns quietly when the directory or log.txt is missing, so a call before every log
        // write only checks the files when there is nothing to rotate.
        if (!new File(PATHConstant.LOG_PATH).exists()) {
            return;
        }
        File logFile = new File(PATHConstant.LOG_PATH, LOG_FILE);
        if (!logFile.exists()) {
            return;
        }
        if (logFile.length() > COMPRESS_LIMIT) {

            // The native call returns the path of the file to compress, and the check below skips
            // compression when nothing exists at that path.
            File preCompressedFile = new File(JeLog.renameLogFile());
            if (preCompressedFile.exists()) {
                boolean isSuccess = compressFile(preCompressedFile.getPath());
                if (isSuccess) {
                    // The source is removed only after a fully successful gzip, so a failed
                    // attempt leaves it on disk.
                    preCompressedFile.delete();
                }
            }

        }
    }

    /**
     * 返回日志压缩后的文件名
     */
    private static String getFileName() {

        Date date = new Date(System.currentTimeMillis()); // 当前时间
        // The quoted 'log' is literal text, so a name is log_, an eight-digit date, an underscore
        // and a six-digit time; two calls within the same second give the same name, and the later
        // FileOutputStream replaces the earlier archive.
        SimpleDateFormat format = new SimpleDateFormat("'log'_yyyyMMdd_HHmmss"); // 转换格式

        return format.format(date) + ".gzip";

    }

    /**
     * 压缩指定的文件，并将目标文件置于日志目录下，名为log_日期.gzip
     *
     * @return true if success
     */
    private static boolean compressFile(String sourceFileName) {

        boolean isSuccess = false;

        // The path is a plain concatenation, so the archive lands inside the log directory only
        // when LOG_PATH ends with a path separator.
        String fileName = PATHConstant.LOG_PATH + getFileName();

        File fileIn = new File(sourceFileName);
        File fileOut = new File(fileName);

        if (!fileIn.exists()) {
            return false;
        }

        // Creates the parent directory so that opening the FileOutputStream does not fail on a
        // missing path.
        if (!fileOut.getParentFile().exists()) {
            fileOut.getParentFile().mkdirs();
        }

        BufferedInputStream in = null;
        GZIPOutputStream out = null;
        BufferedInputStream bufferedIn = null;
        try {
            Logger.d(TAG, "Gzip File begining...");
            bufferedIn = new BufferedInputStream(new FileInputStream(fileIn));
            in = bufferedIn;
            out = new GZIPOutputStream(new FileOutputStream(fileOut));

            // Copies in 128 KiB chunks until read returns -1, so an empty source still yields a
            // gzip with an empty payload.
            byte[] byteBuffer = new byte[128 * 1024];
            int bytesRead = bufferedIn.read(byteBuffer);
            while (bytesRead != -1) {
                out.write(byteBuffer, 0, bytesRead);
                bytesRead = bufferedIn.read(byteBuffer);
            }

            Logger.d(TAG, "Gzip File finished...");
            // Set only after every byte was written; a failure on close afterwards resets it.
            isSuccess = true;
        } catch (IOException e) {
            // A read or write failure leaves isSuccess false, so detectLogMaxLimit keeps the
            // source file.
            e.printStackTrace();
        }

        finally {
            // Closing the GZIPOutputStream writes the gzip trailer, so the archive is complete
            // only once this close succeeds.
            try {
                if (in != null) {
                    bufferedIn.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                isSuccess = false;
            }
        }

        return isSuccess;
    }

    /**
     * 删除过期的日志文件
     */

    public static void detectExpiredFile() {
        File dir = new File(PATHConstant.LOG_PATH);
        // listFiles returns null when the directory is missing or cannot be read, and the check
        // below treats that as nothing to clean.
        File[] lst = dir.listFiles(new JeLogFileFilter());

        if (lst == null) {
            return;
        }

        for (File subFile : lst) {
            Long lastModified = subFile.lastModified();

            // Any matching file is deleted, including the live log.txt if it has not been modified
            // for more than 30 days; only successful deletions are logged.
            if (((new Date()).getTime() - lastModified) > EXPIRED) {
                if (subFile.delete()) {
                    JeLog.i(TAG, "delete expired log file:" + subFile.getName());
                }
            }
        }
    }

    public static class XLogFileFilter implements FileFilter {
        @Override
        public boolean accept(File f) {
            // Accepts regular files ending in .xlog and rejects a directory even when its name
            // matches.
            return f.isFile() && f.getName().endsWith(".xlog");
        }
    }

    public static class JeLogFileFilter implements FileFilter {

        @Override
        public boolean accept(File file) {
            if (file.isFile()) {
                String name = file.getName();
                // Matches both the plain-text log and the gzip archives, so expiry covers both
                // kinds of file.
                return name.endsWith(".txt") || name.endsWith(".gzip");
            }
            return false;
        }
    }

    public static class GzipFileFilter implements FileFilter {

        @Override
        public boolean accept(File file) {
            if (file.isFile()) {
                String name = file.getName();
                return name.endsWith(".gzip");
            }

            return false;
        }
    }

    /**
     * 压缩目录
     * @param dir 要被压缩的目录
     * @param zipFile 压缩后生成的文件
     */
    public static boolean compressDir(File dir, File zipFile) {
        // Returns true only after every entry is written and the archive is finished; on any
        // IOException the partial zip is deleted.
        boolean isSuccess = false;

        if (!dir.exists()) {
            return false;
        }

        if (!zipFile.getParentFile().exists()) {
            zipFile.getParentFile().mkdirs();
        }

        ZipOutputStream zipOut = null;
        try {
            zipOut = new ZipOutputStream(new FileOutputStream(zipFile));
            // An empty parent name makes the directory itself the top-level entry: with '/' as
            // File.separator, a directory logs holding a.txt gives the entries logs/ and
            // logs/a.txt.
            tarArchiveEntry(dir, zipOut, "");
            // finish writes the zip central directory, and closeQuietly in finally closes the
            // stream without throwing.
            zipOut.finish();
            isSuccess = true;

        } catch (IOException ex) {
            ex.printStackTrace();
            zipFile.delete();
        } finally {
            CursorUtils.closeQuietly(zipOut);
        }

        return isSuccess;
    }

    /**
     * A regular file becomes one entry holding its bytes, and a directory becomes a name ending in
     * File.separator followed by entries for each child; a path that is neither is skipped.
     */
    private static void tarArchiveEntry(File file, ZipOutputStream zipOut, String parentName)
            throws IOException {
        if (!file.exists()) {
            return;
        }

        if (file.isFile()) {
            ZipEntry zipEnt = new ZipEntry(parentName + file.getName());
            BufferedInputStream fileIn = new BufferedInputStream(new FileInputStream(file));
            // Size and time come from the file as it stands now; bytes appended during the copy
            // are left out so the entry matches the declared size.
            long remaining = file.length();
            zipEnt.setSize(remaining);
            zipEnt.setTime(file.lastModified());

            zipOut.putNextEntry(zipEnt);
            byte[] byteBuffer = new byte[128 * 1024];
            // Each read is capped at the bytes still owed, so when remaining reaches 0 the read
            // length is 0, read returns 0 and the loop stops; a 300 KiB file is read as 128, 128
            // and 44 KiB, and a file that shrank ends early when read returns -1.
            int bytesRead = fileIn.read(byteBuffer, 0, (int) Math.min(byteBuffer.length, remaining));
            while (bytesRead > 0) {
                zipOut.write(byteBuffer, 0, bytesRead);
                remaining -= bytesRead;
                bytesRead = fileIn.read(byteBuffer, 0, (int) Math.min(byteBuffer.length, remaining));
            }
            CursorUtils.closeQuietly(fileIn);
            zipOut.closeEntry();
        } else if (file.isDirectory()) {
            final String subName = parentName + file.getName() + File.separator;
            //add dir to entries
            zipOut.putNextEntry(new ZipEntry(subName));
            zipOut.closeEntry();

            for (File subFile : file.listFiles()) {
                tarArchiveEntry(subFile, zipOut, subName);
            }
        }

    }
}
