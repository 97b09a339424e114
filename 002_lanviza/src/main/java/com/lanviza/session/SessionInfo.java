package com.lanviza.session;

import com.lanviza.KeyValue;
import com.lanviza.SessionConfig;

import org.json.JSONObject;

public interface SessionInfo {

    String getApiKey();

    String getBuildId();

    String getVersionName();

    long getStartTime();

    boolean isRecording();

    JSONObject getMetadata();

    String getSessionId();

    KeyValue getSessionConfig();

    SessionConfig getUserConfig();

    boolean isEnabled();
}
