package com.renlelia.gzb.directory;

import static com.renlelia.gzb.chat.ChatTestSupport.await;
import static com.renlelia.gzb.directory.DirectoryViews.click;
import static com.renlelia.gzb.directory.DirectoryViews.find;
import static com.renlelia.gzb.directory.DirectoryViews.findId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.ui.activity.ClipImageViewActivity;
import com.renlelia.gzb.ui.activity.EditMyProfileActivity;
import com.renlelia.gzb.ui.activity.ReBindAuthPhoneActivity;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.dba.organization.DepartmentsHelper;
import com.syvitec.sdk.dba.organization.TenementHelper;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.smack.ext.organization.packet.GetVcardIQ;
import com.syvitec.sdk.smack.ext.organization.packet.VcardUpdatedEvent;

import java.io.File;
import java.io.FileOutputStream;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

/**
 * Own profile jobs: the avatar changed through EditMyProfileActivity, clipped in
 * ClipImageViewActivity and uploaded to the replacement's file service, and the phone rebound with
 * an SMS code (ReBindAuthPhoneActivity); a colleague sees each change.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileAvatarTest extends ChatTestCase {

    /**
     * The album pick goes through the clip screen, which uploads the clipped square and sets the
     * vCard's avatar; the profile screen hands back the card with the new address, and bob is told
     * of the change and reads the new avatar from alice's card.
     */
    @Test
    public void avatarIsClippedUploadedAndSeenByAColleague() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");

        File photo = new File(Environment.getExternalStorageDirectory(), "me.png");
        Bitmap picture = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(30, 120, 200));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Intent open = new Intent(env.app, EditMyProfileActivity.class)
                .putExtra("user_id", GzbIMClient.getInstance().getCurrentUserId());
        ActivityController<EditMyProfileActivity> c = Robolectric.buildActivity(EditMyProfileActivity.class, open).setup();
        EditMyProfileActivity edit = c.get();
        await("profile listed", () -> shownAvatar(edit) != null);
        shownAvatar(edit).performClick();
        await("avatar menu", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), edit.getString(R.string.modify_img_choose_from_albums));

        // the album answers with the picked picture; the profile screen sends it to the clip screen
        ShadowActivity profile = Shadows.shadowOf(edit);
        Intent pick = profile.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        profile.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent clipIntent = profile.getNextStartedActivityForResult().intent;
        assertEquals(ClipImageViewActivity.class.getName(), clipIntent.getComponent().getClassName());

        ActivityController<ClipImageViewActivity> cc = Robolectric.buildActivity(ClipImageViewActivity.class, clipIntent).setup();
        ClipImageViewActivity clip = cc.get();
        await("picture shown for clipping", () -> ((android.widget.ImageView) clip.findViewById(R.id.imageview)).getDrawable() != null);
        clip.findViewById(R.id.button_confirm).performClick();
        await("clipped avatar uploaded", clip::isFinishing);
        ShadowActivity clipped = Shadows.shadowOf(clip);
        assertEquals(Activity.RESULT_OK, clipped.getResultCode());
        String url = clipped.getResultIntent().getStringExtra(ClipImageViewActivity.IMAGE_URL);
        assertTrue("upload address " + url, url.contains("/eimfs/download/"));
        assertTrue(new File(clipped.getResultIntent().getStringExtra(ClipImageViewActivity.IMAGE_RET)).isFile());

        // back on the profile screen: the card handed back carries the new avatar
        profile.receiveResult(clipIntent, Activity.RESULT_OK, clipped.getResultIntent());
        edit.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertEquals(Activity.RESULT_OK, profile.getResultCode());
        assertEquals(url, ((Vcard) profile.getResultIntent().getParcelableExtra("vcard")).getAvatarUrl());

        // bob is told, and alice's card as the server gives it has the new avatar
        await("bob told of alice's new card", () -> told(bob, env.jid("alice")));
        assertEquals(url, cardOf(bob, env.jid("alice")).getAvatarUrl());
        assertEquals(url, GzbIMClient.getInstance().contactModule().getSimpleVcardFromDB(GzbIMClient.getInstance().getCurrentUserId()).getAvatarUrl());
    }

    /**
     * ReBindAuthPhoneActivity, opened from the profile's mobile row: after the password and the new
     * number, a wrong SMS code is refused; the code the replacement sent binds the number, which the
     * profile screen takes and bob reads from alice's card.
     */
    @Test
    public void phoneIsReboundWithTheSentCodeOnly() throws Exception {
        // the login screen keeps what was typed (LoginInputActivity), which the password step compares with
        SharePreHelper.saveXmppLoginSnapshotPasswd(env.app, "Alice@123");
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");
        String newPhone = "13700000042";

        // a person opens the profile once the login's sync is over: the organisation loads have ended (every
        // tenement at its remote version) and the main vCards that follow them are stored (no department left
        // to renew, so no later load parses a department's members again), with her phone on the card
        await("organisation and main vCards synced", () -> {
            Vcard own = GzbIMClient.getInstance().contactModule()
                    .getEditableVcardFromDB(GzbIMClient.getInstance().getCurrentUserId());
            return !TenementHelper.hasAnyNewerOrg() && DepartmentsHelper.getRenewableDepartments("").isEmpty()
                    && own != null && own.getWorkCell() != null && "13800000001".equals(own.getWorkCell().getPhoneNumber());
        });
        Intent open = new Intent(env.app, EditMyProfileActivity.class)
                .putExtra("user_id", GzbIMClient.getInstance().getCurrentUserId());
        EditMyProfileActivity edit = Robolectric.buildActivity(EditMyProfileActivity.class, open).setup().get();
        View list = edit.findViewById(R.id.list_cards);
        await("mobile row", () -> find(list, "13800000001") != null);
        click(list, "13800000001");
        ShadowActivity profile = Shadows.shadowOf(edit);
        Intent rebindIntent = profile.getNextStartedActivityForResult().intent;
        assertEquals(ReBindAuthPhoneActivity.class.getName(), rebindIntent.getComponent().getClassName());

        ActivityController<ReBindAuthPhoneActivity> rc = Robolectric.buildActivity(ReBindAuthPhoneActivity.class, rebindIntent).setup();
        ReBindAuthPhoneActivity rebind = rc.get();
        View root = rebind.getWindow().getDecorView();
        assertNotNull(find(root, "13800000001"));
        rebind.findViewById(R.id.change_phonenum).performClick();
        ((EditText) rebind.findViewById(R.id.input_password)).setText("Alice@123");
        findId(root, R.id.next_step_btn).performClick();
        ((EditText) rebind.findViewById(R.id.input_mobile_num)).setText(newPhone);
        findId(root, R.id.next_step_btn).performClick();
        await("code step", () -> findId(root, R.id.input_auth_code) != null);
        String code = env.server.accounts().lastCode(newPhone);
        assertNotNull("code sent to the new number", code);

        // a wrong code is refused: the screen stays with the error, the number stays unbound
        EditText codeEdit = rebind.findViewById(R.id.input_auth_code);
        codeEdit.setText(code.equals("000000") ? "111111" : "000000");
        rebind.findViewById(R.id.verify_authcode).performClick();
        TextView warning = rebind.findViewById(R.id.warning_text);
        await("wrong code refused", () -> warning.isShown()
                && rebind.getString(R.string.authcode_error).contentEquals(warning.getText()));
        assertTrue(!rebind.isFinishing());
        assertEquals("13800000001", cardOf(bob, env.jid("alice")).getWorkCell().getPhoneNumber());

        // the sent code binds the number; the profile screen takes it
        codeEdit.setText(code);
        rebind.findViewById(R.id.verify_authcode).performClick();
        await("number bound", rebind::isFinishing);
        ShadowActivity bound = Shadows.shadowOf(rebind);
        assertEquals(Activity.RESULT_OK, bound.getResultCode());
        assertEquals(newPhone, bound.getResultIntent().getStringExtra("content"));
        rc.pause().stop().destroy();
        profile.receiveResult(rebindIntent, Activity.RESULT_OK, bound.getResultIntent());
        edit.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertEquals(newPhone, ((Vcard) profile.getResultIntent().getParcelableExtra("vcard")).getWorkCell().getPhoneNumber());

        // bob is told and reads the new number from alice's card
        await("bob told of alice's new card", () -> told(bob, env.jid("alice")));
        assertEquals(newPhone, cardOf(bob, env.jid("alice")).getWorkCell().getPhoneNumber());
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** Whether the peer got the push that the user's card changed. */
    private static boolean told(ChatTestSupport.Peer peer, String jid) {
        for (Message m : peer.received) {
            Object e = m.getExtension("jeEvent", "je:eim:org");
            if (e instanceof VcardUpdatedEvent && jid.equals(((VcardUpdatedEvent) e).getJid())) {
                return true;
            }
        }
        return false;
    }

    /** The user's card as the server gives it to the peer (the app's own getVCard packet). */
    private static Vcard cardOf(ChatTestSupport.Peer peer, String jid) throws Exception {
        GetVcardIQ get = new GetVcardIQ();
        get.addJid(jid, "0");
        GetVcardIQ card = peer.conn.createPacketCollectorAndSend(get).nextResultOrThrow();
        assertEquals(1, card.getVcardList().size());
        return card.getVcardList().get(0);
    }

    /** The avatar row's picture on the profile screen, once the list is shown. */
    private static View shownAvatar(Activity screen) {
        View v = screen.findViewById(R.id.list_cards);
        return v == null ? null : findId(v, R.id.civ_avatar);
    }
}
