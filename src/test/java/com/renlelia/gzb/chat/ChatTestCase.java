package com.renlelia.gzb.chat;

import org.junit.After;
import org.junit.Before;

/** Base of the tests that run as alice's app against the backend replacement: a fresh ChatTestSupport each test. */
public abstract class ChatTestCase {

    protected ChatTestSupport env;

    @Before
    public void startEnvironment() throws Exception {
        env = new ChatTestSupport();
    }

    @After
    public void stopEnvironment() {
        env.tearDown();
    }
}
