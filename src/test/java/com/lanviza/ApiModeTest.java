package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;

import com.lanviza.example.ExampleActivity;
import com.lanviza.stubs.ReplacementServer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Jobs 1 to 7, 9, 24 and 25 through the LanviZa facade, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ApiModeTest {

    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        ApiSessions.reset();
        server = ApiSessions.startServer("cpu,gps");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        ApiSessions.reset();
    }

    @Test
    public void beginStartsSessionWithDeviceDataAndReturnsItsUrl() throws Exception {
        assertEquals("1.2.4", LanviZa.getVersion());
        LanviZaSdk sdk = ApiSessions.begin(server);

        JSONObject session = ApiSessions.state(server).getJSONArray("sessions").getJSONObject(0);
        assertEquals("APP-TOKEN", session.getString("appToken"));
        assertFalse(new JSONObject(session.getString("deviceData")).getString("deviceModel").isEmpty());
        assertEquals(server.baseUrl() + "/sessions/" + session.getString("sessionToken"), LanviZa.getSessionUrl());
        // the collectors run: the CPU collector's events reach the session
        assertFalse(ApiSessions.events(server, sdk, 4).isEmpty());
        // the session reply is not written to the device log
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(LanviZa.getSessionUrl())));
    }

    @Test
    public void sessionReplyWithoutOptionsStillStartsTheCollectors() throws Exception {
        server.stop();
        server = ApiSessions.startServer(null);
        LanviZaSdk sdk = ApiSessions.begin(server);
        // the heap collector runs whatever the options
        assertFalse(ApiSessions.events(server, sdk, 14).isEmpty());
    }

    @Test
    public void beginWithoutInternetPermissionStartsNothing() throws Exception {
        LanviZa.setServerEndpoint(server.servicesUrl());
        LanviZa.begin(RuntimeEnvironment.getApplication(), "APP-TOKEN");
        LanviZa.addCheckpoint("ignored");
        Thread.sleep(500);
        ApiSessions.idle();

        assertEquals(0, ApiSessions.state(server).getJSONArray("sessions").length());
        assertNull(LanviZa.getSessionUrl());
    }

    @Test
    public void checkpointAndScreenNameBecomeEvents() throws Exception {
        LanviZaSdk sdk = ApiSessions.begin(server);
        LanviZa.addCheckpoint("PaymentDone");
        LanviZa.setScreenName("Checkout");
        org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup();

        assertEquals("PaymentDone", ApiSessions.events(server, sdk, 25).get(0).getJSONObject("data").getString("name"));
        assertEquals("android.app.Activity", ApiSessions.events(server, sdk, 18).get(0).getJSONObject("data").getString("name"));
    }

    @Test
    public void buildInfoRequestedByTheServerArrivesWithActivitiesAndPermissions() throws Exception {
        ApiSessions.begin(server);

        JSONObject info = ApiSessions.received(server, "buildInfo").getJSONObject(0);
        assertEquals(ApiSessions.state(server).getJSONArray("sessions").getJSONObject(0).getString("sessionToken"), info.getString("sessionToken"));
        assertTrue(info.getString("activities").contains(ExampleActivity.class.getName()));
        assertTrue(info.getString("permissions").contains(Manifest.permission.INTERNET));
        assertTrue(info.getJSONObject("icon").getInt("size") > 0);
    }

    @Test
    public void buildInfoCarriesAnAdaptiveIcon() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.icon = android.R.drawable.sym_def_app_icon;
        ApiSessions.begin(server);

        assertTrue(ApiSessions.received(server, "buildInfo").getJSONObject(0).getJSONObject("icon").getInt("size") > 0);
    }

    @Test
    public void sessionLengthEndsRecordingAndTheNextBeginReportsTheEnd() throws Exception {
        server.stop();
        server = ApiSessions.startServer(StringConstants.sessionLengthKey + "=2");
        LanviZaSdk sdk = ApiSessions.begin(server);
        String first = ApiSessions.state(server).getJSONArray("sessions").getJSONObject(0).getString("sessionToken");

        // the end event (16, type 2) after two seconds; a checkpoint after it stays away
        long deadline = System.currentTimeMillis() + 20000;
        while (!ApiSessions.events(server, sdk, 16).toString().contains("\"data\":{\"type\":2}")) {
            assertTrue("no session end", System.currentTimeMillis() < deadline);
            Thread.sleep(200);
        }
        LanviZa.addCheckpoint("AfterTheLimit");
        sdk.eventQueue.flush();
        Thread.sleep(1000);
        ApiSessions.idle();
        assertFalse(ApiSessions.state(server).toString().contains("AfterTheLimit"));

        // the next process's begin reports the first session's end under its token
        ApiSessions.reset();
        ApiSessions.begin(server);
        assertEquals(first, ApiSessions.received(server, "pings").getJSONObject(0).getString("sessionToken"));
        assertTrue(ApiSessions.state(server).getJSONArray("sessions").getJSONObject(0).has("endTime"));
    }

    @Test
    public void identifySendsUserDataWithTraits() throws Exception {
        Map traits = new HashMap();
        traits.put(LanviZa.IDENTITY_TRAIT_EMAIL_ADDRESS, "ann@example.com");
        traits.put(LanviZa.IDENTITY_TRAIT_AGE, 1.5d);
        LanviZa.identify("user-7", traits);
        ApiSessions.begin(server);

        JSONObject data = new JSONObject(ApiSessions.received(server, "userData").getJSONObject(0).getString("data"));
        assertEquals("user-7", data.getString("correlationId"));
        assertEquals("ann@example.com", data.getString("email"));
        // only String and Integer traits are sent
        assertFalse(data.has("age"));
    }

    @Test
    public void pauseStopsCollectorsAndResumeRestartsThem() throws Exception {
        LanviZaSdk sdk = ApiSessions.begin(server);
        ApiSessions.events(server, sdk, 4);
        LanviZa.pause();
        ApiSessions.events(server, sdk, 4);
        Thread.sleep(1500);
        int before = ApiSessions.events(server, sdk, 4).size();
        Thread.sleep(2500);
        assertEquals(before, ApiSessions.events(server, sdk, 4).size());

        LanviZa.resume();
        long deadline = System.currentTimeMillis() + 10000;
        while (ApiSessions.events(server, sdk, 4).size() == before && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertTrue(ApiSessions.events(server, sdk, 4).size() > before);
    }

    @Test
    public void locationUpdateBecomesLocationEvent() throws Exception {
        LanviZaSdk sdk = ApiSessions.begin(server);
        Location location = new Location("gps");
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        LanviZa.updateLocation(location);

        JSONObject data = ApiSessions.events(server, sdk, 12).get(0).getJSONObject("data");
        assertEquals(52.5, data.getDouble("lat"), 0.0001);
    }

    @Test
    public void userFeedbackArrivesWithItsText() throws Exception {
        ApiSessions.begin(server);
        LanviZa.sendUserFeedback("The button is too small");

        JSONArray feedback = ApiSessions.received(server, "feedback");
        assertEquals("The button is too small", feedback.getJSONObject(0).getString("text"));
    }
}
