package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.example.ExampleActivity;
import com.lanviza.stubs.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

/** Job 15 through LanviZa: a shake during a session asks for feedback, and Yes opens the form. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackShakeTest {

    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        ApiSessions.reset();
        server = ApiSessions.startServer(StringConstants.shakeKey);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        ApiSessions.reset();
    }

    @Test
    public void shakeDuringSessionShowsPromptAndYesOpensTheForm() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Activity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();

        ApiSessions.begin(server);

        shake(sensors, accelerometer, 0);

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertEquals(StringConstants.FEEDBACK_DIALOG_TITLE, shadowOf(prompt).getTitle().toString());

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent form = shadowOf(host).getNextStartedActivity();
        assertEquals(ProvideFeedbackActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(server.servicesUrl(), form.getStringExtra(StringConstants.EXTRA_SERVER_ENDPOINT));
        assertNotNull(form.getStringExtra(StringConstants.EXTRA_SESSION_TOKEN));
        assertNotNull(form.getSerializableExtra(StringConstants.extraFeedbackOptions));

        // with the feedback options cleared, the form opens with the defaults
        LanviZa.setFeedbackOptions(null);
        shake(sensors, accelerometer, 10_000_000_000L);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(host).getNextStartedActivity().getSerializableExtra(StringConstants.extraFeedbackOptions));
    }

    /** Half a second of strong readings, 50 ms apart, from the given sensor time (ns): a shake. */
    public static void shake(SensorManager sensors, Sensor accelerometer, long from) {
        for (int i = 0; i <= 10; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {20f, 15f, 10f})
                    .setTimestamp(from + i * 50_000_000L).build());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
