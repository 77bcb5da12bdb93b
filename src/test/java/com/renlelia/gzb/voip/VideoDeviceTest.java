package com.renlelia.gzb.voip;

import static com.renlelia.gzb.chat.ChatTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.ui.activity.HuaPingDeviceActivity;
import com.renlelia.gzb.ui.activity.MainActivity;
import com.renlelia.gzb.ui.activity.VideoPlayerActivity;
import com.syvitec.sdk.preference.SharePreHelper;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.zalrefen.view.ViEIconEditText;
import org.zalrefen.view.ViEToggleExpandableListView;

/**
 * Video devices against the backend replacement, logged in as alice: the contacts tab's HuaPing
 * entry opens HuaPingDeviceActivity, which logs
 * the video engine (stubs/native/avconsdk) in to the monitoring server the login's system
 * properties name and lists its cameras; a camera whose channel is offline doesn't open, an online
 * one opens VideoPlayerActivity, which asks the server for the channel's stream through
 * VideoStreamController and closes it on leaving.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoDeviceTest extends ChatTestCase {

    @Test
    public void devicesListedAndOnlineOnePlays() {
        env.login("alice", "Alice@123");
        String server = "127.0.0.1:" + env.server.videoDevices().port();
        await("monitoring server learnt", () -> server.equals(
                SharePreHelper.getGeneralConfig(env.app, "client.sdk.huaping.serverIP")));

        // the contacts tab's entry ("现场图传", shown once the account is known) opens the device list
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) main.findViewById(R.id.main_tab_bar)).getChildAt(2).performClick(); // the built-in tabs' third
        VoipTestSupport.tapText(main.getWindow().getDecorView(), "现场图传");
        Intent open = shadowOf(main).getNextStartedActivity();
        while (open != null && !HuaPingDeviceActivity.class.getName().equals(open.getComponent().getClassName())) {
            open = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull("no device list opened", open);
        ActivityController<HuaPingDeviceActivity> devices = Robolectric.buildActivity(HuaPingDeviceActivity.class, open).setup();
        HuaPingDeviceActivity screen = devices.get();
        // the main looper's clock runs while waiting: the screen connects after a delay
        VoipTestSupport.await("device list", () -> {
            RecyclerView list = screen.findViewById(R.id.rv_device_list);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 2;
        });
        RecyclerView list = screen.findViewById(R.id.rv_device_list);
        // as the screen lays it out: both rows on screen, the loading tip cleared
        View loading = screen.findViewById(R.id.loading_text);
        VoipTestSupport.await("rows on screen, no loading tip", () -> list.findViewHolderForAdapterPosition(1) != null
                && list.findViewHolderForAdapterPosition(0).itemView.getGlobalVisibleRect(new Rect())
                && list.findViewHolderForAdapterPosition(1).itemView.getGlobalVisibleRect(new Rect()) && !loading.isShown());

        // sorted by device name: the gate camera (channel online), then the yard camera (offline)
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("node-gate", play.getStringExtra("node_id"));
        assertEquals("201", play.getStringExtra("video_id"));

        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup();
        await("stream requested", () -> env.server.videoDevices().streams().size() == 1);
        String[] stream = env.server.videoDevices().streams().get(0);
        assertEquals("node-gate", stream[0]);
        assertEquals("127.0.0.1", stream[1]); // the gate camera's NAT address
        assertEquals("101", stream[8]);
        assertEquals("201", stream[9]);
        player.pause().stop().destroy();
        await("stream closed", () -> env.server.videoDevices().streams().size() == 2);
        List<String[]> streams = env.server.videoDevices().streams();
        assertTrue(streams.get(1)[0].equals("CLOSE"));
        devices.pause().stop().destroy();
    }

    @Test
    public void iconEditDeletesAtCursorAndSelection() {
        ViEIconEditText edit = new ViEIconEditText(env.app);
        edit.setText("ab/:)cd");
        edit.setSelection(5); // after the face
        for (int i = 0; i < 2; i++) {
            edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        }
        assertEquals("acd", edit.getText().toString());
        edit.setSelection(1, 3);
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("a", edit.getText().toString());
    }

    @Test
    public void toggleListTakesExpandableAdapter() {
        ViEToggleExpandableListView list = new ViEToggleExpandableListView(env.app);
        list.setAdapter(new SimpleExpandableListAdapter(env.app, Collections.emptyList(), 0, new String[0], new int[0],
                Collections.emptyList(), 0, new String[0], new int[0]));
        View header = list.getAdapter().getView(0, null, list);
        String updated = ((TextView) header.findViewById(R.id.head_lastUpdatedTextView)).getText().toString();
        assertTrue(updated, updated.startsWith(env.app.getString(R.string.str_updating)));
    }
}
