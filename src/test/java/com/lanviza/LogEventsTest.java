package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.lanviza.stubs.ReplacementServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/** Job 13: during a session the app's log lines reach the server as log events, except those the filter rejects. */
@RunWith(RobolectricTestRunner.class)
public class LogEventsTest {

    private ReplacementServer server;
    private File log;

    @Before
    public void setUp() throws Exception {
        ApiSessions.reset();
        server = ApiSessions.startServer(StringConstants.logcatKey);
        // The app runs in this process; stubs/logcat (on the tests' PATH) prints what it logs to this file.
        int pid = (int) ProcessHandle.current().pid();
        ShadowProcess.setPid(pid);
        log = new File("/tmp/lanviza-log-" + pid + ".txt");
        ShadowLog.stream = new PrintStream(new FileOutputStream(log), true);
    }

    @After
    public void tearDown() throws Exception {
        ShadowLog.stream = null;
        log.delete();
        server.stop();
        ApiSessions.reset();
    }

    @Test
    public void appLogLinesArriveAsLogEventsExceptFilteredOnes() throws Exception {
        LanviZa.setLogEventFilter((level, tag, text) -> !tag.equals("Secret"));
        LanviZaSdk sdk = ApiSessions.begin(server);
        Log.w("Secret", "kept from the server");
        Log.i("Checkout", "order placed");

        List<String> lines = new ArrayList<String>();
        long deadline = System.currentTimeMillis() + 20000;
        while (!lines.contains("I/Checkout: order placed") && System.currentTimeMillis() < deadline) {
            lines.clear();
            for (JSONObject event : ApiSessions.events(server, sdk, 1)) {
                JSONObject data = event.getJSONObject("data");
                lines.add(data.getString("level") + "/" + data.getString("tag") + ": " + data.getString("text"));
            }
        }
        assertTrue(lines.contains("I/Checkout: order placed"));
        assertEquals(0, lines.stream().filter(line -> line.contains("Secret")).count());
    }
}
