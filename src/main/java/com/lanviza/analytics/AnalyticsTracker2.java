package com.lanviza.analytics;

import com.lanviza.Event;
import com.lanviza.core.OfflineEventManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends analytics hit objects as analytics events.
 *
 * Expects hitData to contain the <code>&t</code> field, which defines the hit type.
 */
public final class AnalyticsTracker2 extends BaseTracker {

	public AnalyticsTracker2(OfflineEventManager offlineEventManager) {
		super(offlineEventManager);
	}

	/**
	 * Static, so every tracker shares one screen name, which is attached to each screenview hit.
	 */
	private static String screenName;

	/**
	 * Sends a hit
	 * @param hitData parameters object
	 */
	public final void sendHit(final Map hitData) {
		Map<String,Object> m = new HashMap<String, Object>(2);

		// hitData must hold a String under "&t". A missing value throws here, before the try
		// below.
		String t = (String) hitData.get("&t");
        if (t.equals("screenview")) {
            // Writes into the caller's map, so the caller sees the added key.
            hitData.put("screenName", screenName);
        }

		m.put("data", hitData);
		m.put("source", "analytics");

		try {
			Event mEvent = new Event(22, m);
			eventManager.addEvent(mEvent);
		}
		catch(Exception crap) {
		}
	}

    public static void setScreenName(String screenName) {
        AnalyticsTracker2.screenName = screenName;
    }
}
