/*
 * Turns NewRelic action names and metrics into Event payloads with source "newrelic" and enqueues
 * them. recordEvent simply calls recordAction. recordMetric flattens its arguments into a
 * seven-entry data map and replaces the two unit objects with their labels, which getLabel reads
 * by calling a getLabel method through reflection.
 */
package com.lanviza.analytics;

import android.util.Log;

import com.lanviza.Event;
import com.lanviza.upload.EventManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Forwards NewRelic actions and metrics to the event queue.
 */
public final class NewRelicTracker extends BaseTracker {
    public NewRelicTracker(EventManager eventQueue) {
        super(eventQueue);
    }

    public final void recordEvent(String actionName) {
        recordAction(actionName);
    }

    public final void recordAction(String actionName) {
        Map payloadMap = new HashMap<String, Object>(2);
        Map dataMap = new HashMap<String, Object>(1);
        dataMap.put("actionName", actionName);
        payloadMap.put("data", dataMap);
        payloadMap.put("source", "newrelic");

        // Errors from creating or enqueuing the event are dropped, so recording never throws into
        // the caller.
        try {
            Event se = new Event(22, payloadMap);
            eventQueue.addEvent(se);
        } catch (Exception exception) {
            // skip errors
        }
    }

    /**
     * count, totalValue and exclusiveValue are autoboxed into the map; a null unit object gives a
     * null unit entry rather than an error.
     */
    public final void recordMetric(String name, String category, int count, double totalValue, double exclusiveValue, Object countUnitsObject, Object valueUnitsObject) {
        String countUnits = getLabel(countUnitsObject);
        String valueUnits = getLabel(valueUnitsObject);

        Map payloadMap = new HashMap<String, Object>(2);
        Map dataMap = new HashMap<String, Object>(7);
        dataMap.put("name", name);
        dataMap.put("category", category);
        dataMap.put("count", count);
        dataMap.put("totalValue", totalValue);
        dataMap.put("exclusiveValue", exclusiveValue);
        dataMap.put("countUnit", countUnits);
        dataMap.put("valueUnit", valueUnits);

        payloadMap.put("data", dataMap);
        payloadMap.put("source", "newrelic");

        try {
            Event se = new Event(22, payloadMap);
            eventQueue.addEvent(se);
        } catch (Exception exception) {
            // skip errors
        }
    }

    // Reads the unit's label by reflection; null when absent or unreadable
    private static String getLabel(Object unitsObject) {
        String label = null;

        if (null != unitsObject) {
            Class unitsClass = unitsObject.getClass();
            try {
                // getDeclaredMethod finds only methods declared by the object's own class, not
                // inherited ones; a missing method, a non-String result or a failed invoke is
                // logged as a warning and leaves the label null.
                Method getLabelMethod = unitsClass.getDeclaredMethod("getLabel");
                label = (String) getLabelMethod.invoke(unitsObject);
            } catch (Throwable t) {
                Log.w("TESTFAIRYSDK", t);
            }
        }

        return label;
    }
}
