package com.garrotor.advert;

import static com.garrotor.advert.StartTestSupport.configServer;
import static com.garrotor.advert.StartTestSupport.idleUntil;
import static com.garrotor.advert.StartTestSupport.initialize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import java.util.concurrent.atomic.AtomicReference;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A creative's JavaScript console errors reach the creative error endpoint the configuration names
 * (the local stand-in), at most one report every five seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class CreativeErrorReportTest {

    private Application app;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        StartTestSupport.resetSdk();
        app = RuntimeEnvironment.getApplication();
        server = LocalServer.start();
        configServer(app, server)
                .section("general_config", "{\"mode\":\"on\"}")
                .section("creative_error_config", "{\"enabled\":\"1\",\"endpoint\":\"" + server.url("/creative-error") + "\"}");
        initialize(app, "partner-kw");
        AtomicReference<Boolean> finished = new AtomicReference<>();
        new JobRunner(app, finished::set).scheduleJobNow(1000);
        idleUntil(() -> finished.get() != null, 15000);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private WebChromeClient adChromeClient() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new AdView(activity).getWebView().getWebChromeClient();
    }

    private static ConsoleMessage error(String message) {
        return new ConsoleMessage(message, "https://creative.example/ad.js", 12, ConsoleMessage.MessageLevel.ERROR);
    }

    @Test
    public void aConsoleErrorIsReportedOnceEveryFiveSeconds() throws Exception {
        WebChromeClient client = adChromeClient();

        assertTrue(client.onConsoleMessage(error("Uncaught TypeError: x is undefined")));
        client.onConsoleMessage(error("Uncaught ReferenceError: y is not defined"));

        LocalServer.Request report = server.await("/creative-error", 1, 5000);
        assertNotNull(report);
        assertEquals("TypeError", report.param("e"));
        assertEquals("x is undefined Line Number 12 of https://creative.example/ad.js", report.param("o"));
        Thread.sleep(500);
        assertEquals(1, server.requests("/creative-error").size());
    }

    @Test
    public void missingMraidWarningsAndNonErrorsAreNotReported() throws Exception {
        WebChromeClient client = adChromeClient();

        client.onConsoleMessage(error("Uncaught ReferenceError: MRAID is not defined"));
        client.onConsoleMessage(new ConsoleMessage("TypeError in a log line", "ad.js", 3, ConsoleMessage.MessageLevel.WARNING));
        client.onConsoleMessage(error("Script failed"));

        LocalServer.Request report = server.await("/creative-error", 1, 5000);
        assertEquals("Script failed", report.param("e"));
        assertEquals(" Line Number 12 of https://creative.example/ad.js", report.param("o"));
        assertNull(server.await("/creative-error", 2, 300));
    }
}
