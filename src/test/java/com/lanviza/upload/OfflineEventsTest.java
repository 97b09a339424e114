package com.lanviza.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lanviza.Event;
import com.lanviza.KeyValue;
import com.lanviza.SessionConfig;
import com.lanviza.StringConstants;
import com.lanviza.api.ApiClient;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseCallback;
import com.lanviza.session.SessionInfo;
import com.lanviza.stubs.ReplacementServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Job 11: events are batched to the server, written to a file while it is down, and sent by the background uploader on the next start. */
@RunWith(RobolectricTestRunner.class)
public class OfflineEventsTest {

    private ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        server = new ReplacementServer(0, Collections.<String>emptySet(), null, "").start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void batchArrivesThenIsStoredOfflineAndSentOnNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = app.getFilesDir();
        String token = startSession();

        EventManager events = new EventManager();
        events.setStorageDir(dir);
        events.setSender(new ApiClient(server.servicesUrl()));
        events.setTokenProvider(new KeyValue(token, server.servicesUrl()));
        events.addEvent(new Event(2));
        events.flush();
        await(() -> serverBatches().length() == 1);
        assertEquals(token, serverBatches().getJSONObject(0).getString("sessionToken"));

        // The server goes away: the failed batch is written to a file under the session token.
        events.setSender(new ApiClient("http://127.0.0.1:" + closedPort() + "/services/"));
        events.addEvent(new Event(3));
        events.flush();
        File saved = new File(dir, "lanviza-events." + token + ".000001");
        await(saved::exists);

        // Next start: the background uploader resumes the session and sends the file.
        BackgroundUploader uploader = new BackgroundUploader(app, sessionInfo(app));
        assertEquals(1, uploader.pendingCount());
        uploader.scheduleUpload();
        await(() -> serverBatches().length() == 2 && !saved.exists());

        JSONObject resent = serverBatches().getJSONObject(1);
        assertEquals(token, resent.getString("sessionToken"));
        assertEquals(3, new JSONObject(resent.getString("body")).getJSONArray("events").getJSONObject(0).getInt("type"));
    }

    @Test
    public void batchBeforeSessionIsSentUnderSessionTheUploaderStarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EventManager events = new EventManager();
        events.setStorageDir(app.getFilesDir());
        events.setSender(new ApiClient(server.servicesUrl()));
        events.addEvent(new Event(2));
        events.flush();
        await(() -> app.getFilesDir().list().length == 1);
        assertTrue(app.getFilesDir().list()[0].startsWith("lanviza-events.anonymous-"));

        BackgroundUploader uploader = new BackgroundUploader(app, sessionInfo(app));
        uploader.scheduleUpload();
        await(() -> serverBatches().length() == 1 && app.getFilesDir().list().length == 0);

        JSONObject session = serverState().getJSONArray("sessions").getJSONObject(0);
        assertEquals("1", session.getString("isOffline"));
        assertEquals(session.getString("sessionToken"), serverBatches().getJSONObject(0).getString("sessionToken"));
    }

    @Test
    public void aBatchDrainedBeforeTheSenderIsSetIsKeptOnDisk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EventManager events = new EventManager();
        events.setStorageDir(app.getFilesDir());
        // An instrumented session start sets the token provider first and the sender after it.
        events.setTokenProvider(new KeyValue("TOKEN", server.servicesUrl()));
        events.addEvent(new Event(3));
        events.flush();
        await(() -> app.getFilesDir().list().length == 1);
        assertTrue(app.getFilesDir().list()[0].startsWith("lanviza-events.TOKEN."));
    }

    @Test
    public void aFileWhoseSessionCouldNotBeResumedIsResumedAndSentOnALaterUpload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File saved = save(app, startSession(), 1);

        // The first resume goes to an address where nothing answers.
        BackgroundUploader uploader = new BackgroundUploader(app,
                sessionInfo(app, "http://127.0.0.1:" + closedPort() + "/services/", server.servicesUrl()));
        await(() -> {
            uploader.scheduleUpload();
            return !saved.exists();
        });
        assertEquals(1, serverBatches().length());
    }

    @Test
    public void aFileThatCouldNotBeSentToItsKnownEndpointIsSentOnALaterUpload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String token = startSession();
        File first = save(app, token, 1);
        first.setLastModified(System.currentTimeMillis() - 60000);
        File second = save(app, token, 2);

        // The session is resumed and the first file sent; the next file waits for the clock.
        BackgroundUploader uploader = new BackgroundUploader(app, sessionInfo(app));
        uploader.scheduleUpload();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        long deadline = System.currentTimeMillis() + 30000;
        while (first.exists()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }

        // The endpoint goes away while the second file is sent, and comes back.
        int port = new URL(server.baseUrl()).getPort();
        server.stop();
        await(() -> ShadowLog.getLogsForTag("TESTFAIRYSDK").stream().anyMatch(log -> log.msg.startsWith("Could not send " + second)));
        server = new ReplacementServer(port, Collections.<String>emptySet(), null, "").start();
        uploader.scheduleUpload();
        await(() -> !second.exists());
        assertEquals(1, serverBatches().length());
    }

    /** An event file as an earlier run leaves it for the uploader. */
    private static File save(Application app, String token, int n) throws Exception {
        File file = new File(app.getFilesDir(), "lanviza-events." + token + ".00000" + n);
        Files.write(file.toPath(), "{\"events\":[{\"type\":3}]}".getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * The session data a core hands the uploader; it reads only the session asset and the device data. The asset
     * names the given endpoints in turn, and then the last one (the server's by default).
     */
    private SessionInfo sessionInfo(Application app, String... endpoints) throws Exception {
        List<SessionConfig> stores = new ArrayList<SessionConfig>();
        for (String endpoint : endpoints.length == 0 ? new String[]{server.servicesUrl()} : endpoints) {
            stores.add(new SessionConfig(app, "{\"serverEndpoint\":\"" + endpoint + "\"}", null));
        }
        return (SessionInfo) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{SessionInfo.class},
                (proxy, method, args) -> !method.getName().equals("getSessionStore") ? new JSONObject()
                        : stores.size() > 1 ? stores.remove(0) : stores.get(0));
    }

    private String startSession() throws Exception {
        String[] reply = new String[1];
        RequestParams params = new RequestParams();
        params.put(StringConstants.appTokenKey, "APP-TOKEN");
        new ApiClient(server.servicesUrl()).startSession(params, new ResponseCallback() {
            @Override public void onSuccess(String content) { reply[0] = content; }
        });
        await(() -> reply[0] != null);
        return new JSONObject(reply[0]).getString("sessionToken");
    }

    private JSONArray serverBatches() throws Exception {
        return serverState().getJSONArray("events");
    }

    private JSONObject serverState() throws Exception {
        try (InputStream in = new URL(server.baseUrl() + "/stub/state").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Lets the main looper and the clock run (the uploaders' handlers wait on it) until the condition holds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
