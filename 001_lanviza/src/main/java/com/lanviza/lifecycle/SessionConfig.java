package com.lanviza.lifecycle;

import com.lanviza.Session;
import com.lanviza.SessionSettings;

import org.json.JSONObject;

public interface SessionConfig {
  boolean isStarted();

  SessionSettings getSettings();

  Session getDeviceInfo();

  String getSessionId();

  JSONObject getMetadata();

  boolean isEnabled();

  long getStartTime();
}
