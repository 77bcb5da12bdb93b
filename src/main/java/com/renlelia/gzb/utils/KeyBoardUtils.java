package com.renlelia.gzb.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Soft keyboard helpers: hiding it, telling whether it is up, and telling listeners when it comes
 * and goes or changes height. The keyboard is seen from the window's visible frame: when the
 * visible part is shorter than the root view by more than a sixth of the screen, the difference is
 * the keyboard. The last keyboard height is remembered (also across starts) so that panels shown
 * in its place can take the same height.
 */
public final class KeyBoardUtils {

    /**
     * Told about keyboard changes of one activity.
     */
    public interface KeyboardVisibilityEventListener {
        void onVisibilityChangedOfKB(boolean visible);

        /**
         * @param height the keyboard height
         * @param gap    the change from the previous height
         */
        void onSizeChangedOfKB(int height, int gap);
    }

    private static final String PREFS = "keyboard_prefs";
    private static final String KEY_HEIGHT = "last_keyboard_height";

    private static final Map<Activity, Watcher> sWatchers = new WeakHashMap<>();
    private static int sLastKeyboardHeight = -1;

    private KeyBoardUtils() {
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        if (focus == null) {
            focus = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        }
        hideKeyboard(activity, focus);
    }

    public static void hideKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private static View rootOf(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        return content != null ? content.getRootView() : null;
    }

    /**
     * The keyboard height now, 0 when it is down.
     */
    private static int currentKeyboardHeight(Activity activity) {
        View root = rootOf(activity);
        if (root == null || root.getHeight() == 0) {
            return 0;
        }
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        int gap = root.getHeight() - visible.bottom;
        int threshold = activity.getResources().getDisplayMetrics().heightPixels / 6;
        return gap > threshold ? gap : 0;
    }

    public static boolean isKeyboardVisible(Activity activity) {
        return activity != null && currentKeyboardHeight(activity) > 0;
    }

    /**
     * The height the keyboard had the last time it was seen; 0 before it was ever seen.
     */
    public static int getLastKeyBoardHeight(Activity activity) {
        if (sLastKeyboardHeight < 0 && activity != null) {
            SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            sLastKeyboardHeight = prefs.getInt(KEY_HEIGHT, 0);
        }
        return Math.max(0, sLastKeyboardHeight);
    }

    private static void rememberHeight(Activity activity, int height) {
        if (height > 0 && height != sLastKeyboardHeight) {
            sLastKeyboardHeight = height;
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_HEIGHT, height).apply();
        }
    }

    public static synchronized void addEventListener(Activity activity, KeyboardVisibilityEventListener listener) {
        if (activity == null || listener == null) {
            return;
        }
        Watcher watcher = sWatchers.get(activity);
        if (watcher == null) {
            View root = rootOf(activity);
            if (root == null) {
                return;
            }
            watcher = new Watcher(activity, root);
            sWatchers.put(activity, watcher);
            root.getViewTreeObserver().addOnGlobalLayoutListener(watcher);
        }
        if (!watcher.listeners.contains(listener)) {
            watcher.listeners.add(listener);
        }
    }

    public static synchronized void removeEventListener(Activity activity, KeyboardVisibilityEventListener listener) {
        if (activity == null) {
            return;
        }
        Watcher watcher = sWatchers.get(activity);
        if (watcher == null) {
            return;
        }
        watcher.listeners.remove(listener);
        if (watcher.listeners.isEmpty()) {
            watcher.root.getViewTreeObserver().removeGlobalOnLayoutListener(watcher);
            sWatchers.remove(activity);
        }
    }

    /**
     * Watches one activity's layouts and reports keyboard changes to its listeners.
     */
    private static class Watcher implements ViewTreeObserver.OnGlobalLayoutListener {
        final Activity activity;
        final View root;
        final List<KeyboardVisibilityEventListener> listeners = new ArrayList<>();
        boolean visible = false;
        int height = 0;

        Watcher(Activity activity, View root) {
            this.activity = activity;
            this.root = root;
        }

        @Override
        public void onGlobalLayout() {
            int newHeight = currentKeyboardHeight(activity);
            boolean newVisible = newHeight > 0;
            List<KeyboardVisibilityEventListener> copy = new ArrayList<>(listeners);
            if (newVisible) {
                rememberHeight(activity, newHeight);
            }
            if (newVisible != visible) {
                visible = newVisible;
                for (KeyboardVisibilityEventListener listener : copy) {
                    listener.onVisibilityChangedOfKB(newVisible);
                }
            }
            if (newVisible && newHeight != height) {
                int gap = newHeight - height;
                height = newHeight;
                for (KeyboardVisibilityEventListener listener : copy) {
                    listener.onSizeChangedOfKB(newHeight, gap);
                }
            } else if (!newVisible) {
                height = 0;
            }
        }
    }
}
