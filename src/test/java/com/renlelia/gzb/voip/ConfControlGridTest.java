package com.renlelia.gzb.voip;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.renlelia.gzb.adapter.GzbConfControlGridAdapter;
import com.renlelia.gzb.adapter.GzbConfHistoryGridAdapter;
import com.syvitec.sdk.conf.ConfMemberInfo;
import com.syvitec.sdk.conf.VolumeCtrlPkg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The member grids of the conference screens: control (GzbConfControlGridAdapter) and history (GzbConfHistoryGridAdapter). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfControlGridTest {

    /** Volumes that arrive before the grid's first layout, with no cell shown yet, are passed over. */
    @Test
    public void volumesBeforeTheFirstLayoutAreSkipped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfMemberInfo member = new ConfMemberInfo();
        member.setMemberId(1);
        List<ConfMemberInfo> members = new ArrayList<>();
        members.add(member);
        GzbConfControlGridAdapter adapter = new GzbConfControlGridAdapter(activity, members, null);
        Map<Integer, VolumeCtrlPkg> volumes = new HashMap<>();
        volumes.put(1, new VolumeCtrlPkg(Collections.singletonList(5), 100, 1));
        adapter.setVolumeMap(volumes);
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new GridLayoutManager(activity, 4));
        grid.setAdapter(adapter);

        adapter.refreshVolumeViews();
    }

    /** A member tapped after the history's members changed, before the grid lays out again, is passed over. */
    @Test
    public void tapWhileTheHistoryGridIsStaleIsDropped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfMemberInfo member = new ConfMemberInfo();
        member.setName("Bob Li");
        List<ConfMemberInfo> members = new ArrayList<>();
        members.add(member);
        GzbConfHistoryGridAdapter adapter = new GzbConfHistoryGridAdapter(activity, members);
        AtomicBoolean tapped = new AtomicBoolean();
        adapter.setOnItemClickListener((parent, view, position, info) -> tapped.set(true));
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new GridLayoutManager(activity, 4));
        grid.setAdapter(adapter);
        activity.setContentView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the member's cell shown", grid.getChildCount() == 1);

        adapter.notifyDataSetChanged();
        grid.getChildAt(0).performClick();

        assertTrue("no member handed on", !tapped.get());
    }
}
