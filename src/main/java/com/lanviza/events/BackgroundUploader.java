/*
 * Uploads event files left in the app's files directory, oldest first, one file per run of a task
 * on its own handler thread. UploadTask takes the head of pendingFiles under lock and passes it to
 * processFile. Anonymous files trigger a start-session request built from the name's start time
 * and the stored session settings. Other files upload straight to their token's endpoint, or, when
 * that is still unknown, send a resume-session request whose ResumeSessionCallback records the
 * endpoint, requeues the file and reruns the task. The constructor must find a files directory
 * before scheduleUpload is called, since only then is the handler created.
 */
package com.lanviza.events;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.lanviza.ResourceStrings;
import com.lanviza.SessionConfig;
import com.lanviza.session.SessionInfo;
import com.lanviza.api.ApiClient;
import com.lanviza.network.NetworkUtils;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseCallback;
import com.lanviza.screenshot.ScreenshotSink;
import com.lanviza.util.PrefixFileFilter;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Background upload task.
 */
public class BackgroundUploader {

    /**
     * Passed to PrefixFileFilter to pick the queued files; parseToken expects each name to
     * continue as prefix, a dot, the token, another dot and a suffix.
     */
    private static final String EVENTS_PREFIX = "lanviza-events";

    /**
     * Held around every insert into and removal from pendingFiles made after the constructor's
     * scan, since the handler thread and the response callbacks both change the queue.
     */
    final Object lock = new Object();
    private Comparator fileAgeComparator = new FileAgeComparator(this);
    private File persistentDir;
    /**
     * Queue of File objects; index 0 is taken next, and files put back after a failed or deferred
     * attempt go to index 0 so they are retried first.
     */
    Vector pendingFiles = new Vector();
    long pendingBytes = 0;
    long sentBytes = 0;
    /**
     * Maps a session token to the endpoint address from a resume-session reply;
     * ResumeSessionCallback fills it and sendFile reads it to skip the resume step.
     */
    HashMap endpointByToken = new HashMap();
    SessionInfo settings;
    boolean sessionFailed = false;
    /**
     * Stays null when getFilesDir returns null, in which case scheduleUpload cannot be used.
     */
    Handler handler;
    /**
     * One shared instance; each posting of it handles at most one queued file.
     */
    Runnable uploadTask = new UploadTask(this);
    /**
     * Read once at construction and sent with every anonymous session start.
     */
    JSONObject sessionJson;

    public BackgroundUploader(Context context, SessionInfo appStateProvider) {
        this.sessionJson = appStateProvider.getDeviceData();
        this.settings = appStateProvider;
        persistentDir = context.getFilesDir();

        Log.d("TESTFAIRYSDK", "BackgroundUploader: persistentPath=" + persistentDir);

        if (persistentDir != null) {
            // The queue is filled before the thread starts, so no other thread can see it half
            // built.
            scanPendingFiles();
            HandlerThread thread = new HandlerThread("lanviza-background-uploader", 1);
            thread.start();

            // getLooper needs the thread already started, which is why start() comes first.
            handler = new Handler(thread.getLooper());
        }
    }

    public final int getPendingCount() {
        return pendingFiles.size();
    }

    private long getSentBytes() {
        return sentBytes;
    }

    private long getPendingBytes() {
        return pendingBytes;
    }

    /**
     * Each call schedules one run, which processes at most one file, so draining several files
     * needs repeated calls or the callback's own repost.
     */
    public final void scheduleUpload() {
        // wait 2 secs and then start trying to upload
        handler.postDelayed(uploadTask, 2000);
    }

    /**
     * Sorts the given array in place by modification time; if sorting throws, for example because
     * a file's time changed mid-sort, it logs every file and returns the array in whatever order
     * it then has.
     */
    private File[] sortFilesByAge(File[] files) {
        try {
            Arrays.sort(files, fileAgeComparator);
        } catch (Exception e) {
            Log.e("TESTFAIRYSDK", "Exception while sorting these files:");
            File[] unsorted = files;
            int count = files.length;
            for (int index = 0; index < count; index++) {
                File f = unsorted[index];
                Log.e("TESTFAIRYSDK", "     " + f.getAbsolutePath() + " @ " + f.lastModified());
            }
        }
        return files;
    }

