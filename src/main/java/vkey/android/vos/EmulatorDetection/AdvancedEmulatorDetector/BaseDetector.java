/*
 * A template for sensor-based detectors. EmulatorDetector calls start with a manager and a sensor.
 * start keeps the manager and registers a listener that forwards each event, together with the
 * caller's Callback, to the subclass. The subclass calls onDetectionComplete to unregister. The
 * stored manager and listener are the only state, and both are replaced on every start.
 */
package vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Sensor sampling shared by the detectors: listens to the sensor of getSensorType() and hands
 * each event to onSensorEventReceived until the detector calls onDetectionComplete.
 */
public abstract class BaseDetector {

    private SensorManager sensorManager;
    private SensorEventListener listener;

    protected abstract int getSensorType();

    protected abstract void onSensorEventReceived(SensorEvent sensorEvent, Callback callback);

    /**
     * No Handler is given, so the events arrive on the main thread.
     */
    void start(SensorManager manager, Sensor sensor, final Callback callback) {
        sensorManager = manager;
        listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                onSensorEventReceived(sensorEvent, callback);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        // registerListener returns false when the sensor cannot be listened to; the error then
        // goes to the callback at once and no events follow.
        if (!manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME)) {
            callback.onError(new IllegalStateException("cannot listen to " + sensor.getName()));
        }
    }

    /**
     * Stops the sensor events once enough samples are stored.
     */
    protected void onDetectionComplete() {
        // Both fields stay null until start has run, so calling this first does nothing.
        if (sensorManager != null) {
            sensorManager.unregisterListener(listener);
        }
    }
}
