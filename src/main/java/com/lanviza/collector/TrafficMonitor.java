package com.lanviza.collector;

import android.net.TrafficStats;
import android.os.Process;

import com.lanviza.Event;
import com.lanviza.upload.EventManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Network traffic: queues the bytes the app received and sent since the previous tick
 * (TrafficStats for the app's uid), less the bytes the SDK reported sending itself.
 */
public final class TrafficMonitor extends Monitor {

	private static final int EVENT_TYPE = 5;

	private static final String RX_KEY = "rx";
	private static final String TX_KEY = "tx";
	private static final String SCREENSHOT_KEY = "screenshot";

	private long lastRx = -1;
	private long lastTx = -1;
	private long sdkBytes = 0;
	private int lastScreenshot = -1;

	public TrafficMonitor(EventManager eventManager) {
		super(eventManager);
	}

	/**
	 * Called when a screenshot upload finished: bytes is what the SDK sent for it, id the
	 * screenshot's number, reported with the next traffic event.
	 */
	public final synchronized void record(long bytes, int id) {
		sdkBytes += bytes;
		lastScreenshot = id;
	}

	public final void onScreenshotSent(long bytes, int id) {
		record(bytes, id);
	}

	public final void markScreenshot(long bytes, int id) {
		record(bytes, id);
	}

	@Override
	public final synchronized void report() {
		try {
			int uid = Process.myUid();
			long rx = TrafficStats.getUidRxBytes(uid);
			long tx = TrafficStats.getUidTxBytes(uid);
			if (rx == TrafficStats.UNSUPPORTED || tx == TrafficStats.UNSUPPORTED) {
				return;
			}

			// The first reading only sets the baseline.
			if (lastRx >= 0 && (rx != lastRx || tx != lastTx)) {
				Map<String, Object> map = new HashMap<String, Object>(3);
				map.put(RX_KEY, rx - lastRx);
				map.put(TX_KEY, Math.max(0, tx - lastTx - sdkBytes));
				map.put(SCREENSHOT_KEY, lastScreenshot);
				getEventManager().addEvent(new Event(EVENT_TYPE, map));
			}

			lastRx = rx;
			lastTx = tx;
			sdkBytes = 0;
		} catch (Exception e) {
		}
	}
}
