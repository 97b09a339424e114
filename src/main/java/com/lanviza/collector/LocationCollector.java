package com.lanviza.collector;

import android.location.Location;
import android.location.LocationManager;

import com.lanviza.Event;
import com.lanviza.upload.EventManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Location: queues a location event for each fix the app hands in (record then flush, or
 * onLocationChanged), and on each tick for a newer last known fix (needs a location permission).
 */
public final class LocationCollector extends Monitor {

	private static final int EVENT_TYPE = 12;

	private static final String LATITUDE_KEY = "lat";
	private static final String LONGITUDE_KEY = "lon";
	private static final String ACCURACY_KEY = "accuracy";
	private static final String PROVIDER_KEY = "provider";
	private static final String TIME_KEY = "time";

	private LocationManager locationManager;

	private Location pending = null;
	private long lastTime = -1;

	public LocationCollector(EventManager eventManager, LocationManager locationManager) {
		super(eventManager);
		this.locationManager = locationManager;
	}

	public final synchronized void record(Location location) {
		if (location != null) {
			pending = location;
		}
	}

	public final void onLocationChanged(Location location) {
		record(location);
		flush();
	}

	@Override
	@SuppressWarnings("MissingPermission")
	public final synchronized void report() {
		try {
			// Only a fix newer than the last one queued counts.
			for (String provider : locationManager.getProviders(true)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && location.getTime() > lastTime) {
					record(location);
				}
			}
		} catch (Exception e) {
			// no location permission
		}
		flush();
	}

	@Override
	public final synchronized void flush() {
		if (pending == null) {
			return;
		}
		Location location = pending;
		pending = null;
		lastTime = Math.max(lastTime, location.getTime());

		Map<String, Object> map = new HashMap<String, Object>(5);
		map.put(LATITUDE_KEY, location.getLatitude());
		map.put(LONGITUDE_KEY, location.getLongitude());
		map.put(ACCURACY_KEY, location.getAccuracy());
		map.put(PROVIDER_KEY, location.getProvider());
		map.put(TIME_KEY, location.getTime());
		getEventManager().addEvent(new Event(EVENT_TYPE, map));
	}
}
