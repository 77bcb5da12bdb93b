package com.syvitec.utils;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

/** Server stamps (read states, archives, server time) are UTC whatever the device's zone. */
public class DateTimeUtilsTest {

    private final TimeZone mZone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
    }

    @Test
    public void serverStampIsUtcBothWays() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));

        assertEquals("2024-05-01T08:00:00.000Z", DateTimeUtils.formatIsoMillis(1714550400000L));
        assertEquals(1714550400000L, DateTimeUtils.utcIsoFormat.get().parse("2024-05-01T08:00:00.000Z").getTime());
    }
}
