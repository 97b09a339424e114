/*
 * Forwards New Relic-style actions and metrics as queued analytics events tagged with a "newrelic"
 * source. Each public method nests its fields in a "data" map beside the "source" key and passes
 * the result to the inherited event manager, silently dropping the event if building or queuing it
 * throws. Unit objects for metrics are reduced to text labels by reflection before they are
 * stored.
 */
package com.lanviza.analytics;

import android.util.Log;

import com.lanviza.Event;
import com.lanviza.core.OfflineEventManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

final public class NewRelicTracker2 extends BaseTracker {

    public NewRelicTracker2(OfflineEventManager offlineEventManager) {
        super(offlineEventManager);
    }

    public final void sendAction(final String name) {
        try {
            // Capacity 2 fits exactly the "data" and "source" entries.
            Map<String, Object> map = new HashMap<>(2);
            Map<String, Object> mapA = new HashMap<>(1);
            mapA.put("actionName", name);

            map.put("data", mapA);
            map.put("source", "newrelic");

            Event mEvent = new Event(22, map);
            eventManager.addEvent(mEvent);
        } catch (Exception e) {
        }
    }

    public final void sendMetric(final String name,
                              final String category,
                              final int count,
                              final double totalValue,
                              final double exclusiveValue,
                              final Object countUnit,
                              final Object valueUnit) {

        // Units are plain Objects, so their labels are read by reflection; either label may end up
        // null.
        String countUnitString = getUnitLabel(countUnit);
        String valueUnitString = getUnitLabel(valueUnit);

        // Only the event creation and queuing below are guarded; filling these maps runs outside
        // the try.
        Map<String, Object> map = new HashMap<String, Object>(2);
        Map<String, Object> mapA = new HashMap<String, Object>(7);

        mapA.put("name", name);
        mapA.put("category", category);
        mapA.put("count", count);
        mapA.put("totalValue", totalValue);
        mapA.put("exclusiveValue", exclusiveValue);
        mapA.put("countUnit", countUnitString);
        mapA.put("valueUnit", valueUnitString);

        map.put("data", mapA);
        map.put("source", "newrelic");

        try {
            Event mEvent = new Event(22, map);
            eventManager.addEvent(mEvent);
        } catch (Exception e) {
        }
    }

    /**
     * Returns null for a null unit, or when reading the label fails for any reason.
     */
    static private String getUnitLabel(Object unit) {
        String label = null;
        if (unit != null) {
            Class unitClass = unit.getClass();
            try {
                // getDeclaredMethod only finds a getLabel declared on the unit's own runtime
                // class, not one inherited from a superclass; a missing or inaccessible method
                // throws, and that is logged as a warning.
                Method getLabelMethod = unitClass.getDeclaredMethod("getLabel");
                label = (String) getLabelMethod.invoke(unit);
            } catch (Throwable thr) {
                Log.w("TESTFAIRYSDK", thr);
            }
        }
        return label;
    }

}
