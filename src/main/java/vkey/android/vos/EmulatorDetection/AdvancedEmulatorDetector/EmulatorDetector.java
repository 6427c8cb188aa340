/*
 * Wraps one BaseDetector. setValidCount counts how many sensors of the detector's type the device
 * has. detect resolves the default sensor of that type and starts the detector, reporting a
 * missing service or sensor through the callback instead.
 */
package vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

/**
 * Runs one sensor detector. Call it on the thread that built the detector, since the detector's
 * sampling and callback run there.
 */
public class EmulatorDetector {

    private final BaseDetector detector;
    private int validCount;

    public EmulatorDetector(BaseDetector detector) {
        this.detector = detector;
    }

    /**
     * Counts the device's sensors of the detector's type; 0 means the check is skipped.
     */
    public void setValidCount(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A missing SensorManager counts as zero sensors.
        validCount = sensorManager == null ? 0 : sensorManager.getSensorList(detector.getSensorType()).size();
    }

    public int getValidCount() {
        return validCount;
    }

    public void detect(Context context, Callback callback) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            callback.onError(new IllegalStateException("no sensor manager"));
            return;
        }
        Sensor sensor = sensorManager.getDefaultSensor(detector.getSensorType());
        // getDefaultSensor returns null when the device has no sensor of this type; the error is
        // reported and no listener is registered.
        if (sensor == null) {
            callback.onError(new IllegalStateException("no sensor of type " + detector.getSensorType()));
            return;
        }
        detector.start(sensorManager, sensor, callback);
    }
}
