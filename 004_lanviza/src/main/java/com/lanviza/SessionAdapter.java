package com.lanviza;

import com.lanviza.state.AppStateProvider;
import com.lanviza.crash.ApiClient;

import java.io.File;

import org.json.JSONObject;

final class SessionAdapter implements AppStateProvider {

    private SessionController controller;

    SessionAdapter(SessionController controller) {
        this.controller = controller;
    }

    @Override
    public boolean isReady() {
        return ApiClient.isReady();
    }

    @Override
    public SessionConfig getConfig() {
        return controller.settings;
    }

    @Override
    public NameValue getSessionInfo() {
        return controller.session;
    }

    /**
     * Returns null when the context reports no files directory.
     */
    @Override
    public String getFilesDirPath() {
        File dir = controller.context.getFilesDir();
        if (dir != null) return dir.getAbsolutePath();

        return null;
    }

    @Override
    public JSONObject getDeviceInfo() {
        return controller.buildDeviceInfo();
    }

    /**
     * No session means inactive.
     */
    @Override
    public boolean isSessionActive() {
        if (controller.session == null) return false;

        // -1 means no session length limit
        long maxSessionLength = controller.features.getMaxSessionLength();
        // Any value other than -1, including zero, is applied as a limit in milliseconds. The
        // session is still active at exactly the limit. For example, with start 1000 and a limit
        // of 60000 it turns inactive after 61000.
        if (maxSessionLength != -1) {
            if (System.currentTimeMillis() >
                    controller.startTime + maxSessionLength) {

                return false;
            }
        }

        return true;
    }

    @Override
    public long getStartTime() {
        return controller.startTime;
    }
}
