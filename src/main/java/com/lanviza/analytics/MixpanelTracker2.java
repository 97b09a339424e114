/*
 * Wraps Mixpanel-style named events as queued analytics events tagged with a "mixpanel" source.
 * trackEvent turns a caller's Map into a JSONObject and hands it to sendEvent, which adds the
 * event name, nests the payload under "data" and passes it to the inherited event manager.
 */
package com.lanviza.analytics;

import com.lanviza.Event;
import com.lanviza.core.OfflineEventManager;

import java.util.Map;

import org.json.JSONObject;

final public class MixpanelTracker2 extends BaseTracker {

    private final static String SOURCE_KEY = "source";
    private final static String DATA_KEY = "data";
    private final static String EVENTNAME_KEY = "eventName";

    public MixpanelTracker2(OfflineEventManager offlineEventManager) {
        super(offlineEventManager);
    }

    /**
     * A null eventData skips conversion, so sendEvent gets null and sends a payload holding only
     * the event name.
     */
    public final void trackEvent(String eventName, Object eventData) {
        JSONObject jsonData = null;
        if (eventData != null) {
            jsonData = new JSONObject((Map) eventData);
        }
        sendEvent(eventName, jsonData);
    }

    public final void sendEvent(String eventName, Object eventData) {
        try {
            JSONObject message = new JSONObject();
            // It is assumed, that mixpanel data will always send JSONObject
            // And it will be typecast-ed to JSONObject
            JSONObject obj = new JSONObject();
            // The object is cast as is, so the event name is written into the caller's own
            // JSONObject; any other type throws ClassCastException, which the Throwable catch
            // swallows, dropping the event.
            if (eventData != null) {
                obj = (JSONObject) eventData;
            }
            obj.put(EVENTNAME_KEY, eventName);
            message.put(DATA_KEY, obj);
            message.put(SOURCE_KEY, "mixpanel");
            Event m = new Event(22, message);
            eventManager.addEvent(m);
        } catch (Throwable ex) {
        }
    }

}
