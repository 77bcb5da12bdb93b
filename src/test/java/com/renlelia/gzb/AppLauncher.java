package com.renlelia.gzb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Hosts the app under Robolectric the way the system would: loads it from its manifest, starts the
 * launcher activity, starts the activities and services the app starts or binds, delivers results,
 * honours finish(), runs the main looper until the screen settles and prints that screen.
 * <p>
 * From the command line: {@code mvn -q test-compile exec:exec@launch}, steps as program args, in
 * {@code -Dlaunch.steps} or in the environment variable {@code LAUNCH_STEPS} (split at ';' or new
 * lines): {@code type:<id>=<text>}, {@code click:<id>}, {@code click:text=<text>}, {@code back},
 * {@code wait:<ms>}. From a Robolectric test: {@link #start()}, then {@link #step(String)}.
 * Options: {@code -Dgzb.trustStore=} (PKCS12 truststore of the backend replacement),
 * {@code -Dgzb.trustStorePassword=}, {@code -Dlaunch.quietMs=} (1500), {@code -Dlaunch.maxMs=}
 * (30000), {@code -Dlaunch.screenshot=}. (Not named *Test, so surefire does not run it.)
 */
public final class AppLauncher {

    public static final String SPLASH = "com.renlelia.gzb.ui.activity.SplashActivity";
    private static final String RECORD = "org.robolectric.shadows.RealBoundServices$ServiceRecord";

    /** One entry of the back stack. */
    private static final class Rec {
        ActivityController<? extends Activity> c;
        Intent intent;
        Rec caller;
        int requestCode;
        boolean stopped;
        final List<Object[]> results = new ArrayList<>();
    }

    private static final List<Rec> stack = new ArrayList<>();
    private static int startId;
    private static int shots;

    private AppLauncher() {
    }

    public static void main(String[] args) {
        List<String> steps = new ArrayList<>();
        for (String a : args) steps.addAll(split(a));
        steps.addAll(split(System.getProperty("launch.steps")));
        steps.addAll(split(System.getenv("LAUNCH_STEPS")));
        System.setProperty("launch.steps", String.join("\n", steps));
        configureTrust();
        System.setProperty("robolectric.bindRealServices", "true");
        Result r = new JUnitCore().run(Launch.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.out.println(r.wasSuccessful() ? "[launch] OK" : "[launch] FAILED");
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** Runs the launch and the steps of -Dlaunch.steps inside Robolectric. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {
        @Test
        public void launch() throws IOException {
            start();
            report(null);
            for (String s : split(System.getProperty("launch.steps"))) {
                System.out.println("[launch] step " + s);
                step(s);
                report(s);
            }
        }
    }

    private static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        if (s != null) for (String p : s.split("[;\n]")) if (!p.trim().isEmpty()) out.add(p.trim());
        return out;
    }

    /** Trusts the backend replacement's certificate when -Dgzb.trustStore names its truststore. */
    public static void configureTrust() {
        String store = System.getProperty("gzb.trustStore");
        if (store == null || store.isEmpty()) return;
        System.setProperty("javax.net.ssl.trustStore", new java.io.File(store).getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword",
                System.getProperty("gzb.trustStorePassword", "gzb-stand-in"));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        HttpsURLConnection.setDefaultHostnameVerifier(AppLauncher::inSubjectAltNames);
    }

    /** Accepts a host only when the peer certificate names it as a DNS name or IP address. */
    static boolean inSubjectAltNames(String host, SSLSession session) {
        try {
            X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
            Collection<List<?>> names = cert.getSubjectAlternativeNames();
            if (names == null) return false;
            for (List<?> n : names) {
                int type = (Integer) n.get(0);
                if ((type == 2 || type == 7) && host.equalsIgnoreCase(String.valueOf(n.get(1)))) return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /** Starts the app through its launcher intent; returns the activity on screen once settled. */
    public static Activity start() throws IOException {
        configureTrust();
        System.setProperty("robolectric.bindRealServices", "true");
        stack.clear();
        Application app = RuntimeEnvironment.getApplication();
        try {
            PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (pi.requestedPermissions != null) shadowOf(app).grantPermissions(pi.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, SPLASH);
        }
        launch(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null, -1);
        settle();
        return top();
    }

    /** The activity on screen, or null when the app has none left. */
    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).c.get();
    }

    /** One step (type:, click:, back, wait:), then settles. */
    public static void step(String s) {
        if (s.equals("back")) {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) d.onBackPressed();
            else if (top() != null) top().onBackPressed();
        } else if (s.startsWith("wait:")) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Long.parseLong(s.substring(5)), TimeUnit.MILLISECONDS);
        } else if (s.startsWith("type:") && s.indexOf('=') > 0) {
            View v = find(s.substring(5, s.indexOf('=')), false);
            if (!(v instanceof TextView)) throw new IllegalArgumentException("not a text field: " + s);
            String text = s.substring(s.indexOf('=') + 1);
            v.requestFocus();
            ((TextView) v).setText(text);
            if (v instanceof EditText) ((EditText) v).setSelection(text.length());
        } else if (s.startsWith("click:text=")) {
            click(find(s.substring(11), true));
        } else if (s.startsWith("click:")) {
            click(find(s.substring(6), false));
        } else {
            throw new IllegalArgumentException("unknown step: " + s);
        }
        settle();
    }

    // ---- the system's part: activities, services, looper ----

    /** Idles the main looper and starts/finishes components until nothing is left to do. */
    public static void settle() {
        ShadowLooper looper = shadowOf(android.os.Looper.getMainLooper());
        long quiet = Long.getLong("launch.quietMs", 1500), max = Long.getLong("launch.maxMs", 30000);
        long realEnd = System.currentTimeMillis() + max, clockEnd = SystemClock.uptimeMillis() + max;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < realEnd) {
            looper.idle();
            if (dispatch() || !looper.isIdle()) {
                quietSince = System.currentTimeMillis();
                continue;
            }
            long next = looper.getNextScheduledTaskTime().toMillis(), now = SystemClock.uptimeMillis();
            if (next > now && next - now <= quiet && next <= clockEnd) {
                looper.idleFor(next - now, TimeUnit.MILLISECONDS);
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince >= quiet) {
                return;
            } else {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        System.out.println("[launch] not settled after " + max + " ms");
    }

    /** Hands started/stopped components to their lifecycles; true when anything happened. */
    private static boolean dispatch() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication sa = shadowOf(app);
        boolean did = false;
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (ShadowActivity.IntentForResult r; (r = sa.getNextStartedActivityForResult()) != null; ) started.add(0, r);
        sa.clearNextStartedActivities();
        Rec caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        for (ShadowActivity.IntentForResult r : started) {
            launch(r.intent, caller, r.requestCode);
            did = true;
        }
        for (Intent i; (i = sa.getNextStartedService()) != null; ) did |= startService(i);
        for (Intent i; (i = sa.getNextStoppedService()) != null; ) did |= stopService(resolveService(i));
        for (Map.Entry<ComponentName, Object> e : new ArrayList<>(records().entrySet())) {
            Service s = ReflectionHelpers.getField(e.getValue(), "service");
            if (s != null && shadowOf(s).isStoppedBySelf()) did |= stopService(e.getKey());
        }
        for (int k = stack.size() - 1; k >= 0; k--) {
            if (k < stack.size() && stack.get(k).c.get().isFinishing()) {
                remove(stack.get(k));
                did = true;
            }
        }
        return did;
    }

    private static void launch(Intent intent, Rec caller, int requestCode) {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        ResolveInfo ri = intent.getComponent() == null ? pm.resolveActivity(intent, 0) : null;
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : ri != null && app.getPackageName().equals(ri.activityInfo.packageName) ? ri.activityInfo.name : null;
        ActivityInfo info = null;
        try {
            if (name != null) info = pm.getActivityInfo(new ComponentName(app, name), 0);
        } catch (PackageManager.NameNotFoundException e) {
            name = null;
        }
        if (name == null) {
            System.out.println("[launch] not started (outside the app): " + intent);
            if (caller != null && requestCode >= 0) caller.results.add(new Object[]{intent, Activity.RESULT_CANCELED, null});
            return;
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) while (!stack.isEmpty()) remove(stack.get(stack.size() - 1));
        Rec same = null;
        for (Rec r : stack) if (r.c.get().getClass().getName().equals(name)) same = r;
        boolean singleTask = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        boolean singleTop = singleTask || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if (same != null && (singleTask || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
            while (stack.get(stack.size() - 1) != same) remove(stack.get(stack.size() - 1));
            if (!singleTop) remove(same);
        }
        Rec top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (top != null && top == same && singleTop) {
            System.out.println("[launch] new intent for " + name);
            top.c.pause().newIntent(intent).resume();
            return;
        }
        System.out.println("[launch] start " + name + (requestCode >= 0 ? " for result " + requestCode : ""));
        Rec r = new Rec();
        r.intent = intent;
        r.caller = caller;
        r.requestCode = requestCode;
        try {
            Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
            r.c = Robolectric.buildActivity(cls, new Intent(intent).setComponent(new ComponentName(app, name)));
            if (top != null) top.c.pause();
            stack.add(r);
            r.c.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("activity class missing: " + name, e);
        }
        if (top != null && stack.contains(top)) {
            top.c.stop();
            top.stopped = true;
        }
    }

    /** Finishes an activity: pause, resume the one below (with pending results), stop, destroy. */
    private static void remove(Rec r) {
        Activity a = r.c.get();
        boolean wasTop = stack.get(stack.size() - 1) == r;
        if (r.caller != null && r.requestCode >= 0) {
            ShadowActivity sh = shadowOf(a);
            r.caller.results.add(new Object[]{r.intent, sh.getResultCode(), sh.getResultIntent()});
        }
        if (!r.stopped) r.c.pause();
        stack.remove(r);
        System.out.println("[launch] finish " + a.getClass().getName());
        if (wasTop && !stack.isEmpty()) {
            Rec t = stack.get(stack.size() - 1);
            if (t.stopped) t.c.restart();
            t.stopped = false;
            for (Object[] res : t.results) shadowOf(t.c.get()).receiveResult((Intent) res[0], (Integer) res[1], (Intent) res[2]);
            t.results.clear();
            t.c.resume();
        }
        if (!r.stopped) r.c.stop();
        r.c.destroy();
    }

    /** Robolectric's bound-service records (robolectric.bindRealServices); started services join them. */
    private static Map<ComponentName, Object> records() {
        Object si = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        return ReflectionHelpers.getField(ReflectionHelpers.getField(si, "realBoundServices"), "records");
    }

    private static ComponentName resolveService(Intent i) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo ri = app.getPackageManager().resolveService(i, 0);
        return ri == null || ri.serviceInfo == null || !app.getPackageName().equals(ri.serviceInfo.packageName)
                ? null : new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
    }

    private static boolean startService(Intent i) {
        ComponentName cn = resolveService(i);
        if (cn == null) {
            System.out.println("[launch] no service for " + i);
            return false;
        }
        Object rec = records().get(cn);
        if (rec != null && ReflectionHelpers.<Map<?, ?>>getField(rec, "binders").containsKey(new Intent.FilterComparison(i))) {
            return false; // Robolectric lists bindService intents among the started ones
        }
        Service s = rec == null ? null : ReflectionHelpers.getField(rec, "service");
        if (s == null) {
            try {
                s = Robolectric.buildService(Class.forName(cn.getClassName()).asSubclass(Service.class), i).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("service class missing: " + cn, e);
            }
            rec = ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(AppLauncher.class.getClassLoader(), RECORD),
                    ClassParameter.from(ComponentName.class, cn));
            ReflectionHelpers.setField(rec, "service", s);
            records().put(cn, rec);
            System.out.println("[launch] service " + cn.getClassName() + " created");
        }
        s.onStartCommand(i, 0, ++startId);
        return true;
    }

    private static boolean stopService(ComponentName cn) {
        Object rec = cn == null ? null : records().get(cn);
        if (rec == null || !ReflectionHelpers.<Collection<?>>getField(rec, "connections").isEmpty()) return false;
        records().remove(cn);
        Service s = ReflectionHelpers.getField(rec, "service");
        if (s != null) s.onDestroy();
        System.out.println("[launch] service " + cn.getClassName() + " destroyed");
        return true;
    }

    // ---- the person's part: views, screen, screenshot ----

    /** Shown windows, top-most first: dialogs/popups over the top activity, then its own window. */
    private static List<View> windows() {
        List<View> out = new ArrayList<>();
        Activity a = top();
        View decor = a == null ? null : a.getWindow().getDecorView();
        List<View> all = WindowManagerGlobal.getInstance().getWindowViews();
        for (int k = all.size() - 1; k >= 0; k--) {
            View v = all.get(k);
            boolean activityWindow = false;
            for (Rec r : stack) activityWindow |= r.c.get().getWindow().peekDecorView() == v;
            if (!activityWindow && v.isShown()) out.add(v);
        }
        if (decor != null) out.add(decor);
        return out;
    }

    private static View find(String key, boolean byText) {
        for (View root : windows()) {
            View v = find(root, key.trim(), byText);
            if (v != null) return v;
        }
        throw new IllegalArgumentException((byText ? "no view with text: " : "no view with id: ") + key);
    }

    private static View find(View v, String key, boolean byText) {
        if (!v.isShown()) return null;
        if (byText ? v instanceof TextView && key.equals(((TextView) v).getText().toString().trim()) : key.equals(idName(v))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), key, byText);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Clicks the view or its nearest clickable ancestor, or the list item it lies in. */
    private static void click(View v) {
        for (View cur = v; cur != null; cur = cur.getParent() instanceof View ? (View) cur.getParent() : null) {
            ViewParent p = cur.getParent();
            if (cur.isClickable() || cur.hasOnClickListeners()) {
                cur.performClick();
                return;
            }
            if (p instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p;
                int pos = list.getPositionForView(cur);
                list.performItemClick(cur, pos, list.getItemIdAtPosition(pos));
                return;
            }
        }
        v.performClick();
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() <= 0) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The screen as text: activity class, then the shown views with an id name or text. */
    public static String screen() {
        Activity a = top();
        StringBuilder sb = new StringBuilder("[screen] " + (a == null ? "(no activity)" : a.getClass().getName()) + "\n");
        List<View> roots = windows();
        for (int k = roots.size() - 1; k >= 0; k--) {
            if (k < roots.size() - 1) sb.append("[screen] -- window over it --\n");
            dump(roots.get(k), "  ", sb);
        }
        return sb.toString();
    }

    private static void dump(View v, String indent, StringBuilder sb) {
        if (!v.isShown()) return;
        String id = idName(v);
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        CharSequence hint = v instanceof EditText ? ((EditText) v).getHint() : null;
        boolean line = id != null || (text != null && text.length() > 0);
        if (line) {
            sb.append("[screen]").append(indent).append(v.getClass().getSimpleName());
            if (id != null) sb.append(" @").append(id);
            if (text != null && text.length() > 0) sb.append(" \"").append(text).append('"');
            if (hint != null && hint.length() > 0 && (text == null || text.length() == 0)) sb.append(" hint=\"").append(hint).append('"');
            sb.append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), line ? indent + "  " : indent, sb);
            }
        }
    }

    /** Draws the top activity's window and the windows over it into a PNG. */
    public static void screenshot(String path) throws IOException {
        List<View> roots = windows();
        if (roots.isEmpty()) return;
        View base = roots.get(roots.size() - 1);
        int w = base.getWidth() > 0 ? base.getWidth() : 1, h = base.getHeight() > 0 ? base.getHeight() : 1;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        for (int k = roots.size() - 1; k >= 0; k--) {
            int[] at = new int[2];
            roots.get(k).getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            roots.get(k).draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Prints the screen and saves it to -Dlaunch.screenshot (and name-N.png after step N). */
    private static void report(String step) throws IOException {
        System.out.print(screen());
        String png = System.getProperty("launch.screenshot");
        if (png == null || top() == null) return;
        screenshot(png);
        String copy = step == null ? null : png.replaceFirst("(\\.png)?$", "-" + (++shots) + ".png");
        if (copy != null) screenshot(copy);
        System.out.println("[launch] screenshot " + (copy != null ? copy : png));
    }
}
