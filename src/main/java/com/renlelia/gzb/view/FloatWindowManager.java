/*
 * Shows one floating call window through a single shared manager. show adds a
 * SipCallFloatWindowView to the window manager in the GONE state and registers a call callback.
 * When the call disconnects, that callback unregisters itself and removes the window on the main
 * thread. The text, visibility and click-listener setters reach the view only while it exists and
 * do nothing otherwise. checkFloatPermission asks the app-ops service, through reflection, for the
 * mode of one op and treats only an allowed mode as granted.
 */
package com.renlelia.gzb.view;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.voip.CallState;
import com.syvitec.sdk.voip.GzbVoIPClient;
import com.syvitec.sdk.voip.listener.ICallCallback;

import java.lang.reflect.Method;

public class FloatWindowManager {
    private static FloatWindowManager instance;
    private WindowManager windowManager;
    private SipCallFloatWindowView floatView;
    private Context appContext;

    private FloatWindowManager(Context context) {
        this.appContext = context;
    }

    /**
     * The context from the first call is kept for the life of the process; contexts passed later
     * are ignored.
     */
    public static FloatWindowManager getInstance(Context context) {
        if (instance == null) {
            instance = new FloatWindowManager(context);
        }
        return instance;
    }

    public void dismiss() {
        if (floatView != null) {
            WindowManager windowManager = getWindowManager();
            // Clearing the field makes isShowing report false and lets the next show add a fresh
            // view.
            windowManager.removeView(floatView);
            floatView = null;
        }
    }

    public boolean isShowing() {
        // A view that is added but still GONE, as show leaves it, counts as not showing.
        return floatView != null && floatView.getVisibility() == View.VISIBLE;
    }

    public void setFloatText(int resId) {
        if (floatView != null) {
            floatView.setText(resId);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean checkFloatPermission(Context context) {
        boolean result = false;
        // AppOpsManager exists only from API 19, so older devices fall through to the false
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            try {
                Class type = AppOpsManager.class;
                Class[] types = new Class[3];
                types[0] = Integer.TYPE;
                types[1] = Integer.TYPE;
                types[2] = String.class;
                // checkOp is looked up by name with int, int, String parameters and invoked on the
                // service instance; it returns the op's mode as an Integer.
                Method method = type.getDeclaredMethod("checkOp", types);
                Object value = method.invoke(manager, 24, Binder.getCallingUid(), context.getPackageName());
                int op = (Integer) value;
                Logger.d("FloatWindowManager", "checkOp: " + op);
                // Only MODE_ALLOWED yields true; any other mode yields false.
                return op == AppOpsManager.MODE_ALLOWED ? true : false;
            } catch (Exception e) {
                // A failed lookup, invoke or cast is logged, and the method returns false.
                Logger.e("FloatWindowManager", Log.getStackTraceString(e));
            }
        } else {
            Logger.e("FloatWindowManager", "Below API 19 cannot invoke!");
        }
        return result;
    }

    public void setFloatVisibility(int visibility) {
        if (floatView != null) {
            floatView.setVisibility(visibility);
        }
    }

    public void setFloatClickListener(SipCallFloatWindowView.OnClickListener listener) {
        if (floatView != null) {
            floatView.setOnClickListener(listener);
        }
    }


    /**
     * Adds the window only if none exists and starts it as GONE; callers must set it visible
     * themselves. Later calls with another layout are ignored until dismiss is called, which the
     * end of the call does.
     */
    public void show(Context context, int layoutId, int containerId, int stringId) {
        WindowManager windowManager = getWindowManager();
        if (floatView == null) {
            floatView = new SipCallFloatWindowView(context, layoutId, containerId, stringId);
            // The view supplies its own layout params for the window.
            windowManager.addView(floatView, floatView.layoutParams);
            setFloatVisibility(View.GONE);
            // The callback is registered only when a new view is added, so one window holds one
            // registration.
            GzbVoIPClient.getInstance().sipCallModule().addCallCallback(callEnd);
        }
    }

    /** Takes the window away when the call ends, once the SIP module is done telling its callbacks. */
    private final ICallCallback callEnd = new ICallCallback() {
        // Both disconnect variants route here. Window changes must run on the thread that owns the
        // view, so the removal is posted to the main looper rather than done inside the callback.
        private void ended() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Unregistering before dismiss means the next show, which registers again,
                    // starts from a single registration.
                    GzbVoIPClient.getInstance().sipCallModule().removeCallCallback(callEnd);
                    dismiss();
                }
            });
        }

        // Other call events need no change to the window and are ignored.
        @Override
        public void onCallState(CallState callState) {
        }

        @Override
        public void onCallState(CallState callState, String from) {
        }

        @Override
        public void onCallDisconnected(CallState callState) {
            ended();
        }

        @Override
        public void onCallDisconnected(CallState callState, int status, String reason) {
            ended();
        }

        @Override
        public void onAnswerFail() {
        }

        @Override
        public void onHangup() {
        }

        @Override
        public void onHangupFail() {
        }

        @Override
        public String getClassName() {
            return "FloatWindowManager";
        }
    };


    private WindowManager getWindowManager() {
        if (windowManager == null) {
            // Fetched lazily from the stored context, not from the context given to show.
            windowManager = (WindowManager) this.appContext.getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }
}
