/*
 * Defines a getter-only view of session state: debug flag, store, configuration, files directory,
 * device data, activity, start time, URL, correlation ID and user email.
 */
package com.lanviza.session;

import com.lanviza.KeyValue;
import com.lanviza.SessionConfig;

import org.json.JSONObject;

public interface SessionInfo {

    boolean isDebugged();

    SessionConfig getSessionStore();

    KeyValue getSessionConfig();

    String getFilesDirPath();

    JSONObject getDeviceData();

    boolean isSessionActive();

    long getSessionStartTime();

    String getSessionUrl();

    String getCorrelationId();

    String getUserEmail();
}
