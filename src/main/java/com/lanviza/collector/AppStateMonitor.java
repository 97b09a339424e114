package com.lanviza.collector;

import android.app.ActivityManager;

import com.lanviza.Event;
import com.lanviza.session.SessionInfo;
import com.lanviza.upload.EventManager;

import java.util.HashMap;
import java.util.Map;

/**
 * App state: while the session is active, queues the app process's importance (foreground,
 * visible, service, cached...) and its reason code whenever they change.
 */
public final class AppStateMonitor extends Monitor {

	private static final int EVENT_TYPE = 13;

	private static final String IMPORTANCE_KEY = "importance";
	private static final String REASON_KEY = "reason";

	private SessionInfo sessionInfo;

	private int lastImportance = -1;

	public AppStateMonitor(EventManager eventManager, SessionInfo sessionInfo) {
		super(eventManager);
		this.sessionInfo = sessionInfo;
	}

	@Override
	public final void report() {
		try {
			if (!sessionInfo.isSessionActive()) {
				return;
			}

			ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
			ActivityManager.getMyMemoryState(state);
			if (state.importance == lastImportance) {
				return;
			}
			lastImportance = state.importance;

			Map<String, Object> map = new HashMap<String, Object>(2);
			map.put(IMPORTANCE_KEY, state.importance);
			map.put(REASON_KEY, state.importanceReasonCode);
			getEventManager().addEvent(new Event(EVENT_TYPE, map));
		} catch (Exception e) {
		}
	}
}
