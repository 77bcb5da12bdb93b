package com.ralnebex.redpacketsdk.utils;

import android.content.Context;

import com.ralnebex.redpacketsdk.RedPacket;
import com.ralnebex.redpacketsdk.bean.ErrorLogBean;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Error log of the red packet requests: one JSON object per line in a file of the app's private
 * files directory. The log covers at most one day: {@link #checkUpload(long)} starts a new file
 * once its oldest record is older than that. Nothing is written before the module has a context.
 */
public class FileUtil {
    private static final String LOG_FILE = "rp_error_log.txt";
    static final long LOG_PERIOD_MS = 24L * 60 * 60 * 1000;

    private static final FileUtil sInstance = new FileUtil();

    private FileUtil() {
    }

    public static FileUtil getInstance() {
        return sInstance;
    }

    private File logFile() {
        Context context = RedPacket.getInstance().getContext();
        return context == null ? null : new File(context.getFilesDir(), LOG_FILE);
    }

    public ErrorLogBean createObject(String type, String url, String time, String message, String requestId) {
        return new ErrorLogBean(type, url, time, message, requestId);
    }

    /**
     * Appends the record as one JSON line.
     */
    public synchronized void writeObjectToFile(ErrorLogBean bean) {
        File file = logFile();
        if (file == null || bean == null) {
            return;
        }
        JSONObject json = new JSONObject();
        Writer writer = null;
        try {
            json.put("type", bean.type);
            json.put("url", bean.url);
            json.put("time", bean.time);
            json.put("message", bean.message);
            json.put("requestId", bean.requestId);
            writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            writer.write(json.toString());
            writer.write('\n');
        } catch (JSONException | IOException e) {
            RPLogger.log("RPFileUtil", "writeObjectToFile failed: " + e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Called before every request with the current time: a log older than one day is dropped so
     * that it starts again.
     */
    public synchronized void checkUpload(long now) {
        File file = logFile();
        if (file == null || !file.exists()) {
            return;
        }
        long first = firstRecordTime(file);
        if (first < 0 || now - first > LOG_PERIOD_MS) {
            if (!file.delete()) {
                RPLogger.log("RPFileUtil", "could not reset " + file);
            }
        }
    }

    /**
     * @return the time of the oldest record, -1 when it cannot be read
     */
    private static long firstRecordTime(File file) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line = reader.readLine();
            return line == null ? -1 : Long.parseLong(new JSONObject(line).optString("time", "-1"));
        } catch (IOException | JSONException | NumberFormatException e) {
            return -1;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
