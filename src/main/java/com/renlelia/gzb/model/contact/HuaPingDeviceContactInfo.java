/*
 * Represents an entry with the moviepic app drawable that opens HuaPingDeviceActivity, passing its
 * title as "extra_title". Having one factory, it is created with order -1, and only a later write
 * to the public order field changes that.
 */
package com.renlelia.gzb.model.contact;

import android.content.Intent;
import android.support.annotation.UiThread;
import android.view.View;

import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.HuaPingDeviceActivity;

public class HuaPingDeviceContactInfo extends ContactSection.SubContactInfo {
    protected HuaPingDeviceContactInfo(String iconUrl, String title, int order) {
        super(R.drawable.gzb_icon_default_moviepic_app, iconUrl, title, order, false);
    }

    public static HuaPingDeviceContactInfo create(String iconUrl, String title) {
        return new HuaPingDeviceContactInfo(iconUrl, title, -1);
    }

    @Override
    public String toString() {
        return "HuaPingDeviceSubContactInfo{} " + super.toString();
    }

    @UiThread
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(v.getContext(), HuaPingDeviceActivity.class);
        intent.putExtra("extra_title", title);
        v.getContext().startActivity(intent);
    }
}
