/*
 * Pins down the two byte layouts SimpleCryptoUtil produces by rebuilding them with TomCrypt's
 * AES-CBC under the same 32-byte key. newEncrypt writes a 16-byte IV and then the ciphertext under
 * that IV. newEncrypt2 encrypts under an all-zero IV with no prefix. Both decrypt back to the
 * plain bytes, and a null key or empty data gives an empty array rather than an exception.
 */
package com.caldefen.android.internal.vguard.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.caldefen.crypto.TomCrypt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SimpleCryptoUtilTest {

    private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes();
    private static final byte[] PLAIN = "troubleshooting log line".getBytes();

    @Test
    public void newFormIsRandomIvThenCipherText() {
        byte[] first = SimpleCryptoUtil.newEncrypt(PLAIN, KEY);
        byte[] second = SimpleCryptoUtil.newEncrypt(PLAIN, KEY);

        // Two encryptions of the same input differ only because each draws a fresh IV.
        assertFalse(Arrays.equals(first, second));
        // The first 16 bytes are the IV; encrypting again with it must reproduce the rest of the
        // output byte for byte.
        assertArrayEquals(TomCrypt.aesCBCEncrypt(PLAIN, KEY, Arrays.copyOf(first, 16)),
                Arrays.copyOfRange(first, 16, first.length));
        assertArrayEquals(PLAIN, SimpleCryptoUtil.newDecrypt(first, KEY));
    }

    @Test
    public void oldFormUsesAZeroIv() {
        byte[] cipherText = SimpleCryptoUtil.newEncrypt2(PLAIN, KEY);

        // With a fixed zero IV the result is deterministic, so equal inputs always give equal
        // ciphertext.
        assertArrayEquals(TomCrypt.aesCBCEncrypt(PLAIN, KEY, new byte[16]), cipherText);
        assertArrayEquals(PLAIN, SimpleCryptoUtil.newDecrypt2(cipherText, KEY));
    }

    @Test
    public void missingKeyOrDataGivesEmptyResults() {
        // Each bad input gives a zero-length array rather than null or an exception.
        assertEquals(0, SimpleCryptoUtil.newEncrypt(PLAIN, null).length);
        assertEquals(0, SimpleCryptoUtil.newDecrypt(new byte[0], KEY).length);
        assertEquals(0, SimpleCryptoUtil.newEncrypt2(PLAIN, null).length);
        assertEquals(0, SimpleCryptoUtil.newDecrypt2(null, KEY).length);
    }
}
