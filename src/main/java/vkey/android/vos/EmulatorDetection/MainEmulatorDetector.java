/*
 * Combines a synchronous basic emulator check with three asynchronous sensor-based checks,
 * covering the accelerometer, gyroscope and magnetometer. detectStart runs the basic check at once
 * and posts a runnable to the main looper. That runnable starts each sensor detector whose valid
 * count is non-zero and records its progress in sensor1, sensor2 and sensor3. Each callback ORs
 * its verdict into isAdvancedEmulator, so the getters report whatever results have arrived by the
 * time they are read.
 */
package vkey.android.vos.EmulatorDetection;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector.AccelerometerDetector;
import vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector.Callback;
import vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector.EmulatorDetector;
import vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector.GyroscopeDetector;
import vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector.MagnetometerDetector;

public class MainEmulatorDetector {

    /**
     * Stays false until the posted runnable runs, and becomes true only when none of the three
     * sensor features is reported.
     */
    boolean advancedNotAvailable;
    boolean isBasicEmulator;
    /**
     * Built by ORing each detector's verdict into it, so one positive sensor makes it true and
     * later negatives never clear it.
     */
    boolean isAdvancedEmulator;

    // sensor test states: -3 not started, -2 skipped, -1 running, 0 negative, 1 positive
    public int sensor1;
    public int sensor2;
    public int sensor3;

    private Context ctx;

    public MainEmulatorDetector(Context context) {

        ctx = context;

        sensor1 = -3;
        sensor2 = -3;
        sensor3 = -3;
    }

    /**
     * runs the basic detection methods and starts the sensor based detections on the main thread
     */
    public void detectStart(){

        //start basic detection methods
        isBasicEmulator = new BasicEmulatorDetector(ctx).detect();

        //start complex detection methods
        Handler handler = new Handler(Looper.getMainLooper());
        // Posted to the main looper and run asynchronously, so the detectors and their handlers
        // are created on the main thread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                PackageManager packageManager = ctx.getPackageManager();
                boolean isAccelerometerPresent = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
                boolean isGyroscopePresent = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
                boolean isMagnetometerPresent = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);

                //number of samples per sensor and interval between samples
                final int VALIDATE_COUNT = 100;
                // At 50 ms per sample and 100 samples, each sensor needs about 5 s of readings
                // after its first event before it reports.
                final int ARRAY_POPULATE_DELAY = 50;

                //if none of the sensors is available skip complex detection methods
                if(isAccelerometerPresent || isGyroscopePresent || isMagnetometerPresent) {
                    // A single present feature is enough to enable all three detector runs; each
                    // run then starts only if its own valid count is non-zero.
                    advancedNotAvailable = false;

                    AccelerometerDetector accelDetector = new AccelerometerDetector(ARRAY_POPULATE_DELAY, VALIDATE_COUNT);
                    GyroscopeDetector gyroScopeDetector = new GyroscopeDetector(ARRAY_POPULATE_DELAY, VALIDATE_COUNT);
                    MagnetometerDetector magnetometerDetector = new MagnetometerDetector(ARRAY_POPULATE_DELAY, VALIDATE_COUNT);

                    /****************** accelerometer ***************************************************/
                    //start acceleration detection
                    EmulatorDetector emulatorDetector = new EmulatorDetector(accelDetector);
                    emulatorDetector.setValidCount(ctx);
                    // A valid count of zero from setValidCount marks this sensor as skipped (-2)
                    // instead of starting it.
                    if (emulatorDetector.getValidCount() != 0) {
                        // Set to running before detect, so a caller polling sensor1 sees -1 until
                        // onDetect replaces it with 0 or 1.
                        sensor1 = -1;
                        emulatorDetector.detect(ctx, new Callback() {
                            @Override
                            public void onDetect(boolean emulator) {
                                sensor1 = emulator ? 1 : 0;
                                isAdvancedEmulator |= emulator;
                            }

                            // Errors are ignored, so a failed run leaves sensor1 at -1 and does
                            // not affect isAdvancedEmulator.
                            @Override
                            public void onError(Exception e) {

                            }
                        });
                    }
                    else {
                        sensor1 = -2;
                    }


                    /****************** gyroscope ***************************************************/
                    emulatorDetector = new EmulatorDetector(gyroScopeDetector);
                    // The variable is reused for each sensor, while earlier detectors keep running
                    // and report through their own callbacks.
                    emulatorDetector.setValidCount(ctx);
                    if (emulatorDetector.getValidCount() != 0) {
                        sensor2 = -1;
                        emulatorDetector.detect(ctx, new Callback() {
                            @Override
                            public void onDetect(boolean emulator) {
                                sensor2 = emulator ? 1 : 0;
                                isAdvancedEmulator |= emulator;
                            }

                            @Override
                            public void onError(Exception e) {
                            }
                        });
                    }
                    else {
                        sensor2 = -2;
                    }

                    /*************** magnometer ******************************************************/

                    emulatorDetector = new EmulatorDetector(magnetometerDetector);
                    emulatorDetector.setValidCount(ctx);
                    if (emulatorDetector.getValidCount() != 0) {
                        sensor3 = -1;
                        emulatorDetector.detect(ctx, new Callback() {
                            @Override
                            public void onDetect(boolean emulator) {
                                sensor3 = emulator ? 1 : 0;
                                isAdvancedEmulator |= emulator;
                            }
                            @Override
                            public void onError(Exception e) {
                            }
                        });
                    }
                    else {
                        sensor3 = -2;
                    }
                    /**************** finished ********************************************************/
                }
                else{
                    advancedNotAvailable = true;
                }
            }
        };
        // Returns immediately, so right after detectStart only the basic verdict is settled and
        // the sensor states are still -3.
        handler.post(runnable);
    }


    public boolean isAdvancedEmulator() {
        return isAdvancedEmulator;
    }

    public boolean isAdvancedNotAvailable() {
        return advancedNotAvailable;
    }

    /**
     * Returns the basic verdict as 1 or 0, unlike the boolean getters beside it.
     */
    public int isBasicEmulator() {
        return isBasicEmulator ? 1 : 0;
    }

    /**
     * When no sensor feature exists, only the basic verdict counts. Otherwise, if read before the
     * callbacks arrive, the result covers the basic check plus any sensors that have already
     * reported positive.
     */
    public boolean isEmulator() {
        if (advancedNotAvailable) {
            return isBasicEmulator;
        }
        else {
            return isBasicEmulator || isAdvancedEmulator;
        }
    }

}
