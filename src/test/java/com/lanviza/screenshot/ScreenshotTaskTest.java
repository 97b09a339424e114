package com.lanviza.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.KeyValue;
import com.lanviza.LanviZa;
import com.lanviza.StringConstants;
import com.lanviza.api.ApiClient;
import com.lanviza.config.OptionsBuilder;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseCallback;
import com.lanviza.session.SessionInfo;
import com.lanviza.stubs.ReplacementServer;
import com.lanviza.upload.EventManager;
import com.lanviza.util.WindowCallbackWrapper;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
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

/** Job 10: the current activity is captured, masked, sent as a JPEG with its view tree; an unchanged frame is not sent again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotTaskTest {

    private ReplacementServer server;
    private String token;
    private EventManager events;

    @Before
    public void startServer() throws Exception {
        server = new ReplacementServer(0, Collections.<String>emptySet(), null, "").start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void maskedFrameArrivesWithItsViewTreeAndAnUnchangedFrameIsNotSentAgain() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        EditText password = new EditText(activity);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setText("secret");
        password.setTextColor(Color.RED);
        password.setTextSize(60);
        password.setBackground(null);
        password.setCursorVisible(false);
        EditText pin = new EditText(activity);
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setText("1234");
        pin.setTextColor(Color.MAGENTA);
        pin.setTextSize(60);
        TextView hidden = new TextView(activity);
        hidden.setId(4242);
        hidden.setText("private");
        hidden.setTextSize(60);
        hidden.setBackgroundColor(Color.BLUE);
        TextView label = new TextView(activity);
        label.setText("Hello");
        label.setTextSize(60);
        label.setTextColor(Color.GREEN);
        layout.addView(password);
        layout.addView(pin);
        layout.addView(hidden);
        layout.addView(label);
        activity.setContentView(layout);
        shadowOf(Looper.getMainLooper()).idle();
        LanviZa.hideView(hidden);

        int[] sent = new int[2];
        ScreenshotTask task = newTask(sent);

        task.run();
        await(() -> sent[0] == 1);
        assertEquals(1, sent[1]);
        Map<String, Object> shot = server.received("screenshots").get(0);
        assertEquals(token, shot.get("sessionToken"));
        assertEquals("1", shot.get("seq"));
        Bitmap frame = frame(0);
        assertEquals(0, count(frame, Color.RED));
        assertEquals(0, count(frame, Color.MAGENTA));
        assertEquals(0, count(frame, Color.BLUE));
        assertTrue(count(frame, Color.GREEN) > 0);

        // The task also put its recorder in front of the activity window: a touch becomes an event.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        events.flush();
        await(() -> event(23) != null && event(3) != null);
        String tree = event(23).getJSONObject("data").toString();
        assertEquals(1, event(23).getJSONObject("data").getInt("seq"));
        assertTrue(tree.contains("*****"));
        assertFalse(tree.contains("private"));
        assertEquals(20, event(3).getJSONObject("data").getInt("y"));

        // The same screen again: captured and compared, not sent.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(150);
            task.run();
        }
        Thread.sleep(500);
        assertEquals(1, server.received("screenshots").size());
        label.setText("Changed");
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> {
            task.run();
            return server.received("screenshots").size() == 2;
        });
        assertEquals("2", server.received("screenshots").get(1).get("seq"));
    }

    @Test
    public void aViewThatFailsToDrawLeavesTheScreenAsItWas() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        EditText password = new EditText(activity);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setTextColor(Color.RED);
        TextView hidden = new TextView(activity);
        hidden.setId(4343);
        boolean[] failing = new boolean[1];
        View broken = new View(activity) {
            @Override protected void onDraw(Canvas canvas) {
                if (failing[0]) {
                    throw new IllegalStateException("custom view failed to draw");
                }
            }
        };
        layout.addView(password);
        layout.addView(hidden);
        layout.addView(broken, new LinearLayout.LayoutParams(50, 50));
        activity.setContentView(layout);
        shadowOf(Looper.getMainLooper()).idle();
        ScreenshotTask.ignoreView(hidden);

        failing[0] = true;
        newTask(new int[2]).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.RED, password.getCurrentTextColor());
        assertEquals(1f, hidden.getAlpha(), 0f);
    }

    @Test
    public void whatTheNewFrameLeavesTransparentShowsNothingOfThePreviousFrame() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        View block = new View(activity);
        block.setBackgroundColor(Color.RED);
        TextView label = new TextView(activity);
        label.setText("Hello");
        label.setTextSize(60);
        label.setTextColor(Color.GREEN);
        layout.addView(block, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 200));
        layout.addView(label);
        activity.setContentView(layout);
        shadowOf(Looper.getMainLooper()).idle();
        int[] sent = new int[2];
        ScreenshotTask task = newTask(sent);

        task.run();
        await(() -> sent[0] == 1);
        assertTrue(count(frame(0), Color.RED) > 0);
        block.setBackgroundColor(Color.TRANSPARENT);
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> {
            task.run();
            return sent[0] == 2;
        });
        assertEquals(0, count(frame(1), Color.RED));
    }

    /** A task recording the current activity into a new session on the server; sent[0] counts the uploads, sent[1] is the last one's seq. */
    private ScreenshotTask newTask(int[] sent) throws Exception {
        token = startSession();
        events = new EventManager();
        events.setStorageDir(RuntimeEnvironment.getApplication().getFilesDir());
        events.setSender(new ApiClient(server.servicesUrl()));
        events.setTokenProvider(new KeyValue(token, server.servicesUrl()));
        KeyValue session = new KeyValue(token, server.servicesUrl());
        SessionInfo info = (SessionInfo) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{SessionInfo.class},
                (proxy, method, args) -> method.getName().equals("getSessionConfig") ? session : method.getName().equals("isSessionActive"));
        return new ScreenshotTask(events, new OptionsBuilder().build(new String[]{StringConstants.screenshotIntervalKey + "=0.1"}), info,
                new ScreenshotTask.ScreenshotListener() {
                    @Override public void onScreenshotSent(int seq) { sent[0]++; sent[1] = seq; }
                    @Override public void onScreenshotSkipped() { }
                });
    }

    /** The JPEG of the server's n-th screenshot. */
    private Bitmap frame(int n) {
        byte[] jpeg = (byte[]) server.received("screenshots").get(n).get("body");
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** The recorder put in front of an activity's window lets the activity go once it is destroyed. */
    @Test
    public void aDestroyedActivityIsNotKeptByTheRecorderInFrontOfItsWindow() throws Exception {
        WeakReference<Activity> destroyed = recordAndDestroy();
        for (int i = 0; i < 20 && destroyed.get() != null; i++) {
            System.gc();
            Thread.sleep(100);
        }
        assertNull(destroyed.get());
    }

    private static WeakReference<Activity> recordAndDestroy() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        WindowCallbackWrapper.install(new View[]{controller.get().getWindow().getDecorView()}, new EventManager(), new OptionsBuilder().build(new String[0]));
        return new WeakReference<Activity>(controller.pause().stop().destroy().get());
    }

    /** Pixels of the frame within JPEG's error of the color. */
    public static int count(Bitmap frame, int color) {
        int n = 0;
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                int p = frame.getPixel(x, y);
                if (Math.abs(Color.red(p) - Color.red(color)) < 60 && Math.abs(Color.green(p) - Color.green(color)) < 60
                        && Math.abs(Color.blue(p) - Color.blue(color)) < 60) {
                    n++;
                }
            }
        }
        return n;
    }

    private JSONObject event(int type) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + "/stub/state").openStream()) {
            JSONArray batches = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("events");
            for (int b = 0; b < batches.length(); b++) {
                JSONArray list = new JSONObject(batches.getJSONObject(b).getString("body")).getJSONArray("events");
                for (int e = 0; e < list.length(); e++) {
                    if (list.getJSONObject(e).getInt("type") == type) {
                        return list.getJSONObject(e);
                    }
                }
            }
        }
        return null;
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

    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
