/*
 * Represents the local contacts entry with the contacts drawable; clicking opens
 * LocalContactActivity with the title as "extra_title". The two-argument create gives it order -1,
 * while the three-argument one takes an explicit order.
 */
package com.renlelia.gzb.model.contact;

import android.content.Intent;
import android.support.annotation.UiThread;
import android.view.View;

import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.LocalContactActivity;

public class LocalContactInfo extends ContactSection.SubContactInfo {
    protected LocalContactInfo(String iconUrl, String title, int order) {
        super(R.drawable.gzb_ic_default_contacts, iconUrl, title, order, false);
    }

    public static LocalContactInfo create(String iconUrl, String title) {
        return new LocalContactInfo(iconUrl, title, -1);
    }

    public static LocalContactInfo create(String iconUrl, String title, int order) {
        return new LocalContactInfo(iconUrl, title, order);
    }

    @Override
    public String toString() {
        return "MyFriendsSubContactInfo{} " + super.toString();
    }

    @UiThread
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(v.getContext(), LocalContactActivity.class);
        intent.putExtra("extra_title", title);
        v.getContext().startActivity(intent);
    }
}
