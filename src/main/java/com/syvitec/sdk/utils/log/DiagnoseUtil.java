/*
 * Collects the app's diagnostic data, meaning its log files, a decrypted copy of the user database
 * and an ANR trace, into a temporary directory on storage, zips it and uploads the zip. The
 * deprecated uploadLogs and uploadDB do this synchronously, each in one pass: they copy or export,
 * upload, then delete their temporary files. collectInfos copies the sources on five parallel
 * tasks and joins them with a shared counter and lock before compressing. uploadBlackBoxes then
 * sends that zip through the HTTP file module, and its listener deletes the zip when the upload
 * ends. All methods are static and share one date formatter that builds the timestamps in file
 * names.
 */
package com.syvitec.sdk.utils.log;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.dba.SqlCipher;
import com.syvitec.sdk.http.HttpCacheFile;
import com.syvitec.sdk.http.progress.listener.impl.FileProgressListener;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.VersionUtils;
import com.syvitec.utils.DateTimeUtils;
import com.syvitec.utils.FileSizeUtils;
import com.syvitec.utils.FilePathUtils;
import com.syvitec.utils.UrlUtils;
import com.tencent.mars.xlog.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;

public class DiagnoseUtil {

    private static final String TAG = "DiagnoseUtil";
    /**
     * Pattern for the timestamp part of every generated file name, e.g. yyyyMMdd_HHmmss gives
     * eight digits for the day, an underscore, then six digits for the time of day.
     */
    private static SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
    /**
     * A count of days, not milliseconds: it is compared with DateTimeUtils.daysBetween results to
     * decide whether a gzip log is recent enough to include.
     */
    private static final long SEVEN_DAYS = 7;

    /**
     * Removes the direct entries of the log directory and of the temporary diagnose directory
     * under external storage. Each entry is removed with File.delete, which fails for a non-empty
     * subdirectory, and results are not checked.
     */
    public static void clearLogs(){

        File sdCard = Environment.getExternalStorageDirectory();
        File localFileDir = new File(PATHConstant.LOG_PATH);
        String[] localFiles = localFileDir.list();
        if (localFiles != null && localFiles.length > 0) {
            TreeSet<String> localFileList = new TreeSet<>();
            localFileList.addAll(Arrays.asList(localFiles));
            for (String fileName : localFileList) {
                File parentFile = new File(localFileDir, fileName);
                parentFile.delete();
            }
        }
        File tempDiaFileDir = new File(sdCard, PATHConstant.GZB_ROOT_PATH + "application_log_temp");
        String[] diaFiles = tempDiaFileDir.list();
        if (diaFiles != null && diaFiles.length > 0) {
            TreeSet<String> diaFileList = new TreeSet<>();
            diaFileList.addAll(Arrays.asList(diaFiles));
            for (String fileName : diaFileList) {
                File parentFile = new File(tempDiaFileDir, fileName);
                parentFile.delete();
            }
        }
    }

