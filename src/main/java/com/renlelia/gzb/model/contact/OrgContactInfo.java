/*
 * Represents an organisation entry keyed by tenementId. It is the only subclass whose factories
 * pass hasChanged through, and that is the flag ContactSection.hasChangedSubContact scans. On
 * click it logs itself and opens OrgContactActivity with tenementId as "tid".
 */
package com.renlelia.gzb.model.contact;

import android.content.Intent;
import android.support.annotation.UiThread;
import android.view.View;

import com.syvitec.sdk.utils.log.Logger;
import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.OrgContactActivity;

public class OrgContactInfo extends ContactSection.SubContactInfo {
    public final String tenementId;

    protected OrgContactInfo(String tenementId, String iconUrl, String title, int order,
            boolean hasChanged) {
        super(R.drawable.gzb_ic_default_company, iconUrl, title, order, hasChanged);
        this.tenementId = tenementId;
    }

    /**
     * Without an order the entry gets -1, which places it before entries with non-negative order
     * under compareByOrder.
     */
    public static OrgContactInfo create(String tenementId, String iconUrl, String title,
            boolean hasChanged) {
        return new OrgContactInfo(tenementId, iconUrl, title, -1, hasChanged);
    }

    public static OrgContactInfo create(String tenementId, String iconUrl, String title, int order,
            boolean hasChanged) {
        return new OrgContactInfo(tenementId, iconUrl, title, order, hasChanged);
    }

    @Override
    public String toString() {
        return "OrgSubContactInfo{" + "mTenementId='" + tenementId + '\'' + "} " + super
                .toString();
    }

    @UiThread
    @Override
    public void onClick(View v) {
        Logger.i("OrgSubContactInfo", toString());
        Intent intent = new Intent(v.getContext(), OrgContactActivity.class);
        // Only "tid" is sent here, while DepartmentContactInfo opens the same activity with an
        // extra "gid".
        intent.putExtra("tid", tenementId);
        v.getContext().startActivity(intent);
    }
}
