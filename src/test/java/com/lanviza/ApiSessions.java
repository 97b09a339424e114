package com.lanviza;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.lanviza.screenshot.ScreenshotTask;
import com.lanviza.stubs.ReplacementServer;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test support for API mode: a replacement server, a fresh LanviZa facade (its core is a static
 * singleton, so each test starts from a new one), and what the server received.
 */
final class ApiSessions {

    private ApiSessions() {
    }

    static ReplacementServer startServer(String options) throws Exception {
        return new ReplacementServer(0, Collections.<String>emptySet(), null, options).start();
    }

    /**
     * Ends the earlier core's recording (its timer runs on after its test: capture, collectors,
     * queue) and forgets the facade's core and the identity, which the SDK keeps statically.
     */
    static void reset() throws Exception {
        LanviZaSdk earlier = core();
        if (earlier != null && earlier.eventQueue != null) {
            ScreenshotTask recorder = ReflectionHelpers.getField(earlier, "screenRecorder");
            if (recorder != null) {
                recorder.cancel();
            }
            earlier.getCollectorScheduler().stopAll();
            earlier.eventQueue.disable(true);
            earlier.eventQueue.clearEvents();
        }
        setStatic(LanviZa.class, "core", null);
        setStatic(LanviZaSdk.class, "correlationId", null);
        setStatic(LanviZaSdk.class, "userData", null);
    }

    /** The host's part: INTERNET is granted at install from an app's manifest. */
    static Application grantInternet() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        return app;
    }

    /** Calls begin as an app does and waits for the server's session reply to be handled. */
    static LanviZaSdk begin(ReplacementServer server) throws Exception {
        LanviZa.setServerEndpoint(server.servicesUrl());
        LanviZa.begin(grantInternet(), "APP-TOKEN");
        LanviZaSdk sdk = core();
        long deadline = System.currentTimeMillis() + 20000;
        while (sdk.getSessionUrl() == null && System.currentTimeMillis() < deadline) {
            idle();
        }
        return sdk;
    }

    static LanviZaSdk core() throws Exception {
        Field field = LanviZa.class.getDeclaredField("core");
        field.setAccessible(true);
        return (LanviZaSdk) field.get(null);
    }

    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    /** Flushes the session's event queue and waits until an event of the type arrived. */
    static List<JSONObject> events(ReplacementServer server, LanviZaSdk sdk, int type) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        List<JSONObject> found = new ArrayList<JSONObject>();
        while (found.isEmpty() && System.currentTimeMillis() < deadline) {
            sdk.eventQueue.flush();
            idle();
            JSONArray batches = state(server).getJSONArray("events");
            for (int i = 0; i < batches.length(); i++) {
                JSONArray events = new JSONObject(batches.getJSONObject(i).getString("body")).getJSONArray("events");
                for (int j = 0; j < events.length(); j++) {
                    if (events.getJSONObject(j).getInt("type") == type) {
                        found.add(events.getJSONObject(j));
                    }
                }
            }
        }
        return found;
    }

    /** Waits until the server holds a request of the kind ("feedback", "userData", ...). */
    static JSONArray received(ReplacementServer server, String kind) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        JSONArray held = state(server).getJSONArray(kind);
        while (held.length() == 0 && System.currentTimeMillis() < deadline) {
            idle();
            held = state(server).getJSONArray(kind);
        }
        return held;
    }

    static JSONObject state(ReplacementServer server) throws Exception {
        try (Scanner in = new Scanner(new URL(server.baseUrl() + "/stub/state").openStream(), StandardCharsets.UTF_8.name())) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
