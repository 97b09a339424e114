package com.lanviza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.example.ExampleActivity;
import com.lanviza.stubs.ReplacementServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 16 and 17 through LanviZa: the server offers a newer build to an expired one, the update
 * screen downloads and installs it; without an update an expired build gets no session.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTest {

    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        ApiSessions.reset();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        ApiSessions.reset();
    }

    private static <T> T await(Supplier<T> value) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        T result;
        while ((result = value.get()) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result;
    }

    @Test
    public void newerVersionIsDownloadedWithProgressAndOfferedForInstall() throws Exception {
        byte[] apk = new byte[300 * 1024];
        apk[7] = 42;
        server = new ReplacementServer(0, Collections.singleton("OLD-BUILD"), apk, ReplacementServer.defaultOptions()).start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();

        LanviZa.setServerEndpoint(server.servicesUrl());
        LanviZa.begin(host, "OLD-BUILD");
        Intent update = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(AutoUpdateActivity.class.getName(), update.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(flags, update.getFlags() & flags);

        // API mode sends no display name: the screen names the app by its bundle identifier
        assertEquals(app.getPackageName(), update.getStringExtra("appName"));
        AutoUpdateActivity screen = Robolectric.buildActivity(AutoUpdateActivity.class, update).setup().get();
        Intent install = await(() -> shadowOf(screen).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK, install.getFlags());
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        // the download's progress reached the screen's dialog, in KB
        assertEquals(300, ((ProgressDialog) ShadowDialog.getLatestDialog()).getMax());
    }

    @Test
    public void expiredBuildWithoutAnUpdateGetsNoSessionAndStopsAsking() throws Exception {
        server = new ReplacementServer(0, Collections.singleton("OLD-BUILD"), null, ReplacementServer.defaultOptions()).start();
        Robolectric.buildActivity(ExampleActivity.class).setup();
        LanviZa.setServerEndpoint(server.servicesUrl());
        LanviZa.begin(ApiSessions.grantInternet(), "OLD-BUILD");
        await(() -> server.received("sessions").size() >= 2 ? true : null);
        long settled = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < settled) {
            ApiSessions.idle();
        }

        // the start and one restart that takes no update, both refused
        assertEquals(2, server.received("sessions").size());
        assertNull(server.received("sessions").get(1).get("sessionToken"));
        assertNull(ApiSessions.core().getSessionUrl());

        // a build that has not expired still gets its session
        ApiSessions.reset();
        assertNotNull(ApiSessions.begin(server).getSessionUrl());
    }
}
