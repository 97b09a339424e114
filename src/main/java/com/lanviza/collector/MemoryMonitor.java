package com.lanviza.collector;

import android.app.ActivityManager;
import android.os.Debug;
import android.os.Process;

import com.lanviza.Event;
import com.lanviza.upload.EventManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Memory: queues the device's available and total memory, its low-memory flag, and the app's own
 * proportional set size (kB) on each tick.
 */
public final class MemoryMonitor extends Monitor {

	private static final int EVENT_TYPE = 6;

	private static final String AVAILABLE_KEY = "availMem";
	private static final String TOTAL_KEY = "totalMem";
	private static final String LOW_MEMORY_KEY = "lowMemory";
	private static final String PSS_KEY = "pss";

	private ActivityManager activityManager;

	public MemoryMonitor(EventManager eventManager, ActivityManager activityManager) {
		super(eventManager);
		this.activityManager = activityManager;
	}

	@Override
	public final void report() {
		try {
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);

			Map<String, Object> map = new HashMap<String, Object>(4);
			map.put(AVAILABLE_KEY, memoryInfo.availMem);
			map.put(TOTAL_KEY, memoryInfo.totalMem);
			map.put(LOW_MEMORY_KEY, memoryInfo.lowMemory);

			Debug.MemoryInfo[] processInfo = activityManager.getProcessMemoryInfo(new int[] {Process.myPid()});
			if (processInfo != null && processInfo.length > 0 && processInfo[0] != null) {
				map.put(PSS_KEY, processInfo[0].getTotalPss());
			}

			getEventManager().addEvent(new Event(EVENT_TYPE, map));
		} catch (Exception e) {
		}
	}
}
