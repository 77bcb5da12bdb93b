package com.renlelia.gzb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.renlelia.gzb.media.HostCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import com.renlelia.gzb.directory.DirectoryPeerJobsTest;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Hosts the app under Robolectric as the system would: loads it from its manifest, starts its
 * launcher activity, starts the activities and services it starts or binds, delivers results,
 * honours finish(), runs the main looper until the screen settles, prints that screen and saves a
 * screenshot. Steps: {@code type:<id>=<text>}, {@code click:<id>}, {@code click:text=<text>},
 * {@code click:class=<class simple name>} (a view with no id or text; {@code #2} after a key: the second),
 * {@code hold:<id>=<ms>} (a touch on the view's centre, held that long), {@code web:<web view id>=<button text>} (a page's form button),
 * {@code back}, {@code wait:<ms>} (then fires the alarms due); program args (one step each), then
 * -Dlaunch.steps and $LAUNCH_STEPS (split at ';'). Run: {@code mvn -q test-compile exec:exec@launch}. From a Robolectric test: {@link #start()},
 * {@link #step(String)}, {@link #screen()}. Options: -Dgzb.trustStore, -Dgzb.trustStorePassword,
 * -Dlaunch.quietMs (1500), -Dlaunch.maxMs (30000), -Dlaunch.screenshot, -Dlaunch.location ({@link #locate()}),
 * -Dlaunch.contacts ({@link #contacts()}); the host's camera: {@link HostCamera}. Not named *Test on purpose.
 */
public final class AppLauncher {

    public static final String SPLASH = "com.renlelia.gzb.ui.activity.SplashActivity";

    /** One activity of the back stack. */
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
        List<String> steps = new ArrayList<>(Arrays.asList(args));
        for (String more : new String[]{System.getProperty("launch.steps"), System.getenv("LAUNCH_STEPS")}) {
            if (more != null) steps.addAll(Arrays.asList(more.split("[;\n]")));
        }
        System.setProperty("launch.steps", String.join("\n", steps));
        configureTrust();
        System.setProperty("robolectric.bindRealServices", "true"); // bindService creates the real service
        Result r = new JUnitCore().run(Launch.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.out.println(r.wasSuccessful() ? "[launch] OK" : "[launch] FAILED");
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** The launch and the steps of -Dlaunch.steps (one a line), inside Robolectric. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = {HostCamera.Camcorder.class, HostCamera.Preview.class, HostCamera.Player.class}) // the device's camera
    public static class Launch {
        @Test
        public void launch() throws IOException {
            locate();
            contacts();
            HostCamera.addBackCamera(RuntimeEnvironment.getApplication());
            start();
            report(null);
            for (String s : System.getProperty("launch.steps", "").split("\n")) {
                if (s.trim().isEmpty()) continue;
                System.out.println("[launch] step " + s.trim());
                step(s.trim());
                report(s);
            }
        }
    }

    /**
     * The device's GPS fix, a setting of the launcher: -Dlaunch.location, "lat,lon"
     * (31.2304,121.4737 unless set; empty for none), as the last known location of the host's location service.
     */
    static void locate() {
        String fix = System.getProperty("launch.location", "31.2304,121.4737");
        if (fix.trim().isEmpty()) return;
        android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(Double.parseDouble(fix.split(",")[0].trim()));
        l.setLongitude(Double.parseDouble(fix.split(",")[1].trim()));
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, l);
    }

    /**
     * The device's contacts, a setting of the launcher: -Dlaunch.contacts, "Name:number,..." (empty for none),
     * served by the host's contacts provider as the tests serve theirs.
     */
    static void contacts() {
        List<Object[]> rows = new ArrayList<>();
        for (String c : System.getProperty("launch.contacts", "").split(",")) {
            int at = c.lastIndexOf(':');
            if (at > 0) rows.add(new Object[]{c.substring(at + 1).trim(), c.substring(0, at).trim(), String.valueOf(rows.size() + 1)});
        }
        DirectoryPeerJobsTest.DeviceContacts.phones = rows.toArray(new Object[0][]);
        Robolectric.setupContentProvider(DirectoryPeerJobsTest.DeviceContacts.class, android.provider.ContactsContract.AUTHORITY);
    }

    /** Trusts the backend replacement's certificate when -Dgzb.trustStore names its PKCS12 truststore. */
    public static void configureTrust() {
        String store = System.getProperty("gzb.trustStore");
        if (store == null || store.isEmpty()) return;
        if (!new File(store).isFile()) { // a missing store would break every TLS connection
            System.out.println("[launch] no trust store at " + store + " (start the backend replacement first)");
            return;
        }
        System.setProperty("javax.net.ssl.trustStore", new File(store).getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", System.getProperty("gzb.trustStorePassword", "gzb-stand-in"));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        HttpsURLConnection.setDefaultHostnameVerifier(com.renlelia.gzb.chat.ChatTestSupport::inSubjectAltNames);
    }

    /** Starts the app through its launcher intent; returns the activity on screen once settled. */
    public static Activity start() {
        configureTrust(); // again: Robolectric sets its own verifier when it sets up the app
        System.setProperty("robolectric.bindRealServices", "true");
        stack.clear();
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        try { // the person accepts what the app asks for
            String[] asked = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (asked != null) shadowOf(app).grantPermissions(asked);
            // as a device does before the app runs: the main process's content providers
            ProviderInfo[] providers = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo p : providers == null ? new ProviderInfo[0] : providers) {
                if (p.processName == null || p.processName.equals(app.getPackageName())) {
                    Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, SPLASH);
        launch(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null, -1);
        settle();
        return top();
    }

    /** The activity on screen, or null when none is left. */
    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).c.get();
    }

    /** Takes one step (type:, click:, web:, back, wait:) and settles. */
    public static void step(String s) {
        int eq = s.indexOf('=');
        if (s.equals("back")) { // the system's back key: down and up through the top-most window's key handling
            View w = top() == null ? null : windows().get(0);
            if (w != null) {
                w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        } else if (s.startsWith("wait:")) {
            shadowOf(Looper.getMainLooper()).idleFor(Long.parseLong(s.substring(5)), TimeUnit.MILLISECONDS);
            ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
            for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(alarms.getScheduledAlarms())) { // as the system does once due
                boolean rtc = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
                if (a.getTriggerAtMs() <= (rtc ? ShadowSystem.currentTimeMillis() : SystemClock.elapsedRealtime())) alarms.fireAlarm(a);
            }
        } else if (s.startsWith("type:") && eq > 0) {
            View v = find(s.substring(5, eq), false);
            if (!(v instanceof TextView)) throw new IllegalArgumentException("not a text field: " + s);
            v.requestFocus();
            ((TextView) v).setText(s.substring(eq + 1));
            if (v instanceof EditText) ((EditText) v).setSelection(s.length() - eq - 1);
        } else if (s.startsWith("web:") && eq > 0) {
            submit((WebView) find(s.substring(4, eq), false), s.substring(eq + 1));
        } else if (s.startsWith("hold:") && eq > 0) { // a person's touch: down on the view's centre, held, up
            View v = findScrolling(s.substring(5, eq), false), root = v.getRootView();
            if (!v.getGlobalVisibleRect(new Rect())) throw new IllegalArgumentException("a person can't touch " + describe(v) + ": not on screen");
            int[] at = new int[2];
            v.getLocationInWindow(at);
            long down = SystemClock.uptimeMillis(), left = Long.parseLong(s.substring(eq + 1));
            root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0));
            ShadowChoreographer.setPaused(true); // frames come each 16 ms of the clock, as a display gives them (else each moves the clock on)
            for (long last = System.currentTimeMillis(), d; left > 0; left -= d) { // the clock keeps pace with the background threads'
                LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(Math.min(20, left)));
                d = Math.min(left, System.currentTimeMillis() - last);
                last += d;
                shadowOf(Looper.getMainLooper()).idleFor(d, TimeUnit.MILLISECONDS);
            }
            long up = SystemClock.uptimeMillis();
            root.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0));
            ShadowChoreographer.setPaused(false);
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay()); // the frame due
        } else if (s.startsWith("click:")) {
            View v = s.startsWith("click:text=") ? findScrolling(s.substring(11), true) : findScrolling(s.substring(6), false);
            while (!v.isClickable() && !(v.getParent() instanceof AdapterView) && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true); // scrolled into view first
            if (!v.getGlobalVisibleRect(new Rect())) throw new IllegalArgumentException("a person can't tap " + describe(v) + ": not on screen");
            if (!v.isClickable() && v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int pos = list.getPositionForView(v);
                list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
            } else {
                v.performClick();
            }
        } else {
            throw new IllegalArgumentException("unknown step: " + s);
        }
        settle();
    }

    /**
     * The system web view's part, as Robolectric's loads and runs no page: the person presses the
     * button of the page the view shows; its form is posted and the result page's bridge calls
     * ({@code _dsbridge.call("m", JSON.stringify({...}))}) reach the view's JavaScript interface.
     */
    private static void submit(WebView web, String button) {
        try {
            HttpURLConnection get = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
            String page = new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            Matcher form = Pattern.compile("<form[^>]*action='([^']*)'[^>]*>(.*?)</form>").matcher(page);
            boolean found = false;
            while (!found && form.find()) found = form.group(2).contains(">" + button + "<");
            if (!found) throw new IllegalArgumentException("no form with button " + button + " in " + page);
            StringBuilder body = new StringBuilder();
            for (Matcher in = Pattern.compile("name='([^']*)' value='([^']*)'").matcher(form.group(2)); in.find(); ) {
                body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(in.group(1), "UTF-8")).append('=')
                        .append(URLEncoder.encode(in.group(2), "UTF-8"));
            }
            HttpURLConnection post = (HttpURLConnection) new URL(get.getURL(), form.group(1)).openConnection();
            post.setDoOutput(true);
            post.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            String result = new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("[launch] web page " + post.getURL() + ": " + result.replaceAll("<script.*?</script>|<[^>]*>", " ").trim());
            Object bridge = shadowOf(web).getJavascriptInterface("_dsbridge");
            for (Matcher call = Pattern.compile("_dsbridge\\.call\\(\"([^\"]*)\", JSON\\.stringify\\((.*?)\\)\\)</script>").matcher(result); call.find(); ) {
                ReflectionHelpers.callInstanceMethod(bridge, "call", ClassParameter.from(String.class, call.group(1)),
                        ClassParameter.from(String.class, call.group(2)));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Idles the main looper, starting and finishing components, until nothing happened for
     * launch.quietMs (real time; tasks due within it are run by advancing the clock), at most launch.maxMs.
     */
    public static void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long quiet = Long.getLong("launch.quietMs", 1500), max = Long.getLong("launch.maxMs", 30000);
        long end = System.currentTimeMillis() + max, clockEnd = SystemClock.uptimeMillis() + max;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            looper.idle();
            long next = dispatch() || !looper.isIdle() ? -1 : looper.getNextScheduledTaskTime().toMillis();
            long now = SystemClock.uptimeMillis();
            if (next == -1 || (next > now && next - now <= quiet && next <= clockEnd)) {
                if (next > now) looper.idleFor(next - now, TimeUnit.MILLISECONDS);
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince >= quiet) {
                return;
            } else {
                try {
                    Thread.sleep(20); // background threads may still post work
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        System.out.println("[launch] not settled after " + max + " ms");
    }

    /** Hands started/stopped/finished components to their lifecycles; true when any were. */
    private static boolean dispatch() {
        ShadowApplication sa = shadowOf(RuntimeEnvironment.getApplication());
        boolean did = false;
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (ShadowActivity.IntentForResult r; (r = sa.getNextStartedActivityForResult()) != null; ) started.add(0, r);
        sa.clearNextStartedActivities();
        Rec caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        for (ShadowActivity.IntentForResult r : started) launch(r.intent, caller, r.requestCode);
        did |= !started.isEmpty();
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
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : ri != null && app.getPackageName().equals(ri.activityInfo.packageName) ? ri.activityInfo.name : null;
        ActivityInfo info = null;
        try {
            if (name != null) info = app.getPackageManager().getActivityInfo(new ComponentName(app, name), 0);
        } catch (PackageManager.NameNotFoundException e) {
            info = null;
        }
        if (info == null) { // nothing of the app answers; the person backs out of whatever would
            System.out.println("[launch] not started (outside the app): " + intent.toUri(0)); // toString hides a tel: number
            if (caller != null && requestCode >= 0) caller.results.add(new Object[]{intent, Activity.RESULT_CANCELED, null});
            return;
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) while (!stack.isEmpty()) remove(stack.get(stack.size() - 1));
        Rec same = null;
        for (Rec r : stack) if (r.c.get().getClass().getName().equals(name)) same = r;
        boolean singleTask = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        boolean singleTop = singleTask || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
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
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("activity class missing: " + name, e);
        }
        if (top != null) top.c.pause();
        stack.add(r);
        r.c.setup();
        if (top != null && stack.contains(top)) {
            top.c.stop();
            top.stopped = true;
        }
    }

    /** Finishes an activity: pause, resume the one below with its results, stop, destroy. */
    private static void remove(Rec r) {
        boolean wasTop = stack.get(stack.size() - 1) == r;
        if (r.caller != null && r.requestCode >= 0) {
            ShadowActivity sh = shadowOf(r.c.get());
            r.caller.results.add(new Object[]{r.intent, sh.getResultCode(), sh.getResultIntent()});
        }
        if (!r.stopped) r.c.pause();
        stack.remove(r);
        System.out.println("[launch] finish " + r.c.get().getClass().getName());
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

    /** Robolectric's records of bound services (one per component); started services join them. */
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
        Object rec = cn == null ? null : records().get(cn);
        if (cn == null || rec != null && ReflectionHelpers.<Map<?, ?>>getField(rec, "binders").containsKey(new Intent.FilterComparison(i))) {
            if (cn == null) System.out.println("[launch] no service for " + i);
            return false; // Robolectric lists bindService intents among the started ones too
        }
        Service s = rec == null ? null : ReflectionHelpers.getField(rec, "service");
        if (s == null) {
            try {
                s = Robolectric.buildService(Class.forName(cn.getClassName()).asSubclass(Service.class), i).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("service class missing: " + cn, e);
            }
            rec = ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(AppLauncher.class.getClassLoader(),
                    "org.robolectric.shadows.RealBoundServices$ServiceRecord"), ClassParameter.from(ComponentName.class, cn));
            ReflectionHelpers.setField(rec, "service", s);
            records().put(cn, rec);
            System.out.println("[launch] service " + cn.getClassName() + " created");
        }
        s.onStartCommand(i, 0, ++startId);
        return true;
    }

    /** Stops a started service unless something is still bound to it. */
    private static boolean stopService(ComponentName cn) {
        Object rec = cn == null ? null : records().get(cn);
        if (rec == null || !ReflectionHelpers.<Collection<?>>getField(rec, "connections").isEmpty()) return false;
        records().remove(cn);
        Service s = ReflectionHelpers.getField(rec, "service");
        if (s != null) s.onDestroy();
        System.out.println("[launch] service " + cn.getClassName() + " destroyed");
        return true;
    }

    /** Shown windows, top-most first: dialogs and popups, then the top activity's own window. */
    private static List<View> windows() {
        List<View> out = new ArrayList<>();
        List<View> all = WindowManagerGlobal.getInstance().getWindowViews();
        for (int k = all.size() - 1; k >= 0; k--) {
            boolean ofActivity = false;
            for (Rec r : stack) ofActivity |= r.c.get().getWindow().peekDecorView() == all.get(k);
            Activity owner = owner(all.get(k).getContext());
            // a dialog or popup of an activity below the top one is hidden with it, as the system does
            if (!ofActivity && all.get(k).isShown() && (owner == null || owner == top())) out.add(all.get(k));
        }
        if (top() != null) out.add(top().getWindow().getDecorView());
        return out;
    }

    /** As find, scrolling the screen's lists down, then up (as a person does) while the view isn't there yet. */
    private static View findScrolling(String key, boolean byText) {
        for (int turns = 0, dir = 1; ; turns++) {
            try {
                return find(key, byText);
            } catch (IllegalArgumentException e) {
                View list = scrollable(windows().get(0), dir);
                if (list == null && dir == 1) list = scrollable(windows().get(0), dir = -1);
                if (list == null || turns == 100) throw e;
                String before = place(list);
                if (list instanceof AbsListView) ((AbsListView) list).scrollListBy(dir * list.getHeight() / 2);
                else list.scrollBy(0, dir * list.getHeight() / 2);
                settle();
                if (place(list).equals(before)) { // at its end, although it estimated more to scroll
                    if (dir == -1) throw e;
                    dir = -1;
                }
            }
        }
    }

    /** Where a list is scrolled to: its scroll and its first row's place. */
    private static String place(View list) {
        View first = list instanceof ViewGroup && ((ViewGroup) list).getChildCount() > 0 ? ((ViewGroup) list).getChildAt(0) : null;
        return list.getScrollY() + (first == null ? "" : " " + System.identityHashCode(first) + "@" + first.getTop());
    }

    /** The first shown view on screen under root that can still scroll down (dir 1) or up (-1), or null. */
    private static View scrollable(View root, int dir) {
        if (!root.isShown() || offScreen(root)) return null;
        if (root.canScrollVertically(dir)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = scrollable(((ViewGroup) root).getChildAt(i), dir);
            if (v != null) return v;
        }
        return null;
    }

    /**
     * True when v lies outside what its window shows beyond the reach of scrolling a list, e.g. on a
     * ViewPager page that is not the one shown: clipped by an ancestor, sideways or by one that doesn't scroll.
     */
    private static boolean offScreen(View v) {
        RectF r = new RectF(0, 0, v.getWidth(), v.getHeight());
        for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
            View p = (View) c.getParent();
            c.getMatrix().mapRect(r);
            r.offset(c.getLeft() - p.getScrollX(), c.getTop() - p.getScrollY());
            boolean scrolls = p.canScrollVertically(1) || p.canScrollVertically(-1);
            if (r.left >= p.getWidth() || r.right < 0 || r.right == 0 && r.left < 0) return true;
            if (!scrolls && (r.top >= p.getHeight() || r.bottom < 0 || r.bottom == 0 && r.top < 0)) return true;
        }
        return false;
    }

    /** The activity a window belongs to, from its context, or null (the app's own windows). */
    private static Activity owner(Context c) {
        for (; c instanceof ContextWrapper; c = ((ContextWrapper) c).getBaseContext()) {
            if (c instanceof Activity) return (Activity) c;
        }
        return null;
    }

    /** A view as the printed screen names it, with its size. */
    private static String describe(View v) {
        String id = idName(v);
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : "";
        return v.getClass().getSimpleName() + (id != null ? " @" + id : "") + (text.length() > 0 ? " \"" + text + "\"" : "")
                + " [" + v.getWidth() + "x" + v.getHeight() + " px]";
    }

    /** Whether v is named by key: its id name, its whole text, or (key class=Name) its class's simple name as the screen prints it. */
    private static boolean named(View v, String key, boolean byText) {
        if (byText) return v instanceof TextView && key.trim().equals(((TextView) v).getText().toString().trim());
        return key.startsWith("class=") ? key.substring(6).trim().equals(v.getClass().getSimpleName()) : key.trim().equals(idName(v));
    }

    /**
     * The first shown view whose id name (or whole text, or class) is key, in the top-most window; a view
     * with no area or off screen (see offScreen) is passed over, as a person can't tap it, and named when none is left.
     */
    private static View find(String key, boolean byText) {
        int nth = key.matches(".*#\\d+") ? Integer.parseInt(key.substring(key.lastIndexOf('#') + 1)) : 1; // "text#2": the second
        key = key.matches(".*#\\d+") ? key.substring(0, key.lastIndexOf('#')) : key;
        String refused = "";
        List<View> queue = new ArrayList<>();
        for (View root : windows()) {
            queue.add(root);
            while (!queue.isEmpty()) {
                View v = queue.remove(0);
                if (!v.isShown()) continue;
                if (named(v, key, byText)) {
                    String not = v.getWidth() == 0 || v.getHeight() == 0 ? "has no area" : offScreen(v) ? "is off screen" : null;
                    if (not != null && refused.isEmpty()) refused = " (" + describe(v) + " " + not + ")";
                    if (not == null && --nth == 0) return v;
                }
                for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) queue.add(((ViewGroup) v).getChildAt(i));
            }
        }
        throw new IllegalArgumentException((byText ? "no shown view with text: " : "no shown view with id: ") + key + refused);
    }

    private static String idName(View v) {
        try {
            return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The screen as text: the activity class, then each shown view with an id name or a text (and its size when it has no area). */
    public static String screen() {
        StringBuilder sb = new StringBuilder("[screen] " + (top() == null ? "(no activity)" : top().getClass().getName()) + "\n");
        List<View> roots = windows();
        for (int k = roots.size() - 1; k >= 0; k--) {
            if (k < roots.size() - 1) sb.append("[screen] -- window over it --\n");
            dump(roots.get(k), "  ", sb);
        }
        return sb.toString();
    }

    private static void dump(View v, String indent, StringBuilder sb) {
        if (!v.isShown() || offScreen(v)) return;
        String id = idName(v);
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : "";
        CharSequence hint = v instanceof EditText && text.length() == 0 ? ((EditText) v).getHint() : null;
        boolean line = id != null || text.length() > 0 || v.hasOnClickListeners(); // a tappable view with neither: by its class
        if (line) {
            sb.append("[screen]").append(indent).append(v.getClass().getSimpleName()).append(id != null ? " @" + id : "")
                    .append(text.length() > 0 ? " \"" + text + "\"" : "").append(hint != null ? " hint=\"" + hint + "\"" : "")
                    .append(v.getWidth() == 0 || v.getHeight() == 0 ? " [" + v.getWidth() + "x" + v.getHeight() + " px]" : "").append('\n');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            dump(((ViewGroup) v).getChildAt(i), line ? indent + "  " : indent, sb);
        }
    }

    /** Draws the top activity's window and the windows over it (placed by their gravity) into a PNG. */
    public static void screenshot(String path) throws IOException {
        List<View> roots = windows();
        View base = roots.get(roots.size() - 1);
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        for (int k = roots.size() - 1; k >= 0; k--) {
            View w = roots.get(k);
            Rect at = new Rect(0, 0, w.getWidth(), w.getHeight());
            if (w != base && w.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
                if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawARGB((int) (lp.dimAmount * 255), 0, 0, 0);
                Gravity.apply(lp.gravity, w.getWidth(), w.getHeight(), new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), lp.x, lp.y, at);
                // the window manager keeps a window placed past the screen's edge inside it
                Gravity.applyDisplay(lp.gravity, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), at);
            }
            canvas.save();
            canvas.translate(at.left, at.top);
            w.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Prints the screen and saves it to -Dlaunch.screenshot (and to name-N.png after step N). */
    private static void report(String step) throws IOException {
        System.out.print(screen());
        String png = System.getProperty("launch.screenshot");
        if (png == null || top() == null) return;
        screenshot(png);
        String copy = step == null ? png : png.replaceFirst("(\\.png)?$", "-" + (++shots) + ".png");
        if (step != null) screenshot(copy);
        System.out.println("[launch] screenshot " + copy);
    }
}
