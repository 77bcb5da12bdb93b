/*
 * Models a contact-list entry that shows the group drawable and, when tapped, opens
 * ChatRoomActivity with its title. The two-argument factory gives it order -1, so under
 * compareByOrder it sorts ahead of any sibling whose order is 0 or higher.
 */
package com.renlelia.gzb.model.contact;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.UiThread;
import android.view.View;

import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.ChatRoomActivity;

public class ChatRoomContactInfo extends ContactSection.SubContactInfo {
    protected ChatRoomContactInfo(String iconUrl, String title, int order) {
        super(R.drawable.gzb_ic_default_group, iconUrl, title, order, false);
    }

    public static ChatRoomContactInfo create(String iconUrl, String title) {
        return new ChatRoomContactInfo(iconUrl, title, -1);
    }

    public static ChatRoomContactInfo create(String iconUrl, String title, int order) {
        return new ChatRoomContactInfo(iconUrl, title, order);
    }

    @Override
    public String toString() {
        return "ChatRoomListSubContactInfo{} " + super.toString();
    }

    @UiThread
    @Override
    public void onClick(View v) {
        Context context = v.getContext();
        Intent intent = new Intent(context, ChatRoomActivity.class);
        // Extras are keyed by plain string literals, so ChatRoomActivity must read back the same
        // "tid" and "extra_title" keys.
        intent.putExtra("tid", "");
        intent.putExtra("extra_title", title);
        context.startActivity(intent);
    }
}
