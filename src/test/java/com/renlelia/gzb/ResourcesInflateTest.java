package com.renlelia.gzb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renlelia.gzb.adapter.ConversationListAdapter;
import com.renlelia.gzb.ui.activity.ServerSettingActivity;
import com.renlelia.gzb.utils.GzbDialogUtils;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.SdkTestSupport;
import com.syvitec.sdk.chatmessage.ChatMessageFactory;
import com.syvitec.sdk.chatmessage.TextMessage;
import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.dba.portal.ConversationPortalWrapper;
import com.syvitec.sdk.dba.portal.IPortal;
import com.syvitec.sdk.dba.portal.Portal;
import com.syvitec.sdk.gzbId.GzbId;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The resources inflate through the project's own classes, one screen of each kind: an activity
 * layout (the server settings screen, reached from the login screen as a person reaches it), a
 * list row (a conversation row made and bound by ConversationListAdapter) and a dialog
 * (GzbDialogUtils' urgent notice on GzbAlertDialog); each checks views the code fills.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesInflateTest {

    @Test
    public void activityLayout() {
        System.setProperty("robolectric.bindRealServices", "true");
        AppLauncher.start();

        AppLauncher.step("click:change_corp_code_text");

        Activity top = AppLauncher.top();
        assertTrue(AppLauncher.screen(), top instanceof ServerSettingActivity);
        EditText inner = top.findViewById(R.id.inner_ip_edit);
        EditText port = top.findViewById(R.id.port_edit);
        assertEquals(top.getString(R.string.inner_server_address), inner.getHint().toString());
        assertEquals(top.getString(R.string.config_default_in_ip), inner.getText().toString());
        assertTrue(port.getText().toString().matches("\\d+"));
        assertEquals(top.getString(R.string.save), ((TextView) top.findViewById(R.id.btn_save)).getText().toString());
    }

    @Test
    @Config(application = Application.class)
    @SuppressWarnings("unchecked")
    public void listRow() {
        SdkTestSupport.loggedIn();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            TextMessage text = ChatMessageFactory.generateSendText("alice", "see you at ten", GzbConversationType.PRIVATE);
            Conversation chat = Conversation.obtain(GzbConversationType.PRIVATE,
                    new GzbId("alice", GzbConversationType.PRIVATE), "Alice");
            chat.setLatestMessage(text);
            chat.setUnreadMessageCount(3);
            IPortal portal = Portal.create(ConversationPortalWrapper.asWrapper(chat));

            ConversationListAdapter adapter = new ConversationListAdapter(activity);
            adapter.setPortals(Collections.singletonList(portal));
            RecyclerView list = new RecyclerView(activity);
            list.setLayoutManager(new LinearLayoutManager(activity));
            RecyclerView.Adapter<RecyclerView.ViewHolder> rows = (RecyclerView.Adapter) adapter; // its holder is private
            RecyclerView.ViewHolder holder = rows.createViewHolder(list, rows.getItemViewType(0));
            rows.bindViewHolder(holder, 0);

            View row = holder.itemView;
            assertEquals("Alice", ((TextView) row.findViewById(R.id.conversation_title)).getText().toString());
            assertEquals("see you at ten", ((TextView) row.findViewById(R.id.conversation_content)).getText().toString());
            TextView unread = row.findViewById(R.id.conversation_unread);
            assertEquals(View.VISIBLE, unread.getVisibility());
            assertEquals("3", unread.getText().toString());
            assertTrue(((TextView) row.findViewById(R.id.conversation_time)).getText().length() > 0);
        } finally {
            SdkTestSupport.logout();
        }
    }

    @Test
    public void dialog() {
        Activity activity = Robolectric.buildActivity(ServerSettingActivity.class).setup().get();

        Dialog dialog = GzbDialogUtils.showUrgentNotice(activity, "Fire drill", "Admin", "10:00",
                "Leave by the east stairs", activity.getString(R.string.ok), null);

        assertTrue(dialog.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
        assertEquals("Fire drill", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals(activity.getString(R.string.gzb_mem_user) + "：Admin",
                ((TextView) dialog.findViewById(R.id.publisher)).getText().toString());
        assertEquals("Leave by the east stairs", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        View ok = dialog.findViewById(android.R.id.button1);
        assertEquals(activity.getString(R.string.ok), ((TextView) ok).getText().toString());
        ok.performClick();
        assertTrue(!dialog.isShowing());
    }
}
