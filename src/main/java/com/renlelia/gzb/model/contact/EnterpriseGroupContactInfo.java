/*
 * Represents an enterprise group entry with its own drawable; clicking opens ChatRoomActivity, the
 * screen ChatRoomContactInfo also opens, with this entry's tid and title. The factory without an
 * order argument gives it order -1.
 */
package com.renlelia.gzb.model.contact;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.UiThread;
import android.view.View;

import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.ChatRoomActivity;

public class EnterpriseGroupContactInfo extends ContactSection.SubContactInfo {
    /**
     * Final and set only in the constructor, then sent as the "tid" extra on every click.
     */
    public final String tid;

    protected EnterpriseGroupContactInfo(String tid, String iconUrl, String title, int order) {
        super(R.drawable.gzb_ic_default_e_group, iconUrl, title, order, false);
        this.tid = tid;
    }

    public static EnterpriseGroupContactInfo create(String tid, String iconUrl, String title) {
        return new EnterpriseGroupContactInfo(tid, iconUrl, title, -1);
    }

    public static EnterpriseGroupContactInfo create(String tid, String iconUrl, String title,
            int order) {
        return new EnterpriseGroupContactInfo(tid, iconUrl, title, order);
    }

    @Override
    public String toString() {
        return "";
    }

    @UiThread
    @Override
    public void onClick(View v) {
        Context context = v.getContext();
        Intent intent = new Intent(context, ChatRoomActivity.class);
        intent.putExtra("tid", tid);
        intent.putExtra("extra_title", title);
        context.startActivity(intent);
    }
}
