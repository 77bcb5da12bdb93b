package com.renlelia.gzb.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.service.AutoSettingService;
import com.renlelia.gzb.ui.activity.PhoneSettingActivity;
import com.syvitec.sdk.SdkTestSupport;
import com.syvitec.sdk.preference.SharePreHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/**
 * PhoneSettingActivity on a Huawei phone: the factory picks the Huawei provider, the screen lists
 * its keep-alive entries, and tapping the notification entry opens Huawei's own manager screen; its
 * one-key mode runs through the accessibility service.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneSettingTest {

    @Test
    public void huaweiPhoneListsItsKeepAliveEntries() {
        ShadowBuild.setManufacturer("HUAWEI");
        ShadowBuild.setBrand("HUAWEI");
        SdkTestSupport.loggedIn();

        PhoneSettingActivity activity = Robolectric.buildActivity(PhoneSettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.setting_items);

        List<String> titles = new ArrayList<>();
        View notificationRow = null;
        int notificationPosition = -1;
        String notification = activity.getString(R.string.notification_management);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = ChatTestSupport.scrollToRow(list, i);
            assertNotNull("row " + i + " shown", row);
            String title = ((TextView) row.findViewById(R.id.setting_title_text)).getText().toString();
            titles.add(title);
            if (notification.equals(title)) {
                notificationRow = row;
                notificationPosition = i;
                assertEquals(activity.getString(R.string.notification_tips),
                        ((TextView) row.findViewById(R.id.setting_sub_title_text)).getText().toString());
            }
        }
        // Startup and notification management are always listed; battery optimisation on API 23+.
        assertTrue("entries: " + titles, titles.size() >= 3);
        assertNotNull("no notification entry in " + titles, notificationRow);

        ChatTestSupport.scrollToRow(list, notificationPosition).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals("com.huawei.systemmanager", opened.getComponent().getPackageName());
    }

    /**
     * One-key mode on a Huawei phone with the accessibility service turned on: the button's
     * confirmation starts the service's walk, which opens each entry's screen in turn; when all
     * are done the page counts down to close.
     */
    @Test
    public void oneKeySetupOpensEachEntryInTurn() throws Exception {
        ShadowBuild.setManufacturer("HUAWEI");
        ShadowBuild.setBrand("HUAWEI");
        Application app = SdkTestSupport.loggedIn();
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + AutoSettingService.class.getName());
        Robolectric.buildService(AutoSettingService.class).create(); // the system starts the enabled service

        Intent open = new Intent(app, PhoneSettingActivity.class).putExtra("auto_setting", true);
        PhoneSettingActivity activity = Robolectric.buildActivity(PhoneSettingActivity.class, open).setup().get();
        Button oneKey = (Button) activity.findViewById(R.id.btn_one_key_open);
        assertEquals(View.VISIBLE, oneKey.getVisibility());
        oneKey.performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();

        for (int i = 0; i < 60 && oneKey.isEnabled(); i++) { // each screen stays in front for a while
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        assertTrue("the page counts down to close", !oneKey.isEnabled() && SharePreHelper.getAutoSettingFlagFromPreference(app));
        List<String> opened = new ArrayList<>();
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            opened.add(i.getComponent() != null ? i.getComponent().getPackageName() : i.getAction());
        }
        assertTrue("opened: " + opened, opened.size() >= 2 && opened.contains("com.huawei.systemmanager"));
    }
}
