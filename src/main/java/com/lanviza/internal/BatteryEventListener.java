/*
 * Wraps each battery-change map in a type 7 Event and appends it to the event queue of the
 * Bootstrap2 supplied at construction.
 */
package com.lanviza.internal;

import com.lanviza.BatteryListener;
import com.lanviza.Event;

import java.util.Map;

final class BatteryEventListener implements BatteryListener {

	private Bootstrap2 bootstrap;

	BatteryEventListener(Bootstrap2 bootstrap) {
		this.bootstrap = bootstrap;
	}

	public final void onBatteryChanged(Map data) {
		Event event = new Event(7, data);
		bootstrap.eventQueue.add(event);
	}
}
