package com.syvitec.sdk.gzbId;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.syvitec.sdk.SdkTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Ids and JIDs under the manifest's app key and the stored domain. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GzbIdTest {

    @Before
    public void setUp() {
        SdkTestSupport.initSdk();
    }

    @Test
    public void privateUserIdAndJidConvert() {
        assertEquals("gzb_android_alice@ips3000", GzbJid.getJid(new GzbId("alice", GzbIdType.PRIVATE)));

        GzbId parsed = new GzbId("gzb_android_alice@ips3000");
        assertEquals("alice", parsed.getId());
        assertEquals(GzbIdType.PRIVATE, parsed.getGzbIdType());
        assertEquals("gzb_android_alice@ips3000", GzbJid.getJid(parsed));
    }

    @Test
    public void serviceDomainGivesIdType() {
        GzbId room = new GzbId("r1@jeconference.ips3000");

        assertEquals(GzbIdType.CHATROOM, room.getGzbIdType());
        assertEquals("r1@jeconference.ips3000", GzbJid.getJid(room));
    }

    @Test(expected = IllegalArgumentException.class)
    public void textWithoutDomainIsRejected() {
        new GzbId("alice");
    }
}
