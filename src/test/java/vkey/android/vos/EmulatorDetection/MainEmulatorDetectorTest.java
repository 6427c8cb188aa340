package vkey.android.vos.EmulatorDetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainEmulatorDetectorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void setFeatures(boolean present) {
        for (String feature : new String[]{PackageManager.FEATURE_SENSOR_ACCELEROMETER,
                PackageManager.FEATURE_SENSOR_GYROSCOPE, PackageManager.FEATURE_SENSOR_COMPASS}) {
            shadowOf(context.getPackageManager()).setSystemFeature(feature, present);
        }
    }

    /**
     * The accelerometer delivers a constant vector, the gyroscope a noisy one and the
     * magnetometer is missing although its feature is declared.
     */
    @Test
    public void detectStart_reportsDeviceAndSamples() {
        setFeatures(true);
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(accel);
        sensors.addSensor(gyro);

        MainEmulatorDetector detector = new MainEmulatorDetector(context);
        detector.detectStart();
        assertEquals(-3, detector.sensor1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, detector.sensor1);
        assertEquals(-1, detector.sensor2);
        assertEquals(-2, detector.sensor3);

        for (int i = 0; i < 100; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accel).setValues(new float[]{0f, 9.776f, 0.813f}).build(), accel);
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(gyro).setValues(new float[]{0.001f * (i % 5), -0.002f * (i % 3), 0.0005f * (i % 7)}).build(), gyro);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        assertEquals(0, detector.isBasicEmulator());
        assertEquals(1, detector.sensor1);
        assertEquals(0, detector.sensor2);
        assertEquals(-2, detector.sensor3);
        assertTrue(detector.isAdvancedEmulator());
        assertTrue(detector.isEmulator());
        assertTrue(sensors.getListeners().isEmpty());
    }

    /**
     * Without any sensor feature only the build values decide, and the sensor states stay unstarted.
     */
    @Test
    public void noSensors_basicResultOnly() {
        setFeatures(false);
        MainEmulatorDetector device = new MainEmulatorDetector(context);
        device.detectStart();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(device.isAdvancedNotAvailable());
        assertEquals(-3, device.sensor1);
        assertEquals(-3, device.sensor2);
        assertEquals(-3, device.sensor3);
        assertFalse(device.isEmulator());

        ShadowBuild.setFingerprint("generic_x86/sdk_gphone_x86/generic_x86:11/RSR1.201013.001/6903271:userdebug/dev-keys");
        MainEmulatorDetector emulator = new MainEmulatorDetector(context);
        emulator.detectStart();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, emulator.isBasicEmulator());
        assertTrue(emulator.isEmulator());
    }
}
