package com.lanviza.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.lanviza.example.ExampleActivity;
import com.lanviza.stubs.ReplacementServer;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 21: frames that an instrumented app draws through the GL/EGL and SurfaceView hooks during a
 * session arrive in screenshots at the replacement server, and the frame rate is reported.
 * No GPU here: the device's GL10 is a stand-in that returns known pixels, and the app's
 * SurfaceHolder draws into a bitmap. (EGL10 cannot load under Robolectric: its static
 * initializer needs the native EGL library, so the EGL swap hook is not run here.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlSurfaceCaptureTest {

    private ReplacementServer server;

    @After
    public void stopServer() {
        InstrumentedSessions.end();
        server.stop();
    }

    @Test
    public void glAndSurfaceFramesArriveInScreenshotsWithTheFps() throws Exception {
        String options = "video,screenshot-interval=0.1";
        ReflectionHelpers.setStaticField(Bootstrap.class, "instance", null);
        server = new ReplacementServer(47913, Collections.<String>emptySet(), null, options).start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        RuntimeEnvironment.getApplication().getSharedPreferences("lanviza.preferences", 0).edit().putInt("buildId", 3).putString("options", options).commit();
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).create();
        Activity activity = controller.get();
        Bootstrap.onActivityCreated(activity);
        controller.start().resume().visible();
        await(() -> Bootstrap.getInstance().getSession() != null);

        // A SurfaceView as instrumented: its onDraw and surfaceCreated call the hooks
        SurfaceView surfaceView = new SurfaceView(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                Bootstrap.onSurfaceViewOnDraw(this, canvas);
            }
        };
        activity.addContentView(surfaceView, new FrameLayout.LayoutParams(40, 40));
        Bitmap screen = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        SurfaceHolder device = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(screen) : null);
        SurfaceHolder holder = Bootstrap.onSurfaceViewCreated(surfaceView, device);
        Canvas canvas = holder.lockCanvas();
        canvas.drawColor(Color.GREEN);
        holder.unlockCanvasAndPost(canvas);
        assertEquals(Color.GREEN, screen.getPixel(20, 20));

        // GL: a 16x8 surface, bottom rows (read first) blue, top rows red, as RGBA bytes
        GL10 gl = (GL10) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{GL10.class}, (proxy, method, args) -> {
            if (method.getName().equals("glReadPixels")) {
                IntBuffer out = (IntBuffer) args[6];
                for (int i = 0; i < 16 * 8; i++) {
                    out.put(i, i < 16 * 4 ? 0xffff0000 : 0xff0000ff);
                }
            }
            return null;
        });
        Bootstrap.onGlSurfaceChanged(gl, 16, 8);

        int[] at = new int[2];
        surfaceView.getLocationInWindow(at);
        Bitmap[] shots = new Bitmap[2];
        await(() -> {
            Bootstrap.onGlSurfaceDraw(null, gl);
            for (Map<String, Object> upload : server.received("screenshots")) {
                byte[] jpeg = (byte[]) upload.get("body");
                Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                if (shot.getWidth() == 16) {
                    shots[0] = shot;
                } else if (near(shot.getPixel(at[0] + 20, at[1] + 20), Color.GREEN)) {
                    shots[1] = shot;
                }
            }
            return shots[0] != null && shots[1] != null;
        });
        assertEquals(8, shots[0].getHeight());
        assertTrue(near(shots[0].getPixel(8, 1), Color.RED));
        assertTrue(near(shots[0].getPixel(8, 6), Color.BLUE));

        await(() -> {
            Bootstrap.getInstance().eventQueue.flush();
            for (Map<String, Object> batch : server.received("events")) {
                JSONArray events = new JSONObject((String) batch.get("body")).getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    if (event.getInt("type") == 11 && event.getJSONObject("data").getInt("fps") > 0) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    private static boolean near(int pixel, int color) {
        return Math.abs(Color.red(pixel) - Color.red(color)) < 40 && Math.abs(Color.green(pixel) - Color.green(color)) < 40
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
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
