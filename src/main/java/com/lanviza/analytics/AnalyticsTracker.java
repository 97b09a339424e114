/*
 * Wraps analytics hit maps in an Event tagged with source "analytics" and enqueues it on the
 * EventManager held by BaseTracker. A static screen name, set through setScreenName, is stamped
 * onto screenview hits before they are sent.
 */
package com.lanviza.analytics;

import com.lanviza.Event;
import com.lanviza.upload.EventManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Forwards Google Analytics hits to the event queue.
 */

public final class AnalyticsTracker extends BaseTracker {
    private static String screenName;

    public AnalyticsTracker(EventManager eventQueue) {
        super(eventQueue);
    }

    public final void sendEvent(Map dataMap) {
        Map payloadMap = new HashMap<String, Object>(2);

        String eventType = (String) dataMap.get("&t");
        // The caller's map is changed in place, so it keeps the added screenName key; null is
        // stored if setScreenName was never called.
        if (eventType.equals("screenview")) {
            // screen views carry the last name set through setScreenName
            dataMap.put("screenName", screenName);
        }

        payloadMap.put("data", dataMap);
        payloadMap.put("source", "analytics");

        try {
            Event se = new Event(22, payloadMap);
            eventQueue.addEvent(se);
        } catch (Exception exception) {
            // skip errors
        }
    }

    public static void setScreenName(String name) {
        screenName = name;
    }
}
