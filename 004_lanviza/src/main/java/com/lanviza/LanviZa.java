package com.lanviza;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;
import android.view.View;

/**
 * LanviZa SDK
 */
public class LanviZa {
    private static final String TAG = "TESTFAIRYSDK";

    private static SessionController session;

    /**
     * Initializes LanviZa SDK
     *
     * @param context   app context
     * @param applicationToken api token
     */
    public static void begin(Context context, String applicationToken) {
        // Locking on the class means concurrent begin calls create at most one session.
        synchronized (LanviZa.class) {
            // Without INTERNET permission no session is created, so every call below that checks
            // for a session does nothing.
            if (PackageManager.PERMISSION_GRANTED != context.checkCallingOrSelfPermission(Manifest.permission.INTERNET)) {
                Log.e(TAG, "INTERNET permission is not granted, cannot use SDK");
                return;
            }
            if (LanviZa.session != null) {
                return;
            }
            // Any Throwable is logged rather than thrown into the host app; if only sendDeviceInfo
            // fails, the session is already assigned and stays in use.
            try {
                session = new SessionController(context, applicationToken);
                session.sendDeviceInfo();
            } catch (Throwable e) {
                Log.e(TAG, "Failed to initialize", e);
            }
        }
    }

    /**
     * Set server endpoint
     *
     * @param endpoint server endpoint
     */
    public static void setServerEndpoint(String endpoint) {
        // This sets a static field, so it takes effect whether or not begin has been called.
        SessionController.serverEndpoint = endpoint;
    }

    /**
     * Returns the version of the LanviZa SDK
     *
     * @return version as String
     */
    public static String getVersion() {
        return "0.0.10";
    }

    /**
     * Call this method on any view you want to block
     *
     * @param view The view containing sensitive information
     */
    public static void hideView(View view) {
        if (session != null) {
            SessionController.maskView(view);
        }
    }

    /**
     * Send user feedback
     *
     * @param e message log to send
     */
    public static void sendUserFeedback(String e) {
        if (session != null) {
            session.sendCheckpoint(e);
        }
    }

    /**
     * You can call this method to update the LanviZa SDK with the current location
     * in your application.
     *
     * @param location Location object with current location
     */
    public static void updateLocation(Location location) {
        if (session != null) {
            session.sendLocation(location);
        }
    }

    /**
     * Call this method to add a log checkpoint. This log will be sent along with
     * the event and will help you write steps you've done before reaching the crash point.
     *
     * @param checkpoint message to log with the event
     */
    public static void addCheckpoint(String checkpoint) {
        if (session != null) {
            SessionController.logCheckpoint(checkpoint);
        }
    }

    /**
     * Log correlation id
     *
     * @param cid correlation id
     */
    public static void setCorrelationId(String cid) {
        if (session != null) {
            session.sendCorrelationId(cid);
        }
    }

    /**
     * Get URL of current session
     *
     * @return URL of session
     */
    public static String getSessionUrl() {
        // Returns null until begin has created a session.
        if (session != null) {
            return session.getSessionUrl();
        }
        return null;
    }

    private static void flushUploads() {
        if (session != null) {
            session.flushUploads();
        }
    }

    /**
     * Force resume the capture of data
     */
    public static void resume() {
        if (session != null) {
            session.startCapture();
        }
    }

    /**
     * Force pause the capture of data
     */
    public static void pause() {
        if (session != null) {
            session.stopCapture();
        }

    }
}
