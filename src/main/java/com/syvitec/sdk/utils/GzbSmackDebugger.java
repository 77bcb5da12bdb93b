/*
 * Smack debugger that sends XMPP traffic logs to the Xlog Log at debug level, or at error level
 * when a throwable comes with the message, and drops any message containing a word from its
 * sensitive-word list. The list is filled once in the constructor and holds one entry.
 */
package com.syvitec.sdk.utils;

import com.tencent.mars.xlog.Log;

import java.io.Reader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.debugger.AbstractDebugger;

public class GzbSmackDebugger extends AbstractDebugger {
    private static final String TAG = "GzbSmackDebugger";
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private List<String> mSensitiveWords = new ArrayList<String>();

    public GzbSmackDebugger(XMPPConnection connection, Writer writer, Reader reader) {
        super(connection, writer, reader);
        fillSensitiveWords();
    }

    private void fillSensitiveWords() {
        mSensitiveWords.add("getPrivacySipConfig");
    }

    /**
     * Plain substring test against each entry; a single hit suppresses the whole message.
     */
    private boolean isContanSensitiveWords(String log) {
        for (String word : mSensitiveWords) {
            if (log.contains(word)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void log(String logMessage) {
        if (!isContanSensitiveWords(logMessage)) {
            Log.d(TAG, logMessage);
        }
    }

    @Override
    protected void log(String logMessage, Throwable throwable) {
        if (!isContanSensitiveWords(logMessage)) {
            // The throwable is appended through its toString, so only its class and message are
            // logged, not the stack trace.
            Log.e(TAG, logMessage + " " + throwable);
        }
    }

}
