package com.lanviza.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Looper;

import com.lanviza.example.ExampleActivity;
import com.lanviza.stubs.ReplacementServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 17: the replacement server (port 47913, as the example's session asset says) was started with
 * the example build's token as expired; the session start is refused with code 101.
 */
@RunWith(RobolectricTestRunner.class)
public class BuildExpiryTest {

    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        Field instance = Bootstrap.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // the asset's project, build and secret: what the server takes as the app token
        server = new ReplacementServer(47913, Collections.singleton("7-3-examplesecret"), null, "").start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    @After
    public void stopServer() {
        InstrumentedSessions.end();
        server.stop();
    }

    @Test
    public void expiredBuildShowsTheDialogOnTheCurrentActivityAndStopsRecording() throws Exception {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).create();
        Bootstrap.onActivityCreated(controller.get());
        controller.start().resume();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        Context shownOn = expired.getContext();
        while (!(shownOn instanceof Activity)) {
            shownOn = ((ContextWrapper) shownOn).getBaseContext();
        }
        assertSame(controller.get(), shownOn);
        assertEquals("This build has expired", shadowOf(expired).getTitle().toString());
        assertEquals("Close", expired.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertTrue(state().getJSONArray("sessions").getJSONObject(0).getBoolean("expired"));

        // nothing is recorded any more: going to the background sends no event
        long paused = System.currentTimeMillis();
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(500);
        JSONArray batches = state().getJSONArray("events");
        for (int i = 0; i < batches.length(); i++) {
            JSONArray events = new JSONObject(batches.getJSONObject(i).getString("body")).getJSONArray("events");
            for (int j = 0; j < events.length(); j++) {
                JSONObject event = events.getJSONObject(j);
                assertFalse(event.toString(), event.getInt("type") == 16 && event.getLong("ts") >= paused);
            }
        }
    }

    private JSONObject state() throws Exception {
        try (InputStream in = new URL(server.baseUrl() + "/stub/state").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
