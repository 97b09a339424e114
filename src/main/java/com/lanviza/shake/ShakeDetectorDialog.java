package com.lanviza.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.lanviza.ShakeDetector;

/**
 * Listens to the accelerometer between start and stop, and tells the listener of each shake.
 */
public class ShakeDetectorDialog {

    private final ShakeDetector detector = new ShakeDetector();

    public ShakeDetectorDialog(Context context, ShakeDetector.ShakeListener listener) {
        detector.setListener(listener);
    }

    public void start(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(detector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stop(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(detector);
    }
}