    /**
     * Recursively removes a directory depth-first: files and subdirectories go first, then the
     * directory itself. It stops at the first entry that cannot be deleted and throws IOException,
     * so a partial tree may remain.
     */
    private static void deleteDirectory(final File directory)
            throws IOException {
        if (!directory.exists()) {
            throw new IllegalArgumentException(directory + " does not exist");
        }

        if (!directory.isDirectory()) {
            throw new IllegalArgumentException(directory + " is not a directory");
        }

        // listFiles() may return null
        File[] files = directory.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (file.isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    if (!file.delete()) {
                        throw new IOException("Unable to delete file: " + file);
                    }
                }
            }
        }
        if (!directory.delete()) {
            throw new IOException("Unable to delete directory " + directory + ".");
        }
    }

    /**
     * Empties dir by deleting it and recreating it. Every failure is only logged, and the
     * directory is created again afterwards if it is missing, so callers can rely on it existing
     * unless mkdirs fails.
     */
    private static void cleanDirectory(File dir) {
        try {
            if (dir.exists()) {
                deleteDirectory(dir);
            }
        } catch (IOException e) {
            Logger.e(TAG, e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, e.getMessage(), e);
        } catch (Exception e) {
            Logger.e(TAG, "Unknow exception happen in " + " deleteDirectory(...)!", e);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    @Deprecated
    @WorkerThread
    public static boolean uploadLogs(Context context) {
        // Both log back ends are flushed first so buffered entries reach disk before the files are
        // copied.
        Logger.i(TAG, "upload logs now");
        JeLog.JNI_fflush();
        Log.appenderFlush(true);
        boolean uploadResult = false;

        File sdCard = Environment.getExternalStorageDirectory();
        File tempDiaFileDir = new File(sdCard, PATHConstant.GZB_ROOT_PATH + "application_log_temp");
        File copyLogDir = new File(tempDiaFileDir, "android-log");
        String currentUserId = GzbIMClient.getInstance().getCurrentUserId();
        // Captured once so the zip name reflects when collection started, not when compression
        // finished.
        Date date = new Date(System.currentTimeMillis());
        // 如果该目录存在，先清空目录中的文件
        if (tempDiaFileDir.exists()) {
            // Leftovers from an earlier run would otherwise be zipped and uploaded again.
            cleanDirectory(tempDiaFileDir);
        }

        File localFileDir = new File(PATHConstant.LOG_PATH);
        String[] localFiles = localFileDir.list();
        // Plain-text logs are always copied, and gzip logs only if daysBetween reports at most 7
        // days since modification (7 is copied, 8 skipped). Other extensions are ignored. A copy
        // failure aborts the rest of this directory only.
        if (localFiles != null && localFiles.length > 0) {
            TreeSet<String> localFileList = new TreeSet<>();
            localFileList.addAll(Arrays.asList(localFiles));
            // Created lazily, so copyLogDir exists only if at least one source directory had
            // entries.
            if (!copyLogDir.exists()) {
                copyLogDir.mkdirs();
            }
            try {
                for (String fileName : localFileList) {
                    File temLocalFile = new File(localFileDir, fileName);
                    if (temLocalFile.exists()) {
                        File diaLocalFile = new File(copyLogDir, fileName);
                        if (FilePathUtils.getExtension(fileName).equals("txt")) {
                            LogReportUtils.copyFile(temLocalFile, diaLocalFile);
                        } else if (FilePathUtils.getExtension(fileName).equals("gzip")) {
                            long time = temLocalFile.lastModified();
                            Date lastModifyDate = new Date(time);
                            int days = DateTimeUtils.daysBetween(lastModifyDate, new Date());
                            if (days <= SEVEN_DAYS) {
                                LogReportUtils.copyFile(temLocalFile, diaLocalFile);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        File smackLocalFileDir = new File(PATHConstant.SMACK_LOG_PATH);
        String[] smackLocalFiles = smackLocalFileDir.list();
        // Only .xlog files are taken from the smack log directory, with no age limit.
        if (smackLocalFiles != null && smackLocalFiles.length > 0) {
            TreeSet<String> smackLocalFileList = new TreeSet<>();
            smackLocalFileList.addAll(Arrays.asList(smackLocalFiles));
            if (!copyLogDir.exists()) {
                copyLogDir.mkdirs();
            }
            try {
                for (String fileName : smackLocalFileList) {
                    File temLocalFile = new File(smackLocalFileDir, fileName);
                    if (temLocalFile.exists()) {
                        File diaLocalFile = new File(copyLogDir, fileName);
                        if (FilePathUtils.getExtension(fileName).equals("xlog")) {
                            LogReportUtils.copyFile(temLocalFile, diaLocalFile);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        File pushLocalFileDir = new File(PATHConstant.PUSH_LOG_PATH);
        String[] pushLocalFiles = pushLocalFileDir.list();
        // Push logs follow the same rule as smack logs: only .xlog files, regardless of age.
        if (pushLocalFiles != null && pushLocalFiles.length > 0) {
            TreeSet<String> pushLocalFileList = new TreeSet<>();
            pushLocalFileList.addAll(Arrays.asList(pushLocalFiles));
            if (!copyLogDir.exists()) {
                copyLogDir.mkdirs();
            }
            try {
                for (String fileName : pushLocalFileList) {
                    File temLocalFile = new File(pushLocalFileDir, fileName);
                    if (temLocalFile.exists()) {
                        File pushLocalFile = new File(copyLogDir, fileName);
                        if (FilePathUtils.getExtension(fileName).equals("xlog")) {
                            LogReportUtils.copyFile(temLocalFile, pushLocalFile);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * 压缩目录下的所有文件夹
         */
        if (copyLogDir.exists()) {
            // An existing but empty copy directory means nothing matched the filters; the method
            // then logs an error and reports false.
            File[] files = copyLogDir.listFiles();
            if (files != null && files.length > 0) {
                Logger.d(TAG, "Start compress log.");
                File diaZipFile = new File(tempDiaFileDir, "Android-log-"
                        + currentUserId + "-" + mDateFormat.format(date)
                        + "-" + VersionUtils.getAppVersionName(context)
                        + ".zip");

                long startTime = System.nanoTime();
                FileLogUtils.compressDir(copyLogDir, diaZipFile);

                long consumedTime = System.nanoTime() - startTime;
                Logger.d(TAG, "Finish compress log, time takes: " + TimeUnit.NANOSECONDS.toMillis(consumedTime) + " ms");
                Logger.d(TAG, "uploading log file: " + diaZipFile.getName());

                // The second argument distinguishes this upload as a log archive (1), while
                // uploadDB sends 2.
                if (diaZipFile.exists() && LogReportUtils.upload2Srv(context, diaZipFile, 1, null)) {
                    uploadResult = true;
                    Logger.d(TAG, "upload log file: " + diaZipFile.getName() + " successed");
                }
            } else {
                Logger.e(TAG, "Not exist any copy-log file in directory: " + copyLogDir);
            }
        }
        // Runs whether or not the upload succeeded, removing both the copies and the zip.
        cleanDirectory(tempDiaFileDir);
        return uploadResult;
    }

    @Deprecated
    @WorkerThread
    public static boolean uploadDB(Context context) {
        // Stays false when external storage is not mounted, when the decrypted export fails, or
        // when an IOException occurs.
        boolean result = false;
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            String currentUserId = GzbIMClient.getInstance().getCurrentUserId();
            Date date = new Date(System.currentTimeMillis());
            // The database file is named after the user's JID with '@' replaced by '_', e.g.
            // user@example becomes user_example.db. Only its parent directory is used, for the
            // exported copy.
            File diaDbFile = context.getDatabasePath(GzbIMClient.getInstance().getCurrentUserJid().replace("@", "_") + ".db");
            File diaDbEncFile = new File(diaDbFile.getParent(), "Android-db-"
                    + currentUserId + "-" + mDateFormat.format(date)
                    + "-" + VersionUtils.getAppVersionName(context)
                    + "." + FilePathUtils.getExtension(diaDbFile.getName()));
            try {
                // The export target is created empty first, and SqlCipher.export_decryption then
                // writes a decrypted copy into it.
                diaDbEncFile.createNewFile();
                if (SqlCipher.export_decryption(context, diaDbEncFile.getAbsolutePath())) {
                    result = LogReportUtils.upload2Srv(context, diaDbEncFile, 2, null);
                }
                // Deleted after any upload attempt so the decrypted copy does not stay on disk. If
                // createNewFile throws, this line is skipped.
                FileSizeUtils.deleteFile(diaDbEncFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Builds the diagnose zip with collectInfos and starts an asynchronous upload. The return
     * value is false on every path; the outcome is observable only through the listener.
     */
    public static boolean uploadBlackBoxes(final Context context){
        File zip = DiagnoseUtil.collectInfos(context);
        if(zip != null && zip.exists()){
            String ip = GzbIMClient.mServerAddr.getXmppLoginIP(context);
            int port = GzbIMClient.mServerAddr.getEimHttpsPort(context);
            // Without an XMPP login IP, both host and port fall back to the HTTPS inner address
            // stored in preferences.
            if (TextUtils.isEmpty(ip)) {
                ip = SharePreHelper.getHttpsInnerIp(context);
                port = SharePreHelper.getHttpsInnerPort(context);
            }
            // A configured upload URL replaces the default WebDAV blackbox path. In both cases the
            // zip's file name is the last path segment.
            String url = SharePreHelper.getGeneralConfig(context, "client.log.bakbox.upload.url");
            if (TextUtils.isEmpty(url)) {
                url = "https://" + ip + ":" + port + "/plugins/eimplugin/webdav/logs/blackbox/" + zip.getName();
            } else {
                url = url + "/" + zip.getName();
            }

            // The download token is appended as a query parameter after the domain is rewritten,
            // so the rewrite sees the bare URL.
            url = GzbIMClient.mServerAddr.replaceUrlDomain(url);
            HashMap<String, String> paramsMap = new HashMap<>();
            paramsMap.put("token", GzbIMClient.getInstance().getDownloadToken(context));
            String urlAddParam = UrlUtils.appendParams(url, paramsMap);
            /**
             * 提交log文件
             */
            HttpCacheFile cacheFile = new HttpCacheFile();
            cacheFile.setCacheType(HttpCacheFile.CacheType.FILE);
            cacheFile.setId(zip.getName());
            cacheFile.setPath(zip.getPath());
            cacheFile.setUrl(urlAddParam);
            cacheFile.setFileSize(zip.length());
            Logger.d(TAG, "uploading log file: " + zip.getName() + ", size: " + FileSizeUtils.formatFileSize(zip.length()));

            // cancel, error and finish all delete the local zip, so it does not remain after the
            // upload ends in any of these ways.
            GzbIMClient.getInstance().httpFileModule().uploadFile(cacheFile, new FileProgressListener(cacheFile) {
                @Override
                public void onStart(HttpCacheFile httpCacheFile) {
                    Logger.i("FileProgressListener", "onStart --- fileId: " + httpCacheFile.getId());
                }

                @Override
                public void onProgress(HttpCacheFile httpCacheFile) {
                }

                @Override
                public void onCancel(final HttpCacheFile httpCacheFile) {
                    Logger.i("FileProgressListener", "onCancel --- fileId: " + httpCacheFile.getId() + ", progress: " + httpCacheFile.getProgress());
                    zip.delete();
                }

                @Override
                public void onError(final HttpCacheFile httpCacheFile, final int errorCode) {
                    Logger.e("FileProgressListener", "upLoadFile onError --- fileId: " + httpCacheFile.getId() + ", progress: " + httpCacheFile.getProgress() + ", errorCode: " + errorCode);
                    zip.delete();
                }

                @Override
                public void onFinish(HttpCacheFile httpCacheFile, Response response) {
                    zip.delete();
                }
            });
        }
        return false;
    }

    /**
     * Runs on the calling thread and blocks until five parallel copy tasks finish. It returns the
     * zip file in the temporary log directory, or null when nothing was copied. The staging
     * directory is always removed before returning.
     */
    public static File collectInfos(final Context context) {
        /**
         * 将缓存日志强制写入磁盘
         */
        JeLog.JNI_fflush();
        Log.appenderFlush(true);

        // Here GZB_ROOT_PATH is used directly as the base, not resolved against external storage
        // as in uploadLogs.
        File sdCard = new File(PATHConstant.GZB_ROOT_PATH);
        final File logDir = new File(sdCard, "application_log_temp");
        final File tmpdir = new File(logDir, "android-diagnose");
        final String user = GzbIMClient.getInstance().getCurrentUserId();
        final Date date = new Date(System.currentTimeMillis());

        /**
         * 如果该目录存在，先清空目录中的文件
         */
        if (logDir.exists()) {
            // Deleting and recreating logDir also removes any zip from a previous call.
            FileSizeUtils.deleteDir(logDir);
        }
        logDir.mkdirs();

        // Counts tasks still running. It is incremented before each submit, so it cannot reach
        // zero while tasks remain to be submitted.
        final AtomicInteger autoCnt = new AtomicInteger();
        final Object lock = new Object();

        autoCnt.getAndIncrement();
        ExecutorHelper.executeParallel(new TaskRunnable() {
            @Override
            protected void doRun() {

                // The decrypted database is exported beside the real database and then copied into
                // the staging directory. This tmpdir is not created here, so the copy depends on
                // it existing by then.
                File dbFile = new File(
                        context.getDatabasePath(
                                GzbIMClient.getInstance().getCurrentUserJid().replace("@", "_")
                                        + ".db").getParent(),

                        "Android-db-" + user
                                + "-" + mDateFormat.format(date)
                                + "-" + VersionUtils.getAppVersionName(context)
                                + ".db");

                try {
                    dbFile.createNewFile();
                    boolean result = SqlCipher.export_decryption(context, dbFile.getAbsolutePath());
                    if (result) {
                        FileSizeUtils.copyFile(dbFile, new File(tmpdir, dbFile.getName()));
                    }
                    FileSizeUtils.deleteFile(dbFile);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Decremented in finally so the waiting thread is released even if the export
                    // throws.
                    autoCnt.getAndDecrement();
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            }
        });

        autoCnt.getAndIncrement();
        ExecutorHelper.executeParallel(new TaskRunnable() {
            @Override
            protected void doRun() {

                File fileDir = new File(PATHConstant.LOG_PATH);
                // JeLogFileFilter picks the candidates. Within them, .txt files are copied and
                // names ending in gzip are copied only when at most SEVEN_DAYS old.
                File[] copyFiles = fileDir.listFiles(new FileLogUtils.JeLogFileFilter());
                if (copyFiles != null) {
                    if(!tmpdir.exists()){
                        tmpdir.mkdirs();
                    }

                    for (File f : copyFiles) {
                        File dest = new File(tmpdir, f.getName());
                        if(f.getName().endsWith(".txt")){
                            FileSizeUtils.copyFile(f, dest);
                        }else if(f.getName().endsWith("gzip")) {
                            long time = f.lastModified();
                            Date lastModifyDate = new Date(time);
                            int days = DateTimeUtils.daysBetween(lastModifyDate,new Date());
                            if(days <= SEVEN_DAYS) {
                                FileSizeUtils.copyFile(f, dest);
                            }
                        }
                    }
                }

                // This task, like the next two, decrements outside a finally block, after its copy
                // loop.
                autoCnt.getAndDecrement();
                synchronized (lock) {
                    lock.notify();
                }
            }
        });

        autoCnt.getAndIncrement();
        ExecutorHelper.executeParallel(new TaskRunnable() {
            @Override
            protected void doRun() {

                File copyFileDir = new File(PATHConstant.SMACK_LOG_PATH);
                // Only .xlog files from the smack log directory are staged.
                File[] copyFiles = copyFileDir.listFiles(new FileLogUtils.XLogFileFilter());
                if (copyFiles != null) {
                    if(!tmpdir.exists()){
                        tmpdir.mkdirs();
                    }

                    for (File f : copyFiles) {
                        File dest = new File(tmpdir, f.getName());
                        if(f.getName().endsWith(".xlog")){
                            FileSizeUtils.copyFile(f, dest);
                        }
                    }
                }

                autoCnt.getAndDecrement();
                synchronized (lock) {
                    lock.notify();
                }
            }
        });

        autoCnt.getAndIncrement();
        ExecutorHelper.executeParallel(new TaskRunnable() {
            @Override
            protected void doRun() {

                File copyFileDir = new File(PATHConstant.PUSH_LOG_PATH);
                // Push .xlog files are staged the same way. An empty listing skips creating
                // tmpdir.
                File[] copyFiles = copyFileDir.listFiles(new FileLogUtils.XLogFileFilter());
                if (copyFiles != null && copyFiles.length > 0) {
                    if(!tmpdir.exists()){
                        tmpdir.mkdirs();
                    }

                    for (File f : copyFiles) {
                        File dest = new File(tmpdir, f.getName());
                        if(f.getName().endsWith(".xlog")){
                            FileSizeUtils.copyFile(f, dest);
                        }
                    }
                }

                autoCnt.getAndDecrement();
                synchronized (lock) {
                    lock.notify();
                }
            }
        });

        autoCnt.getAndIncrement();
        ExecutorHelper.executeParallel(new TaskRunnable() {
            @Override
            protected void doRun() {

                try {
                    // The system ANR trace file is only copied when its header shows it belongs to
                    // this app's process.
                    File anrLogFile = new File("/data/anr/traces.txt");
                    if(anrLogFile.exists()) {

                        if (!tmpdir.exists()) {
                            tmpdir.mkdirs();
                        }

                        String[] result = null;
                        FileReader fReader = null;
                        try {
                            fReader = new FileReader(anrLogFile);
                            BufferedReader bReader = new BufferedReader(fReader);
                            String temp = null;
                            int i = 10;
                            // readLine runs before the counter check, so at most ten lines are
                            // examined. The '----- pid' header sets result, and a 'Cmd line' for a
                            // different package clears it and stops.
                            while ((temp = bReader.readLine()) != null && i-- > 0) {
                                if (temp.contains("----- pid")) {
                                    result = temp.split(" ");
                                }else if(temp.contains("Cmd line") && !temp.contains(context.getPackageName())){
                                    // traces of another process: nothing to copy
                                    result = null;
                                    break;
                                }
                            }

                            bReader.close();
                            fReader.close();

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if(result != null) {
                            // For a header '----- pid <pid> at <day> <time> -----' split on single
                            // spaces, index 2 is the pid and indexes 4 and 5 are day and time.
                            // That gives traces-<pid>-<day>_<time>.txt.
                            File dest = new File(tmpdir, "traces-"+result[2]+"-"+result[4]+"_"+result[5]+".txt");
                            FileSizeUtils.copyFile(anrLogFile, dest);
                        }
                    }
                } finally {
                    // In finally so a missing or unreadable trace file still releases the waiter.
                    autoCnt.getAndDecrement();
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            }
        });

        // Waits until all five copy tasks have decremented the counter. Each task notifies under
        // the lock after decrementing, and the count is checked while holding the lock, so the
        // last task's notify cannot fall between the check and the wait.
        synchronized (lock) {
            // Re-checked in a loop, so spurious wakeups and notifies from tasks other than the
            // last do not end the wait early. An interrupt is logged and waiting continues.
            while (autoCnt.get() > 0) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * 压缩目录下的所有文件夹
         */
        if (tmpdir.exists()) {
            try {
                // Only files already staged by the tasks are zipped. The zip is written into
                // logDir, outside tmpdir, so the cleanup below leaves it in place.
                File[] files = tmpdir.listFiles();
                if (files != null && files.length > 0) {
                    Logger.d(TAG, "Start compress log.");
                    File zipFile = new File(logDir, "Android-diagnose-"
                            + user + "-" + mDateFormat.format(date)
                            + "-" + VersionUtils.getAppVersionName(context)
                            + ".zip");

                    long startTime = System.nanoTime();
                    FileLogUtils.compressDir(tmpdir, zipFile);

                    long consumedTime = System.nanoTime() - startTime;
                    Logger.d(TAG, "Finish compress log, time takes: " + TimeUnit.NANOSECONDS.toMillis(consumedTime) + " ms");

                    return zipFile;
                } else {
                    Logger.e(TAG, "Not exist any copy-log file in directory: " + tmpdir);
                }
            } finally {
                // Runs on every exit, including the successful return, leaving only the zip in
                // logDir.
                FileSizeUtils.deleteDir(tmpdir);
            }

        }
        return null;
    }

}
