/*
 * Collects events in a bounded in-memory queue and writes batches to files that BackgroundUploader
 * later finds by their shared prefix. addEvent appends under lock and drainEvents removes from the
 * front, so events leave in arrival order. saveEventsToDisk names each file by token and a
 * per-instance counter and records its path. The setters supply session, options, client and
 * storage directory after the writer thread has started, and saving is skipped while storageDir is
 * null.
 */
package com.lanviza.core;

import android.util.Log;

import com.lanviza.KeyValue;
import com.lanviza.Event;
import com.lanviza.util.FileUtils;
import com.lanviza.config.Options;
import com.lanviza.api.ApiClient;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;

/**
 * Buffers events in memory for EventWriterThread, which writes them to numbered lanviza-events
 * files named by session token.
 */
public final class OfflineEventManager {
    static final int INITIAL_DELAY_MS = 1000;
    static final int MAX_DELAY_MS = 15000;
    private static final int MAX_QUEUED_EVENTS = 256;
    static final int MAX_BATCH_SIZE = 50;
    private static final int MAX_UPLOAD_BYTES = 10000;
    private static final String FILE_PREFIX = "lanviza-events";
    /**
     * Fixed once per process at class load; the part after the 10-character anonymous- prefix must
     * stay a plain number, since BackgroundUploader parses it with Long.valueOf as the session
     * start time.
     */
    static final String ANONYMOUS_TOKEN = "anonymous-" + System.currentTimeMillis();
    private static final String EVENTS_KEY = "events";
    final Object lock = new Object();
    /**
     * Paths of the files written successfully, appended under lock.
     */
    List<String> savedFilePaths = new Vector();
    Vector queuedEvents = new Vector();
    int delayMs = INITIAL_DELAY_MS;
    boolean uploading = false;
    boolean offlineEnabled = false;
    boolean stopped = false;
    File storageDir;
    KeyValue session;
    Options options;
    ApiClient httpClient;
    int fileCounter = 0;
    private int sequence;
    private boolean disabled = false;
    private EventUploader writerThread = new EventUploader(this);

    /**
     * The writer thread starts at construction, before session, options or storageDir are set.
     */
    public OfflineEventManager() {
        writerThread.start();
    }

    public final void flushQueue() {
        if (writerThread != null) {
            writerThread.forceFlush();
        }
    }

    public final void clearQueue() {
        synchronized (lock) {
            queuedEvents.clear();
        }
    }

    public final void enableOfflineMode() {
        Log.v("TESTFAIRYSDK", "Enabling offline-mode for this session");
        offlineEnabled = true;

        flushQueue();
    }

    public final void setSession(KeyValue session) {
        this.session = session;
    }

    public final void setOptions(Options options) {
        this.options = options;
    }

    public final void scheduleUpload() {
        // Before setSession is called there is no token to pass, so the call does nothing.
        if (session != null) {
            writerThread.renameFiles(session.getSessionToken());
        }
    }

    public final void setHttpClient(ApiClient httpClient) {
        this.httpClient = httpClient;
    }

    public final void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public final void setStorageDir(File storageDir) {
        this.storageDir = storageDir;
    }

    private boolean isDisabled() {
        return this.disabled;
    }

    public final void addEvent(Event event) {
        // While disabled, events are dropped rather than queued.
        if (isDisabled()) {
            return;
        }

        synchronized (lock) {
            // Once 256 events wait, each new event is dropped, not the oldest ones, until
            // drainEvents makes room.
            if (queuedEvents.size() < MAX_QUEUED_EVENTS) {
                queuedEvents.add(event);
            }
        }
    }

    static JSONArray toJsonArray(List events) {
        JSONArray jsonEvents = new JSONArray();
        Iterator iterator = events.iterator();

        while (iterator.hasNext()) {
            Event event = (Event) iterator.next();
            jsonEvents.put(event.toJson());
        }

        return jsonEvents;
    }

    List drainEvents(int maxEventCount) {
        // Takes up to maxEventCount events from the front under lock; for example, with 120 queued
        // and a limit of 50, events 1 to 50 are returned and 70 remain. A limit of 0 returns an
        // empty list.
        List events = new Vector(maxEventCount);
        synchronized (lock) {
            while (maxEventCount > 0 && this.queuedEvents.size() > 0) {
                events.add(this.queuedEvents.remove(0));
                --maxEventCount;
            }
        }

        return events;
    }

    void saveEventsToDisk(String token, String eventsJson) {
        if (this.storageDir == null) {
            Log.v("TESTFAIRYSDK", "Cannot save events to disk, path is not defined");
            return;
        }

        // The counter rises before the name is built, so the first file ends in 000001, and it
        // rises even if the write later fails.
        fileCounter++;

        // The zero-padded counter keeps one token's files in write order by name, e.g. token abc
        // with counter 7 gives lanviza-events.abc.000007. The token must contain no dot, since
        // parsing stops at the first dot after the prefix.
        String path = this.storageDir.getAbsolutePath() + "/" + FILE_PREFIX + "." + token + "." + String.format("%06d", Integer.valueOf(fileCounter));

        Log.v("TESTFAIRYSDK", "Writing " + eventsJson.length() + " bytes to disk at " + path);
        try {
            // The path is recorded only after the write succeeds; on failure the error is logged
            // and the batch is not kept.
            byte[] bytes = eventsJson.getBytes("UTF-8");
            FileUtils.writeFile(new File(path), bytes);
            Log.v("TESTFAIRYSDK", "Saved to disk " + eventsJson.getBytes().length + " bytes");
            synchronized (lock) {
                this.savedFilePaths.add(path);
            }
        } catch (Exception e) {
            Log.e("TESTFAIRYSDK", "Could not save persistent data for token " + token, e);
        }
    }

    /**
     * Parses the same way as BackgroundUploader.getTokenFromFile, applied to a path string, so
     * names written by saveEventsToDisk give back the token they were written with.
     */
    static String getTokenFromPath(String path) {
        String token = null;
        String beginMarker = "/" + FILE_PREFIX + ".";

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
}
