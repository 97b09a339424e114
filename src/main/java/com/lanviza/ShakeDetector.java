package com.lanviza;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects phone shaking. Collects information (timestamped) for each invocation of
 * onSensorChanged (based on the delay parameter in SensorManager#register).
 * Evaluates detected readings to decide if they're a shake
 */
public final class ShakeDetector implements SensorEventListener {
		
	private static final int DEFAULT_THRESHOLD = 13;
	private static int THRESHOLD_A = 11;
	private static int THRESHOLD_B = 13;
	private static int THRESHOLD_C = 15;

    private int threshold;

    private final SampleWindow window;

    public interface ShakeListener {
		void onShake();
	}

	private ShakeListener listener;

	public ShakeDetector() {
        this.window = new SampleWindow();
		threshold = DEFAULT_THRESHOLD;
	}
	public final void setListener(ShakeListener listener) {
		this.listener = listener;
	}

	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * The window is cleared before the listener runs, so the same samples never trigger twice.
	 */
	public final void onSensorChanged(SensorEvent event) {
		boolean shaking = exceedsThreshold(event);
		long timestamp = event.timestamp;
        window.add(timestamp, shaking);
		if (window.isShake()) {
            window.clear();
			if (listener != null) {
				listener.onShake();
			}
		}
	}

	/**
	 * @return true if the given event's accelerometer readings exceed threshold. Prevents minor vibration
	 * or slow panning things from triggering.
	 */
	private boolean exceedsThreshold(SensorEvent event) {
		float ax = event.values[0];
		float ay = event.values[1];
		float az = event.values[2];
		// Squared magnitude is compared with the squared threshold to avoid a square root. With
		// 13, a reading of (10, 8, 5) gives 189 > 169 and counts, while gravity alone, about 96,
		// does not.
		double llg = ax * ax + ay * ay + az * az;
		return llg > threshold * threshold;
	}

	static final class SampleWindow {

		private static final long WINDOW_NS = 500_000_000L;

        private static final long MIN_SPAN_NS = 250_000_000L;

		private static final int MIN_SAMPLES = 4;

		private final SamplePool pool;

        private Sample head;
		private Sample tail;
		private int count;
		private int trueCount;

		SampleWindow() {
			this.pool = new SamplePool();

		}

		final void add(long timestampNs, boolean shakingNow) {
			long cutoff = timestampNs - WINDOW_NS;
			// The subtraction-based comparison stays correct if the timestamps overflow. Eviction
			// stops once fewer than four samples remain, so sparse readings can keep older
			// samples.
			while (count >= MIN_SAMPLES && head != null && (cutoff - head.timestamp) > 0) {
				Sample s = head;
				if (s.value) trueCount--;
				count--;
				head = s.next;
				if (head == null) tail = null;
				pool.recycle(s);
			}
			Sample node = pool.obtain();
			node.timestamp = timestampNs;
			node.value = shakingNow;
			node.next = null;
			// New samples go to the tail. head is set only when the list was empty.
			if (tail != null) {
				tail.next = node;
			}
			tail = node;
			if (head == null) {
				head = node;
			}
			count++;
			if (shakingNow) trueCount++;
		}

		/** resets the window {@link ShakeDetector.Sample} linked list */
		final void clear() {
			while (head != null) {
				Sample s = head;
				head = s.next;
				pool.recycle(s);
			}
			tail = null;
			count = 0;
			trueCount = 0;
		}

		/** removes samples older than the given time */
		private void evictOld(long now) {
			while (count >= MIN_SAMPLES && head != null && (now - head.timestamp) > 0) {
				Sample s = head;
				if (s.value) trueCount--;
				count--;
				head = s.next;
				if (head == null) tail = null;
				pool.recycle(s);
			}
		}

		/** converts the sample list to a List */
		private List<Sample> toList() {
            List<Sample> l = new ArrayList<Sample>();
			for (Sample n = head; n != null; n = n.next) {
				l.add(n);
			}
			return l;
		}

		/** @return true if this sample window represents a shake event */
		final boolean isShake() {
			if (tail == null || head == null) return false;
			long spanNs = tail.timestamp - head.timestamp;
			// The oldest and newest samples must be at least 250 ms apart.
			if (spanNs < MIN_SPAN_NS) return false;

			// at least three quarters of the samples must exceed the threshold
            int fallback =(count >> 1) + (count >> 2);

            return trueCount >= fallback;
		}
	}

	static final class Sample {
		long timestamp;
		boolean value;
		Sample next; // next sample in the list
	}

	/** pools samples to avoid the constant use of the allocator */
	static final class SamplePool {

		private Sample head; // linked list of free samples

		/** pop a {@link Sample} from the top of the pool or create a new {@link Sample} */
		final Sample obtain() {
			Sample s = head;
			if (s == null) {
				s = new Sample();
			} else {
				head = s.next;
			}
			return s;
		}

		/** push {@link Sample} to the pool */
		final void recycle(Sample sample) {
			sample.next = head;
			head = sample;
		}
	}
}
