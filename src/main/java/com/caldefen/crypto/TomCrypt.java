/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, using the caller's
 * key and IV.
 */
package com.caldefen.crypto;

import com.caldefen.android.internal.vguard.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 *   AES/CBC encryption and decryption helpers.
 */
public class TomCrypt {

	private static final String TAG = "TomCrypt";

	/*
	 * For decrypting a data using AES on CBC mode
	 */
	public static byte[] aesCBCDecrypt(byte[] data, byte[] key, byte[] iv) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
			return  cipher.doFinal(data);
		} catch (Exception e) {
			Log.e(TAG, "aesCBCDecrypt", e);
		}
		// Any failure is logged and returns an empty array, for example a key that is not 16, 24
		// or 32 bytes, an IV that is not 16 bytes, or bad padding. A valid ciphertext of an empty
		// plaintext also decrypts to an empty array.
		return new byte[0];
	}

	/*
	 * For encrypting a data using AES on CBC mode
	 */
	public static byte[] aesCBCEncrypt(byte[] data, byte[] key, byte[] iv) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
			// Output is padded up to the next 16-byte block: 20 bytes in gives 32 out, and 16
			// bytes in also gives 32.
			return  cipher.doFinal(data);
		} catch (Exception e) {
			Log.e(TAG, "aesCBCEncrypt", e);
		}
		return new byte[0];
	}
}
