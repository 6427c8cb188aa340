/*
 * Callback contract receiving the keyboard's visibility plus width and height each time it shows
 * or hides.
 */
package com.caldefen.android.secure.keyboard;

/**
 * Told when the secure keyboard of a VKSecureEditText shows or hides, with its size in pixels
 * (0 and 0 when hidden).
 */
public interface OnVKSecureKeyboardListener {
    void onVKSecureKeyboardChanged(boolean isShowing, int width, int height);
}
