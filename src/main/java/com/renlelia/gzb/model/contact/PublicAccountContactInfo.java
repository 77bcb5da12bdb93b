/*
 * Represents the broadcast public-account entry; on click it opens PublicAccountActivity with
 * subtype "brostCast", its tid and its title. SubscribeContactInfo opens the same activity with
 * subtype "subscribe", so that extra is what tells the two apart.
 */
package com.renlelia.gzb.model.contact;

import android.content.Intent;
import android.support.annotation.UiThread;
import android.view.View;

import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.PublicAccountActivity;

public class PublicAccountContactInfo extends ContactSection.SubContactInfo {
    /**
     * Not final and not set by the constructor: both factories assign it right after construction,
     * so an instance built through the protected constructor alone has a null tid.
     */
    private String tid;

    protected PublicAccountContactInfo(String iconUrl, String title, int order) {
        super(R.drawable.gzb_ic_default_public, iconUrl, title, order, false);
    }

    public static PublicAccountContactInfo create(String tid, String iconUrl, String title) {
        PublicAccountContactInfo info = new PublicAccountContactInfo(iconUrl, title, -1);
        info.tid = tid;
        return info;
    }

    public static PublicAccountContactInfo create(String tid, String iconUrl, String title,
            int order) {
        PublicAccountContactInfo info = new PublicAccountContactInfo(iconUrl, title, order);
        info.tid = tid;
        return info;
    }

    @Override
    public String toString() {
        return "PublicAccountSubContactInfo{} " + super.toString();
    }

    @UiThread
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(v.getContext(), PublicAccountActivity.class);
        // The receiving activity has to compare against this exact spelling.
        intent.putExtra("subtype", "brostCast");
        intent.putExtra("tid", tid);
        intent.putExtra("extra_title", title);
        v.getContext().startActivity(intent);
    }
}
