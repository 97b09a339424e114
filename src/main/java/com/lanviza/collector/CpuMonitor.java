package com.lanviza.collector;

import com.lanviza.Event;
import com.lanviza.upload.EventManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * CPU: reads the app's own /proc/self/stat on each tick and queues its user and system CPU time
 * (clock ticks), thread count and process state.
 */
public final class CpuMonitor extends Monitor {

	private static final int EVENT_TYPE = 4;
	private static final String STAT_PATH = "/proc/self/stat";

	private static final String UTIME_KEY = "utime";
	private static final String STIME_KEY = "stime";
	private static final String THREADS_KEY = "threads";
	private static final String STATE_KEY = "state";

	public CpuMonitor(EventManager eventManager) {
		super(eventManager);
	}

	@Override
	public final void report() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(STAT_PATH));
			String line = reader.readLine();
			reader.close();

			// The process name in parentheses may hold spaces, so fields are counted after its
			// closing parenthesis: state is field 3, utime 14, stime 15, num_threads 20.
			String[] fields = line.substring(line.lastIndexOf(')') + 2).split(" ");

			Map<String, Object> map = new HashMap<String, Object>(4);
			map.put(STATE_KEY, fields[0]);
			map.put(UTIME_KEY, Long.parseLong(fields[11]));
			map.put(STIME_KEY, Long.parseLong(fields[12]));
			map.put(THREADS_KEY, Integer.parseInt(fields[17]));

			getEventManager().addEvent(new Event(EVENT_TYPE, map));
		} catch (Exception e) {
		}
	}
}
