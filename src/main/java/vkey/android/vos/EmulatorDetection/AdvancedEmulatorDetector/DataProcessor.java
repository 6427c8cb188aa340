/*
 * isEmulator1D wraps each scalar in a one-element row, so both entry points share the same row
 * comparison in isEmulator.
 */
package vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector;

import android.util.Log;

import java.util.Arrays;

/**
 * A measuring sensor always shows some noise between samples. Generated values stay constant,
 * so samples that never change are taken as an emulator's.
 */
class DataProcessor {

    private static final String TAG = "DataProcessor";

    boolean isEmulator1D(float[] data, String sensorName) {
        float[][] rows = new float[data.length][];
        for (int i = 0; i < data.length; i++) {
            rows[i] = new float[]{data[i]};
        }
        return isEmulator(rows, sensorName);
    }

    /**
     * @param data one row of sensor values per sample
     */
    boolean isEmulator(float[][] data, String sensorName) {
        boolean flat = true;
        // Each row is compared with the first, and the loop stops at the first difference. For
        // example, rows [1,2],[1,2],[1,3] stop at i=2 with flat false. Empty or single-row data
        // leaves flat true.
        for (int i = 1; i < data.length && flat; i++) {
            flat = Arrays.equals(data[0], data[i]);
        }
        Log.d(TAG, sensorName + (flat ? ": constant samples" : ": measured samples"));
        return flat;
    }
}
