/*
 * Installs itself as the default uncaught-exception handler, reports a crash to a server, then
 * passes the crash on to the handler that was in place before it. SessionCrashThread sends the
 * report when the session manager has a session config, and CrashSenderThread sends it otherwise.
 * The crashing thread joins the sender thread, so the report is attempted before the earlier
 * handler runs. Once the static flag is set, later crashes are forwarded without a report.
 * sendStoredCrashes separately re-sends trace files left in a directory, with one checkpoint
 * request per file.
 */
package com.lanviza.crash;

import android.util.Log;

import com.lanviza.KeyValue;
import com.lanviza.NameValue;
import com.lanviza.api.ApiClient;
import com.lanviza.session.SessionInfo;
import com.lanviza.events.EventQueue;
import com.lanviza.http.RequestParams;
import com.lanviza.screenshot.ScreenshotSink;
import com.lanviza.util.PrefixFileFilter;

import java.io.File;

import org.json.JSONObject;

public final class CrashHandler {
    /**
     * Static, so every CrashHandler shares it. onUncaughtException sets it before any report is
     * sent, and isCrashReported reads it.
     */
    static boolean crashReported = false;
    final SessionInfo sessionManager;
    final EventQueue eventQueue;
    final ApiClient uploader;
    /**
     * originalHandler is the default handler seen by the latest install that replaced it, and
     * previousHandler is the one seen by the install before that. For example, a first install
     * over default D gives original=D and previous=null. If other code then sets X as default and
     * install runs again, original=X and previous=D.
     */
    Thread.UncaughtExceptionHandler originalHandler = null;
    Thread.UncaughtExceptionHandler previousHandler = null;
    /**
     * Kept in a field so install can compare the current default against this exact instance.
     */
    private final Thread.UncaughtExceptionHandler handler =
            new Thread.UncaughtExceptionHandler() {
                @Override
                public final void uncaughtException(Thread thread, Throwable throwable) {
                    onUncaughtException(thread, throwable);
                }
            };

    public CrashHandler(EventQueue eventQueue, SessionInfo sessionManager) {
        this(eventQueue, sessionManager, null);
    }

    private CrashHandler(EventQueue eventQueue, SessionInfo sessionManager, ApiClient uploader) {
        this.eventQueue = eventQueue;
        this.sessionManager = sessionManager;
        this.uploader = null;
    }

    public static boolean isCrashReported() {
        return crashReported;
    }

