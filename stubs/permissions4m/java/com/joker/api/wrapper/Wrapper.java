// Stand-in for com.joker.api.wrapper.Wrapper (Permissions4M, not served), the request that
// Permissions4M.get starts (in the app's obfuscated copy com.joker.api.c.h), with the listener
// interfaces a request reports to instead of the host's generated proxy, and the proxy type that a
// generated *$$PermissionsProxy implements under the name PermissionCallback. Its builder methods
// carry the library's names (requestAndGet has none there).
// A request asks for its permissions one after the other through the platform API of its
// Activity or support Fragment: a permission already held is reported granted at once; one the
// user refused before first goes to the custom rationale (listener or proxy) unless
// requestOnRationale() was called; the rest is asked with ActivityCompat/Fragment.requestPermissions
// and answered when the host forwards onRequestPermissionsResult to
// Permissions4M.onRequestPermissionsResult(target, code, results). Results go to the
// PermissionRequestListener when one is set, otherwise to the host's generated *$$PermissionsProxy.
package com.joker.api.wrapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.joker.api.PermissionsProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Wrapper {
    private static final String TAG = "Permissions4M";
    private static final String PROXY_SUFFIX = "$$PermissionsProxy";

    /** Requests waiting for the platform's answer. */
    private static final List<Wrapper> PENDING = new ArrayList<>();
    private static final Map<Class<?>, PermissionsProxy<Object>> PROXIES = new HashMap<>();

    private final Object target;
    private boolean force;
    private boolean underM = true;
    private boolean onRationale;
    private int pageType;
    private String[] permissions = new String[0];
    private int[] requestCodes = new int[0];
    private PermissionRequestListener listener;
    private PermissionCustomRationaleListener rationaleListener;

    private int index;
    private int awaitingCode = -1;

    public Wrapper(Activity activity) {
        this.target = activity;
    }

    public Wrapper(Fragment fragment) {
        this.target = fragment;
    }

    /** requestForce: after a permanent denial, offer the settings page through intent(). */
    public Wrapper requestForce(boolean force) {
        this.force = force;
        return this;
    }

    /** requestUnderM: also check below Android M (false: everything counts as granted there). */
    public Wrapper requestUnderM(boolean underM) {
        this.underM = underM;
        return this;
    }

    public Wrapper requestPermissions(String[] permissions) {
        this.permissions = permissions != null ? permissions : new String[0];
        return this;
    }

    public Wrapper requestCodes(int[] requestCodes) {
        this.requestCodes = requestCodes != null ? requestCodes : new int[0];
        return this;
    }

    public Wrapper requestListener(PermissionRequestListener listener) {
        this.listener = listener;
        return this;
    }

    public Wrapper requestCustomRationaleListener(PermissionCustomRationaleListener rationaleListener) {
        this.rationaleListener = rationaleListener;
        return this;
    }

    /** requestOnRationale: ask even when an explanation would be due (the caller gave it). */
    public Wrapper requestOnRationale() {
        this.onRationale = true;
        return this;
    }

    /** requestPageType: 0 = this app's details page, otherwise the list of applications. */
    public Wrapper requestPageType(int pageType) {
        this.pageType = pageType;
        return this;
    }

    public void request() {
        index = 0;
        next();
    }

    /** Starts the request like {@link #request()} and returns it. */
    public Wrapper requestAndGet() {
        request();
        return this;
    }

    /** Routes a platform answer to the request waiting for it. */
    public static void onRequestPermissionsResult(Object target, int requestCode, int[] grantResults) {
        Wrapper request = null;
        synchronized (PENDING) {
            for (Iterator<Wrapper> it = PENDING.iterator(); it.hasNext(); ) {
                Wrapper candidate = it.next();
                if (candidate.target == target && candidate.awaitingCode == requestCode) {
                    it.remove();
                    request = candidate;
                    break;
                }
            }
        }
        if (request != null) {
            request.onResult(grantResults);
        }
    }

    private void onResult(int[] grantResults) {
        int code = awaitingCode;
        String permission = permissions[index];
        awaitingCode = -1;
        index++;
        boolean granted = grantResults != null && grantResults.length > 0;
        if (grantResults != null) {
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
        }
        if (granted) {
            granted(code);
        } else {
            denied(code);
            if (force && !shouldShowRationale(permission)) {
                intent(code);
            }
        }
        next();
    }

    private void next() {
        while (index < permissions.length) {
            String permission = permissions[index];
            int code = index < requestCodes.length ? requestCodes[index]
                    : requestCodes.length > 0 ? requestCodes[requestCodes.length - 1] : 0;
            if (isGranted(permission)) {
                index++;
                granted(code);
                continue;
            }
            if (!onRationale && shouldShowRationale(permission)) {
                if (customRationale(code)) {
                    // The host explains and asks again itself.
                    index = permissions.length;
                    return;
                }
                rationale(code);
            }
            if (!ask(permission, code)) {
                index++;
                denied(code);
                continue;
            }
            return;
        }
    }

    private Context context() {
        return target instanceof Activity ? (Activity) target : ((Fragment) target).getContext();
    }

    private boolean isGranted(String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !underM) {
            return true;
        }
        Context context = context();
        return context != null
                && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean shouldShowRationale(String permission) {
        if (target instanceof Activity) {
            return ActivityCompat.shouldShowRequestPermissionRationale((Activity) target, permission);
        }
        Fragment fragment = (Fragment) target;
        return fragment.getHost() != null && fragment.shouldShowRequestPermissionRationale(permission);
    }

    /** @return false when the host can't ask (a fragment that is not attached) */
    private boolean ask(String permission, int code) {
        awaitingCode = code;
        synchronized (PENDING) {
            // A new request for the same host and code replaces one whose answer never came.
            for (Iterator<Wrapper> it = PENDING.iterator(); it.hasNext(); ) {
                Wrapper other = it.next();
                if (other.target == target && other.awaitingCode == code) {
                    it.remove();
                }
            }
            PENDING.add(this);
        }
        if (target instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) target, new String[]{permission}, code);
            return true;
        }
        Fragment fragment = (Fragment) target;
        if (fragment.getHost() == null) {
            synchronized (PENDING) {
                PENDING.remove(this);
            }
            awaitingCode = -1;
            return false;
        }
        fragment.requestPermissions(new String[]{permission}, code);
        return true;
    }

    private void granted(int code) {
        if (listener != null) {
            listener.permissionGranted(code);
        } else {
            PermissionsProxy<Object> proxy = proxy(target);
            if (proxy != null) {
                proxy.granted(target, code);
            }
        }
    }

    private void denied(int code) {
        if (listener != null) {
            listener.permissionDenied(code);
        } else {
            PermissionsProxy<Object> proxy = proxy(target);
            if (proxy != null) {
                proxy.denied(target, code);
            }
        }
    }

    private void rationale(int code) {
        if (listener != null) {
            listener.permissionRationale(code);
        } else {
            PermissionsProxy<Object> proxy = proxy(target);
            if (proxy != null) {
                proxy.rationale(target, code);
            }
        }
    }

    private boolean customRationale(int code) {
        if (rationaleListener != null) {
            rationaleListener.permissionCustomRationale(code);
            return true;
        }
        PermissionsProxy<Object> proxy = proxy(target);
        return proxy != null && proxy.customRationale(target, code);
    }

    private void intent(int code) {
        PermissionsProxy<Object> proxy = proxy(target);
        Context context = context();
        if (proxy == null || context == null) {
            return;
        }
        Intent intent;
        if (pageType == 0) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
        } else {
            intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
        }
        proxy.intent(target, code, intent);
    }

    /** The generated proxy of the host's class (or of its nearest superclass that has one). */
    @SuppressWarnings("unchecked")
    public static PermissionsProxy<Object> proxy(Object target) {
        Class<?> type = target.getClass();
        synchronized (PROXIES) {
            if (PROXIES.containsKey(type)) {
                return PROXIES.get(type);
            }
        }
        PermissionsProxy<Object> proxy = null;
        for (Class<?> k = type; k != null && proxy == null; k = k.getSuperclass()) {
            try {
                Class<?> proxyClass = Class.forName(k.getName() + PROXY_SUFFIX, true, k.getClassLoader());
                proxy = (PermissionsProxy<Object>) proxyClass.getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the superclass
            } catch (ReflectiveOperationException | ClassCastException e) {
                Log.w(TAG, "can't create " + k.getName() + PROXY_SUFFIX, e);
                break;
            }
        }
        synchronized (PROXIES) {
            PROXIES.put(type, proxy);
        }
        return proxy;
    }

    public interface PermissionRequestListener {
        void permissionGranted(int requestCode);

        void permissionDenied(int requestCode);

        void permissionRationale(int requestCode);
    }

    public interface PermissionCustomRationaleListener {
        void permissionCustomRationale(int requestCode);
    }

    public interface PermissionCallback<T> extends PermissionsProxy<T> {
    }
}
