/*
 * Checks that SecurePreferences stores values encrypted with Config.customerKey. A value written
 * by one instance is read back by a second instance over the same storage. No file under
 * shared_prefs may hold the plain value, and putting null removes the key. Config.customerKey is
 * static, so tearDown sets it back to null to keep it from reaching other tests.
 */
package com.caldefen.android.internal.vguard.secure.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.caldefen.android.internal.vguard.util.Config;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SecurePreferencesTest {

    // The customer key a licensed V-OS start would hand over; chosen by the test.
    private static final byte[] CUSTOMER_KEY = "fedcba9876543210fedcba9876543210".getBytes();

    @After
    public void tearDown() {
        Config.customerKey = null;
    }

    @Test
    public void valuesRoundTripEncryptedWithTheCustomerKey() throws Exception {
        Config.customerKey = CUSTOMER_KEY;
        Context context = RuntimeEnvironment.getApplication();
        SecurePreferences prefs = new SecurePreferences(context);
        // The value is a digit string that is easy to search for in the raw files below.
        prefs.put("com.v-key.v-guard.data_sync_check_success_pref_tag", "1700000000000");

        // a new instance over the same file reads it back
        SecurePreferences again = new SecurePreferences(context);
        assertEquals("1700000000000", again.get("com.v-key.v-guard.data_sync_check_success_pref_tag"));
        assertNull(again.get("absent"));

        // Every file in the app's shared_prefs directory is scanned, so the check holds whichever
        // file name SecurePreferences uses.
        for (File file : new File(context.getDataDir(), "shared_prefs").listFiles()) {
            assertFalse(new String(Files.readAllBytes(file.toPath())).contains("1700000000000"));
        }

        // Putting null deletes the entry rather than storing an empty value.
        again.put("com.v-key.v-guard.data_sync_check_success_pref_tag", null);
        assertFalse(again.containsKey("com.v-key.v-guard.data_sync_check_success_pref_tag"));
    }
}
