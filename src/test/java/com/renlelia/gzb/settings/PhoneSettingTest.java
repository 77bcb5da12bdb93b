package com.renlelia.gzb.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.PhoneSettingActivity;
import com.syvitec.sdk.SdkTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * PhoneSettingActivity on a Huawei phone: the factory picks the Huawei provider, the screen lists
 * its keep-alive entries, and tapping the notification entry opens Huawei's own manager screen.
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
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);

        List<String> titles = new ArrayList<>();
        View notificationRow = null;
        String notification = activity.getString(R.string.notification_management);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String title = ((TextView) row.findViewById(R.id.setting_title_text)).getText().toString();
            titles.add(title);
            if (notification.equals(title)) {
                notificationRow = row;
                assertEquals(activity.getString(R.string.notification_tips),
                        ((TextView) row.findViewById(R.id.setting_sub_title_text)).getText().toString());
            }
        }
        // Startup and notification management are always listed; battery optimisation on API 23+.
        assertTrue("entries: " + titles, titles.size() >= 3);
        assertNotNull("no notification entry in " + titles, notificationRow);

        notificationRow.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals("com.huawei.systemmanager", opened.getComponent().getPackageName());
    }
}
