package com.lanviza;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public final class ShakeDetector2 implements SensorEventListener {

    private static int SHAKE_THRESHOLD_A = 11;
    private static int SHAKE_THRESHOLD_B = 13;
    private static int SHAKE_THRESHOLD_C = 15;
    private static final int SHAKE_THRESHOLD = 13;

    private final SampleWindow filter = new SampleWindow();
    private int threshold = SHAKE_THRESHOLD;
    private ShakeDetector.ShakeListener callback;

    public final void setCallback(ShakeDetector.ShakeListener callback) {
        this.callback = callback;
    }

    @Override
    public final void onSensorChanged(SensorEvent se) {
        float m_eventValue0 = se.values[0];
        float m_eventValue1 = se.values[1];
        float m_eventValue2 = se.values[2];
        // Comparing the squared magnitude with the squared threshold avoids a square root; with
        // threshold 13 a reading must exceed 169, e.g. (10, 8, 5) gives 189 and counts.
        double d = m_eventValue0 * m_eventValue0 + m_eventValue1 * m_eventValue1 + m_eventValue2 * m_eventValue2;
        boolean isAboveThreshold = d > (threshold * threshold);
        filter.add(se.timestamp, isAboveThreshold);
        // Clearing the window after a detection makes the next shake build up from fresh samples.
        if (filter.isStable()) {
            filter.clear();
            if (callback != null) {
                callback.onShake();
            }
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor s, int accuracy) {
    }

    private boolean exceedsThreshold(SensorEvent se) {
        float m_eventValue0 = se.values[0];
        float m_eventValue1 = se.values[1];
        float m_eventValue2 = se.values[2];
        double d = m_eventValue0 * m_eventValue0 + m_eventValue1 * m_eventValue1 + m_eventValue2 * m_eventValue2;
        return (d > (threshold * threshold));
    }
}
