/*
 * onDetect carries the verdict, while onError carries the reason no verdict could be reached.
 */
package vkey.android.vos.EmulatorDetection.AdvancedEmulatorDetector;

/**
 * Result of one sensor detection, delivered on the thread that built the detector.
 */
public interface Callback {

    void onDetect(boolean emulator);

    void onError(Exception e);
}
