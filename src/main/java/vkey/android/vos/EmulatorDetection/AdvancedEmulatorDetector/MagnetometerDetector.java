/*
 * Samples the magnetic field sensor at a fixed interval and hands the collected multi-axis
 * readings to DataProcessor, which decides whether the device is an emulator. Each event only
 * replaces the reference to the latest values. The first event starts a self-reposting timer on
 * mHandler that stores a copy of those values once per delay until validCount rows exist, then
 * reports the verdict through the callback.
 */
package vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Handler;

public class MagnetometerDetector extends BaseDetector {

    private final float[][] sensorData;
    private final int delay;

    private boolean isSleeping;

    private float[] lastSensorValues;
    private Handler mHandler = new Handler();

    private DataProcessor sensorDataProcessor;
    private int eventCount;

    /**
     * detector to get compass or magnetometer sensor data to check the emulator
     *
     * @param delay      interval of samples
     * @param validCount number of samples needed to do the test
     */
    public MagnetometerDetector(int delay, int validCount) {
        this.delay = delay;
        // Only the outer array is allocated here; each row stays null until the timer stores a
        // copied reading in it.
        sensorData = new float[validCount][];
        sensorDataProcessor = new DataProcessor();
    }

    @Override
    protected int getSensorType() {
        return Sensor.TYPE_MAGNETIC_FIELD;
    }

    /**
     * Takes a snapshot so that a stored sample never shares its array with lastSensorValues or the
     * sensor event.
     */
    private float[] copy(float[] data) {
        float[] dataCpy = new float[data.length];
        System.arraycopy(data, 0, dataCpy, 0, data.length);
        return dataCpy;
    }

    @Override
    protected void onSensorEventReceived(SensorEvent sensorEvent, final Callback callback) {

        lastSensorValues = sensorEvent.values;

        if (!isSleeping) {
            isSleeping = true;

            mHandler.postDelayed(new Runnable() {
                public void run() {
                    // eventCount is not reset after completion, so once all rows are filled any
                    // further timer returns here without sampling.
                    if (eventCount >= sensorData.length) {
                        return;
                    }

                    sensorData[eventCount] = copy(lastSensorValues);
                    eventCount++;

                    // Each pass reposts itself until the last row is filled, so 100 rows at a
                    // delay of 50 take about 5000 ms after the first event.
                    if (eventCount != sensorData.length) {
                        mHandler.postDelayed(this, delay);

                    } else {

                        onDetectionComplete();
                        boolean emulator = sensorDataProcessor.isEmulator(sensorData, "Magnetometer");
                        callback.onDetect(emulator);
                        isSleeping = false;
                    }
                }
            }, delay);
        }
    }
}
