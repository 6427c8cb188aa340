/*
 * Callback contract receiving the keyboard's visibility and height whenever its shown state in a
 * dialog changes.
 */
package com.caldefen.android.secure.keyboard;

/**
 * Told when the secure keyboard of a VKSecureEditText placed in a dialog shows or hides, with its
 * height in pixels (0 when hidden).
 */
public interface OnVKKeyBoardDialogListener {
    void onVKKeyBoardDialogChanged(boolean isShowing, int height);
}
