/*
 * Uploads event files left on disk from earlier runs, one file per run on a dedicated handler
 * thread. The constructor lists lanviza-events files oldest first into pendingFiles, and each
 * UploadTask run takes the head file and passes it to uploadFile. A file with an anonymous token
 * first starts a server session, and StartSessionCallback renames that token's files to the
 * returned token. A file whose token has no known endpoint resumes a session, and
 * ResumeSessionCallback records the endpoint in tokenEndpoints. A file with an endpoint is sent,
 * and FileUploadCallback deletes it and posts the next run; on failure, FileUploadCallback and
 * ResumeSessionCallback put the file back at the head under lock.
 */
package com.lanviza.core;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.SessionConfig;
import com.lanviza.util.FileUtils;
import com.lanviza.http.RequestParams;
import com.lanviza.api.ApiClient;
import com.lanviza.network.NetworkUtils;
import com.lanviza.session.SessionInfo;
import com.lanviza.util.PrefixFileFilter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONObject;

public class BackgroundUploader {
    private static final String EVENTS_FILE_PREFIX = "lanviza-events";
    /**
     * Held by UploadTask, uploadAnonymousFile and the callbacks while they add or remove
     * pendingFiles entries.
     */
    final Object lock = new Object();
    /**
     * Total size found on disk at load, reduced by files deleted after a code 101 rejection;
     * sentBytes grows as the server accepts files.
     */
    long pendingBytes = 0;
    long sentBytes = 0;
    Handler handler;
    JSONObject metadata;
    /**
     * Maps a session token to the endpoint address from a resume response; sendFile sends directly
     * only for tokens present here.
     */
    HashMap tokenEndpoints = new HashMap();
    SessionInfo sdkContext;
    /**
     * Queue of event files, oldest first; index 0 is the next file UploadTask takes.
     */
    Vector pendingFiles = new Vector();
    boolean uploadPaused = false;
    /**
     * The single runnable posted by scheduleUpload and the callbacks, so every upload step runs on
     * the handler thread.
     */
    Runnable uploadTask = new UploadTask(this);
    private File persistentPath;
    private Comparator fileAgeComparator = new FileAgeComparator(this);

    /**
     * Loads the event files waiting on disk and starts the upload thread.
     *
     * @param context   Android application context
     */
    public BackgroundUploader(Context context, SessionInfo sdkContext) {
        metadata = sdkContext.getDeviceData();
        this.sdkContext = sdkContext;

        persistentPath = context.getFilesDir();

        Log.d("TESTFAIRYSDK", "BackgroundUploader: persistentPath=" + persistentPath);

        // Without an internal files directory the constructor returns before loading files or
        // creating the handler thread.
        if (persistentPath == null) {
            return;
        }

        loadPendingFiles();

        HandlerThread thread = new HandlerThread("lanviza-background-uploader", 1);
        thread.start();

        handler = new Handler(thread.getLooper());
    }

    public final int getPendingFileCount() {
        return pendingFiles.size();
    }

    private long getSentBytes() {
        return sentBytes;
    }

    private long getPendingBytes() {
        return pendingBytes;
    }

    public final void scheduleUpload() {
        // The first run waits 2000 ms; later runs are posted by the callbacks, and each run
        // handles one file.
        handler.postDelayed(uploadTask, 2000);
    }

    private File[] sortByModifiedTime(File[] files) {
        // Sorting compares live lastModified values; if it throws, each file's path and time is
        // logged and the array is returned in whatever order the sort left it.
        try {
            Arrays.sort(files, fileAgeComparator);
        } catch (Exception e) {
            Log.e("TESTFAIRYSDK", "Exception while sorting these files:");
            for (File file : files) {
                Log.e("TESTFAIRYSDK", "     " + file.getAbsolutePath() + " @ " + file.lastModified());
            }
        }

        return files;
    }

    private void loadPendingFiles() {
        // listFiles returns null when the directory cannot be read, which leaves the queue and
        // counters as they were.
        File[] files = persistentPath.listFiles(new PrefixFileFilter(EVENTS_FILE_PREFIX));
        if (files == null) {
            return;
        }

        files = sortByModifiedTime(files);

        // Replaces the queue rather than appending to it, and the byte counters restart from this
        // scan.
        pendingFiles = new Vector();

        long totalBytes = 0;
        for (File file : files) {
            Log.d("TESTFAIRYSDK", "Found file: " + file + ": " + file.length() + " bytes");
            totalBytes += file.length();
            pendingFiles.add(file);
        }

        Log.v("TESTFAIRYSDK", "Total of " + totalBytes + " bytes are waiting to be sent");

        sentBytes = 0;
        pendingBytes = totalBytes;
    }

    private boolean isQueueEmpty() {
        return pendingFiles.size() == 0;
    }

    private boolean isUploadPaused() {
        return uploadPaused;
    }

