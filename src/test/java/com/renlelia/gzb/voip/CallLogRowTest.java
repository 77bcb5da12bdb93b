package com.renlelia.gzb.voip;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.renlelia.gzb.adapter.MultipleCallLogsRecylerAdapter;
import com.renlelia.gzb.model.calllogadapter.CallLogDataSource;
import com.syvitec.sdk.SdkTestSupport;
import com.syvitec.sdk.conf.Conference;
import com.syvitec.sdk.dba.BaseCallLogEntity;
import com.syvitec.sdk.sipcall.calllogs.CallNumber;
import com.syvitec.sdk.sipcall.calllogs.CallType;
import com.syvitec.sdk.sipcall.calllogs.SipCallLog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Rows of the phone tab's call log list (MultipleCallLogsRecylerAdapter): a long press opens the row's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallLogRowTest {

    /** Binds the list's first row to the entry and puts it on screen. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static RecyclerView.ViewHolder row(BaseCallLogEntity entry) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MultipleCallLogsRecylerAdapter<BaseCallLogEntity> adapter =
                new MultipleCallLogsRecylerAdapter<>(null, new CallLogDataSource(activity));
        List<BaseCallLogEntity> entries = new ArrayList<>();
        entries.add(entry);
        adapter.setCallLogs(entries);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.Adapter rows = adapter;
        RecyclerView.ViewHolder holder = rows.createViewHolder(list, rows.getItemViewType(0));
        rows.bindViewHolder(holder, 0);
        activity.setContentView(holder.itemView);
        return holder;
    }

    /** A long press on a call opens the delete menu and takes the press, so the details screen doesn't open. */
    @Test
    public void longPressOnACallIsTaken() {
        SdkTestSupport.loggedIn();
        try {
            CallNumber number = new CallNumber();
            number.setCallNumber("13800000002");
            SipCallLog call = new SipCallLog();
            call.setItemType(8);
            call.setType(CallType.TYPE_CALL_OUT);
            call.setStartTime(String.valueOf(System.currentTimeMillis()));
            call.setCallNum("13800000002");
            call.setCallNumber(number);
            assertTrue(row(call).itemView.performLongClick());
        } finally {
            SdkTestSupport.logout();
        }
    }

    /** A long press on a conference opens its menu and takes the press, so its history doesn't open. */
    @Test
    public void longPressOnAConferenceIsTaken() {
        SdkTestSupport.loggedIn();
        try {
            Conference conference = new Conference();
            conference.setItemType(8);
            conference.setConfId("conf-1");
            conference.setConfTitle("Weekly");
            conference.setStartTime(String.valueOf(System.currentTimeMillis()));
            assertTrue(row(conference).itemView.performLongClick());
        } finally {
            SdkTestSupport.logout();
        }
    }
}
