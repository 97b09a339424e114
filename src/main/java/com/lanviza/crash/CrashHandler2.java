/*
 * Installs a default uncaught-exception handler that reports the first crash once and then passes
 * it on to the handler that was installed before it. It also uploads stack-trace files left on
 * disk by earlier runs. reportCrash picks the upload path from whether the session has a config.
 * With a config, it runs a SessionCrashThread and flushes the event queue. Without one, it runs a
 * CrashSender. It waits for either thread with join, so the upload finishes before the earlier
 * handler gets the exception. The static crashReported flag is shared by every instance, so only
 * one crash per process is reported.
 */
package com.lanviza.crash;

import android.util.Log;

import com.lanviza.KeyValue;
import com.lanviza.NameValue;
import com.lanviza.util.FileUtils;
import com.lanviza.http.RequestParams;
import com.lanviza.api.ApiClient;
import com.lanviza.session.SessionInfo;
import com.lanviza.upload.EventManager;
import com.lanviza.util.PrefixFileFilter;

import java.io.File;

import org.json.JSONObject;

public final class CrashHandler2 {
    /**
     * Static, so it is shared by all instances. It is set by the first reportCrash, and every
     * later crash skips reporting and goes to defaultHandler (previousHandler after a single
     * install).
     */
    private static boolean crashReported = false;
    /**
     * The default handler that was in place when install last replaced it; reportCrash forwards
     * every crash here after handling it.
     */
    private Thread.UncaughtExceptionHandler previousHandler = null;
    /**
     * The previousHandler value from before the latest install; it is only non-null after install
     * has replaced a handler more than once.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = null;
    private final EventManager eventQueue;
    private final SessionInfo session;
    private final ApiClient restClient;

    public CrashHandler2(EventManager eventManager, SessionInfo sessionInfo) {
        this(eventManager, sessionInfo, null);
    }

    private CrashHandler2(EventManager eventManager, SessionInfo sessionInfo, ApiClient restClient) {
        this.eventQueue = eventManager;
        this.session = sessionInfo;
        this.restClient = null;
    }

    public static boolean isCrashReported() {
        return crashReported;
    }

    public final void install() {
        // Skips the chain shift when this instance's handler is already the default, so calling
        // install twice in a row does not make it forward to itself. Example: first install gives
        // defaultHandler = null and previousHandler = H0. If another handler H1 is then installed,
        // the next install gives defaultHandler = H0 and previousHandler = H1.
        if (Thread.getDefaultUncaughtExceptionHandler() != uncaughtHandler) {
            this.defaultHandler = previousHandler;
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
        }
    }

    private final Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
        public void uncaughtException(final Thread thread, final Throwable throwable) {
            reportCrash(thread, throwable);
        }
    };

    private static void logVerbose(String str) {
        Log.v("TESTFAIRYSDK", str);
    }

    private static void logError(String str, Throwable t) {
        Log.e("TESTFAIRYSDK", str, t);
    }

    /**
     * Runs in the caller's thread and returns once each send has been started. Each failure is
     * logged and never thrown.
     */
    public final void sendStoredReports(String basePath) {
        try {

            logVerbose("Absolute path: " + basePath);

            // Invalid path.
            if (basePath == null) {
                return;
            }

            // Lists only the names under basePath that pass the stack-trace prefix filter. list()
            // returns null when the directory is missing or unreadable.
            final File sessionDir = new File(basePath + "/");
            final String[] stackTraceFiles = sessionDir.list(new PrefixFileFilter("lanviza-stacktrace"));

            // If we don't have any stack traces received just end.
            if (stackTraceFiles == null || stackTraceFiles.length <= 0) {
                logVerbose("No previous stack traces found");
                return;
            }

            // Report found stack traces.
            logVerbose("Found " + stackTraceFiles.length + " traces");

            // For each stack trace, we now send it to the server.
            for (final String filename : stackTraceFiles) {
                final String fullFilename = basePath + "/" + filename;

                // Each file has its own try, so one unreadable or malformed file is logged and the
                // loop moves on to the next.
                try {
                    logVerbose("Sending " + fullFilename);

                    final File file = new File(fullFilename);
                    final String fileData = FileUtils.readFile(file);

                    logVerbose("Read this from file: '" + fileData + "'");

                    // A file must hold a JSON object with "sessionToken" and "data". getString
                    // throws if "data" is missing, which the per-file catch handles.
                    final JSONObject data = new JSONObject(fileData);
                    if (!data.has("sessionToken")) {
                        logVerbose("NO SESSION TOKEN!");
                        continue;
                    }

                    logVerbose("Sending crash report");
                    final RequestParams requestParams = new RequestParams();
                    requestParams.put("sessionToken", data.getString("sessionToken"));
                    requestParams.put("data", data.getString("data"));
                    // The callback gets this handler and the file, so whatever happens after the
                    // upload can refer back to the stored file.
                    final StoredCrashCallback crashUploadCallback = new StoredCrashCallback(this, file);

                    // Without a client, a new ApiClient is built for each file from the session
                    // store's server endpoint.
                    if (restClient == null) {
                        new ApiClient(session.getSessionStore().getServerEndpoint()).sendCrashReport(requestParams, crashUploadCallback);
                    } else {
                        restClient.sendCrashReport(requestParams, crashUploadCallback);
                    }
                } catch (final Exception e) {
                    logError("Could not read stack trace data from " + fullFilename, e);
                }
            }
        } catch (final Exception e) {
            logError("Can't send old exceptions", e);
        }
    }

