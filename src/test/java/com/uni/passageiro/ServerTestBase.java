package com.uni.passageiro;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;

import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A test server that the app reaches through the api.host setting, and a wait for the replies that
 * the app's worker threads hand to the main looper.
 */
public abstract class ServerTestBase {
    protected MockWebServer server;

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        server.start();
        // The app takes its base URL from api.host, so every request lands on this test's server.
        System.setProperty("api.host", server.url("/").toString());
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("api.host");
        server.shutdown();
    }

    protected void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s, idling the main looper so posted callbacks run;
        // fails if still not done.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
