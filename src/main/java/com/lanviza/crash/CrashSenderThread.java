/*
 * Runs once on its own thread to post an uncaught exception as a URL-encoded form to the server's
 * crash method, using the Apache HTTP client. Project, build and tester ids are sent only when a
 * SessionConfig was given, and device data only when it has entries. The response is not read, and
 * any failure is only logged.
 */
package com.lanviza.crash;

import android.util.Log;

import com.lanviza.ResourceStrings;
import com.lanviza.SessionConfig;
import com.lanviza.api.ApiClient;
import com.lanviza.screenshot.WillNotDrawRestorer;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Sends an uncaught exception to server
 */
public final class CrashSenderThread extends Thread {

    private Thread thread;

    private final Throwable throwable;

    private final SessionConfig session;
    private final JSONObject deviceData;
    private final ApiClient uploader;

    private CrashSenderThread(Thread thread, Throwable throwable, SessionConfig session, JSONObject deviceData) {
        this(thread, throwable, session, deviceData, null);
    }

    public CrashSenderThread(Thread thread, Throwable throwable, SessionConfig session, JSONObject deviceData, ApiClient uploader) {
        this.throwable = throwable;
        this.session = session;
        this.deviceData = deviceData;
        this.uploader = uploader;
    }

    @Override
    public final void run() {
        try {
            // Endpoint precedence: the uploader's baseUrl first, then the session's server
            // endpoint, then this built-in default.
            String endpoint = "https://app.crashsdk.example/services/?method=" + ResourceStrings.CRASH_METHOD;
            if (uploader == null) {
                if (session != null) {
                    endpoint = session.getServerEndpoint() + "?method=" + ResourceStrings.CRASH_METHOD;
                }
            } else {
                endpoint = uploader.baseUrl + "?method=" + ResourceStrings.CRASH_METHOD;
            }

            Log.d("TESTFAIRYSDK", "Sending crash to " + endpoint);
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost post = new HttpPost(endpoint);

            List<NameValuePair> values = new ArrayList<NameValuePair>(16);

            // Without a session, the form carries no project, build or tester ids.
            if (null != session) {
                values.add(new BasicNameValuePair("projectId", String.valueOf(session.getProjectId())));
                values.add(new BasicNameValuePair("buildId", String.valueOf(session.getBuildId())));
                values.add(new BasicNameValuePair("testerId", String.valueOf(SessionConfig.getTesterId())));
            }

            // An empty device data object is left out rather than sent as empty JSON.
            if (null != deviceData && deviceData.length() > 0) {
                values.add(new BasicNameValuePair("deviceData", deviceData.toString()));
            }

            long timestamp = System.currentTimeMillis() / 1000L;
            values.add(new BasicNameValuePair("timestamp", String.valueOf(timestamp)));
            values.add(new BasicNameValuePair("agentVersion", "20160307-2da0b59c"));
            // getMessage may be null, and the full trace goes in stackTrace.
            values.add(new BasicNameValuePair("message", throwable.getMessage()));
            values.add(new BasicNameValuePair("stackTrace", WillNotDrawRestorer.throwableToString(throwable)));

            post.setEntity(new UrlEncodedFormEntity(values));
            // Executes synchronously on this thread, so a caller joining the thread waits for the
            // request, and the response is discarded.
            httpClient.execute(post);
        } catch (Exception e) {
            // Every exception is caught, so a failed send ends this thread quietly and never
            // throws back into the crash handler that joined it.
            Log.v("TESTFAIRYSDK", "Exception within a crash, how unfortunate", e);
        }
    }
}
