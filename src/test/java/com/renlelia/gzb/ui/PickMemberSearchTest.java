package com.renlelia.gzb.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.pick.PickMemberMainRecylerAdapter;
import com.renlelia.gzb.model.pick.PickFriendItem;
import com.renlelia.gzb.ui.activity.PickMemberActivity;
import com.syvitec.sdk.SdkTestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** PickMemberActivity's search box, logged in without a server: typed text opens the search results. */
@RunWith(RobolectricTestRunner.class)
public class PickMemberSearchTest {

    private static final String SEARCH = "GzbPickSearchContactFragment";

    private ActivityController<PickMemberActivity> controller;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        SdkTestSupport.loggedIn();
        controller = Robolectric.buildActivity(PickMemberActivity.class, new Intent(app, PickMemberActivity.class)).setup();
        settle();
    }

    @After
    public void tearDown() {
        SdkTestSupport.logout();
    }

    /** Clearing the search text closes the search results and shows the pick tree again. */
    @Test
    public void clearingTheSearchTextClosesTheResults() throws Exception {
        type("ab");
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag(SEARCH));
        type("");
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag(SEARCH));
        assertFalse(controller.get().isFinishing());
    }

    /** Turning the device while results are shown keeps the screen. */
    @Test
    public void recreatingWithResultsShownKeepsTheScreen() throws Exception {
        type("ab");
        PickMemberActivity old = controller.get();
        controller.recreate();
        settle();
        assertFalse(old.isFinishing());
        assertFalse(controller.get().isFinishing());
    }

    /** A company row that the list is given and then cleared of (as the loader's reset does) leaves the screen. */
    @Test
    public void clearedCompanyRowsLeaveTheList() throws Exception {
        RecyclerView rows = controller.get().findViewById(R.id.recyclerView);
        PickMemberMainRecylerAdapter<?> adapter = (PickMemberMainRecylerAdapter<?>) rows.getAdapter();
        int shown = rows.getChildCount();
        List<PickFriendItem> companies = new ArrayList<>();
        companies.add(PickFriendItem.create(1L, "Demo", "", R.drawable.gzb_ic_default_onduty, "t1", "", 1));
        adapter.updateItems(companies);
        settle();
        assertEquals(shown + 1, rows.getChildCount());

        adapter.updateItems(null);
        settle();
        assertEquals(shown, rows.getChildCount());
    }

    private void type(String text) throws Exception {
        ((EditText) controller.get().findViewById(R.id.search_edit)).setText(text);
        settle();
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }
}
