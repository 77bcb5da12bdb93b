package com.syvitec.sdk.contact;

import android.app.Application;

import com.syvitec.sdk.SdkTestSupport;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.smack.ext.organization.packet.InvitedUserSyncOtherCilentEvent;
import com.syvitec.sdk.smack.ext.organization.packet.UpdateTenementEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Organisation pushes handed to the contact module while the tenement lookup gets no answer (the
 * connection is not open).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OrgEventTest {

    @Before
    public void setUp() {
        SdkTestSupport.loggedIn();
    }

    @After
    public void tearDown() {
        SdkTestSupport.logout();
    }

    @Test
    public void invitedUserPushWithoutTenementAnswerIsSkipped() {
        GzbIMClient.getInstance().contactModule().onReceiveOrgEvent(
                new InvitedUserSyncOtherCilentEvent().tenementID("t1"));
    }

    @Test
    public void updateTenementPushWithoutTenementAnswerIsSkipped() {
        GzbIMClient.getInstance().contactModule().onReceiveOrgEvent(new UpdateTenementEvent().tenementID("t1"));
    }
}
