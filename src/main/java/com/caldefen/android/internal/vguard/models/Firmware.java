/*
 * Unpacks a Base64 firmware blob. The constructor drops the last two bytes, decodes the rest, then
 * reads a 16-byte little-endian header: four version bytes, an 8-byte expiry value and a 4-byte
 * offset. The payload is copied from offset + 16 to the end, and every field is logged, the
 * payload as hex. The getters return the parsed values, and the binary array itself rather than a
 * copy.
 */
package com.caldefen.android.internal.vguard.models;

import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.SimpleCryptoUtil;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.vguard.VGException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class Firmware {

	private static final int FIXED_HEADER_SIZE = 16;
	private static final String TAG = "Firmware";

	private String mVersion;
	private long mExpiryDate;
	private int mOffset;
	private byte[] mBin;

	public Firmware(byte[] data) throws VGException {

		// the last 2 bytes are not part of the Base64 payload
		data = Arrays.copyOfRange(data, 0, data.length-2);

		data = SimpleCryptoUtil.decodeBase64(data);

		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		mVersion = Integer.valueOf(buffer.get() & 0xFF) + "."
				+ Integer.valueOf(buffer.get() & 0xFF) + "."
				+ Integer.valueOf(buffer.get() & 0xFF) + "."
				+ Integer.valueOf(buffer.get() & 0xFF);
		// getLong and getInt use the little-endian order set on the buffer just above.
		mExpiryDate = buffer.getLong();
		mOffset = buffer.getInt();

		// For a 100-byte decoded blob with offset 4, the payload is 100 − 16 − 4 = 80 bytes copied
		// from index 20.
		mBin = new byte[data.length-FIXED_HEADER_SIZE-mOffset];
		System.arraycopy(data, mOffset+FIXED_HEADER_SIZE, mBin, 0, mBin.length);

		Log.i(TAG, "version: " + mVersion);
		Log.i(TAG, "expiry date: " + mExpiryDate);
		Log.i(TAG, "offset: " + mOffset);
		Log.i(TAG, "start of data: " + (mOffset+FIXED_HEADER_SIZE));
		Log.i(TAG, new String(Utility.encodeHex(mBin)));
	}

	public byte[] getBinary() {
		return mBin;
	}

	public long getExpiryDate() {
		return mExpiryDate;
	}

	public int getOffset() {
		return mOffset;
	}

	public String getVersion() {
		return mVersion;
	}
}
