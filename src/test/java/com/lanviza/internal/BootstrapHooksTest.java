package com.lanviza.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import adClassPrefix.AdBanner;

import com.lanviza.FeedbackShakeTest;
import com.lanviza.KeyValue;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.example.ExampleActivity;
import com.lanviza.screenshot.ScreenshotTaskTest;
import com.lanviza.stubs.ReplacementServer;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 19 and 20, with the secure-view log tag (10) and the shake's feedback form (15) in this mode:
 * the static hooks that instrumented app code calls during a session, and the events, screenshots
 * and feedback they leave at the replacement server (the session asset points at port 47913).
 */
@RunWith(RobolectricTestRunner.class)
public class BootstrapHooksTest {

    private static final String LOG = "/tmp/lanviza-log-" + ProcessHandle.current().pid() + ".txt";

    private ReplacementServer server;
    private ActivityController<ExampleActivity> controller;

    @Before
    public void startSession() throws Exception {
        InstrumentedSessions.end();
        Field instance = Bootstrap.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The logcat stand-in (stubs/logcat) starts with an empty log of this process, whose pid
        // the app has as on a device.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        new FileOutputStream(LOG).close();
        server = new ReplacementServer(47913, Collections.<String>emptySet(), null, "logcat,video,shake").start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        app.getSharedPreferences("lanviza.preferences", 0).edit().putInt("buildId", 3).putString("options", "logcat,video,shake").commit();

        // The injected call in the app's onCreate; the lifecycle callbacks it registers do the rest.
        controller = Robolectric.buildActivity(ExampleActivity.class).create();
        Bootstrap.onActivityCreated(controller.get());
        controller.start().resume();
        await(() -> state().getJSONArray("sessions").length() == 1);
    }

    @After
    public void stopServer() {
        InstrumentedSessions.end();
        server.stop();
    }

