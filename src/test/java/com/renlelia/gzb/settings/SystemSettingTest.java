package com.renlelia.gzb.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.SystemSettingActivity;
import com.renlelia.gzb.view.switchbutton.GzbSwitchButton;
import com.syvitec.sdk.GzbConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * SystemSettingActivity's message preview switch: turning it off sends the push strategy to the
 * backend replacement and, on its answer, stores the setting; turning it on again does the same.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemSettingTest {

    private ChatTestSupport env;

    @Before
    public void setUp() throws Exception {
        env = new ChatTestSupport();
    }

    @After
    public void tearDown() {
        env.tearDown();
    }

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

    /** The switch of the "show message content in notifications" row, as laid out on screen. */
    private static GzbSwitchButton previewSwitch(SystemSettingActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.setting_recyclerview);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        String title = activity.getString(R.string.notify_show_msg_setting);
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof SystemSettingActivity.SwitchViewHolder
                    && title.contentEquals(((SystemSettingActivity.SwitchViewHolder) holder).mTitleTextView.getText())) {
                GzbSwitchButton button = ((SystemSettingActivity.SwitchViewHolder) holder).mSettingSwitchBtn;
                assertNotNull(button);
                return button;
            }
        }
        throw new AssertionError("no preview switch row");
    }
}
