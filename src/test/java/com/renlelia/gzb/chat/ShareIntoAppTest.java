package com.renlelia.gzb.chat;

import static com.renlelia.gzb.chat.ChatTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.ActionSendActivity;
import com.renlelia.gzb.ui.activity.AppWebViewActivity;
import com.renlelia.gzb.ui.activity.ChatActivity;
import com.renlelia.gzb.ui.activity.MainActivity;
import com.renlelia.gzb.ui.activity.ShareContentHandlerActivity;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.FileMessage;
import com.syvitec.sdk.chatmessage.FunctionMessage;
import com.syvitec.sdk.chatmessage.TextMessage;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.smack.ext.chatmessage.packet.RichMsgEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing into the app from another app: the system hands ACTION_SEND to ActionSendActivity, which
 * passes it to the main screen; the main screen opens ShareContentHandlerActivity, where alice
 * picks bob, confirms, and the content is sent to him.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoAppTest extends ChatTestCase {

    /** Text from another app: bob gets it as a text message, and the chat with him opens. */
    @Test
    public void sharedTextIsSentToThePickedUser() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");

        Activity share = shareToBob(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "notes: call the vendor"));

        await("bob receives the shared text", () -> richMessage(bob) != null);
        assertEquals("notes: call the vendor", ((TextMessage) richMessage(bob)).getTextBody());
        assertTrue(share.isFinishing());
        // and the chat with bob opens
        next(share, ChatActivity.class);
    }

    /** A file from another app: copied into the app, uploaded, and bob gets it as a file message. */
    @Test
    public void sharedFileIsSentToThePickedUser() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");
        File doc = new File(Environment.getExternalStorageDirectory(), "minutes.txt");
        try (FileOutputStream out = new FileOutputStream(doc)) {
            out.write("1. budget\n2. hiring\n".getBytes(StandardCharsets.UTF_8));
        }

        shareToBob(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(doc)));

        await("bob receives the shared file", () -> richMessage(bob) != null);
        FileMessage got = (FileMessage) richMessage(bob);
        assertEquals("minutes.txt", got.getFileName());
        assertEquals(doc.length(), got.getFileSize());
    }

    /**
     * A share marked as the app's own that points at a private file of the app: neither handed on
     * as it is nor copied out; the share fails.
     */
    @Test
    public void markedShareOfAPrivateFileIsRefused() throws Exception {
        env.login("alice", "Alice@123");
        File doc = new File(env.app.getCacheDir(), "agenda.txt");
        try (FileOutputStream out = new FileOutputStream(doc)) {
            out.write("1. budget\n".getBytes(StandardCharsets.UTF_8));
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(doc))
                .putExtra("gzb.intent.extra.SHARE_FROM_GZB", true).setClass(env.app, ActionSendActivity.class);

        Activity actionSend = Robolectric.buildActivity(ActionSendActivity.class, send).setup().get();

        String fail = env.app.getString(R.string.share_fail);
        await("the share fails", () -> fail.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(actionSend).getNextStartedActivity());
    }

    /**
     * A web app's "share link" to this app: bob gets a link message titled as the page is, which
     * the server read from the page (getUrlInfo).
     */
    @Test
    public void sharedLinkCarriesThePageTitle() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");
        String url = "https://127.0.0.1:" + env.server.httpsPort() + "/apps/approval/index.html";
        Bundle web = new Bundle();
        web.putBoolean("is_web_app", true);
        web.putString("web_url", url);
        Activity page = Robolectric.buildActivity(AppWebViewActivity.class,
                new Intent(env.app, AppWebViewActivity.class).putExtra("web_bundle", web)).setup().get();

        page.findViewById(R.id.tab_more).performClick();
        ViewGroup menu = (ViewGroup) shadowOf(env.app).getLatestPopupWindow().getContentView();
        clickText(menu, page.getString(R.string.share_link));
        ShadowDialog.getLatestDialog().findViewById(R.id.share_gzb_layout).performClick();
        pickBob(next(page, ShareContentHandlerActivity.class));

        // the confirm dialog shows the page's title under the picked contact
        await("link confirm shown", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.desc) != null);
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Approval", ((TextView) confirm.findViewById(R.id.desc)).getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        await("bob receives the link", () -> richMessage(bob) != null);
        FunctionMessage got = (FunctionMessage) richMessage(bob);
        assertEquals("Approval", got.getTitle());
        assertTrue(got.getUrl(), got.getUrl().startsWith(url)); // as the page loaded it, with its language
    }

    /** Clicks the view under root whose text is the given one. */
    private static void clickText(ViewGroup root, String text) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                ((View) v.getParent()).performClick();
                return;
            } else if (v instanceof ViewGroup) {
                clickText((ViewGroup) v, text);
            }
        }
    }

    /**
     * The share as the system and the person do it: ACTION_SEND to ActionSendActivity, the main
     * screen it hands over to, ShareContentHandlerActivity's member picker (bob picked) and its
     * confirm dialog (confirmed).
     */
    private Activity shareToBob(Intent send) {
        send.setClass(env.app, ActionSendActivity.class);
        Activity actionSend = Robolectric.buildActivity(ActionSendActivity.class, send).setup().get();
        Intent toMain = next(actionSend, MainActivity.class);
        assertTrue(actionSend.isFinishing());

        Activity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        Intent toShare = next(main, ShareContentHandlerActivity.class);

        ActivityController<ShareContentHandlerActivity> screen = pickBob(toShare);
        Activity share = screen.get();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue("confirm dialog shown", confirm instanceof MaterialDialog && confirm.isShowing());
        ((MaterialDialog) confirm).getActionButton(DialogAction.POSITIVE).performClick();
        if (share.isFinishing()) {
            screen.pause().stop().destroy(); // as the system ends a finished screen
        }
        shadowOf(Looper.getMainLooper()).idle();
        return share;
    }

    /** ShareContentHandlerActivity opens its member picker, where bob is picked. */
    private static ActivityController<ShareContentHandlerActivity> pickBob(Intent toShare) {
        ActivityController<ShareContentHandlerActivity> screen = Robolectric.buildActivity(ShareContentHandlerActivity.class, toShare).setup();
        Activity share = screen.get();
        ShadowActivity.IntentForResult pick = shadowOf(share).getNextStartedActivityForResult();
        assertNotNull("member picker opened", pick);
        // the picker's single pick: bob
        GzbIMClient.getInstance().contactModule().getPickList().add(new PickContact(ChatTestSupport.BOB_ID, true));
        shadowOf(share).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The first chat item bob received, or null. */
    private static BaseMessage richMessage(ChatTestSupport.Peer peer) {
        for (Message m : peer.received) {
            RichMsgEvent rich = (RichMsgEvent) m.getExtension("x", "je:x:richMsg");
            if (rich != null) {
                return rich.getBaseMessageList().get(0);
            }
        }
        return null;
    }

    /** The next activity the screen starts, of that class (other screens it starts are skipped). */
    private static Intent next(Activity from, Class<? extends Activity> expected) {
        Intent[] out = new Intent[1];
        await(expected.getSimpleName() + " started", () -> {
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && expected.getName().equals(i.getComponent().getClassName())) {
                    out[0] = i;
                    return true;
                }
            }
            return false;
        });
        return out[0];
    }
}