    @Test
    public void activityTouchKeyIntentAndFragmentHooksReachTheServer() throws Exception {
        Activity activity = controller.get();
        Bootstrap.oCIV(activity.getWindow().getDecorView());
        Bootstrap.oTE(activity.findViewById(android.R.id.content), MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12, 34, 0));
        Bootstrap.onDispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 56, 78, 0));
        Bootstrap.onDispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Bootstrap.startActivityForResult(activity, new Intent(Intent.ACTION_PICK).setType("image/*"), 7);
        Bootstrap.onFragmentResumed(new Fragment());
        List<JSONObject> events = eventsAfterBackground(18, "name", Fragment.class.getName(), () -> null);

        assertEquals(ExampleActivity.class.getName(), find(events, 18, "name", ExampleActivity.class.getName()).getString("name"));
        assertEquals(34, find(events, 3, "x", 12).getInt("y"));
        assertEquals(1, find(events, 3, "x", 56).getInt("act"));
        assertEquals(KeyEvent.KEYCODE_BACK, find(events, 3, "t", 1).getInt("kc"));
        JSONObject intent = find(events, 9, "action", Intent.ACTION_PICK);
        assertEquals(7, intent.getInt("requestCode"));
        assertEquals("image/*", intent.getString("type"));
    }

    @Test
    public void analyticsCheckpointAndLogHooksReachTheServer() throws Exception {
        Map<String, Object> hit = new HashMap<String, Object>();
        hit.put("&t", "screenview");
        Bootstrap.setAnalyticsScreenName("Home");
        Bootstrap.sendAnalyticsEvent(hit);
        Bootstrap.sendMixpanelEvent(null, "Opened", new JSONObject().put("plan", "free"));
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("sku", "A1");
        Bootstrap.sendMixpanelMapEvent(null, "Bought", props);
        Bootstrap.sendNewrelicEvent("Tapped");
        Bootstrap.recordMetricNewrelicEvent("Load", "Timing", 2, 1.5, 0.5, null, null);
        List<JSONObject> events = eventsAfterBackground(1, "tag", "testflight", () -> {
            try (PrintStream log = new PrintStream(new FileOutputStream(LOG, true), true)) {
                ShadowLog.stream = log;
                Bootstrap.oTFPC("first checkpoint");
                Bootstrap.oTFL("flight note");
                ShadowLog.stream = null;
            }
            // The log reader drops what it reads while the app is in the background.
            Thread.sleep(1000);
            return null;
        });

        assertEquals("Home", find(events, 22, "source", "analytics").getJSONObject("data").getString("screenName"));
        assertEquals("free", findData(events, "mixpanel", "eventName", "Opened").getString("plan"));
        assertEquals("A1", findData(events, "mixpanel", "eventName", "Bought").getString("sku"));
        findData(events, "newrelic", "actionName", "Tapped");
        assertEquals("Timing", findData(events, "newrelic", "name", "Load").getString("category"));
        assertEquals("first checkpoint", find(events, 1, "tag", "lanviza-checkpoint").getString("text"));
        assertEquals("flight note", find(events, 1, "tag", "testflight").getString("text"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void webViewHookUrlIsTheAdDestinationInScreenshots() throws Exception {
        Activity activity = controller.visible().get();
        AdBanner ad = new AdBanner(activity);
        ad.setBackgroundColor(Color.RED);
        WebView webView = new WebView(activity);
        ad.addView(webView, 40, 40);
        Bootstrap.LDWBU(webView, null, "x;AFMA_OpenNativeApp('https%3A%2F%2Fexample.com%2Fapp')y", "text/html", "utf-8", null);
        activity.addContentView(ad, new FrameLayout.LayoutParams(40, 40));

        String[] url = new String[1];
        await(() -> {
            for (Map<String, Object> upload : server.received("screenshots")) {
                if (upload.get("extra") != null) {
                    url[0] = new JSONObject(Uri.decode((String) upload.get("extra"))).getJSONArray("ads").getJSONObject(0).optString("destinationUrl");
                }
            }
            return url[0] != null;
        });
        assertEquals("https://example.com/app", url[0]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void viewIdLoggedUnderTheSecureTagIsMaskedInScreenshots() throws Exception {
        Activity activity = controller.visible().get();
        LinearLayout row = new LinearLayout(activity);
        View secret = new View(activity);
        secret.setId(4343);
        secret.setBackgroundColor(Color.BLUE);
        View beside = new View(activity);
        beside.setBackgroundColor(Color.GREEN);
        row.addView(secret, 60, 60);
        row.addView(beside, 60, 60);
        try (PrintStream log = new PrintStream(new FileOutputStream(LOG, true), true)) {
            ShadowLog.stream = log;
            Log.i("lanviza-secure-viewid", "4343");
            ShadowLog.stream = null;
        }
        activity.addContentView(row, new FrameLayout.LayoutParams(120, 60));

        // Frames go on until one shows the view beside it and none of the logged view.
        await(() -> {
            for (Map<String, Object> upload : server.received("screenshots")) {
                byte[] jpeg = (byte[]) upload.get("body");
                Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                if (ScreenshotTaskTest.count(frame, Color.GREEN) > 1000 && ScreenshotTaskTest.count(frame, Color.BLUE) == 0) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void shakeOpensTheFeedbackFormWhichSendsTextUnderTheSessionToken() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // The session's options (with the shake) hold from the next resume on.
        await(() -> Bootstrap.getInstance().session != null);
        controller.pause().resume();
        // Without a session (none yet, or its start failed) a shake opens nothing.
        KeyValue session = Bootstrap.getInstance().session;
        Bootstrap.getInstance().session = null;
        FeedbackShakeTest.shake(sensors, accelerometer, 0);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        Bootstrap.getInstance().session = session;
        FeedbackShakeTest.shake(sensors, accelerometer, 10_000_000_000L);
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        ActivityController<ProvideFeedbackActivity> form = Robolectric.buildActivity(ProvideFeedbackActivity.class, intent).setup();
        ViewGroup buttons = (ViewGroup) form.get().findViewById(1001);

        buttons.getChildAt(1).performClick();
        assertEquals("Can't send an empty message, please type something.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ((EditText) form.get().findViewById(1002)).setText("Shaken, not stirred");
        buttons.getChildAt(1).performClick();
        await(() -> server.received("feedback").size() == 1);
        Map<String, Object> feedback = server.received("feedback").get(0);
        assertEquals("Shaken, not stirred", feedback.get("text"));
        assertEquals(server.received("sessions").get(0).get("sessionToken"), feedback.get("sessionToken"));
        form.pause();

        ActivityController<ProvideFeedbackActivity> cancelled = Robolectric.buildActivity(ProvideFeedbackActivity.class, intent).setup();
        ((ViewGroup) cancelled.get().findViewById(1001)).getChildAt(0).performClick();
        assertTrue(cancelled.get().isFinishing());
        cancelled.pause();
    }

    /** An app whose package holds no session asset. */
    public static class NoAssetActivity extends Activity {
        @Override
        public AssetManager getAssets() {
            return Resources.getSystem().getAssets();
        }
    }

    @Test
    public void missingSessionAssetLeavesTheAppRunning() throws Exception {
        await(() -> Bootstrap.getInstance().session != null);
        InstrumentedSessions.end();
        ReflectionHelpers.setStaticField(Bootstrap.class, "instance", null);
        ReflectionHelpers.setStaticField(Bootstrap.class, "options", null);
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        try {
            ActivityController<NoAssetActivity> app = Robolectric.buildActivity(NoAssetActivity.class).create();
            Bootstrap.onActivityCreated(app.get());
            app.start().resume().pause();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Thread.sleep(1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals("[]", crashes.toString());
    }

    /**
     * Runs the foreground step and sends the app to the background, which flushes the event queue,
     * and back again until the server holds an event of the given type whose data has key = value;
     * returns all its events.
     */
    private List<JSONObject> eventsAfterBackground(int type, String key, String value, Callable<Void> foreground) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            foreground.call();
            controller.pause().stop();
            for (int i = 0; i < 20; i++) {
                List<JSONObject> events = queued();
                if (find(events, type, key, value, false) != null) {
                    return events;
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            controller.restart().resume();
        }
    }

    private List<JSONObject> queued() throws Exception {
        List<JSONObject> events = new ArrayList<JSONObject>();
        JSONArray batches = state().getJSONArray("events");
        for (int i = 0; i < batches.length(); i++) {
            JSONArray batch = new JSONObject(batches.getJSONObject(i).getString("body")).getJSONArray("events");
            for (int j = 0; j < batch.length(); j++) {
                events.add(batch.getJSONObject(j));
            }
        }
        return events;
    }

    private static JSONObject find(List<JSONObject> events, int type, String key, Object value) throws Exception {
        return find(events, type, key, value, true);
    }

    private static JSONObject find(List<JSONObject> events, int type, String key, Object value, boolean required) throws Exception {
        for (JSONObject event : events) {
            JSONObject data = event.optJSONObject("data");
            if (event.getInt("type") == type && data != null && String.valueOf(value).equals(data.optString(key))) {
                return data;
            }
        }
        assertTrue("no event " + type + " with " + key + "=" + value + " in " + events, !required);
        return null;
    }

    private static JSONObject findData(List<JSONObject> events, String source, String key, String value) throws Exception {
        for (JSONObject event : events) {
            JSONObject data = event.optJSONObject("data");
            if (event.getInt("type") == 22 && data != null && source.equals(data.optString("source"))
                    && value.equals(data.getJSONObject("data").optString(key))) {
                return data.getJSONObject("data");
            }
        }
        throw new AssertionError("no " + source + " event with " + key + "=" + value + " in " + events);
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
