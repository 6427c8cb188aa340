/*
 * Samples the pressure sensor at a fixed interval and hands the collected readings to
 * DataProcessor, which decides whether the device is an emulator. Each sensor event only
 * overwrites the latest reading. The first event starts a timer on mHandler that reposts itself,
 * copying that reading into sensorData once per delay until the array is full, and then reports
 * the verdict through the callback.
 */
package vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Handler;

public class BarometerDetector extends BaseDetector {

    private final float[] sensorData;
    private final int delay;

    private boolean isSleeping;

    private float lastSensorValue;
    /**
     * Created without a Looper, so it binds to the looper of the thread that constructs the
     * detector, and every sample is taken on that thread.
     */
    private Handler mHandler = new Handler();

    private DataProcessor sensorDataProcessor;

    private int eventCount;

    /**
     * detector to get barometer sensor data to check the emulator
     *
     * @param delay      interval of samples
     * @param validCount number of samples needed to do the test
     */
    public BarometerDetector(int delay, int validCount) {
        this.delay = delay;
        sensorData = new float[validCount];
        sensorDataProcessor = new DataProcessor();
    }

    @Override
    protected int getSensorType() {
        return Sensor.TYPE_PRESSURE;
    }

    @Override
    protected void onSensorEventReceived(SensorEvent sensorEvent, final Callback callback) {

        lastSensorValue = sensorEvent.values[0];

        if (!isSleeping) {
            isSleeping = true;

            mHandler.postDelayed(new Runnable() {
                public void run() {
                    // eventCount is never reset after completion, so once the array is full any
                    // later timer returns here without sampling.
                    if (eventCount >= sensorData.length) {
                        return;
                    }

                    sensorData[eventCount] = lastSensorValue;

                    eventCount++;

                    // With delay 50 and validCount 100, the hundredth sample lands about 5000 ms
                    // after the first event, and only then is the verdict computed.
                    if (eventCount != sensorData.length) {
                        mHandler.postDelayed(this, delay);

                    } else {

                        onDetectionComplete();
                        boolean emulator = sensorDataProcessor.isEmulator1D(sensorData, "Barometer");
                        callback.onDetect(emulator);
                        isSleeping = false;
                    }
                }
            }, delay);
        }
    }
}
