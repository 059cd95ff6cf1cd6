/*
 * Turns accelerometer readings into separate shake events for a listener. start registers at game
 * rate and returns false when there is no accelerometer. Each reading's magnitude, minus standard
 * gravity, is compared with a threshold. A short wait between accepted shakes keeps one motion
 * from firing several times.
 */
package com.dalrivo.alarm;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {

    public interface OnShakeListener {
        void onShake();
    }

    /**
     * Net acceleration must exceed 15 m/s², so the raw magnitude must pass about 24.8 m/s² (15
     * plus 9.81).
     */
    private static final float SHAKE_THRESHOLD = 15.0f;
    /**
     * Minimum gap between reported shakes. For example, shakes at 1000 and 1150 ms report once,
     * and one at 1250 ms reports again, because lastShakeTime moves only when a shake is reported.
     */
    private static final int SHAKE_WAIT_MS = 200;

    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final OnShakeListener listener;
    private long lastShakeTime = 0;

    public ShakeDetector(Context context, OnShakeListener listener) {
        this.listener = listener;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.accelerometer = sensorManager != null
            ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            : null;
    }

    /**
     * Starts detector. Returns false when the device has no accelerometer.
     */
    public boolean start() {
        if (accelerometer == null) return false;
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        return true;
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // A device at rest reads close to gravity alone, so this is near zero. Only the magnitude
        // is used, so the direction of the shake does not matter.
        float acceleration = (float) Math.sqrt(x*x + y*y + z*z) - SensorManager.GRAVITY_EARTH;

        if (acceleration > SHAKE_THRESHOLD) {
            long now = System.currentTimeMillis();
            if (now - lastShakeTime > SHAKE_WAIT_MS) {
                lastShakeTime = now;
                listener.onShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
