/*
 * Takes its sampling from MagnetometerDetector through inheritance; only the sensor type returned
 * below differs.
 */
package vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector;

import android.hardware.Sensor;

/**
 * Samples the full vector of each gyroscope event, the way MagnetometerDetector samples its sensor.
 */
public class GyroscopeDetector extends MagnetometerDetector {

    /**
     * @param delay      interval of samples
     * @param validCount number of samples needed to do the test
     */
    public GyroscopeDetector(int delay, int validCount) {
        super(delay, validCount);
    }

    @Override
    protected int getSensorType() {
        // The default gyroscope is the one EmulatorDetector starts.
        return Sensor.TYPE_GYROSCOPE;
    }
}
