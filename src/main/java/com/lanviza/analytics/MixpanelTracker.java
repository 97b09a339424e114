/*
 * Wraps Mixpanel events in an Event with source "mixpanel" and enqueues it. trackEvent converts a
 * Map to a JSONObject, track passes its argument through unchanged, and both end in sendEvent,
 * which writes the event name into the data object.
 */
package com.lanviza.analytics;

import com.lanviza.Event;
import com.lanviza.upload.EventManager;

import java.util.Map;

import org.json.JSONObject;

/**
 * Forwards Mixpanel events to the event queue.
 */
public final class MixpanelTracker extends BaseTracker {
    public MixpanelTracker(EventManager eventQueue) {
        super(eventQueue);
    }

    public final void trackEvent(String eventName, Object json) {
        sendEvent(eventName, json != null ? new JSONObject((Map) json) : null);
    }

    public final void track(String eventName, Object json) {
        sendEvent(eventName, json);
    }

    public final void sendEvent(String eventName, Object json) {
        try {
            JSONObject payloadMap = new JSONObject();
            // A non-null json must already be a JSONObject; any other type makes the cast throw,
            // which the catch swallows with every other Throwable, so nothing is enqueued.
            JSONObject dataMap = json != null ? (JSONObject) json : new JSONObject();
            dataMap.put("eventName", eventName);
            payloadMap.put("data", dataMap);
            payloadMap.put("source", "mixpanel");
            Event se = new Event(22, payloadMap);
            eventQueue.addEvent(se);
        } catch (Throwable ignored) {
        }
    }
}