    /**
     * Names have the form lanviza-events.<token>.<counter>, so the token is the text between the
     * prefix marker and the next dot. For example, ".../lanviza-events.abc.000003" gives "abc".
     * Returns null when either the marker or the following dot is missing.
     */
    private static String getTokenFromFile(File file) {
        String token = null;
        String path = file.getAbsolutePath();
        String beginMarker = "/" + EVENTS_FILE_PREFIX + ".";

        int begin = path.lastIndexOf(beginMarker);
        if (begin >= 0) {
            begin += beginMarker.length();
            int end = path.indexOf('.', begin);
            if (end > 0) {
                token = path.substring(begin, end);
            }
        }

        if (token == null) {
            Log.e("TESTFAIRYSDK", "Could not parse token from " + path);
        }

        return token;
    }

    private void uploadAnonymousFile(File file) {
        String token = getTokenFromFile(file);
        // the part after "anonymous-" is the session start time
        String originalToken = token.substring(10);

        Log.v("TESTFAIRYSDK", "Found an anonymous disk event file to be uploaded: " + token + ", with start time " + originalToken);

        // Long.valueOf throws NumberFormatException if the suffix is not a number, and uploadFile
        // catches and logs it.
        long startTime = Long.valueOf(originalToken).longValue();

        // Called before the file is put back in the queue, so the search only sees the token's
        // other queued parts and falls back to this file.
        long duration = getSessionDuration(startTime, file, token);

        SessionConfig sessionStore = sdkContext.getSessionStore();

        // The server token joins tester id, project id, build id and secret with dashes.
        String serverToken = SessionConfig.getTesterId() + "-" + sessionStore.getProjectId() + "-" + sessionStore.getBuildId() + "-" + sessionStore.getSecret();

        RequestParams payload = new RequestParams();
        payload.put(Constants.TOKEN, serverToken);
        payload.put(Constants.START_TIME, originalToken);
        payload.put("duration", String.valueOf(duration));
        payload.put(Constants.METADATA, metadata.toString());
        payload.put(Constants.PROTOCOL_VERSION, String.valueOf(2));
        payload.put("isOffline", "1");
        payload.put("wifi", NetworkUtils.isWifiConnected() ? "on" : "off");
        payload.put(Constants.SDK_VERSION, "20160301-1ce8ffa9");

        // The file returns to the head so that StartSessionCallback can rename it together with
        // the token's other parts, after which the next run sends it.
        synchronized (lock) {
            pendingFiles.add(0, file);
        }

        ApiClient client = new ApiClient(sessionStore.getServerEndpoint());
        final String anonymousToken = token;
        client.startSession(payload, new StartSessionCallback(this, anonymousToken));
    }

    private long getSessionDuration(long startTime, File file, String token) {
        long duration = 0;

        File lastPart = null;
        // Scans from the tail because the queue is oldest first, so the first match is the token's
        // newest part. For example, start time 5000 and a newest part modified at 65000 give a
        // duration of 60000 ms.
        for (int i = this.pendingFiles.size() - 1; i >= 0; --i) {
            String tokenFromFile = getTokenFromFile((File) this.pendingFiles.get(i));
            if (tokenFromFile.equals(token)) {
                lastPart = (File) this.pendingFiles.get(i);
                break;
            }
        }

        if (lastPart == null) {
            lastPart = file;
        }

        long lastTimeModified = lastPart.lastModified();
        // A lastModified of 0 means the time is unknown, and the duration stays 0.
        if (lastTimeModified > 0) {
            duration = lastTimeModified - startTime;
        }

        return duration;
    }

    private File findFileByToken(String token) {
        for (int i = pendingFiles.size() - 1; i >= 0; --i) {
            String tokenFromFile = getTokenFromFile((File) pendingFiles.get(i));
            if (tokenFromFile.equals(token)) {
                return (File) pendingFiles.get(i);
            }
        }

        return null;
    }

    final void sendFile(File file) throws IOException {
        String token = getTokenFromFile(file);

        // Without a known endpoint nothing is sent yet; resuming the session makes
        // ResumeSessionCallback record the endpoint and requeue this file, so the next run takes
        // the first branch.
        if (tokenEndpoints.containsKey(token)) {
            String endpoint = (String) tokenEndpoints.get(token);
            String eventData = FileUtils.readFile(file);

            Log.v("TESTFAIRYSDK", "Sending persistent file to endpoint " + endpoint);

            ApiClient client = new ApiClient(endpoint);
            client.sendEvents("20160301-1ce8ffa9", token, eventData, new FileUploadCallback(this, file));
        } else {
            Log.d("TESTFAIRYSDK", "Resuming session for token " + token);

            RequestParams payload = new RequestParams();
            payload.put("sessionToken", token);

            SessionConfig sessionStore = sdkContext.getSessionStore();
            ApiClient client = new ApiClient(sessionStore.getServerEndpoint());
            ResumeSessionCallback callback = new ResumeSessionCallback(this, token, file);
            client.resumeSession(payload, callback);
        }
    }

    void uploadFile(File file) {
        try {
            String token = getTokenFromFile(file);

            // Anonymous files need a server session before anything can be sent; a null token from
            // an unparseable name throws here and is caught below.
            if (token.startsWith("anonymous-")) {
                uploadAnonymousFile(file);
                return;
            }

            sendFile(file);
        } catch (Throwable e) {
            Log.e("TESTFAIRYSDK", "Exception while reading " + file.getAbsolutePath(), e);
        }
    }
}
