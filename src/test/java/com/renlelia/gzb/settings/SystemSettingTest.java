package com.renlelia.gzb.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.chat.QueryOnlyContentProvider;
import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.SystemSettingActivity;
import com.renlelia.gzb.view.switchbutton.GzbSwitchButton;
import com.syvitec.sdk.GzbConfiguration;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;
import com.syvitec.sdk.im.GzbIMClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * SystemSettingActivity's message preview switch: turning it off sends the push strategy to the
 * backend replacement and, on its answer, stores the setting; turning it on again does the same.
 * Its "clear data" row, once confirmed, deletes the stored messages; its contacts sync switch asks
 * for the contacts permission and imports the phone's address book; its version row asks the
 * replacement and offers the newer version it reports.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemSettingTest extends ChatTestCase {

    @Test
    public void messagePreviewSwitchIsSentAndStored() {
        env.login("alice", "Alice@123");
        SystemSettingActivity activity = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();
        assertTrue("preview is on by default", GzbConfiguration.isShowMsgContent(env.app));

        GzbSwitchButton previewSwitch = previewSwitch(activity);
        assertTrue(previewSwitch.isChecked());
        previewSwitch.performClick();
        ChatTestSupport.await("preview off stored after the server's answer",
                () -> !GzbConfiguration.isShowMsgContent(env.app));

        previewSwitch(activity).performClick();
        ChatTestSupport.await("preview on stored after the server's answer",
                () -> GzbConfiguration.isShowMsgContent(env.app));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void clearDataDeletesTheStoredMessagesOnceConfirmed() throws Exception {
        env.login("alice", "Alice@123");
        env.peer("bob", "Bob@123").sendText(env.jid("alice"), "clear-1", "Before the clean-up");
        ChatTestSupport.await("bob's message stored", () -> BaseMessageHelper.getBaseMessageById("clear-1") != null);
        SystemSettingActivity activity = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();

        row(activity, R.id.clear_data).performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();

        ChatTestSupport.await("cleared", () -> activity.getString(R.string.clear_cache_success)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertNull(BaseMessageHelper.getBaseMessageById("clear-1"));
    }

    @Test
    public void contactsSyncSwitchAsksForThePermissionAndImportsThePhonesContacts() {
        env.login("alice", "Alice@123");
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        SystemSettingActivity activity = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();

        GzbSwitchButton sync = switchOf(activity, R.string.sync_local_contacts);
        assertFalse("off while the permission is missing", sync.isChecked());
        sync.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(asked);
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        // the person allows it
        shadowOf(env.app).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        ChatTestSupport.await("the phone's contact imported", () -> "Grace Wu".equals(
                GzbIMClient.getInstance().localContactModule().getLocalContactNameByNum("13900000009")));
        assertTrue(GzbConfiguration.isAllowedSyncLocalContacts(env.app));
    }

    /** The contacts permission taken back in the system settings: back on the screen, the imported contacts stay. */
    @Test
    public void contactsStayWhenThePermissionIsTakenBackWhileAway() {
        env.login("alice", "Alice@123");
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        ActivityController<SystemSettingActivity> controller = Robolectric.buildActivity(SystemSettingActivity.class).setup();
        SystemSettingActivity activity = controller.get();
        switchOf(activity, R.string.sync_local_contacts).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(env.app).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ChatTestSupport.await("the phone's contact imported", () -> "Grace Wu".equals(
                GzbIMClient.getInstance().localContactModule().getLocalContactNameByNum("13900000009")));

        controller.pause().stop();
        shadowOf(env.app).denyPermissions(Manifest.permission.READ_CONTACTS);
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("shown off without the permission", switchOf(activity, R.string.sync_local_contacts).isChecked());
        assertTrue(GzbConfiguration.isAllowedSyncLocalContacts(env.app));
        assertEquals("Grace Wu", GzbIMClient.getInstance().localContactModule().getLocalContactNameByNum("13900000009"));
    }

    @Test
    public void checkVersionOffersTheNewerVersion() {
        env.login("alice", "Alice@123");
        env.server.accounts().offerVersion("99.0.0", "default", "PK stand-in package".getBytes(StandardCharsets.ISO_8859_1));
        SystemSettingActivity activity = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();

        rowTitled(activity, R.string.current_version_code).performClick();
        ChatTestSupport.await("the newer version offered", () -> {
            Dialog offer = ShadowDialog.getLatestDialog();
            return offer != null && offer.isShowing() && offer.findViewById(R.id.version_text) != null
                    && "99.0.0".contentEquals(((TextView) offer.findViewById(R.id.version_text)).getText());
        });
    }

    /** The phone's address book (a device part): one contact with one number. */
    public static final class PhoneContacts extends QueryOnlyContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection == null ? new String[]{"_id"} : projection);
            if (uri.toString().startsWith(ContactsContract.RawContacts.CONTENT_URI.toString())) {
                c.addRow(new Object[]{"1", "3"}); // _ID, VERSION
            } else if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = projection[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? "13900000009"
                            : projection[i].equals(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) ? "Grace Wu" : "1";
                }
                c.addRow(row);
            }
            return c;
        }
    }

    /** The settings row with that id, as laid out on screen. */
    private static View row(SystemSettingActivity activity, int id) {
        View row = ChatTestSupport.scrollToRow((RecyclerView) activity.findViewById(R.id.setting_recyclerview), r -> r.getId() == id);
        if (row != null) {
            return row;
        }
        throw new AssertionError("no settings row " + activity.getResources().getResourceEntryName(id));
    }

    /** The settings row that shows that title, as laid out on screen. */
    private static View rowTitled(SystemSettingActivity activity, int titleRes) {
        View row = ChatTestSupport.scrollToRow((RecyclerView) activity.findViewById(R.id.setting_recyclerview), r -> {
            ArrayList<View> found = new ArrayList<>();
            r.findViewsWithText(found, activity.getString(titleRes), View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
        if (row != null) {
            return row;
        }
        throw new AssertionError("no settings row " + activity.getString(titleRes));
    }

    /** The switch of the "show message content in notifications" row, as laid out on screen. */
    private static GzbSwitchButton previewSwitch(SystemSettingActivity activity) {
        return switchOf(activity, R.string.notify_show_msg_setting);
    }

    /** The switch of the row with that title, as laid out on screen. */
    private static GzbSwitchButton switchOf(SystemSettingActivity activity, int titleRes) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.setting_recyclerview);
        String title = activity.getString(titleRes);
        View row = ChatTestSupport.scrollToRow(list, r -> list.getChildViewHolder(r) instanceof SystemSettingActivity.SwitchViewHolder
                && title.contentEquals(((SystemSettingActivity.SwitchViewHolder) list.getChildViewHolder(r)).mTitleTextView.getText()));
        if (row != null) {
            GzbSwitchButton button = ((SystemSettingActivity.SwitchViewHolder) list.getChildViewHolder(row)).mSettingSwitchBtn;
            assertNotNull(button);
            return button;
        }
        throw new AssertionError("no switch row " + title);
    }
}
