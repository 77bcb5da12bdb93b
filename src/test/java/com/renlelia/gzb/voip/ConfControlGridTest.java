package com.renlelia.gzb.voip;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.renlelia.gzb.adapter.GzbConfControlGridAdapter;
import com.syvitec.sdk.conf.ConfMemberInfo;
import com.syvitec.sdk.conf.VolumeCtrlPkg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The member grid of the conference control screen, as GzbConfControlGridAdapter fills it. */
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
}