    private void scanPendingFiles() {
        File[] files = persistentDir.listFiles(new PrefixFileFilter(EVENTS_PREFIX));

        if (files == null) {
            // the storage folder does not exist yet
            return;
        }

        // Example: two files of 100 and 250 bytes give pendingBytes 350, and sentBytes starts
        // again at 0.
        long total = 0;
        files = sortFilesByAge(files);

        pendingFiles = new Vector();

        for (File file : files) {
            Log.d("TESTFAIRYSDK", "Found file: " + file + ": " + file.length() + " bytes");
            total += file.length();
            pendingFiles.add(file);
        }

        Log.v("TESTFAIRYSDK", "Total of " + total + " bytes are waiting to be sent");

        sentBytes = 0;
        pendingBytes = total;
    }

    private boolean isQueueEmpty() {
        boolean ret = pendingFiles.size() == 0;
        return ret;
    }

    private boolean isSessionFailed() {
        return this.sessionFailed;
    }

    // token can be anonymous-123456789
    private static String parseToken(File file) {
        String pre = "/lanviza-events.";
        String path = file.getAbsolutePath();

        // lastIndexOf picks the file name even if a directory in the path also contains the
        // prefix. For ".../lanviza-events.abc.1" the token is "abc". A name with no dot after
        // the token gives null.
        int pos = path.lastIndexOf(pre);

        if (pos >= 0) {
            int start = pos + pre.length();
            int end = path.indexOf('.', start);

            if (end > 0) {
                return path.substring(start, end);
            }
        }

        Log.e("TESTFAIRYSDK", "Could not parse token from " + path);

        return null;
    }

    private void uploadAnonymousFile(File file) {

        String fileToken = parseToken(file);
        String token = fileToken.substring(10);
        Log.v("TESTFAIRYSDK", "Found an anonymous disk event file to be uploaded: " + fileToken + ", with start time " + token);

        long startTime = Long.valueOf(token);
        File lastFile = findFileByToken(fileToken);
        long endTime = 0;

        if (lastFile == null) {
            lastFile = file;
        }

        endTime = lastFile.lastModified();
        long duration = endTime > 0 ? endTime - startTime : 0;

        SessionConfig sessionConfig = settings.getSessionStore();

        // build session info
        int testerId = SessionConfig.getTesterId();
        String key = testerId + "-" + sessionConfig.getProjectId() + "-" + sessionConfig.getBuildId() + "-" + sessionConfig.getSecret();

        RequestParams params = new RequestParams();
        params.put(ResourceStrings.PARAM_SESSION_KEY, key);
        params.put(ResourceStrings.PARAM_START_TIME, token);
        params.put("duration", String.valueOf(duration));
        params.put(ResourceStrings.PARAM_SESSION_JSON, sessionJson.toString());
        params.put(ResourceStrings.PARAM_PROTOCOL_VERSION, String.valueOf(2));
        params.put("isOffline", "1");
        params.put("wifi", NetworkUtils.isWifiConnected() ? "on" : "off");
        params.put(ResourceStrings.PARAM_SDK_VERSION, "20160307-2da0b59c");

        synchronized (lock) {
            pendingFiles.add(0, file);
        }

        ApiClient api = new ApiClient(sessionConfig.getServerEndpoint());
        api.sendWithTimeout(params, new ResponseCallback());
    }

    private long computeDuration(long startTime, File file, String token) {
        long ret = 0;
        File last = null;

        for (int i = pendingFiles.size() - 1; i >= 0; --i) {
            if (parseToken((File) pendingFiles.get(i)).equals(token)) {
                last = (File) pendingFiles.get(i);
                break;
            }
        }

        if (last == null) {
            last = file;
        }

        long endTime = last.lastModified();

        if (endTime > 0) {
            ret = endTime - startTime;
        }

        return ret;
    }

