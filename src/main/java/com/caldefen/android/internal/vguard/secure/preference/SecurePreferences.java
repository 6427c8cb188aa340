/*
 * Stores string values in a private SharedPreferences file, encrypting each value with
 * Config.customerKey and Base64-encoding the result, and keeps an encrypted hash of all other
 * entries under a reserved key. Every write (put, remove, clear) commits its change and then
 * regenerates that hash. The constructor recomputes the hash and only logs when it differs from
 * the stored one, so access is never blocked. Public methods are synchronized on the instance, and
 * getInstance hands out one shared instance.
 */
package com.caldefen.android.internal.vguard.secure.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.SimpleCryptoUtil;

import java.util.HashMap;
import java.util.Map;

public class SecurePreferences{

    private static final String TAG = "SecurePreferences";

    private static final String PREF_NAME = new String(new char[]{'s','e','c','r','e','t'});
    private static final String HASH_KEY = new String(new char[]{'a', 's', 'k', '3', 'k', '2', 'c', 'n', 'm', 'a', '1', 'k', 'k', 'd', 'f', 'k', 'e', 'o', 't', 'p', 'h', 'l', 'q', 'n','6','3'});

    private SharedPreferences preferences;
    private static SecurePreferences secPref;

    public SecurePreferences(Context context) {
        // The file name is the hex hashCode of PREF_NAME, so changing that string switches to a
        // different, empty file.
        String path = Integer.toHexString(PREF_NAME.hashCode());
        this.preferences = context.getSharedPreferences(path, Context.MODE_PRIVATE);
        String oldHash = get(HASH_KEY);
        if (oldHash != null) {
            // The hash is taken without its own entry, which stays stored for the next start.
            Map<String, ?> all = new HashMap<>(preferences.getAll());
            all.remove(HASH_KEY);
            String newHash = Integer.toHexString(all.hashCode());
            if (!oldHash.equals(newHash)) {
                Log.e(TAG, "hashes mismatch");
            }
        }
    }

    private String decrypt(String encrypted) {
        byte[] cipherText = Base64.decode(encrypted, Base64.NO_WRAP);

        byte[] decrypted = new byte[0];

        // With no customer key the result stays empty, so get returns an empty string rather than
        // null for a key that exists.
        if (Config.customerKey != null){
            decrypted = SimpleCryptoUtil.newDecrypt(cipherText, Config.customerKey);
        }

        return new String(decrypted);
    }

    private String encrypt(String text) {
        byte[] textBytes = text.getBytes();
        byte[] encrypted = new byte[0];
        // Without a key, encrypt yields an empty array, so an empty Base64 string is stored in
        // place of the value.
        if (Config.customerKey != null){
            encrypted = SimpleCryptoUtil.newEncrypt(textBytes, Config.customerKey);
        }
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    private void generateHash(){
        // The old hash entry is removed first so the new hash covers only the other entries, the
        // same set the constructor hashes after dropping HASH_KEY.
        preferences.edit().remove(HASH_KEY).commit();
        String hashStr = Integer.toHexString(preferences.getAll().hashCode());
        String value = encrypt(hashStr);
        preferences.edit().putString(HASH_KEY, value).commit();
    }

    public synchronized void put(String key, String value) {
        SharedPreferences.Editor editor;

        // A null value deletes the key instead of storing anything.
        if (value == null)
            editor = preferences.edit().remove(key);
        else{
            value = encrypt(value);
            editor = preferences.edit().putString(key, value);
        }
        editor.commit();
        generateHash();
    }

    public synchronized String get(String key) {
        String value = null;
        if (preferences.contains(key)) {
            value = preferences.getString(key, "");
            value = decrypt(value);
        }
        return value;
    }

    public synchronized void clear(){
        preferences.edit().clear().commit();
        generateHash();
    }

    public synchronized void remove(String key){
        preferences.edit().remove(key).commit();
        generateHash();
    }

    public synchronized boolean containsKey(String key){
        return preferences.contains(key);
    }

    /**
     * The first call wins: once the instance exists, later contexts are ignored.
     */
    public static SecurePreferences getInstance(Context context){
        if (secPref == null)
            secPref = new SecurePreferences(context);
        return secPref;
    }

    public static class SecurePreferencesException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public SecurePreferencesException(Throwable e) {
            super(e);
        }
    }
}
