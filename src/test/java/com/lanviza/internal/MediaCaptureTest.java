package com.lanviza.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Looper;

import com.lanviza.example.ExampleActivity;
import com.lanviza.stubs.ReplacementServer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 22 and 23: what the app records through its instrumented AudioRecord, and the front-camera
 * overlay's frames, arrive at the replacement server during a session (the asset points at 47913).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaCaptureTest {

    private ReplacementServer server;

    @After
    public void stopServer() {
        InstrumentedSessions.end();
        server.stop();
    }

    @Test
    public void appAudioArrivesAsQuarterRateWav() throws Exception {
        InstrAudioRecord record = startMonoRecordingInMicSession();
        record.read(new short[800], 0, 800);
        record.stop();

        Map<String, Object> upload = awaitUpload("audio", "recordedSampleRate", "44100");
        assertEquals("11025", upload.get("sampleRate"));
        ByteBuffer wav = ByteBuffer.wrap((byte[]) ((Map<?, ?>) upload.get("samples")).get("bytes")).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav.array(), 0, 4) );
        assertEquals(wav.limit() - 8, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8));
        assertEquals(11025, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals(400, wav.getInt(40));
        assertEquals(400 + 44, wav.limit());
        assertEquals(4 * 199 * 10, wav.getShort(44 + 2 * 199));
    }

    @Test
    public void eachAudioChunkIsStampedWithItsOwnStart() throws Exception {
        InstrAudioRecord record = startMonoRecordingInMicSession();
        // The first 64 KiB chunk (after quarter-rate conversion) is read in two halves 1.5 s apart
        record.read(new short[65536], 0, 65536);
        Thread.sleep(1500);
        record.read(new short[65536], 0, 65536);
        record.read(new short[800], 0, 800);
        record.stop();

        List<Map<String, Object>> chunks = new ArrayList<>();
        await(() -> {
            chunks.clear();
            for (Map<String, Object> upload : server.received("audio")) {
                if ("44100".equals(upload.get("recordedSampleRate"))) {
                    chunks.add(upload);
                }
            }
            return chunks.size() == 2;
        });
        chunks.sort(Comparator.comparing(upload -> Integer.valueOf((String) upload.get("seq"))));
        float gap = Float.parseFloat((String) chunks.get(1).get("timestamp")) - Float.parseFloat((String) chunks.get(0).get("timestamp"));
        assertTrue("second chunk starts " + gap + " s after the first", gap >= 1.4f);
    }

    @Test
    public void frontCameraFramesAreTurnedUprightAndUploaded() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        startSession("video-front-camera");
        await(() -> ReflectionHelpers.getField(Bootstrap.getInstance(), "frontCamera") != null);
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(Bootstrap.getInstance(), "frontCamera"), "camera");

        // A 320x240 NV21 frame, its left half white and its right half black
        byte[] frame = new byte[320 * 240 * 3];
        for (int y = 0; y < 240; y++) {
            Arrays.fill(frame, y * 320, y * 320 + 160, (byte) 235);
        }
        Arrays.fill(frame, 320 * 240, frame.length, (byte) 128);
        shadowOf(camera).invokePreviewCallback(frame);

        byte[] jpeg = (byte[]) awaitUpload("screenshots", "type", "1").get("body");
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(240, bitmap.getWidth());
        assertEquals(320, bitmap.getHeight());
        assertTrue(Color.red(bitmap.getPixel(120, 300)) > 200);
        assertTrue(Color.red(bitmap.getPixel(120, 20)) < 50);
    }

    private InstrAudioRecord startMonoRecordingInMicSession() throws Exception {
        startSession("mic");
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (i * 10);
                }
                return size;
            }
        });
        InstrAudioRecord record = new InstrAudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 4096);
        record.startRecording();
        return record;
    }

    private void startSession(String options) throws Exception {
        InstrumentedSessions.end();
        ReflectionHelpers.setStaticField(Bootstrap.class, "instance", null);
        server = new ReplacementServer(47913, Collections.<String>emptySet(), null, options).start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        app.getSharedPreferences("lanviza.preferences", 0).edit().putInt("buildId", 3).putString("options", options).commit();
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).create();
        Bootstrap.onActivityCreated(controller.get());
        controller.start().resume();
        await(() -> Bootstrap.getInstance().getSession() != null);
    }

    private Map<String, Object> awaitUpload(String kind, String key, String value) throws Exception {
        Map<String, Object>[] found = new Map[1];
        await(() -> {
            for (Map<String, Object> upload : server.received(kind)) {
                found[0] = value.equals(upload.get(key)) ? upload : found[0];
            }
            return found[0] != null;
        });
        return found[0];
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
