package com.lanviza.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanviza.FeedbackContent;
import com.lanviza.FeedbackOptions;
import com.lanviza.StringConstants;
import com.lanviza.stubs.ReplacementServer;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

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
import org.robolectric.shadows.ShadowDialog;

/** The feedback form as FeedbackController opens it, posting to the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ProvideFeedbackActivityTest {

    private ReplacementServer server;
    private ActivityController<ProvideFeedbackActivity> opened;
    private final List<String> outcomes = new ArrayList<String>();
    private FeedbackContent reported;

    private final FeedbackOptions.Callback callback = new FeedbackOptions.Callback() {
        public void onFeedbackSent(FeedbackContent content) { reported = content; outcomes.add("sent"); }
        public void onFeedbackCancelled() { outcomes.add("cancelled"); }
        public void onFeedbackFailed(int code, FeedbackContent content) { reported = content; outcomes.add("failed " + code); }
    };

    @Before
    public void startServer() throws Exception {
        server = new ReplacementServer(0, Collections.<String>emptySet(), null, ReplacementServer.defaultOptions()).start();
    }

    @After
    public void stopServer() {
        // A resumed form keeps the shake prompt away (ProvideFeedbackActivity.resumed) in later tests.
        if (opened != null) {
            opened.pause();
        }
        server.stop();
    }

    private ProvideFeedbackActivity open(FeedbackOptions.Builder options, String endpoint) {
        FeedbackOptions built = options.setCallback(callback).build();
        ProvideFeedbackActivity.setCallback(built.getCallback());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProvideFeedbackActivity.class)
                .putExtra(StringConstants.extraFeedbackOptions, built)
                .putExtra(StringConstants.extraSessionTime, 12.5f)
                .putExtra(StringConstants.EXTRA_SESSION_TOKEN, "session-1")
                .putExtra(StringConstants.EXTRA_SERVER_ENDPOINT, endpoint);
        opened = Robolectric.buildActivity(ProvideFeedbackActivity.class, intent).setup();
        return opened.get();
    }

    private void send(ProvideFeedbackActivity form, String text, String email) throws Exception {
        ((EditText) form.findViewById(1002)).setText(text);
        ((EditText) form.findViewById(1003)).setText(email);
        ((ViewGroup) form.findViewById(1001)).getChildAt(1).performClick();
        long deadline = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (outcomes.isEmpty() && System.currentTimeMillis() < deadline);
    }

    private JSONArray feedbackOnServer() throws Exception {
        try (InputStream in = new URL(server.baseUrl() + "/stub/state").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("feedback");
        }
    }

    @Test
    public void sendingTextAndEmailPostsFeedbackAndReportsSent() throws Exception {
        ProvideFeedbackActivity form = open(new FeedbackOptions.Builder(), server.servicesUrl());
        Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        send(form, "The list does not scroll", "tester@example.com");
        Set<Thread> sending = Thread.getAllStackTraces().keySet();

        assertEquals(Collections.singletonList("sent"), outcomes);
        assertEquals("The list does not scroll", reported.getText());
        JSONObject feedback = feedbackOnServer().getJSONObject(0);
        assertEquals("The list does not scroll", feedback.getString("text"));
        assertEquals("tester@example.com", feedback.getString("reporterEmail"));
        assertEquals("session-1", feedback.getString("sessionToken"));
        assertEquals("12.5", feedback.getString("timestamp"));

        // the form closes a moment after "Sent", and the timer that closes it ends
        long deadline = System.currentTimeMillis() + 10000;
        while (!form.isFinishing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(form.isFinishing());
        for (Thread thread : sending) {
            if (!earlier.contains(thread) && thread.getName().startsWith("Timer-")) {
                thread.join(5000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    @Test
    public void requiredEmailRefusesAnInvalidAddress() throws Exception {
        ProvideFeedbackActivity form = open(new FeedbackOptions.Builder().setEmailMandatory(true), server.servicesUrl());
        ((EditText) form.findViewById(1002)).setText("Crash on save");
        ((EditText) form.findViewById(1003)).setText("not an address");
        ((ViewGroup) form.findViewById(1001)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid email address, try again.", shadowOf(alert).getTitle().toString());
        assertTrue(outcomes.isEmpty());
        assertEquals(0, feedbackOnServer().length());
    }

    @Test
    public void cancellingReportsCancelled() {
        ProvideFeedbackActivity form = open(new FeedbackOptions.Builder(), server.servicesUrl());
        ((ViewGroup) form.findViewById(1001)).getChildAt(0).performClick();

        assertEquals(Collections.singletonList("cancelled"), outcomes);
        assertTrue(form.isFinishing());
    }

    @Test
    public void cancellingWhileSendingReportsOnlyCancelled() throws Exception {
        try (ServerSocket slow = new ServerSocket(0)) {
            ProvideFeedbackActivity form = open(new FeedbackOptions.Builder(), "http://127.0.0.1:" + slow.getLocalPort() + "/services/");
            ((EditText) form.findViewById(1002)).setText("Wrong total");
            ((ViewGroup) form.findViewById(1001)).getChildAt(1).performClick();
            // the back key on the sending dialog, before any reply
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Collections.singletonList("cancelled"), outcomes);
            // then the request ends without a reply
            slow.accept().close();
        }
        long settled = System.currentTimeMillis() + 2000;
        while (outcomes.size() == 1 && System.currentTimeMillis() < settled) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals(Collections.singletonList("cancelled"), outcomes);
    }

    @Test
    public void failedPostReportsFailed() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        send(open(new FeedbackOptions.Builder(), "http://127.0.0.1:" + closedPort + "/services/"), "Slow start", "");

        assertEquals(Collections.singletonList("failed 1"), outcomes);
        assertEquals("Slow start", reported.getText());
    }
}
