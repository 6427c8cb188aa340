/*
 * Stand-in for vkey.android.vos.Vos, the V-OS native secure runtime (a device-level engine and the
 * licence verifier, backed by the native library vosWrapperEx, which is not available here). It
 * holds no licence and refuses every one: both start overloads return -1007 (licence missing) and
 * leave the customer key, id, feature and signature key as they came. Nothing lets it pass. As no
 * runtime runs, it raises no events to the registered callback.
 */
package vkey.android.vos;

import android.content.Context;

public class Vos {

    /** V-OS return code: licence missing. */
    static final int LICENSE_MISSING = -1007;

    private final Context mContext;
    private VosWrapper.Callback mCallback;

    public Vos(Context context) {
        mContext = context;
    }

    public void registerVosWrapperCallback(VosWrapper.Callback callback) {
        mCallback = callback;
    }

    public long start(byte[] firmware, byte[] customerKey, int[] customerId, int[] customerFeature,
                      byte[][] signatureKey) {
        return LICENSE_MISSING;
    }

    public long start(int vosMemory, int taMemory, byte[] firmware, byte[] customerKey, int[] customerId,
                      int[] customerFeature, byte[][] signatureKey) {
        return LICENSE_MISSING;
    }

    public int lock() {
        return 0;
    }

    public void stop() {
    }

    public VosWrapper getVosWrapper() {
        return VosWrapper.getInstance(mContext);
    }
}
