package com.renlelia.gzb.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.CallDetailsListAdapter;
import com.syvitec.sdk.sipcall.calllogs.CallNumber;
import com.syvitec.sdk.sipcall.calllogs.CallType;
import com.syvitec.sdk.sipcall.calllogs.SipCallLog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A row of CallDetailsActivity's list, as CallDetailsListAdapter makes and binds it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallDetailsRowTest {

    private static RecyclerView.ViewHolder row(String duration) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CallNumber number = new CallNumber();
        number.setCallNumber("13800000002");
        SipCallLog log = new SipCallLog();
        log.setType(CallType.TYPE_CALL_OUT);
        log.setStartTime(String.valueOf(System.currentTimeMillis()));
        log.setCallDuration(duration);
        log.setCallNumber(number);
        List<SipCallLog> logs = new ArrayList<>();
        logs.add(log);

        CallDetailsListAdapter adapter = new CallDetailsListAdapter(null);
        adapter.replaceCallLogs(logs);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(holder, 0);
        activity.setContentView(holder.itemView);
        return holder;
    }

    /** A call of 2 min 5 s reads 02:05 in a zone half an hour off the hour too. */
    @Test
    public void callUnderAnHourShowsItsLengthInAnyZone() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            TextView length = row("125000").itemView.findViewById(R.id.call_len);
            assertEquals("Duration 02:05", length.getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** A long press opens the copy menu and takes the press, so no redial follows on release. */
    @Test
    public void longPressOnARowIsTaken() {
        assertTrue(row("125000").itemView.performLongClick());
    }
}
