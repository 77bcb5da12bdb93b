/*
 * Represents the friends entry with the friend drawable; clicking opens FriendsActivity. The
 * factory without an order argument gives it order -1.
 */
package com.renlelia.gzb.model.contact;

import android.content.Intent;
import android.support.annotation.UiThread;
import android.view.View;

import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.FriendsActivity;

public class FriendsContactInfo extends ContactSection.SubContactInfo {
    protected FriendsContactInfo(String iconUrl, String title, int order) {
        super(R.drawable.gzb_ic_default_friend, iconUrl, title, order, false);
    }

    public static FriendsContactInfo create(String iconUrl, String title) {
        return new FriendsContactInfo(iconUrl, title, -1);
    }

    public static FriendsContactInfo create(String iconUrl, String title, int order) {
        return new FriendsContactInfo(iconUrl, title, order);
    }

    @Override
    public String toString() {
        return "MyFriendsSubContactInfo{} " + super.toString();
    }

    @UiThread
    @Override
    public void onClick(View v) {
        // No id is passed, so FriendsActivity gets only the title from this entry.
        Intent intent = new Intent(v.getContext(), FriendsActivity.class);
        intent.putExtra("extra_title", title);
        v.getContext().startActivity(intent);
    }
}
