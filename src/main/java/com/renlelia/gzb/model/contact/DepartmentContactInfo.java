/*
 * Represents a department entry that keeps a tid and a department id and, on click, logs itself
 * and opens OrgContactActivity with both values. Its only factory fixes the order at -1.
 */
package com.renlelia.gzb.model.contact;

import android.content.Intent;
import android.support.annotation.UiThread;
import android.view.View;

import com.syvitec.sdk.utils.log.Logger;
import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.OrgContactActivity;

public class DepartmentContactInfo extends ContactSection.SubContactInfo {
    /**
     * Both ids are final and set once in the constructor; they become the "tid" and "gid" extras.
     */
    public final String tid;
    public final String myDepartId;

    protected DepartmentContactInfo(String tid, String myDepartId, String iconUrl, String title,
            int order) {
        super(R.drawable.gzb_ic_default_department, iconUrl, title, order, false);
        this.tid = tid;
        this.myDepartId = myDepartId;
    }

    public static DepartmentContactInfo create(String tid, String myDepartId, String iconUrl,
            String title) {
        return new DepartmentContactInfo(tid, myDepartId, iconUrl, title, -1);
    }

    @Override
    public String toString() {
        return "MyDepartContactInfo{" + "mMyDepartId='" + myDepartId + '\'' + "} "
                + super.toString();
    }

    @UiThread
    @Override
    public void onClick(View v) {
        Logger.i("MyDepartContactInfo", toString());
        // Unlike OrgContactInfo, which sends only "tid", this also sends myDepartId as "gid" to
        // the same activity.
        Intent intent = new Intent(v.getContext(), OrgContactActivity.class);
        intent.putExtra("tid", tid);
        intent.putExtra("gid", myDepartId);
        v.getContext().startActivity(intent);
    }
}
