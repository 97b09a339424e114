/*
 * Runs on its own thread and sends one crash as a single URL-encoded HTTP POST. The form holds the
 * project and build IDs, device data, a timestamp, the exception message and the stack trace. The
 * caller starts it and joins it, and run never throws, so a failed send cannot add a second
 * exception while the crash is being handled.
 */
package com.lanviza.crash;

import android.util.Log;

import com.lanviza.SessionConfig;
import com.lanviza.StringConstants;
import com.lanviza.api.ApiClient;
import com.lanviza.upload.BackgroundUploader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * This thread sends crash details to the server.
 */
public final class CrashSender extends Thread {
    private final SessionConfig project;
    private Thread worker;
    private final JSONObject deviceData;
    private final Throwable crashCause;
    private final ApiClient restClient;

    private CrashSender(Thread thread, Throwable t, SessionConfig project, JSONObject deviceData) {
        this(thread, t, project, deviceData, null);
    }

    /**
     * The thread argument is not kept; only the Throwable is reported.
     */
    public CrashSender(Thread thread, Throwable t, SessionConfig project, JSONObject deviceData, ApiClient restClient) {
        this.crashCause = t;
        this.project = project;
        this.deviceData = deviceData;
        this.restClient = restClient;
    }

    @Override
    public final void run() {
        try {
            final String crashUrl;

            // The endpoint comes from the first source that is present: the client's base URL,
            // then the project's server endpoint, then a fixed service URL. The crash method name
            // is added as a query parameter in each case.
            if (restClient != null) {
                crashUrl = restClient.baseUrl + "?method=" + StringConstants.crashMethod;
            } else if(project != null) {
                crashUrl = project.getServerEndpoint() + "?method=" + StringConstants.crashMethod;
            } else {
                crashUrl = "https://app.lanviza.com/services/?method=" + StringConstants.crashMethod;
            }

            Log.d("TESTFAIRYSDK", "Sending crash to " + crashUrl);

            final HttpClient client = new DefaultHttpClient();
            final HttpPost post = new HttpPost(crashUrl);
            final List params = new ArrayList(16);

            // The project, build and tester IDs are only sent when a session config exists.
            // testerId is read from a static on SessionConfig, not from this project.
            if (project != null) {
                params.add(new BasicNameValuePair("projectId", String.valueOf(project.getProjectId())));
                params.add(new BasicNameValuePair("buildId", String.valueOf(project.getBuildId())));
                params.add(new BasicNameValuePair("testerId", String.valueOf(SessionConfig.getTesterId())));
            }

            // A null or empty device-data object adds no field at all.
            if (deviceData != null && deviceData.length() > 0) {
                params.add(new BasicNameValuePair("deviceData", deviceData.toString()));
            }

            // Sent in whole seconds, with the remainder dropped; 1234567 ms becomes 1234.
            final long crashTime = System.currentTimeMillis() / 1000;
            params.add(new BasicNameValuePair("timestamp", String.valueOf(crashTime)));
            params.add(new BasicNameValuePair(StringConstants.sdkVersionParam, "20160501-6688cdf"));

            // crash cause
            params.add(new BasicNameValuePair("message", crashCause.getMessage()));
            params.add(new BasicNameValuePair("stackTrace", BackgroundUploader.stackTraceOf(crashCause)));

            post.setEntity(new UrlEncodedFormEntity(params));

            // The response is not read, and any exception from building or running the request
            // goes to the catch below.
            client.execute(post);
        } catch (final Exception e) {
            Log.v("TESTFAIRYSDK", "Exception within a crash, how unfortunate", e);
            // don't throw error to system, just ignore all together
        }
    }
}
