/*
 * Represents the customer-service entry in the contact list with its own default drawable; on
 * click it starts a chat through StartActivityUtils with the id returned by
 * GzbPublicAccountModule.getCustomServiceId().
 */
package com.renlelia.gzb.model.contact;

import android.app.Activity;
import android.support.annotation.UiThread;
import android.view.View;

import com.syvitec.sdk.publicaccount.GzbPublicAccountModule;
import com.renlelia.gzb.R;
import com.renlelia.gzb.utils.operation.StartActivityUtils;

public class CustomerServiceContactInfo extends ContactSection.SubContactInfo {
    protected CustomerServiceContactInfo(String iconUrl, String title, int order) {
        super(R.drawable.gzb_ic_default_customer_service, iconUrl, title, order, false);
    }

    public static CustomerServiceContactInfo create(String iconUrl, String title) {
        return new CustomerServiceContactInfo(iconUrl, title, -1);
    }

    public static CustomerServiceContactInfo create(String iconUrl, String title, int order) {
        return new CustomerServiceContactInfo(iconUrl, title, order);
    }

    @Override
    public String toString() {
        return "CustomerServicesSubContactInfo{} " + super.toString();
    }

    @UiThread
    @Override
    public void onClick(View v) {
        // The view's context is cast to Activity, so the clicked view must be hosted in an
        // Activity or a ClassCastException is thrown.
        StartActivityUtils.startChatActivity(GzbPublicAccountModule
                        .getCustomServiceId(),
                (Activity) v.getContext());
    }
}
