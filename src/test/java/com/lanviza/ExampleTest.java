package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.lanviza.example.ExampleActivity;
import com.lanviza.screenshot.ScreenshotTaskTest;
import com.lanviza.stubs.ReplacementServer;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the example host app in API mode against the replacement server, with the activity's real
 * pixels, and prints what the server recorded once its session, user data, checkpoint event and a
 * screenshot arrived: `mvn -q test -Dtest=ExampleTest`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleTest {

    @Test
    public void exampleAppRecordsASession() throws Exception {
        // a new process for the app: no core left from an earlier test
        ApiSessions.reset();
        ReplacementServer server = new ReplacementServer(0, Collections.<String>emptySet(), null, ReplacementServer.defaultOptions()).start();
        try {
            // the host's part: INTERNET is granted at install from the app's manifest
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
            Intent launch = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                    .putExtra(ExampleActivity.EXTRA_SERVER_ENDPOINT, server.servicesUrl());
            Robolectric.buildActivity(ExampleActivity.class, launch).setup();

            JSONObject state = new JSONObject("{}");
            long deadline = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
                try (Scanner in = new Scanner(new URL(server.baseUrl() + "/stub/state").openStream(), StandardCharsets.UTF_8.name())) {
                    state = new JSONObject(in.useDelimiter("\\A").next());
                }
                if (state.getJSONArray("sessions").length() > 0 && state.getJSONArray("userData").length() > 0
                        && state.getJSONArray("screenshots").length() > 0 && state.toString().contains("ExampleStarted")) {
                    break;
                }
            }
            System.out.println("The replacement server recorded:\n" + state.toString(2));
            assertEquals(ExampleActivity.APP_TOKEN, state.getJSONArray("sessions").getJSONObject(0).getString("appToken"));
            assertTrue(state.toString().contains("ExampleStarted"));
            // the activity's pixels: its dark title bar on a light window
            byte[] jpeg = (byte[]) server.received("screenshots").get(0).get("body");
            assertTrue(ScreenshotTaskTest.count(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length), Color.BLACK) > 1000);
        } finally {
            server.stop();
            ApiSessions.reset();
        }
    }
}
