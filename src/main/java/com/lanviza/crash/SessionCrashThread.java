package com.lanviza.crash;

import android.util.Log;

import com.lanviza.NameValue;
import com.lanviza.SessionConfig;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseCallback;
import com.lanviza.screenshot.ScreenshotSink;
import com.lanviza.screenshot.WillNotDrawRestorer;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves a crash for the current session to storageDir, then posts it as a checkpoint keyed by the
 * session name.
 */
public final class SessionCrashThread extends Thread {

    private Thread thread;

    private final Throwable throwable;
    private final String storageDir;
    private final NameValue sessionInfo;

    private final SessionConfig session;
    private final com.lanviza.api.ApiClient uploader;

    private SessionCrashThread(Thread thread, Throwable throwable, String storageDir, SessionConfig session, NameValue sessionInfo) {
        this(thread, throwable, storageDir, session, sessionInfo, null);
    }

    public SessionCrashThread(Thread thread, Throwable throwable, String storageDir, SessionConfig session, NameValue sessionInfo, com.lanviza.api.ApiClient uploader) {
        this.throwable = throwable;
        this.storageDir = storageDir;
        this.session = session;
        this.sessionInfo = sessionInfo;
        this.uploader = uploader;
    }

    private File saveCrashToFile(String sessionToken, JSONObject data) throws JSONException {
        if (null == storageDir) {
            return null;
        }

        // The session name goes in the file name as the token. The lanviza-stacktrace prefix
        // lets sendStoredCrashes find the file later.
        File stackTraceFile = new File(storageDir + "/lanviza-stacktrace" + "." + sessionInfo.getName() + "." + System.currentTimeMillis());
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("sessionToken", sessionToken);
        jsonObject.put("data", data);
        String data2 = jsonObject.toString();
        ScreenshotSink.tryWriteFile(stackTraceFile, data2.getBytes());
        Log.i("TESTFAIRYSDK", "Saved stack trace to " + stackTraceFile.getAbsolutePath());
        return stackTraceFile;
    }

    /**
     * Receives the result of the checkpoint upload started in run().
     */
    private CrashResponseCallback callback = new CrashResponseCallback(this);

    @Override
    public final void run() {
        try {
            String stackTrace = WillNotDrawRestorer.throwableToString(throwable);
            String cause = WillNotDrawRestorer.firstLine(stackTrace);

            JSONObject data = new JSONObject();
            data.put("timestamp", System.currentTimeMillis() / 1000L);
            data.put("message", cause);
            data.put("stackTrace", stackTrace);

            // Saved before sending, so the trace is still on disk for sendStoredCrashes if the
            // send fails; the callback deletes it once the send succeeds.
            callback.file = saveCrashToFile(sessionInfo.getName(), data);

            Log.i("TESTFAIRYSDK", "Sending crash " + data.toString());
            RequestParams params = new RequestParams();
            params.put("sessionToken", sessionInfo.getName());
            params.put("data", data.toString());
            // With no uploader, the endpoint comes from the session config, so that config must be
            // non-null here.
            if (uploader == null) {
                com.lanviza.api.ApiClient apiClient = new com.lanviza.api.ApiClient(session.getServerEndpoint());
                apiClient.sendCheckpoint(params, callback);
            } else {
                uploader.sendCheckpoint(params, callback);
            }
            // The request runs on another thread: this thread ends only when it has, so that a
            // join on this thread waits for the report to be sent.
            callback.await();

        } catch (JSONException e) {
            Log.e("TESTFAIRYSDK", "Ouch! JSON Exception", e);
        } catch (InterruptedException e) {
            Log.v("LanviZa", "Interrupted while sending a crash", e);
        }
    }
}
