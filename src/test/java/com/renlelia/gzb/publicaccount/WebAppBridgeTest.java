package com.renlelia.gzb.publicaccount;

import static com.renlelia.gzb.chat.ChatTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renlelia.gzb.R;
import com.renlelia.gzb.browser.JsApiWhitelist;
import com.renlelia.gzb.browser.WebAppBridge;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.ui.activity.AppWebViewActivity;
import com.renlelia.gzb.ui.activity.RecommendActivity;
import com.renlelia.gzb.ui.activity.ScannerActivity;
import com.renlelia.gzb.ui.dialog.DateTimePickerDialog;
import com.renlelia.gzb.ui.dialog.GzbRecyclerBottomSheetDialog;
import com.syvitec.sdk.constant.SDKConstant;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.AesBase64Cipher;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The JS bridge of a web app's page, logged in as alice against the backend replacement:
 * AppWebViewActivity opens the approval app's page and registers WebAppBridge on its DWebView.
 * Robolectric's WebView runs no script, so each test calls the bridge's "_dsbridge" interface as
 * the page's script does ({@code call(method, {"data": ..., "_dscbstub": callback})}) and reads the
 * script the bridge evaluates to hand the answer to that callback.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAppBridgeTest extends ChatTestCase {

    private AppWebViewActivity page;
    private WebView web;
    private int callbacks;

    @Before
    public void setUp() throws Exception {
        env.login("alice", "Alice@123");
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_web_app", true);
        bundle.putString("web_url", "https://127.0.0.1:" + env.server.httpsPort() + "/apps/approval/index.html");
        Intent open = new Intent(env.app, AppWebViewActivity.class).putExtra("web_bundle", bundle);
        page = Robolectric.buildActivity(AppWebViewActivity.class, open).setup().get();
        web = page.findViewById(R.id.webview);
    }

    /** The page's script: calls method with data; returns the callback name the answer goes to. */
    private String call(String method, JSONObject data) throws Exception {
        String cb = "cb" + (++callbacks);
        JSONObject sync = new JSONObject(invoke(method, new JSONObject().put("data", data).put("_dscbstub", cb)));
        assertEquals(method + ": " + sync, 0, sync.getInt("code"));
        return cb;
    }

    /** The bridge's synchronous reply to a call. */
    private String invoke(String method, JSONObject args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("_dsbridge");
        Method call = bridge.getClass().getMethod("call", String.class, String.class);
        call.setAccessible(true);
        return (String) call.invoke(bridge, method, args.toString());
    }

    /** What the bridge handed to that callback (the JSON text the API answered). */
    private String answer(String cb) {
        String[] script = new String[1];
        await("answer to " + cb, () -> (script[0] = shadowOf(web).getLastEvaluatedJavascript()) != null
                && script[0].contains("\"" + cb + "\""));
        int start = script[0].indexOf("if(f){f(") + "if(f){f(".length();
        try {
            return String.valueOf(new JSONObject(script[0].substring(start, script[0].indexOf(".data);", start))).get("data"));
        } catch (Exception e) {
            throw new AssertionError(script[0], e);
        }
    }

    private static JSONObject json(String... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put(kv[i], kv[i + 1]);
        }
        return o;
    }

    private ShadowActivity.IntentForResult startedForResult() {
        ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
        await("a screen started for its result", () -> (r[0] = shadowOf(page).getNextStartedActivityForResult()) != null);
        return r[0];
    }

    /** openContact: the pick dialog opens; what is picked there goes back to the page. */
    @Test
    public void pickDialogReturnsThePickedColleague() throws Exception {
        String cb = call("openContact", json("type", "single", "tenementId", "100001"));
        ShadowActivity.IntentForResult pick = startedForResult();
        assertEquals(SDKConstant.ACTION_PICKMEMBER, pick.intent.getAction()); // PickMemberActivity's action
        assertEquals(1, pick.intent.getIntExtra("pick_type", 0)); // single
        assertEquals(1000, pick.requestCode);

        GzbIMClient.getInstance().contactModule().getPickList().add(new PickContact("bob", true)); // as the picker does
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        JSONObject picked = new JSONArray(answer(cb)).getJSONObject(0);
        assertEquals("bob", picked.getString("id"));
        assertEquals("Bob Li", picked.getString("name"));
    }

    /** openDate: the date dialog opens on the page's default; the confirmed date goes back in the page's format. */
    @Test
    public void dateDialogReturnsThePickedDate() throws Exception {
        String cb = call("openDate", json("type", "date", "format", "yyyy-MM-dd", "default", "2026-05-01"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DateTimePickerDialog && dialog.isShowing());
        DatePicker date = find(dialog.getWindow().getDecorView(), DatePicker.class, null);
        assertEquals(4, date.getMonth()); // May, from the default
        date.updateDate(2026, 4, 20);
        find(dialog.getWindow().getDecorView(), Button.class, page.getString(R.string.ok)).performClick();
        assertEquals("2026-05-20", answer(cb));
    }

    /** The first view of that class (with that text, when given) under v. */
    private static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.contentEquals(((TextView) v).getText()))) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** rpc sso.getIdentifyGrant: the user's identity, encrypted with the key sent along; a call without params is refused. */
    @Test
    public void rpcGivesTheUsersIdentity() throws Exception {
        String cb = call("rpc", json("id", "7", "method", "sso.getIdentifyGrant", "params", "{}"));
        JSONObject reply = new JSONObject(answer(cb));
        assertEquals("7", reply.getString("id"));
        JSONObject grant = reply.getJSONObject("result");
        JSONObject identity = new JSONObject(AesBase64Cipher.decrypt(
                grant.getJSONObject("data").getString("encrypt"), grant.getString("encodingAesKey")));
        assertEquals(ChatTestSupport.APP_KEY + "_alice", identity.getString("userIdentify"));
        assertEquals("127.0.0.1:" + env.server.httpsPort(), identity.getString("serverAddrInner"));

        String bad = call("rpc", json("id", "8", "method", "sso.getIdentifyGrant"));
        assertEquals("402", new JSONObject(answer(bad)).getJSONObject("error").getString("code"));
    }

    /** getLocation: the device position (through the com.baidu.location stand-in) goes back to the page. */
    @Test
    public void locationGivesTheDevicePosition() throws Exception {
        shadowOf(env.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) env.app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2304);
        here.setLongitude(121.4737);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        String cb = call("getLocation", new JSONObject());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the client reports each scan span
        JSONObject at = new JSONArray(answer(cb)).getJSONObject(0);
        assertEquals(31.2304, at.getDouble("latitude"), 1e-6);
        assertEquals(121.4737, at.getDouble("longitude"), 1e-6);
    }

    /** scanQRCode with needResult: the scanner opens and the scanned text goes back to the page. */
    @Test
    public void scanReturnsTheScannedText() throws Exception {
        String cb = call("scanQRCode", json("needResult", "true"));
        ShadowActivity.IntentForResult scan = startedForResult();
        assertEquals(ScannerActivity.class.getName(), scan.intent.getComponent().getClassName());

        shadowOf(page).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("scan_result", "INV-2026-001"));
        assertEquals("INV-2026-001", new JSONObject(answer(cb)).getString("content"));
    }

    /** chooseImg from the gallery, with no size limit given: the picked photo goes back to the page. */
    @Test
    public void galleryPhotoWithoutSizeLimitGoesBack() throws Exception {
        String cb = call("chooseImg", json("actionType", "gallery", "quality", "80"));
        ShadowActivity.IntentForResult pick = startedForResult();
        assertEquals(1003, pick.requestCode);
        File photo = new File(env.app.getCacheDir(), "picked.jpg");
        try (FileOutputStream o = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        JSONObject reply = new JSONObject(answer(cb));
        assertEquals(reply.toString(), "true", reply.getString("result"));
    }

    /** openFile of a url the server answers with 404: the page is told the download failed, and no viewer opens. */
    @Test
    public void fileTheServerDoesNotHaveIsAFailedDownload() throws Exception {
        String cb = call("openFile", json("url", "https://127.0.0.1:" + env.server.httpsPort() + "/apps/nosuch/report.pdf"));
        JSONObject reply = new JSONObject(answer(cb));
        assertEquals(reply.toString(), "false", reply.getString("result"));
        assertEquals("702", reply.getString("errCode"));
    }

    /** The page's own location request (HTML5 geolocation) asks the user first; Allow grants it. */
    @Test
    public void pageLocationRequestAsksTheUser() throws Exception {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Boolean[] granted = new Boolean[1];
        chrome.onGeolocationPermissionsShowPrompt("https://127.0.0.1", (origin, allow, retain) -> granted[0] = allow);
        assertNull(granted[0]);
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Boolean.TRUE, granted[0]);
    }

    /** makeCallToNumber offers the call menu, whose phone call dials the number; shareTo opens the share screen. */
    @Test
    public void callDialsAndShareOpensTheShareScreen() throws Exception {
        com.syvitec.sdk.preference.UserPreHelper.setNeedToShowPhoneTip(page, false); // the one-time tip was seen
        shadowOf(env.app).grantPermissions(Manifest.permission.CALL_PHONE);
        call("makeCallToNumber", json("callNumber", "13800138000"));
        await("the call menu", () -> ShadowDialog.getLatestDialog() instanceof GzbRecyclerBottomSheetDialog
                && ShadowDialog.getLatestDialog().isShowing());
        RecyclerView menu = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        View gsm = com.renlelia.gzb.chat.ChatTestSupport.scrollToRow(menu, 2); // network call, line, phone call
        assertNotNull("phone call row shown", gsm);
        gsm.performClick();
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:13800138000", dial.getDataString());

        call("shareTo", json("title", "Approval"));
        Intent share = shadowOf(page).getNextStartedActivity();
        assertNotNull(share);
        assertEquals(RecommendActivity.class.getName(), share.getComponent().getClassName());
    }

    /**
     * The bridge offers a page exactly the APIs of JsApiWhitelist (apiList says so); a public
     * method of the bridge outside it (reset, which would drop the page's menu) is refused.
     */
    @Test
    public void callsOutsideTheWhitelistAreRefused() throws Exception {
        String cb = call("apiList", new JSONObject());
        JSONArray apis = new JSONArray(answer(cb)).getJSONObject(0).getJSONArray("apilist");
        assertEquals(JsApiWhitelist.apiWhitelist.size(), apis.length());
        for (int i = 0; i < apis.length(); i++) {
            assertTrue(apis.getString(i), JsApiWhitelist.apiWhitelist.contains(apis.getString(i)));
        }
        assertFalse(JsApiWhitelist.apiWhitelist.contains("reset"));

        call("addMenuItem", json("id", "m1", "title", "Export"));
        JSONObject refused = new JSONObject(invoke("reset", new JSONObject().put("_dscbstub", "cbX")));
        assertEquals(-1, refused.getInt("code"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("cbX"));
        java.lang.reflect.Field bridge = AppWebViewActivity.class.getDeclaredField("jsApi");
        bridge.setAccessible(true);
        assertTrue(((WebAppBridge) bridge.get(page)).getMenuItems().containsKey("m1")); // the page's menu is kept
    }

    /** A video played fullscreen on the app's page: Back leaves fullscreen and stays on the page. */
    @Test
    public void backFromFullscreenVideoStaysOnThePage() {
        String video = "https://127.0.0.1:" + env.server.httpsPort() + "/apps/approval/video.html";
        shadowOf(web).pushEntryToHistory(web.getUrl()); // the page shown, then a link followed to the video's page
        shadowOf(web).pushEntryToHistory(video);
        shadowOf(web).getWebChromeClient().onShowCustomView(new FrameLayout(page), () -> { });
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(video, web.getUrl());
    }
}
