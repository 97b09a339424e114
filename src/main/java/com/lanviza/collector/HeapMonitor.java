package com.lanviza.collector;

import android.os.Debug;

import com.lanviza.Event;
import com.lanviza.upload.EventManager;

import java.util.HashMap;
import java.util.Map;

/**
 * App heap: queues the app's Java heap in use and its limit, and its native heap in use (bytes),
 * on each tick.
 */
public final class HeapMonitor extends Monitor {

	private static final int EVENT_TYPE = 14;

	private static final String HEAP_USED_KEY = "heapUsed";
	private static final String HEAP_MAX_KEY = "heapMax";
	private static final String NATIVE_HEAP_KEY = "nativeHeap";

	public HeapMonitor(EventManager eventManager) {
		super(eventManager);
	}

	@Override
	public final void report() {
		Runtime runtime = Runtime.getRuntime();

		Map<String, Object> map = new HashMap<String, Object>(3);
		map.put(HEAP_USED_KEY, runtime.totalMemory() - runtime.freeMemory());
		map.put(HEAP_MAX_KEY, runtime.maxMemory());
		map.put(NATIVE_HEAP_KEY, Debug.getNativeHeapAllocatedSize());
		getEventManager().addEvent(new Event(EVENT_TYPE, map));
	}
}
