package com.lanviza;

import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event
 * A single session event with its type, timestamp and optional data
 */

public final class Event {
    private static int EVENT_HEARTBEAT = 0;
    private static int EVENT_TOUCH = 1;
    private static int EVENT_CHECKPOINT = 2;
    private static int EVENT_METRICS = 3;
    private static int EVENT_CRASH = 5;
    private static int EVENT_SOCKET_EVENT = 6;
    private static int EVENT_LOW_MEMORY = 7;
    private static int EVENT_ACTIVITY_START = 8;
    private static int EVENT_ACTIVITY_STOP = 9;
    private static int EVENT_ACTIVITY_DESTROY = 10;
    private static int EVENT_DISCONNECT = 11;
    private static int EVENT_CAM_SCREEN_TOGGLE = 12;
    private static int EVENT_SCREEN_STATE = 13;
    private static int EVENT_ORIENTATION = 14;
    private static int EVENT_AUDIO_UNLOCK = 15;
    private static int EVENT_SESSION_LIMIT = 16;
    private static int EVENT_LOCATION = 17;
    private static int EVENT_LOG = 18;
    private static int EVENT_EXT_EVENT = 19;
    private static int EVENT_EXT_LOCAL_STORAGE = 20;
    private static int EVENT_RESOURCE = 21;
    private static int EVENT_AUDIO_LOCK = 22;
    private static int EVENT_ACTIVITY_RESUME = 23;

    private static int SUBTYPE_1 = 1;
    private static int SUBTYPE_2 = 2;
    private static int SUBTYPE_3 = 3;
    private static int SUBTYPE_4 = 4;
    private static int SUBTYPE_5 = 5;
    private static int SUBTYPE_7 = 7;
    private static int SUBTYPE_8 = 8;
    private static int SUBTYPE_9 = 9;
    private static int SUBTYPE_10 = 10;

    private Map names = new EventNames(this);
    private int id;
    private int type;
    private long timestamp;
    private JSONObject data;

    /**
     * Counter shared by all events; the first event gets id 1.
     */
    private static int nextId = 1;

    private static synchronized int nextId() {
        return nextId++;
    }

    /**
     * The timestamp is taken at construction in wall-clock milliseconds; setTimestamp can override
     * it.
     */
    public Event(int type) {
        id = nextId();
        this.timestamp = System.currentTimeMillis();
        this.type = type;
        this.data = null;
    }

    /**
     * The map is wrapped as the event data, e.g. {"name": "x"} becomes "data":{"name":"x"}.
     */
    public Event(int type, Map m) {
        this(type);
        this.data = new JSONObject(m);
    }

    public Event(int type, JSONObject data) {
        this(type);
        this.data = data;
    }

    public final void setTimestamp(long e) {
        this.timestamp = e;
    }

    /**
     * Fields are "id", "type" and "ts", plus "data" only when present; e.g. a type 0 event with id
     * 3 at ts 1000 gives {"id":3,"type":0,"ts":1000}.
     */
    @SneakyThrows(JSONException.class)
    public final JSONObject toJson() {
        JSONObject e = new JSONObject();
        e.put("id", id);
        e.put("type", type);
        e.put("ts", timestamp);
        if (data != null) {
            e.put("data", data);
        }
        return e;
    }

    @Override
    public final String toString() {
        // The type name comes from EventNames; a type the map returns null for prints as "null".
        return "Event #" + id + " type: " + (String) names.get(Integer.valueOf(type));
    }

    /**
     * Names of the EVENT_ types, read by toString.
     */
    private static final class EventNames extends HashMap {
        EventNames(Event event) {
            put(Integer.valueOf(EVENT_HEARTBEAT), "heartbeat");
            put(Integer.valueOf(EVENT_TOUCH), "touch");
            put(Integer.valueOf(EVENT_CHECKPOINT), "checkpoint");
            put(Integer.valueOf(EVENT_METRICS), "metrics");
            put(Integer.valueOf(EVENT_CRASH), "crash");
            put(Integer.valueOf(EVENT_SOCKET_EVENT), "socket event");
            put(Integer.valueOf(EVENT_LOW_MEMORY), "low memory");
            put(Integer.valueOf(EVENT_ACTIVITY_START), "activity start");
            put(Integer.valueOf(EVENT_ACTIVITY_STOP), "activity stop");
            put(Integer.valueOf(EVENT_ACTIVITY_DESTROY), "activity destroy");
            put(Integer.valueOf(EVENT_DISCONNECT), "disconnect");
            put(Integer.valueOf(EVENT_CAM_SCREEN_TOGGLE), "cam screen toggle");
            put(Integer.valueOf(EVENT_SCREEN_STATE), "screen state");
            put(Integer.valueOf(EVENT_ORIENTATION), "orientation");
            put(Integer.valueOf(EVENT_AUDIO_UNLOCK), "audio unlock");
            put(Integer.valueOf(EVENT_SESSION_LIMIT), "session limit");
            put(Integer.valueOf(EVENT_LOCATION), "location");
            put(Integer.valueOf(EVENT_LOG), "log");
            put(Integer.valueOf(EVENT_EXT_EVENT), "ext event");
            put(Integer.valueOf(EVENT_EXT_LOCAL_STORAGE), "ext local storage");
            put(Integer.valueOf(EVENT_RESOURCE), "resource");
            put(Integer.valueOf(EVENT_AUDIO_LOCK), "audio lock");
            put(Integer.valueOf(EVENT_ACTIVITY_RESUME), "activity resume");
        }
    }
}
