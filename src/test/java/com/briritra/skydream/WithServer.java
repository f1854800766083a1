package com.briritra.skydream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;

/** Tests that run the app against a fresh stand-in API server. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithServer {
    protected ApiServer server;
    protected MyApplication app;

    @Before
    public void startServer() throws Exception {
        server = Steps.server();
        app = (MyApplication) RuntimeEnvironment.getApplication();
    }
}
