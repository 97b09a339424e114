/*
 * Answers SessionInfo queries by reading Bootstrap2's singleton and static fields on every call,
 * so results follow Bootstrap2's current state. The session URL and user email are always null.
 */
package com.lanviza.internal;

import org.json.JSONObject;

import com.lanviza.KeyValue;
import com.lanviza.SessionConfig;
import com.lanviza.crash.CrashHandler2;
import com.lanviza.session.SessionInfo;

/**
 * Exposes the Bootstrap2 singleton's state through SessionInfo.
 */
final class SessionDataSource implements SessionInfo {

    @Override
    public final boolean isDebugged() {
        // Reflects CrashHandler2's crash-reported flag, not a debugger check.
        return CrashHandler2.isCrashReported();
    }

    @Override
    public final SessionConfig getSessionStore() {
        // Returns the session asset; getSessionConfig below returns the session itself.
        return Bootstrap2.getInstance().getSessionAsset();
    }

    @Override
    public final KeyValue getSessionConfig() {
        return Bootstrap2.getInstance().getSession();
    }

    @Override
    public final String getFilesDirPath() {
        return Bootstrap2.getInstance().filesDirPath;
    }

    @Override
    public final JSONObject getDeviceData() {
        return Bootstrap2.getInstance().getDeviceData();
    }

    @Override
    public final boolean isSessionActive() {

        // Without a session, the duration limit is not consulted.
        if (Bootstrap2.getInstance().getSession() == null)
            return false;

        // -1 means the session length is unlimited
        if (Bootstrap2.options.getMaxSessionDuration() != -1 &&
            System.currentTimeMillis() > Bootstrap2.startTime + Bootstrap2.options.getMaxSessionDuration())
            return false;

        // Reached with a session and no expired limit; for example, a start of 1,000,000 ms and a
        // max of 600,000 ms stay active through 1,600,000 ms.
        return true;
    }

    @Override
    public final long getSessionStartTime() {
        return Bootstrap2.startTime;
    }

    @Override
    public final String getSessionUrl() {
        return null;
    }

    @Override
    public final String getCorrelationId() {
        return Bootstrap2.getInstance().correlationId;
    }

    @Override
    public final String getUserEmail() {
        return null;
    }
}
