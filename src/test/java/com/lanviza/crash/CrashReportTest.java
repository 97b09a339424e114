package com.lanviza.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanviza.KeyValue;
import com.lanviza.SessionConfig;
import com.lanviza.events.EventQueue;
import com.lanviza.session.SessionInfo;
import com.lanviza.stubs.ReplacementServer;
import com.lanviza.upload.EventManager;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 14 on the instrumented path: the crash handlers of 002 and 004 against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    private ReplacementServer server;
    private Thread.UncaughtExceptionHandler jvmHandler;

    @Before
    public void setUp() throws Exception {
        server = new ReplacementServer(0, Collections.<String>emptySet(), null, "").start();
        jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        server.stop();
    }

    /** The crash thread waits for its request, so the report is at the server before the earlier handler runs. */
    @Test
    public void crashInSessionIsStoredAndSentBeforeTheEarlierHandlerRuns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Integer> reportsSeenByEarlierHandler = new ArrayList<Integer>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> reportsSeenByEarlierHandler.add(serverHolds("checkpoints").length()));
        new CrashHandler2(new EventManager(), session(new KeyValue("TOKEN-1", null))).install();

        Thread worker = new Thread(() -> { throw new IllegalStateException("boom in a session"); });
        worker.start();
        worker.join();

        assertEquals(Collections.singletonList(1), reportsSeenByEarlierHandler);
        JSONObject report = serverHolds("checkpoints").getJSONObject(0);
        assertEquals("TOKEN-1", report.getString("sessionToken"));
        assertTrue(new JSONObject(report.getString("data")).getString("stackTrace").contains("boom in a session"));
        assertEquals(1, app.getFilesDir().list((dir, name) -> name.startsWith("lanviza-stacktrace.TOKEN-1.")).length);
    }

    /** Without a session the report goes by the crash request; with no earlier handler the path ends quietly. */
    @Test
    public void crashWithoutSessionIsSentByTheCrashRequestWhenNoEarlierHandlerExists() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(null);
        new CrashHandler(new EventQueue(), session(null)).install();

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom before a session"));

        JSONObject report = serverHolds("crashes").getJSONObject(0);
        assertEquals("boom before a session", report.getString("message"));
        assertTrue(report.getString("stackTrace").contains("boom before a session"));
    }

    /** What the instrumented core hands the crash handlers: its session (or none), files dir and endpoint. */
    private SessionInfo session(KeyValue token) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SessionConfig store = new SessionConfig(app, "{\"serverEndpoint\":\"" + server.servicesUrl() + "\"}", null);
        return (SessionInfo) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{SessionInfo.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSessionConfig": return token;
                case "getSessionStore": return store;
                case "getSessionId": return app.getFilesDir().getAbsolutePath();
                case "getDeviceData": return new JSONObject();
                default: return null;
            }
        });
    }

    private JSONArray serverHolds(String kind) {
        try (InputStream in = new URL(server.baseUrl() + "/stub/state").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray(kind);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
