/*
 * Exposes the SDK controller's session state through the SessionInfo interface, mostly by plain
 * delegation. It also reports debugging from EventHub registration and turns the app files
 * directory into a path. Activity is judged from the presence of a session and an optional maximum
 * length measured from the session start time.
 */
package com.lanviza;

import com.lanviza.session.SessionInfo;
import com.lanviza.crash.EventHub;

import java.io.File;

import org.json.JSONObject;

final class SessionAdapter implements SessionInfo {

    private LanviZaSdk controller;

    SessionAdapter(LanviZaSdk controller) {
        this.controller = controller;
    }

    @Override
    public boolean isDebugged() {
        return EventHub.isRegistered();
    }

    @Override
    public SessionConfig getSessionStore() {
        return controller.sessionStore;
    }

    @Override
    public KeyValue getSessionConfig() {
        return controller.getSession();
    }

    @Override
    public String getFilesDirPath() {
        File dir = controller.getContext().getFilesDir();
        // When getFilesDir returns null, null is returned instead of a path.
        if (dir != null) return dir.getAbsolutePath();

        return null;
    }

    @Override
    public JSONObject getDeviceData() {
        return controller.buildDeviceInfo();
    }

    @Override
    public boolean isSessionActive() {
        // With no session object the result is inactive, whatever the time limit.
        if (controller.getSession() == null) return false;

        // -1 means no session length limit
        long maxSessionLength = controller.getOptions().getMaxSessionLength();
        if (maxSessionLength != -1) {
            // Example: with a start of 1000 and a maximum of 600, times up to 1600 count as
            // active, while 1601 and later do not.
            if (System.currentTimeMillis() >
                    controller.getSessionStartTime() + maxSessionLength) {

                return false;
            }
        }

        return true;
    }

    @Override
    public long getSessionStartTime() {
        return controller.getSessionStartTime();
    }

    @Override
    public String getSessionUrl() {
        return controller.getSessionUrl();
    }

    @Override
    public String getCorrelationId() {
        return controller.getSessionInfo().getCorrelationId();
    }

    @Override
    public String getUserEmail() {
        return controller.getSessionInfo().getUserEmail();
    }
}
