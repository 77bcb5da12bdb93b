package com.renlelia.gzb.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.renlelia.gzb.view.toolbar.GzbNavigationButton;
import com.syvitec.sdk.SdkTestSupport;
import com.syvitec.sdk.chatmessage.ImageMessage;
import com.syvitec.sdk.conf.Conference;
import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.im.GzbIMService;
import com.syvitec.sdk.publicaccount.PublicAccount;
import com.syvitec.sdk.sipcall.calllogs.CallNumber;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Opens every activity of the manifest through its own intent (the component plus the extras its
 * callers pass) under the app's own Application, and checks that it reaches RESUMED or stops at a
 * check the code makes on purpose (listed in {@link #CASES} with its reason).
 * <p>
 * Activities after the login are opened logged in ({@link SdkTestSupport#loggedIn()}: SDK up, the
 * user's database open, no server); SplashActivity as on a first start, and the login screens as
 * SplashActivity leaves a first start (see {@link State}).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ActivityLaunchTest {

    private static final String PKG = "com.renlelia.gzb";
    private static final String ACT = PKG + ".ui.activity.";
    private static final String ALICE = SdkTestSupport.APP_KEY + "_alice@" + SdkTestSupport.DOMAIN;
    private static final String ROOM = SdkTestSupport.APP_KEY + "_room1@jeconference." + SdkTestSupport.DOMAIN;
    private static final String PUBLIC = SdkTestSupport.APP_KEY + "_news@jepublic." + SdkTestSupport.DOMAIN;

    /** The app's state when the activity is opened. */
    enum State {
        /** A fresh process: only the Application has run (SplashActivity starts the SDK itself). */
        FIRST_START,
        /** As SplashActivity leaves a first start (SDK started, servers set, nobody logged in): the login screens. */
        SDK_READY,
        /** After a login: SDK up, the user's database open, no server connection. */
        LOGGED_IN
    }

    /** How the callers start an activity and what it does then; the default is logged in, plain, RESUMED. */
    static final class Case {
        State state = State.LOGGED_IN;
        String action;
        Extras extras = i -> { };
        /** Null: the activity must be RESUMED. Otherwise it must be finishing, for this reason. */
        String finishReason;
        /** When finishing: the activity (simple name, or names joined by '|') it must have started, or null. */
        String startsInstead;

        Case state(State s) {
            state = s;
            return this;
        }

        Case action(String a) {
            action = a;
            return this;
        }

        Case extras(Extras e) {
            extras = e;
            return this;
        }

        Case finishes(String reason, String starts) {
            finishReason = reason;
            startsInstead = starts;
            return this;
        }
    }

    /** Puts the extras a caller puts; runs in the test's state (logged in or not). */
    interface Extras {
        void put(Intent i) throws Exception;
    }

    static final Map<String, Case> CASES = new HashMap<>();

    private static Case add(String simpleName) {
        Case c = new Case();
        CASES.put(simpleName, c);
        return c;
    }

    static {
        // Start and login screens. On a first start the guide flag is still set, so prepareLogin
        // goes on to the login screen (R.bool.config_customized) or to the corp code screen.
        add("SplashActivity").state(State.FIRST_START).action(Intent.ACTION_MAIN)
                .extras(i -> i.addCategory(Intent.CATEGORY_LAUNCHER))
                .finishes("first start: leaves for the login or corp code screen", "LoginInputActivity|ChangeCorpCodeActivity");
        add("GuideActivity").state(State.SDK_READY);
        add("ChangeCorpCodeActivity").state(State.SDK_READY);
        add("ServerSettingActivity").state(State.SDK_READY);
        add("LoginInputActivity").state(State.SDK_READY);
        add("LoginConnectActivity").state(State.SDK_READY)
                .extras(i -> i.putExtra("auto_login", false).putExtra("user_name", "me").putExtra("password", "secret"))
                .finishes("no server to log in to: shows the failure and goes back to the login screen", "LoginInputActivity");
        add("InputPhoneActivity").state(State.SDK_READY);
        add("InputAuthCodeActivity").state(State.SDK_READY)
                .extras(i -> i.putExtra("account", "13800000000").putExtra("send_mode", "byPhone").putExtra("user_name", ""));
        add("InputUserInfoActivity").state(State.SDK_READY)
                .extras(i -> i.putExtra("account", "13800000000").putExtra("auth_code", "123456"));
        add("SetPasswordActivity").state(State.SDK_READY)
                .extras(i -> i.putExtra("account", "13800000000").putExtra("auth_code", "123456")
                        .putExtra("user_name", "Me").putExtra("sex", "1"));

        // Entered from other apps or the system.
        add("ActionSendActivity").action(Intent.ACTION_SEND)
                .extras(i -> i.setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared text"))
                .finishes("text share while not connected: hands it to the launcher (SplashActivity) and closes", "SplashActivity");
        add("ApplySyncLocalContactsActivity").action(PKG + ".localcontacts.APPLY_SYNC");
        add("ShareContentHandlerActivity").extras(i -> i.putExtra("gzb.intent.SHARE_TYPE", 11)
                .putExtra("gzb.intent.extra.SHARE_MSG", "shared text").putExtra("gzb.intent.extra.SHARE_MSG_ARG", ""));
        add("CallActivity").action("make_call_action")
                .extras(i -> i.putExtra("call_type", 2).putExtra("CallNumber", callNumber()));
        add("ConfCallActivity").action(PKG + ".voip.action.INCOMING_CALL_EXT")
                .finishes("no current call to answer: closes after a second", null);

        // Chats.
        add("ChatActivity").extras(i -> i.putExtra("conversation", conversation(ALICE)));
        add("ChatSettingActivity").extras(i -> i.putExtra("chat_with_id", ALICE).putExtra("conversation", conversation(ALICE)));
        add("ChatRoomActivity").extras(i -> i.putExtra("tid", "").putExtra("extra_title", "Groups"));
        add("FileManagerActivity").extras(i -> i.putExtra("chat_with_id", ALICE).putExtra("conversation", conversation(ALICE)));
        add("FileSelectActivity").extras(i -> i.putExtra("chat_with_id", ALICE));
        add("SearchChatMsgActivity").extras(i -> i.putExtra("CHATWITH", new GzbId(ALICE)).putExtra("IS_RETURN_SELECT_MSG", false));
        add("RoomMemberListActivity").extras(i -> i.putExtra("mode", 2).putExtra("chatroom_id", ROOM)
                .putExtra("admin_id", SdkTestSupport.ME_JID));
        add("SelectPeopleForAtActivity").extras(i -> i.putExtra("extra_request_chatroom", room()));
        add("SearchChatRoomMemberActivity").extras(i -> i.putExtra("extra_request_chatroom", room())
                .putExtra("extra_toolbar_title", "Members"));
        add("MultiImageSelectorActivity").extras(i -> i.putExtra("max_select_count", 10).putExtra("select_count_mode", 1)
                .putExtra("show_camera", true));
        add("CameraPhotoActivity").extras(i -> i.putExtra("image_source", image().getPath()).putExtra("camera_photo", true));
        // As a web page's image preview opens it (showUrlImages); from a chat it lists the chat's stored images.
        add("ImagePagerBrowserActivity").extras(i -> i.putStringArrayListExtra("ImagePagerBrowserActivity.INTENT_EXTRA_URLS",
                new ArrayList<>(Arrays.asList("http://127.0.0.1/a.png", "http://127.0.0.1/b.png")))
                .putExtra("ImagePagerBrowserActivity.INTENT_EXTRA_INDEX", 1));
        // Nothing in the app opens it; its code reads an image message and the download token.
        add("LargeImageBrowserActivity").extras(i -> i.putExtra("image_message", imageMessage())
                .putExtra("download_token", "token"));
        add("ShowTextActivity").extras(i -> i.putExtra("show_text", "some text"));
        add("ScannerResultActivity").extras(i -> i.putExtra("result", "scanned text"));

        // Calls and conferences.
        add("CallDetailsActivity").extras(i -> i.putExtra("CallNumber", callNumber()));
        add("ConfOperationActivity").extras(i -> i.putExtra("view_flag", 3));
        add("ConfAppointmentActivity").extras(i -> i.putExtra("confTitle", "Meeting")
                .putExtra("chairManID", SdkTestSupport.ME).putExtra("confMembersList", new ArrayList<>())
                .putExtra("chatroom_id", ROOM));
        add("ConfDetailInfoActivity").extras(i -> i.putExtra("conference", conference()));

        // Contacts and cards.
        add("NameCardActivity").extras(i -> i.putExtra("user_id", SdkTestSupport.ME));
        add("StrangerNameCardActivity").extras(i -> i.putExtra("user_id", ALICE));
        add("LocalNameCardActivity").extras(i -> i.putExtra("callName", "Bob").putExtra("callNum", "13900000000"));
        add("LargeAvatarActivity").extras(i -> i.putExtra("user_id", new GzbId(ALICE)).putExtra("user_name", "Alice")
                .putExtra("avatar_url", "").putExtra("sex", "1").putExtra("download_token", "token"));
        add("DepartmentInfoActivity").extras(i -> i.putExtra("tid", "t1").putExtra("jid", SdkTestSupport.ME_JID));
        add("OrgContactActivity").extras(i -> i.putExtra("tid", "t1").putExtra("gid", "g1"));
        add("FriendsActivity").extras(i -> i.putExtra("extra_title", "Friends"));
        add("LocalContactActivity").extras(i -> i.putExtra("extra_title", "Phone contacts"));
        add("HuaPingDeviceActivity").extras(i -> i.putExtra("extra_title", "Devices"));
        add("PublicAccountActivity").extras(i -> i.putExtra("subtype", "subscribe").putExtra("extra_title", "Subscriptions"));
        add("PublicAccountUniteCardActivity").extras(i -> i.putExtra("extra_request_publicaccount", publicAccount()));
        add("VerifyPasswordActivity").extras(i -> i.putExtra("tid", "t1").putExtra("type", 6));

        // Profile and settings.
        add("EditMyProfileActivity").extras(i -> i.putExtra("user_id", SdkTestSupport.ME));
        add("EditAttrActivity").extras(i -> i.putExtra("id", "name").putExtra("tid", "t1").putExtra("title", "Name")
                .putExtra("content", "Me").putExtra("isRequired", true).putExtra("maxLength", 20));
        add("ReBindAuthPhoneActivity").extras(i -> i.putExtra("authPhone", "13800000000"));
        add("RecommendActivity").extras(i -> i.putExtra("name", "Me"));
        add("ClipImageViewActivity").extras(i -> i.putExtra("image_source", android.net.Uri.fromFile(image()).toString())
                .putExtra("upload_time", 1));

        // Media.
        add("PhotoEditorActivity").extras(i -> i.putExtra("extra_photo_path", image().getPath()));
        add("PhotoEditor2Activity").extras(i -> i.putExtra("extra_photo_path", image().getPath()));
        add("VideoPlayerActivity").extras(i -> i.putExtra("node_id", "n1").putExtra("peer_nat_ip", "127.0.0.1")
                .putExtra("peer_nat_port", "4222").putExtra("peer_local_ip", "127.0.0.1").putExtra("peer_local_port", "4222")
                .putExtra("mcu_id", "m1").putExtra("mcu_ip", "127.0.0.1").putExtra("mcu_port", "4222")
                .putExtra("audio_id", "1").putExtra("video_id", "1"));
        // As a web page plays a video link (startActivity2).
        add("PlayVideoActivity").extras(i -> i.putExtra("play_mode", 88).putExtra("video_path", "http://127.0.0.1/v.mp4")
                .putExtra("isneeddownload", true).putExtra("thumbnail_url", "").putExtra("is_silent_play", false)
                .putExtra("message_id", "").putExtra("video_length", -1));
        add("GlobalSearchActivity").extras(i -> i.putExtra("fragment_tag", 0));
        add("PhoneSettingActivity").extras(i -> i.putExtra("auto_setting", false));

        // Web.
        add("AppWebViewActivity").extras(i -> i.putExtra("web_bundle", web("http://127.0.0.1/app")));
        add("SimpleWebViewActivity").extras(i -> i.putExtra("web_bundle", web("http://127.0.0.1/page")));
    }

    /** A peer's conversation, as StartActivityUtils looks it up before opening a chat. */
    static Conversation conversation(String jid) {
        GzbId id = new GzbId(jid);
        return GzbIMClient.getInstance().conversationModule().getOrCreateConversationBy(id, id.getGzbConversationType());
    }

    /** A group chat's id as the chat screen hands it on. */
    static GzbId room() {
        return new GzbId(ROOM, GzbIdType.CHATROOM);
    }

    /** A dialled number as the call log lists hand it on. */
    static CallNumber callNumber() {
        CallNumber n = new CallNumber();
        n.setUserId(new GzbId(ALICE));
        n.setUserName("Alice");
        n.setCallNumber("13900000000");
        return n;
    }

    /** A public account as the card's callers read it from the store (PublicAccountUniteCardActivity.startActivity). */
    static PublicAccount publicAccount() {
        GzbId id = new GzbId(PUBLIC);
        PublicAccount p = new PublicAccount(id);
        p.setName("News");
        p.setSubscribeEnabled(true);
        GzbIMClient.getInstance().publicAccountModule().addPublicAccount(p);
        PublicAccount stored = GzbIMClient.getInstance().publicAccountModule().getPublicAccountBy(id);
        return stored != null ? stored : p;
    }

    static ImageMessage imageMessage() {
        ImageMessage m = new ImageMessage();
        m.setImageUrl("http://127.0.0.1/large.png");
        m.setName("large.png");
        return m;
    }

    static Conference conference() {
        Conference c = new Conference();
        c.setConfId("c1");
        c.setConfSN("sn1");
        return c;
    }

    static Bundle web(String url) {
        Bundle b = new Bundle();
        b.putString("web_url", url);
        return b;
    }

    /** A small picture on disk, for the screens that open one. */
    static File image() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        if (!f.exists()) {
            android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
                b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return f;
    }

    /** The manifest's activities, by simple name, in manifest order. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> activities() throws Exception {
        Element app = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("application").item(0);
        NodeList nodes = app.getElementsByTagName("activity");
        Set<String> names = new LinkedHashSet<>();
        for (int k = 0; k < nodes.getLength(); k++) {
            String n = ((Element) nodes.item(k)).getAttribute("android:name");
            names.add(n.startsWith(".") ? PKG + n : n);
        }
        List<Object[]> out = new ArrayList<>();
        for (String n : names) {
            out.add(new Object[]{n.substring(n.lastIndexOf('.') + 1), n});
        }
        return out;
    }

    private final String simpleName;
    private final String className;
    private ActivityController<? extends Activity> controller;
    private boolean started;

    public ActivityLaunchTest(String simpleName, String className) {
        this.simpleName = simpleName;
        this.className = className;
    }

    @Test
    public void opens() throws Exception {
        Class<? extends Activity> cls = Class.forName(className).asSubclass(Activity.class);

        Case c = CASES.containsKey(simpleName) ? CASES.get(simpleName) : new Case();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("the manifest's Application runs", PKG + ".GzbApplication", app.getClass().getName());
        String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(asked); // the person accepts what the app asks for
        if (c.state == State.FIRST_START) {
            bindServicesAsTheHostDoes(app);
        } else if (c.state == State.SDK_READY) {
            passTheStartScreen(app);
        } else if (c.state == State.LOGGED_IN) {
            SdkTestSupport.loggedIn();
        }
        Intent intent = new Intent(c.action).setClassName(app, className);
        c.extras.put(intent);

        controller = Robolectric.buildActivity(cls, intent);
        Activity a = controller.get();
        controller.create();
        started = !a.isFinishing(); // finish() in onCreate: the system goes straight to onDestroy
        if (started) {
            controller.start().postCreate(null).resume().visible();
        }
        settle(a, c.finishReason != null);

        Intent next = shadowOf(app).getNextStartedActivity();
        String started = next == null || next.getComponent() == null ? null : next.getComponent().getShortClassName();
        if (c.finishReason == null) {
            assertFalse(simpleName + " finished; it started " + started, a.isFinishing());
            assertTrue(simpleName + " is not resumed", (Boolean) ReflectionHelpers.callInstanceMethod(a, "isResumed"));
            assertNotNull(simpleName + " has no content", a.getWindow().getDecorView().findViewById(android.R.id.content));
            View back = a.getWindow().getDecorView().findViewById(android.R.id.home);
            if (back instanceof GzbNavigationButton && back.isShown()) { // the tool bar's back button shows its image
                assertTrue(simpleName + "'s back button has no area", back.getWidth() > 0 && back.getHeight() > 0);
            }
            System.out.println("[activities] " + simpleName + ": RESUMED");
        } else {
            assertTrue(simpleName + " should finish: " + c.finishReason, a.isFinishing());
            if (c.startsInstead != null) {
                assertTrue(simpleName + " should start " + c.startsInstead + ", started " + started,
                        started != null && Arrays.asList(c.startsInstead.split("\\|")).contains(started.replace(".ui.activity.", "")));
            }
            System.out.println("[activities] " + simpleName + ": FINISHING as intended (" + c.finishReason + ")");
        }
    }

    /**
     * The system's part when the app binds its IM service (as SdkTestSupport.initSdk sets it up):
     * the real GzbIMService answers; the VoIP service (native SIP engine) stays unbindable.
     */
    private static void bindServicesAsTheHostDoes(Application app) {
        Intent bind = new Intent("com.syvitec.sdk.imservice").setPackage(app.getPackageName());
        GzbIMService service = Robolectric.buildService(GzbIMService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, GzbIMService.class), service.onBind(bind));
        shadowOf(app).declareActionUnbindable("com.syvitec.sdk.voipservice");
    }

    /** Opens SplashActivity as the launcher does and lets it leave, so the state is what it leaves behind. */
    private static void passTheStartScreen(Application app) throws Exception {
        bindServicesAsTheHostDoes(app);
        Class<? extends Activity> splash = Class.forName(ACT + "SplashActivity").asSubclass(Activity.class);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, ACT + "SplashActivity");
        ActivityController<? extends Activity> c = Robolectric.buildActivity(splash, launch).create();
        boolean started = !c.get().isFinishing();
        if (started) {
            c.start().postCreate(null).resume().visible();
        }
        settle(c.get(), true);
        assertTrue("SplashActivity did not leave the start screen", c.get().isFinishing());
        close(c, started);
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * Runs the main looper (2 s of its clock, for delayed checks) and gives background threads
     * (SplashActivity's start thread, SDK executors) up to SETTLE_MS of real time to post their
     * work; stops early once an activity expected to finish has finished.
     */
    private static void settle(Activity a, boolean expectFinish) throws InterruptedException {
        long end = System.currentTimeMillis() + (expectFinish ? FINISH_WAIT_MS : SETTLE_MS);
        do {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
            if (expectFinish && a.isFinishing()) {
                return;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    private static final long SETTLE_MS = 1000;
    private static final long FINISH_WAIT_MS = 30000; // a safety limit: the login without a server fails in under a second

    /** Pauses and stops an activity that was started, then destroys it. */
    private static void close(ActivityController<? extends Activity> c, boolean started) {
        if (started) {
            c.pause().stop();
        }
        c.destroy();
    }

    @After
    public void tearDown() {
        try {
            if (controller != null) {
                close(controller, started);
            }
        } catch (RuntimeException e) {
            System.out.println("[activities] " + simpleName + ": error while closing: " + e);
        } finally {
            SdkTestSupport.logout();
        }
    }
}
