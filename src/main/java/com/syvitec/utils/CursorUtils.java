package com.syvitec.utils;

import android.database.Cursor;

import java.io.Closeable;

/**
 * Null-safe closing of cursors and other closeables. Errors while closing are swallowed.
 */
public class CursorUtils {

    public static void close(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            try {
                cursor.close();
            } catch (Exception e) {
                // closing failed, nothing left to release
            }
        }
    }

    public static void close(Closeable closeable) {
        if (closeable instanceof Cursor) {
            close((Cursor) closeable);
            return;
        }
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // closing failed, nothing left to release
            }
        }
    }

    public static void closeCursor(Cursor cursor) {
        close(cursor);
    }

    public static void closeQuietly(Cursor cursor) {
        close(cursor);
    }

    public static void closeQuietly(Closeable closeable) {
        close(closeable);
    }
}
