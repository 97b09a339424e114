package com.lanviza.collector;

import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lanviza.Event;
import com.lanviza.upload.EventManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Phone signal: queues the signal level (0 to 4) and the mobile network type whenever either
 * changes. The caller registers it only with READ_PHONE_STATE.
 */
public final class SignalMonitor extends Monitor {

	private static final int EVENT_TYPE = 10;

	private static final String LEVEL_KEY = "level";
	private static final String NETWORK_TYPE_KEY = "networkType";

	private TelephonyManager telephonyManager;

	private int lastLevel = -1;
	private int lastNetworkType = -1;

	public SignalMonitor(EventManager eventManager, TelephonyManager telephonyManager) {
		super(eventManager);
		this.telephonyManager = telephonyManager;
	}

	@Override
	@SuppressWarnings("MissingPermission")
	public final void report() {
		try {
			// getSignalStrength exists from API 28.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
				return;
			}
			SignalStrength signalStrength = telephonyManager.getSignalStrength();
			if (signalStrength == null) {
				return;
			}
			int level = signalStrength.getLevel();
			int networkType = telephonyManager.getNetworkType();

			if (level != lastLevel || networkType != lastNetworkType) {
				lastLevel = level;
				lastNetworkType = networkType;

				Map<String, Object> map = new HashMap<String, Object>(2);
				map.put(LEVEL_KEY, level);
				map.put(NETWORK_TYPE_KEY, networkType);
				getEventManager().addEvent(new Event(EVENT_TYPE, map));
			}
		} catch (Exception e) {
		}
	}
}