    private void reportCrash(Thread t, Throwable throwable) {
        if (isCrashReported()) {
            // defaultHandler comes before previousHandler here, so a repeat crash skips the
            // handler this instance forwards its first crash to whenever an older one exists.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(t, throwable);
            } else if (previousHandler != null) {
                previousHandler.uncaughtException(t, throwable);
            }
            return;
        }
        // Set before any sending, so a crash raised while reporting goes to defaultHandler (or,
        // after a single install, to previousHandler) instead of reporting again.
        crashReported = true;

        // A null session config means no session has started yet, so the crash is sent with device
        // data instead of a session token.
        final KeyValue sessionConfig = this.session.getSessionConfig();

        // If we have no active session, then we need to send the crash directly using
        // a new thread.
        if (sessionConfig == null) {
            logVerbose("Uncaught exception before session started");
            sendCrashWithoutSession(t, throwable);
        } else {
            // We have an ongoing session, so send the crash report with the session.
            sendCrashSync(t, throwable);
        }

        // notify default handler - crash still needs to happen
        if (previousHandler != null) {
            previousHandler.uncaughtException(t, throwable);
        }
    }

    private void sendCrashSync(Thread thread, Throwable t) {
        try {
            final KeyValue sessionConfig = session.getSessionConfig();
            // The session key and value are copied into a NameValue for the worker thread.
            final Thread worker = new SessionCrashThread(thread, t, session.getFilesDirPath(), session.getSessionStore(), new NameValue(sessionConfig.getKey(), sessionConfig.getValue()), restClient);
            worker.start();
            // join blocks the crashing thread until the worker finishes. If it is interrupted, the
            // catch below runs and the event queue is not flushed.
            worker.join();
            eventQueue.flush();
        } catch (final InterruptedException e) {
            Log.v("TESTFAIRYSDK", "InterruptException during a crash", e);
        }
    }

    private void sendCrashWithoutSession(Thread t, Throwable throwable) {
        try {
            Thread sender = new CrashSender(t, throwable, this.session.getSessionStore(), this.session.getDeviceData(), restClient);
            sender.start();
            sender.join();
        } catch (Throwable e2) {
            Log.v("TESTFAIRYSDK", "Exception within a crash, how unfortunate", e2);
        }
    }


    /**
     * Does the same work as one pass of the loop in sendStoredReports for a single full path. It
     * returns instead of continuing when the token is missing.
     */
    private void sendReportFile(String fullFilename) {
        try {
            logVerbose("Sending " + fullFilename);

            final File file = new File(fullFilename);
            final String fileData = FileUtils.readFile(file);

            logVerbose("Read this from file: '" + fileData + "'");

            final JSONObject data = new JSONObject(fileData);
            if (!data.has("sessionToken")) {
                logVerbose("NO SESSION TOKEN!");
                return;
            }

            logVerbose("Sending crash report");
            final RequestParams requestParams = new RequestParams();
            requestParams.put("sessionToken", data.getString("sessionToken"));
            requestParams.put("data", data.getString("data"));
            final StoredCrashCallback crashUploadCallback = new StoredCrashCallback(this, file);

            if (restClient == null) {
                new ApiClient(session.getSessionStore().getServerEndpoint()).sendCrashReport(requestParams, crashUploadCallback);
            } else {
                restClient.sendCrashReport(requestParams, crashUploadCallback);
            }
        } catch (final Exception e) {
            logError("Could not read stack trace data from " + fullFilename, e);
        }
    }
}
