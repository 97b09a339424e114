package com.lanviza;

import java.util.Map;

/**
 * Receives each battery snapshot that BatteryReceiver reads from a battery broadcast.
 */
public interface BatteryListener {

	void onBatteryChanged(Map info);
}
