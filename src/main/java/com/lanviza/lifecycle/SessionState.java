/*
 * Exposes read-only accessors for a session's started and enabled flags, id, start time, settings,
 * device info and JSON metadata.
 */
package com.lanviza.lifecycle;

import com.lanviza.KeyValue;

import org.json.JSONObject;

public interface SessionState {
  boolean isStarted();

  com.lanviza.SessionConfig getSettings();

  KeyValue getDeviceInfo();

  String getSessionId();

  JSONObject getMetadata();

  boolean isEnabled();

  long getStartTime();
}
