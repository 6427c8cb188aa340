/*
 * Decodes a signature package. The input is Base64 text whose last two bytes are dropped. The
 * decoded bytes hold a little-endian header and then, at header size plus offset, the payload,
 * whose first 16 bytes are also copied out as the IV. The constructor first parses a header with a
 * 32-byte encrypted key. If dataStart or the array copies throw ArrayIndexOutOfBoundsException, it
 * parses again with a 48-byte key. getData decrypts the payload with a key from the caller and
 * parses it as JSON, whose fields the constants name.
 */
package com.caldefen.android.internal.vguard.models;

import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.SimpleCryptoUtil;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.vguard.VGException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class Signature {

  private static final String TAG = "Signature";

  public static final String SIGNATURE = "signature";

  public static final String VER = "ver";
  public static final String RUNTIME = "runtime";
  public static final String OTHERS = "others";
  public static final String SPYWARE = "spyware";
  public static final String TROJANS = "trojans";
  public static final String RELEASE_DATE = "releaseDate";
  public static final String DATA = "data";
  public static final String OS = "os";

  // for root detection
  public static final String ROOT_DETECTION = "RootDetection";
  public static final String ROOT_CLOAKING_APPS = "root_cloaking_apps";
  public static final String SU_APK_PATHS = "su_apk_paths";
  public static final String SU_APPS = "su_apps";
  public static final String SU_BIN_PATHS = "su_bin_paths";
  public static final String SU_HIDE_PATHS = "su_hide_paths";
  public static final String SUPER_USER_APK_PATHS = "super_user_apk_paths";

  private static final int ENCRYPTED_KEY_SIZE_128 = 32;
  private static final int ENCRYPTED_KEY_SIZE_256 = 48;
  /**
   * Header sizes are 4 version bytes, 1 OS byte, 8 date bytes, the key and a 4-byte offset, so
   * 4+1+8+32+4 = 49, and with a 48-byte key 65.
   */
  private static final int FIXED_HEADER_SIZE_128 = 49;
  private static final int FIXED_HEADER_SIZE_256 = 65;

  private String mVersion;
  private byte mOS;
  private long mReleaseDate;
  private byte[] mEncryptedKey;
  private int mOffset;
  private byte[] mIV = new byte[16];
  private byte[] mBin;
  private JSONObject mData;

  public Signature(byte[] encoded) throws VGException {
    // An input shorter than two bytes makes copyOfRange throw before any decoding.
    byte[] base64 = Arrays.copyOfRange(encoded, 0, encoded.length - 2);
    byte[] decoded = SimpleCryptoUtil.decodeBase64(base64);
    try {
      final ByteBuffer byteBuffer = ByteBuffer.wrap(decoded);
      byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
      // extract encryptedKey and offset
      mEncryptedKey = new byte[ENCRYPTED_KEY_SIZE_128];
      mVersion = (byteBuffer.get() & 0xff) + "." + (byteBuffer.get() & 0xff) + "." + (byteBuffer.get() & 0xff) + "." + (byteBuffer.get() & 0xff);
      mOS = byteBuffer.get();
      mReleaseDate = byteBuffer.getLong();
      byteBuffer.get(mEncryptedKey);

      mOffset = byteBuffer.getInt();
      final int start = dataStart(FIXED_HEADER_SIZE_128, mOffset, decoded.length);
      // mBin below starts at the same index, so it still contains these 16 IV bytes at its front.
      System.arraycopy(decoded, start, mIV, 0, mIV.length);

      // extract the encrypted data
      mBin = new byte[decoded.length - start];
      System.arraycopy(decoded, start, mBin, 0, mBin.length);

    } catch (ArrayIndexOutOfBoundsException e) {
      // fall back to the header layout with the larger key
      final ByteBuffer byteBuffer = ByteBuffer.wrap(decoded);
      byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
      // extract encryptedKey and offset
      mEncryptedKey = new byte[ENCRYPTED_KEY_SIZE_256];
      mVersion = (byteBuffer.get() & 0xff) + "." + (byteBuffer.get() & 0xff) + "." + (byteBuffer.get() & 0xff) + "." + (byteBuffer.get() & 0xff);
      mOS = byteBuffer.get();
      mReleaseDate = byteBuffer.getLong();
      byteBuffer.get(mEncryptedKey);

      mOffset = byteBuffer.getInt();
      // A failure in this second attempt is not caught and leaves the constructor.
      final int start = dataStart(FIXED_HEADER_SIZE_256, mOffset, decoded.length);
      System.arraycopy(decoded, start, mIV, 0, mIV.length);

      // extract the encrypted data
      mBin = new byte[decoded.length - start];
      System.arraycopy(decoded, start, mBin, 0, mBin.length);
    }

    Log.i(TAG, "version: " + mVersion);
    Log.i(TAG, "os: " + mOS);
    Log.i(TAG, "release date: " + mReleaseDate);
    Log.i(TAG, "key: " + new String(Utility.encodeHex(mEncryptedKey)));
    Log.i(TAG, "offset: " + mOffset);
    Log.i(TAG, "iv: " + new String(Utility.encodeHex(mIV)));
  }

  private int dataStart(int headerSize, int offset, int length) {
    // The offset must leave room for the header and a whole IV. With 100 decoded bytes and the
    // 49-byte header, offset may be 0 to 35, which puts the data start at 49 to 84. Any other
    // offset throws, which sends the constructor's first attempt to the larger layout.
    if (offset < 0 || offset > length - headerSize - mIV.length) {
      throw new ArrayIndexOutOfBoundsException("offset: " + offset);
    }
    return headerSize + offset;
  }

  public String getVersion() {
    return mVersion;
  }

  public long getReleaseDate() {
    return mReleaseDate;
  }

  public int getOffset() {
    return mOffset;
  }

  public byte[] getIV() {
    return mIV;
  }

  public byte[] getEncryptedKey() {
    return mEncryptedKey;
  }

  public byte getOS() {
    return mOS;
  }

  public byte[] getBin() {
    return mBin;
  }

  /**
   * Replaces the bytes that getData decrypts.
   */
  public void setBin(byte[] bin) {
    this.mBin = bin;
  }

  /**
   * When the result is not valid JSON, null is returned, and the caller treats it as a failed
   * decryption.
   */
  public JSONObject getData(byte[] key) {
    // The decrypted bytes are read as UTF-8, and mData keeps the last result, including null after
    // a failure.
    final byte[] decryptedData = SimpleCryptoUtil.newDecrypt(mBin, key);
    try {
      mData = new JSONObject(new String(decryptedData, "UTF-8"));
    } catch (JSONException | UnsupportedEncodingException e) {
      Log.e(TAG, "Signature", e);
      mData = null;
    }
    return mData;
  }

}
