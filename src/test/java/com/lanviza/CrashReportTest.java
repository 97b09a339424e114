package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanviza.crash.CrashHandler;
import com.lanviza.crash.CrashHandler2;
import com.lanviza.events.EventQueue;
import com.lanviza.session.SessionInfo;
import com.lanviza.stubs.ReplacementServer;
import com.lanviza.upload.EventManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.util.ReflectionHelpers;

/** Job 14: uncaught exceptions reach the replacement server, in API mode and through the instrumented cores' handlers. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    private ReplacementServer server;
    private Thread.UncaughtExceptionHandler jvmHandler;

    @Before
    public void setUp() throws Exception {
        ApiSessions.reset();
        // Each handler reports once per process; here every test is a fresh process.
        ReflectionHelpers.setStaticField(CrashHandler.class, "crashReported", false);
        ReflectionHelpers.setStaticField(CrashHandler2.class, "crashReported", false);
        server = ApiSessions.startServer("");
        jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        server.stop();
        ApiSessions.reset();
    }

    @Test
    public void uncaughtExceptionInSessionIsStoredAndSentWithItsSessionThenTheEarlierHandlerRuns() throws Exception {
        // Sessions of earlier tests put their crash handlers back on top 5 s after their start (cores
        // through EventHub, instrumented ones through CrashHandler2): those turns pass before this one.
        Thread.sleep(5500);
        List<Throwable> seenByEarlierHandler = new ArrayList<Throwable>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> seenByEarlierHandler.add(e));
        ApiSessions.begin(server);
        String token = serverHolds("sessions").getJSONObject(0).getString("sessionToken");
        // This core registers itself again 5 s after its start: that turn, too, comes before the crash.
        Thread.sleep(5500);

        Thread worker = new Thread(() -> { throw new IllegalStateException("boom in the app"); });
        worker.start();
        worker.join();

        assertEquals("boom in the app", seenByEarlierHandler.get(0).getMessage());
        JSONObject report = ApiSessions.received(server, "checkpoints").getJSONObject(0);
        assertEquals(token, report.getString("sessionToken"));
        assertTrue(new JSONObject(report.getString("data")).getString("stackTrace").contains("boom in the app"));
        // Sent, so the stored report is deleted and the next start does not send it again.
        long deadline = System.currentTimeMillis() + 20000;
        while (storedReports(token) > 0 && System.currentTimeMillis() < deadline) {
            ApiSessions.idle();
        }
        assertEquals(0, storedReports(token));
    }

    /** The crash thread waits for its request, so the report is at the server, and its stored copy gone, before the earlier handler runs. */
    @Test
    public void instrumentedCrashInSessionIsSentBeforeTheEarlierHandlerRuns() throws Exception {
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
        assertEquals(0, storedReports("TOKEN-1"));
    }

    /** Without a session the report goes by the crash request; with no earlier handler the path ends quietly. */
    @Test
    public void instrumentedCrashWithoutSessionIsSentByTheCrashRequestWhenNoEarlierHandlerExists() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(null);
        new CrashHandler(new EventQueue(), session(null)).install();

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom before a session"));

        JSONObject report = serverHolds("crashes").getJSONObject(0);
        assertEquals("boom before a session", report.getString("message"));
        assertTrue(report.getString("stackTrace").contains("boom before a session"));
    }

    /** With the handler installed once, a crash after the first one, which was reported, still reaches the earlier handler. */
    @Test
    public void instrumentedCrashAfterTheFirstStillReachesTheEarlierHandler() throws Exception {
        List<String> seenByEarlierHandler = new ArrayList<String>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> seenByEarlierHandler.add(e.getMessage()));
        new CrashHandler2(new EventManager(), session(null)).install();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("first"));
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("second"));

        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> seenByEarlierHandler.add(e.getMessage()));
        new CrashHandler(new EventQueue(), session(null)).install();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("third"));
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("fourth"));

        assertEquals(Arrays.asList("first", "second", "third", "fourth"), seenByEarlierHandler);
    }

    /** What an instrumented core hands its crash handler: its session (or none), files dir and endpoint. */
    private SessionInfo session(KeyValue token) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SessionConfig store = new SessionConfig(app, "{\"serverEndpoint\":\"" + server.servicesUrl() + "\"}", null);
        return (SessionInfo) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{SessionInfo.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSessionConfig": return token;
                case "getSessionStore": return store;
                case "getFilesDirPath": return app.getFilesDir().getAbsolutePath();
                case "getDeviceData": return new JSONObject();
                default: return null;
            }
        });
    }

    private static int storedReports(String token) {
        return RuntimeEnvironment.getApplication().getFilesDir().list((dir, name) -> name.startsWith("lanviza-stacktrace." + token + ".")).length;
    }

    private JSONArray serverHolds(String kind) {
        try {
            return ApiSessions.state(server).getJSONArray(kind);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
