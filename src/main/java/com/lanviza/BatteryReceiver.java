/*
 * Turns each received battery broadcast into a map of its extras and hands it to the listener set
 * through setListener; BatteryEventForwarder is one such listener, queuing the map as an event.
 */
package com.lanviza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * Collects the battery state from received intents and forwards it to a listener.
 *
 */
public final class BatteryReceiver extends BroadcastReceiver {

	private static final String LEVEL_KEY = "level";
	private static final String PLUGGED_KEY = "plugged";
	private static final String SCALE_KEY = "scale";
	private static final String STATUS_KEY = "status";
	private static final String TECHNOLOGY_KEY = "technology";
	private static final String TEMPERATURE_KEY = "temperature";
	private static final String VOLTAGE_KEY = "voltage";
	private static final String PRESENT_KEY = "present";
	private static final String HEALTH_KEY = "health";

    private BatteryListener listener;

	public final void setListener(BatteryListener catcher) {
		this.listener = catcher;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {

		// Fire listener
		Map info = new HashMap(16);

		// Integer extras fall back to 0 when the broadcast lacks them, and the map is keyed by the
		// same extra names, so listeners look values up by the intent's own keys.
		info.put(HEALTH_KEY, intent.getIntExtra(HEALTH_KEY, 0));
		info.put(LEVEL_KEY, intent.getIntExtra(LEVEL_KEY, 0));
		info.put(PLUGGED_KEY, intent.getIntExtra(PLUGGED_KEY, 0));
		// present and technology are read from the extras bundle, so a missing present gives false
		// and a missing technology gives null.
		info.put(PRESENT_KEY, intent.getExtras().getBoolean(PRESENT_KEY));
		info.put(SCALE_KEY, intent.getIntExtra(SCALE_KEY, 0));
		info.put(STATUS_KEY, intent.getIntExtra(STATUS_KEY, 0));
		info.put(TECHNOLOGY_KEY, intent.getExtras().getString(TECHNOLOGY_KEY));
		info.put(TEMPERATURE_KEY, intent.getIntExtra(TEMPERATURE_KEY, 0));
		info.put(VOLTAGE_KEY, intent.getIntExtra(VOLTAGE_KEY, 0));

		// setListener must have been called before the first broadcast arrives, since the listener
		// is used without a null check.
		this.listener.onBatteryChanged(info);
	}
	
}
