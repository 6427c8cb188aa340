/*
 * Collects the keyboard's layout, Keyboard XML and styleable ids in package-visible static fields,
 * so the keyboard classes read them from one place.
 */
package com.caldefen.android.secure.keyboard;

import com.caldefen.android.vguard.R;

/**
 * The secure keyboard's resource ids, taken from the library's R: the layout holding the
 * KeyboardView, the Keyboard XMLs and the VKSecureEditText styleable.
 */
class VKeySecureKeypad {
    static int VKSecureKeyboardLayout = R.layout.vk_secure_keyboard;
    static int qwertyLayout = R.xml.vk_qwerty;
    static int qwertyCapsLayout = R.xml.vk_qwerty_caps;
    static int numbersSymbolsLayout = R.xml.vk_numbers_symbols;
    static int numbersSymbolsLayout2 = R.xml.vk_numbers_symbols2;
    static int numbersLayout = R.xml.vk_numbers;
    /**
     * The two index fields below select attributes within this array, so they must be used with
     * it.
     */
    static int[] VKSecureEditTextAttrs = R.styleable.VKSecureEditText;
    static int VKSecureEditTextInDialogIdx = R.styleable.VKSecureEditText_inDialog;
    static int VKSecureEditTextRandomizedIdx = R.styleable.VKSecureEditText_randomized;
}
