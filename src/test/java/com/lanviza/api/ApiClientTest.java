package com.lanviza.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanviza.StringConstants;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseCallback;
import com.lanviza.stubs.ReplacementServer;

import java.io.InputStream;
import java.net.ServerSocket;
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

/** ApiClient over the real httpclient transport, against the replacement server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private ReplacementServer server;

    /** Records the steps in order; the steps must arrive on the requesting (main) thread. */
    static final class Recorder extends ResponseCallback {
        final List<String> steps = new ArrayList<String>();
        String content;
        Throwable error;

        @Override public void onStart() { record("start"); }
        @Override public void onSuccess(String content) { this.content = content; record("success"); }
        @Override public void onFailure(Throwable error, String content) { this.error = error; record("failure"); }
        @Override public void onFinish() { record("finish"); }

        private void record(String step) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            steps.add(step);
        }

        void await() throws InterruptedException {
            long deadline = System.currentTimeMillis() + 20000;
            while (!steps.contains("finish") && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
    }

    @Before
    public void startServer() throws Exception {
        server = new ReplacementServer(0, Collections.<String>emptySet(), null, ReplacementServer.defaultOptions()).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void sessionStartGetsFreshTokenAndEndpoint() throws Exception {
        ApiClient client = new ApiClient(server.servicesUrl());
        String[] tokens = new String[2];
        for (int i = 0; i < 2; i++) {
            RequestParams params = new RequestParams();
            params.put(StringConstants.appTokenKey, "APP-TOKEN");
            Recorder recorder = new Recorder();
            client.sendWithTimeout(params, recorder);
            recorder.await();

            assertEquals(List.of("start", "success", "finish"), recorder.steps);
            JSONObject reply = new JSONObject(recorder.content);
            assertEquals("ok", reply.getString("status"));
            assertEquals(server.servicesUrl(), reply.getString("endpointAddress"));
            tokens[i] = reply.getString("sessionToken");
        }
        assertTrue(tokens[0].length() > 0 && !tokens[0].equals(tokens[1]));
    }

    @Test
    public void gzipEventBatchIsListedInServerState() throws Exception {
        Recorder recorder = new Recorder();
        new ApiClient(server.servicesUrl()).uploadCompressed("build-7", "TOKEN-1", "[{\"type\":3}]", recorder);
        recorder.await();
        assertEquals(List.of("start", "success", "finish"), recorder.steps);

        JSONArray events;
        try (InputStream in = new URL(server.baseUrl() + "/stub/state").openStream()) {
            events = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("events");
        }
        assertEquals(1, events.length());
        JSONObject batch = events.getJSONObject(0);
        assertTrue(batch.getBoolean("gzip"));
        assertEquals("TOKEN-1", batch.getString("sessionToken"));
        assertEquals("build-7", batch.getString("build"));
        assertEquals("[{\"type\":3}]", batch.getString("body"));
    }

    @Test
    public void closedPortReachesFailureAndFinish() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Recorder recorder = new Recorder();
        new ApiClient("http://127.0.0.1:" + port + "/services/").sendRequest("ping", new RequestParams(), recorder);
        recorder.await();

        assertEquals(List.of("start", "failure", "finish"), recorder.steps);
        assertNotNull(recorder.error);
        assertNull(recorder.content);
    }
}
