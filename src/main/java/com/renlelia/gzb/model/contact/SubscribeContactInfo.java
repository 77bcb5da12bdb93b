/*
 * Represents the subscription entry with the subscribe drawable; clicking opens
 * PublicAccountActivity with subtype "subscribe" and the title. It carries no tid, so unlike
 * PublicAccountContactInfo it sends no "tid" extra.
 */
package com.renlelia.gzb.model.contact;

import android.content.Intent;
import android.support.annotation.UiThread;
import android.view.View;

import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.PublicAccountActivity;

public class SubscribeContactInfo extends ContactSection.SubContactInfo {
    protected SubscribeContactInfo(String iconUrl, String title, int order) {
        super(R.drawable.gzb_ic_default_subscribe, iconUrl, title, order, false);
    }

    public static SubscribeContactInfo create(String iconUrl, String title) {
        return new SubscribeContactInfo(iconUrl, title, -1);
    }

    public static SubscribeContactInfo create(String iconUrl, String title, int order) {
        return new SubscribeContactInfo(iconUrl, title, order);
    }

    @Override
    public String toString() {
        return "SubsribeSubContactInfo{} " + super.toString();
    }

    @UiThread
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(v.getContext(), PublicAccountActivity.class);
        intent.putExtra("subtype", "subscribe");
        intent.putExtra("extra_title", title);
        v.getContext().startActivity(intent);
    }
}
