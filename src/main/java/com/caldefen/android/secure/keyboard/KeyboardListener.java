/*
 * Single-method callback receiving the key code of a pressed special key.
 */
package com.caldefen.android.secure.keyboard;

/**
 * Told by VKKeyboardView when a special key, such as RETURN, is pressed.
 */
public interface KeyboardListener {
    void onSpecialKeyClicked(int primaryCode);
}
