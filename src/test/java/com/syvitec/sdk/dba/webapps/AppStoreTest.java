package com.syvitec.sdk.dba.webapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syvitec.sdk.IPacketListener;
import com.syvitec.sdk.SdkTestSupport;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.smack.ext.webapp.packet.UpdateNoticeEvent;
import com.syvitec.sdk.webapps.AppAgent;
import com.syvitec.sdk.webapps.GzbAppAgentModule;
import com.syvitec.sdk.webapps.SessionExtItem;

import java.lang.reflect.Field;
import java.util.Collections;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The web apps in the user's database, as the app list sync and a company's removal store them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppStoreTest {

    @Before
    public void setUp() {
        SdkTestSupport.loggedIn();
    }

    @After
    public void tearDown() {
        SdkTestSupport.logout();
    }

    /** A company's apps go with their session extension items: stored again without one, the app has none. */
    @Test
    public void companyAppsAreDeletedWithTheirExtensionItems() {
        GzbAppAgentModule apps = GzbIMClient.getInstance().appAgentModule();
        GzbId leave = new GzbId("leave", GzbIdType.WEB_APP);
        AppAgent app = leaveApp(leave);
        SessionExtItem apply = SessionExtItem.create("apply", "Apply", 0, "https://127.0.0.1/apply", true,
                Collections.emptyList(), "foreground");
        apply.setAppAgent(app);
        app.getSessionExtItems().add(apply);
        assertTrue(apps.addAppAgents(app));
        assertEquals(1, apps.getAppAgentBy(leave).getSessionExtItems().size());
        assertEquals(1, apps.deleteAllAppAgents("100001"));

        assertTrue(apps.addAppAgents(leaveApp(leave)));
        assertTrue(apps.getAppAgentBy(leave).getSessionExtItems().isEmpty());
    }

    /** A notice pushed for an app not stored here is passed over; the stored app's notice in the same push is kept. */
    @Test
    public void noticePushForUnknownAppStillUpdatesTheStoredApp() throws Exception {
        GzbAppAgentModule apps = GzbIMClient.getInstance().appAgentModule();
        GzbId leave = new GzbId("leave", GzbIdType.WEB_APP);
        assertTrue(apps.addAppAgents(leaveApp(leave)));
        UpdateNoticeEvent push = new UpdateNoticeEvent();
        for (String appId : new String[]{GzbJid.getJid(new GzbId("gone", GzbIdType.WEB_APP)), GzbJid.getJid(leave)}) {
            UpdateNoticeEvent.AppNotice notice = push.newNotice(appId);
            notice.setLabel("3");
            push.addNotices(notice);
        }
        Message message = new Message();
        message.setType(Message.Type.normal);
        message.addExtension(push);
        Field handler = GzbAppAgentModule.class.getDeclaredField("mAppAgentMsgHandler");
        handler.setAccessible(true);
        ((IPacketListener) handler.get(apps)).onReceive(message);
        assertEquals(3, apps.getAppAgentBy(leave).getMsgCount());
    }

    private static AppAgent leaveApp(GzbId id) {
        AppAgent app = new AppAgent(id);
        app.setTid("100001");
        app.setName("Leave");
        app.setClientType(AppAgent.ClientType.Android);
        return app;
    }
}
