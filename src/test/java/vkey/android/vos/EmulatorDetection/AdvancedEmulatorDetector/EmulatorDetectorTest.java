package vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EmulatorDetectorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));

    private final Boolean[] result = new Boolean[1];
    private final Exception[] error = new Exception[1];
    private final Callback callback = new Callback() {
        @Override
        public void onDetect(boolean emulator) {
            result[0] = emulator;
        }

        @Override
        public void onError(Exception e) {
            error[0] = e;
        }
    };

    /**
     * A barometer run through EmulatorDetector reports to the callback, a pressure held
     * constant as an emulator, a fluctuating one as a device.
     */
    @Test
    public void barometer_reportsFlatAsEmulatorAndMeasuredAsDevice() {
        Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        sensors.addSensor(barometer);
        assertTrue(runBarometer(barometer, false));
        assertTrue(sensors.getListeners().isEmpty());
        assertFalse(runBarometer(barometer, true));
        assertNull(error[0]);
    }

    private boolean runBarometer(Sensor barometer, boolean measured) {
        result[0] = null;
        EmulatorDetector detector = new EmulatorDetector(new BarometerDetector(50, 10));
        detector.setValidCount(context);
        assertEquals(1, detector.getValidCount());
        detector.detect(context, callback);
        for (int i = 0; i < 20 && result[0] == null; i++) {
            float hPa = measured ? 1013.25f + 0.03f * (i % 4) : 1013.25f;
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(barometer).setValues(new float[]{hPa}).build(), barometer);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return result[0];
    }

    /**
     * Events faster than the delay only refresh the reading: ten samples 50 ms apart take 500 ms.
     */
    @Test
    public void fastEvents_sampleOncePerDelay() {
        for (BaseDetector sampler : new BaseDetector[]{new BarometerDetector(50, 10), new MagnetometerDetector(50, 10)}) {
            Sensor sensor = ShadowSensor.newInstance(sampler.getSensorType());
            sensors.addSensor(sensor);
            result[0] = null;
            new EmulatorDetector(sampler).detect(context, callback);
            for (int i = 0; i < 45; i++) {
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(sensor).setValues(new float[]{1f, 2f, 3f}).build(), sensor);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
            assertNull(result[0]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            assertTrue(result[0]);
        }
    }

    /**
     * A missing sensor gives a valid count of 0, and detecting it anyway reports an error.
     */
    @Test
    public void missingSensor_countsZeroAndReportsError() {
        EmulatorDetector detector = new EmulatorDetector(new GyroscopeDetector(50, 10));
        detector.setValidCount(context);
        assertEquals(0, detector.getValidCount());
        detector.detect(context, callback);
        assertTrue(error[0] instanceof IllegalStateException);
        assertNull(result[0]);
    }
}
