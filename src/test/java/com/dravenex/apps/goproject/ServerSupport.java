package com.dravenex.apps.goproject;

import org.junit.After;
import org.junit.Before;

import goserver.GoServer;

/**
 * The server stand-in on a free port for each test of a class that extends this one.
 */
abstract class ServerSupport {
    GoServer server;

    @Before
    public void startServer() throws Exception {
        server = new GoServer(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