    /**
     * The queue is ordered oldest first, so scanning from the tail returns the newest queued file
     * with this token; with [a.1, b.1, a.2] and token a it returns a.2.
     */
    private File findFileByToken(String token) {
        for (int i = pendingFiles.size() - 1; i >= 0; --i) {
            if (parseToken((File) pendingFiles.get(i)).equals(token)) {
                return (File) pendingFiles.get(i);
            }
        }

        return null;
    }

    /**
     * The caller has already removed the file from the queue; only the resume branch gets it back,
     * through ResumeSessionCallback.
     */
    final void sendFile(File file) {

        String token = parseToken(file);

        // if we already know this token we can upload the file now
        if (endpointByToken.containsKey(token)) {

            String endpoint = (String) endpointByToken.get(token);
            String data = null;
            // Reads the whole file into one string, which uploadCompressed then gzips.
            data = ScreenshotSink.readFileAsString(file);
            Log.v("TESTFAIRYSDK", "Sending persistent file to endpoint " + endpoint);
            ApiClient api = new ApiClient(endpoint);
            // The fixed string is sent as the build value, and the reply is not inspected.
            api.uploadCompressed("20160307-2da0b59c", token, data, new ResponseCallback());

        } else {
            Log.d("TESTFAIRYSDK", "Resuming session for token " + token);
            RequestParams params = new RequestParams();
            params.put("sessionToken", token);
            SessionConfig config = settings.getSessionStore();
            ApiClient restApiClient = new ApiClient(config.getServerEndpoint());
            restApiClient.sendDefault(params, new ResumeSessionCallback(this, token, file));
        }
    }

    /**
     * A null token from parseToken makes startsWith throw, and the catch below only logs it, so
     * such a file leaves the queue for good.
     */
    void processFile(File file) {
        String fileToken;
        String token;

        try {
            fileToken = parseToken(file);

            if (fileToken.startsWith("anonymous-")) {

                // "anonymous-" is 10 characters, so "anonymous-123456789" yields token
                // "123456789"; a non-numeric rest makes Long.valueOf throw into the outer catch.
                token = fileToken.substring(10);
                Log.v("TESTFAIRYSDK", "Found an anonymous disk event file to be uploaded: " + fileToken + ", with start time " + token);

                long startTime = Long.valueOf(token);
                // The current file is already out of the queue, so this finds the newest remaining
                // file of the same session or falls back to this one.
                File lastFile = findFileByToken(fileToken);
                long endTime = 0;

                if (lastFile == null) {
                    lastFile = file;
                }

                endTime = lastFile.lastModified();
                // lastModified returns 0 for a missing file, which gives a duration of 0;
                // otherwise, for example, start 1000 and end 5000 give 4000.
                long duration = endTime > 0 ? endTime - startTime : 0;

                SessionConfig sessionConfig = settings.getSessionStore();

                // build session info
                int testerId = SessionConfig.getTesterId();
                // The session key joins tester id, project id, build id and secret with hyphens,
                // in that order.
                String key = testerId + "-" + sessionConfig.getProjectId() + "-" + sessionConfig.getBuildId() + "-" + sessionConfig.getSecret();

                RequestParams params = new RequestParams();
                params.put(ResourceStrings.PARAM_SESSION_KEY, key);
                params.put(ResourceStrings.PARAM_START_TIME, token);
                params.put("duration", String.valueOf(duration));
                params.put(ResourceStrings.PARAM_SESSION_JSON, sessionJson.toString());
                params.put(ResourceStrings.PARAM_PROTOCOL_VERSION, String.valueOf(2));
                params.put("isOffline", "1");
                params.put("wifi", NetworkUtils.isWifiConnected() ? "on" : "off");
                params.put(ResourceStrings.PARAM_SDK_VERSION, "20160307-2da0b59c");

                // The file goes back to the head but no new run is posted, so it waits until the
                // task is scheduled again.
                synchronized (lock) {
                    pendingFiles.add(0, file);
                }

                ApiClient api = new ApiClient(sessionConfig.getServerEndpoint());
                api.sendWithTimeout(params, new ResponseCallback());

            } else {
                sendFile(file);
            }
        } catch (Throwable e) {
            Log.e("TESTFAIRYSDK", "Exception while reading " + file.getAbsolutePath(), e);
        }
    }

}
