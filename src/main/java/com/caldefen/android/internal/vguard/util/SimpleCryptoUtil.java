/*
 * Wraps Base64 and TomCrypt AES-CBC calls. newEncrypt puts a fresh random 16-byte IV in front of
 * the cipher text and newDecrypt splits it back off, while the 2 variants use a fixed IV with no
 * prefix, so each pair only reads its own output. Every method is static synchronized, so all
 * calls share the class lock.
 */
package com.caldefen.android.internal.vguard.util;

import android.util.Base64;

import com.caldefen.crypto.TomCrypt;

import java.security.SecureRandom;

public class SimpleCryptoUtil {

	public synchronized static byte[] decodeBase64(byte[] encodedObj) {
        return Base64.decode(encodedObj, Base64.DEFAULT);
    }

    public synchronized static String encodeBase64(byte[] decodedObj) {
        byte[] encodedObj = Base64.encode(decodedObj, Base64.DEFAULT);
        // Base64.DEFAULT ends the output with a newline, which trim removes; line breaks inside
        // long output remain.
        return new String( encodedObj ).trim().intern();
    }

	private synchronized static byte[] generateIV() {
		PRNGFixes.apply(); //fix potential prng security issue
		SecureRandom random = new SecureRandom();
		byte[] iv = new byte[16];
		random.nextBytes(iv);

		return iv;
	}

	public synchronized static byte[] newEncrypt(byte[] plainText, byte[] symmKey) {
		byte[] result = new byte[0];

		if (plainText == null || symmKey == null){
			return result;
		}else{
			//Generate IV//
			byte[] iv = generateIV();

			//Encrypt//
			byte[] cipherText = TomCrypt.aesCBCEncrypt(plainText, symmKey, iv);

			//Combine IV//
			result = new byte[iv.length + cipherText.length];
			// The layout is IV then cipher text: if TomCrypt returns 32 bytes, the result is 48
			// bytes, with bytes 0 to 15 holding the IV.
			System.arraycopy(iv, 0, result, 0, iv.length);
			System.arraycopy(cipherText, 0, result, iv.length, cipherText.length);
			return result;
		}
	}

	//Expects the 16-byte IV in front of the cipher text//
	public synchronized static byte[] newDecrypt(byte[] cipherText, byte[] symmKey) {
		byte[] result = new byte[0];
        // Input shorter than the IV gives an empty array; exactly 16 bytes passes an empty cipher
        // text to TomCrypt.
        if (cipherText == null || cipherText.length < 16 || symmKey == null){
        	return result;
        }else{
        	byte[] iv = new byte[16];
        	byte[] cipherText2 = new byte[cipherText.length - 16];

        	System.arraycopy(cipherText,        0,      iv,        0,      16);
        	System.arraycopy(cipherText,        16,     cipherText2, 0,cipherText.length - 16);

        	return TomCrypt.aesCBCDecrypt(cipherText2, symmKey, iv);
        }
	}

	public synchronized static byte[] newEncrypt2(byte[] plainText, byte[] symmKey) {
		byte[] result = new byte[0];

		if (plainText == null || symmKey == null){
			return result;
		}else{
			//All-zero IV//
			byte[] iv = new byte[16];
			return TomCrypt.aesCBCEncrypt(plainText, symmKey, iv);
		}
	}

	public synchronized static byte[] newDecrypt2(byte[] cipherText, byte[] symmKey) {
		byte[] result = new byte[0];
        if (cipherText == null || cipherText.length <= 0 || symmKey == null){
        	return result;
        }else{
        	byte[] iv = new byte[16];
        	return TomCrypt.aesCBCDecrypt(cipherText, symmKey, iv);
        }
	}
}
