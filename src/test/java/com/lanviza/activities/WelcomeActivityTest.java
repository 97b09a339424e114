package com.lanviza.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.lanviza.Event;
import com.lanviza.StringConstants;
import com.lanviza.api.ApiClient;
import com.lanviza.internal.Bootstrap;
import com.lanviza.internal.InstrumentedSessions;
import com.lanviza.stubs.ReplacementServer;
import com.lanviza.upload.EventManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 18: the example app's instrumented launch. WelcomeActivity is the launcher of
 * src/test/AndroidManifest.xml and reads src/test/assets/lanviza_session.json, whose server
 * endpoint is the replacement server on port 47913.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private static final String EMAIL = "tester@example.com";

    private ReplacementServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Bootstrap is a process-wide singleton; each test is a fresh app start.
        InstrumentedSessions.end();
        Field instance = Bootstrap.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new ReplacementServer(47913, Collections.<String>emptySet(), null, "").start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.lanviza.app"));
    }

    @After
    public void tearDown() {
        InstrumentedSessions.end();
        server.stop();
    }

    @Test
    public void acceptedTermsCreateTesterUploadStoredEventsAndStartMainActivity() throws Exception {
        // Events recorded before any session (an earlier start without a server) wait in a file.
        EventManager earlier = new EventManager();
        earlier.setStorageDir(app.getFilesDir());
        earlier.setSender(new ApiClient(server.servicesUrl()));
        earlier.addEvent(new Event(2));
        earlier.flush();
        await(() -> app.getFilesDir().list().length == 1);

        WelcomeActivity welcome = launch().get();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> shadowOf(welcome).peekNextStartedActivity() != null);

        JSONObject tester = state().getJSONArray("testers").getJSONObject(0);
        assertEquals(EMAIL, state().getJSONArray("testerRequests").getJSONObject(0).getString("email"));
        await(() -> state().getJSONArray("events").length() == 1);
        assertEquals("1", state().getJSONArray("sessions").getJSONObject(0).getString("isOffline"));

        Intent main = shadowOf(welcome).getNextStartedActivity();
        assertEquals("com.lanviza.example.ExampleActivity", main.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        // The main activity's lifecycle reaches the hooks, which start the tester's session.
        Robolectric.buildActivity(Class.forName(main.getComponent().getClassName()).asSubclass(android.app.Activity.class), main).setup();
        await(() -> state().getJSONArray("sessions").length() == 2);
        String sessionData = state().getJSONArray("sessions").getJSONObject(1).getString(StringConstants.PARAM_SESSION_DATA);
        assertTrue(sessionData, sessionData.startsWith(tester.get("testerId") + "-7-3-"));
        System.out.println("The replacement server recorded:\n" + state().toString(2));
    }

    @Test
    public void decliningTheTermsExitsTheApp() throws Exception {
        WelcomeActivity welcome = launch().get();
        SecurityManager previous = System.getSecurityManager();
        int[] exitStatus = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        } catch (SecurityException expected) {
            // the process would end here
        } finally {
            System.setSecurityManager(previous);
        }
        assertEquals(0, exitStatus[0]);
        assertNull(shadowOf(welcome).peekNextStartedActivity());
        assertEquals(0, state().getJSONArray("testerRequests").length());
    }

    @Test
    public void requiredVerificationOfAnUnknownEmailShowsTheErrorDialog() throws Exception {
        String message = verificationError();
        assertTrue(message, message.startsWith("No tester is registered with these accounts."));
        assertTrue(message, message.contains(EMAIL));
    }

    @Test
    public void requiredVerificationWithoutTesterAccountsListsEveryAccount() throws Exception {
        shadowOf(AccountManager.get(app)).removeAllAccounts();
        shadowOf(AccountManager.get(app)).addAccount(new Account("other@example.com", "com.example"));
        String message = verificationError();
        assertTrue(message, message.contains("other@example.com"));
    }

    @Test
    public void requiredVerificationThatFailsShowsTheErrorDialog() throws Exception {
        server.stop();
        assertEquals(StringConstants.GENERIC_ERROR_MESSAGE, verificationError());
    }

    /** Accepts the terms of a build that requires verifying the tester; returns the exit dialog's message. */
    private String verificationError() throws Exception {
        // Options stored for this build replace the asset's: verify the tester's e-mail.
        app.getSharedPreferences("lanviza.preferences", 0).edit().putInt("buildId", 3).putString("options", "verify-email").commit();
        WelcomeActivity welcome = launch().get();
        AlertDialog notice = latestDialog();
        click(notice, DialogInterface.BUTTON_POSITIVE);
        await(() -> latestDialog() != notice);

        assertEquals("Exit", latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertNull(shadowOf(welcome).peekNextStartedActivity());
        return shadowOf(latestDialog()).getMessage().toString();
    }

    private ActivityController<WelcomeActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, WelcomeActivity.class.getName());
        return Robolectric.buildActivity(WelcomeActivity.class, launcher).setup();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject state() throws Exception {
        try (InputStream in = new URL(server.baseUrl() + "/stub/state").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Lets the main looper and the clock run until the condition holds. */
    static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