    public final void install() {
        // Identity check: if this handler is already the default, a repeat install leaves both
        // saved handlers unchanged instead of saving itself as the handler to forward to.
        if (Thread.getDefaultUncaughtExceptionHandler() != handler) {
            previousHandler = originalHandler;
            originalHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    public final void sendStoredCrashes(final String absolutePath) {
        try {
            Log.v("TESTFAIRYSDK", "Absolute path: " + absolutePath);
            // A null directory path ends the call with nothing sent.
            if (null == absolutePath) {
                return;
            }

            File directory = new File(absolutePath + "/");

            PrefixFileFilter filter = new PrefixFileFilter("lanviza-stacktrace");
            String[] files = directory.list(filter);
            // File.list returns null when the path is not a readable directory, so both that case
            // and an empty result end the call.
            if (null == files || files.length <= 0) {
                Log.v("TESTFAIRYSDK", "No previous stack traces found");
                return;
            }

            Log.v("TESTFAIRYSDK", "Found " + files.length + " traces");
            for (String file : files) {
                final String fullPath = absolutePath + "/" + file;
                // Each file has its own try, so an unreadable or malformed trace is logged and the
                // loop goes on to the next file.
                try {
                    Log.v("TESTFAIRYSDK", "Sending " + fullPath);

                    File stackFile = new File(fullPath);
                    String stackData = ScreenshotSink.readFileAsString(stackFile);

                    Log.v("TESTFAIRYSDK", "Read this from file: '" + stackData + "'");

                    JSONObject storedData = new JSONObject(stackData);
                    // A file without a sessionToken is skipped and stays on disk.
                    if (!storedData.has("sessionToken")) {
                        Log.v("TESTFAIRYSDK", "NO SESSION TOKEN!");
                        continue;
                    }

                    Log.v("TESTFAIRYSDK", "Sending crash report with sessionToken " + storedData.getString("sessionToken"));
                    RequestParams params = new RequestParams();
                    params.put("sessionToken", storedData.getString("sessionToken"));
                    params.put("data", storedData.getString("data"));
                    // The callback is handed the trace file, so the request's outcome can be tied
                    // back to this file.
                    StoredCrashCallback callback = new StoredCrashCallback(this, stackFile);
                    if (uploader == null) {
                        // With no uploader, a new ApiClient is built for each file from the
                        // session store's server endpoint.
                        com.lanviza.api.ApiClient apiClient = new com.lanviza.api.ApiClient(sessionManager.getSessionStore().getServerEndpoint());
                        apiClient.sendCheckpoint(params, callback);
                    } else {
                        uploader.sendCheckpoint(params, callback);
                    }
                } catch (Exception ee) {
                    logError("Could not read stack trace data from " + fullPath, ee);
                }
            }
        } catch (Exception e) {
            // Catches failures outside the per-file loop, such as building the filter or listing
            // the directory.
            logError("Can't send old exceptions", e);
        }
    }

    private void onUncaughtException(final Thread thread, final Throwable throwable) {
        // a crash while a crash is being reported goes straight to the handler before ours
        // (originalHandler when install() ran only once)
        if (crashReported) {
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            } else if (originalHandler != null) {
                originalHandler.uncaughtException(thread, throwable);
            }
            return;
        }
        // Set before sending, so an exception thrown while the report is built or sent re-enters
        // this method and is forwarded rather than reported again.
        crashReported = true;

        // A null session config means no session has started, so the report goes through the
        // sessionless sender.
        KeyValue session = sessionManager.getSessionConfig();
        if (null == session) {
            Log.v("TESTFAIRYSDK", "Uncaught exception before session started");
            sendCrashWithoutSession(thread, throwable);
        } else {
            sendCrashWithSession(thread, throwable);
        }

        // Runs after either sender has been joined. With no saved handler, the crash ends here
        // without being forwarded.
        if (originalHandler != null) {
            originalHandler.uncaughtException(thread, throwable);
        }
    }

    private void sendCrashWithSession(final Thread thread, final Throwable throwable) {
        try {
            KeyValue session = sessionManager.getSessionConfig();
            SessionCrashThread crashSenderThread = new SessionCrashThread(thread, throwable, sessionManager.getFilesDirPath(), sessionManager.getSessionStore(), new NameValue(session.getKey(), session.getValue()), uploader);
            // start followed by join blocks the crashing thread until the sender finishes, so the
            // report is attempted before control reaches the saved handler.
            crashSenderThread.start();
            crashSenderThread.join();
            // Queued events are flushed only on the session path, after the crash thread has
            // finished.
            eventQueue.flushEvents();
        } catch (InterruptedException e) {
            Log.v("TESTFAIRYSDK", "InterruptException during a crash", e);
        }
    }

    private void sendCrashWithoutSession(final Thread thread, final Throwable throwable) {
        try {
            CrashSenderThread crashSenderThread = new CrashSenderThread(thread, throwable, sessionManager.getSessionStore(), sessionManager.getDeviceData(), uploader);
            crashSenderThread.start();
            crashSenderThread.join();
        } catch (Throwable e) {
            Log.v("TESTFAIRYSDK", "Exception within a crash, how unfortunate", e);
        }
    }

    /**
     * Performs the same steps as one pass of the loop in sendStoredCrashes for a single path, with
     * return in place of continue.
     */
    private void sendStoredCrash(String fullPath) {
        try {
            Log.v("TESTFAIRYSDK", "Sending " + fullPath);

            File stackFile = new File(fullPath);
            String stackData = ScreenshotSink.readFileAsString(stackFile);

            Log.v("TESTFAIRYSDK", "Read this from file: '" + stackData + "'");

            JSONObject storedData = new JSONObject(stackData);
            if (!storedData.has("sessionToken")) {
                Log.v("TESTFAIRYSDK", "NO SESSION TOKEN!");
                return;
            }

            Log.v("TESTFAIRYSDK", "Sending crash report with sessionToken " + storedData.getString("sessionToken"));
            RequestParams params = new RequestParams();
            params.put("sessionToken", storedData.getString("sessionToken"));
            params.put("data", storedData.getString("data"));
            StoredCrashCallback callback = new StoredCrashCallback(this, stackFile);
            if (uploader == null) {
                com.lanviza.api.ApiClient apiClient = new com.lanviza.api.ApiClient(sessionManager.getSessionStore().getServerEndpoint());
                apiClient.sendCheckpoint(params, callback);
            } else {
                uploader.sendCheckpoint(params, callback);
            }
        } catch (Exception ee) {
            logError("Could not read stack trace data from " + fullPath, ee);
        }
    }

    static void logVerbose(String msg) {
        Log.v("TESTFAIRYSDK", msg);
    }

    private static void logError(String msg, Throwable e) {
        Log.e("TESTFAIRYSDK", msg, e);
    }
}
