/*
 * Drives the on-screen keyboard behind a VKSecureEditText: getKeyboardView inflates the view,
 * builds layouts chosen by the field's input class and registers this object, whose inherited
 * onKey then feeds onVKey and onDoubleTapVKey. Those two compare the view's current keyboard by
 * identity with the stored layouts and either edit the field through insertTyped, handleBackspace
 * and handleEnter or swap layouts. mCapsLockState is shared by all of them: UPPER is a one-shot
 * capital that renderToQwertyLowerCase clears after the next typed key, UPPER_ALL stays until
 * SHIFT is pressed again, and LOWER is plain lowercase. getKeyboardView must run before any key
 * arrives, since the handlers dereference mKeyboardView.
 */
package com.caldefen.android.secure.keyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;

import com.caldefen.android.internal.vguard.util.Log;

public class VKKeyboardView extends DebounceOnKeyboardActionListener {
    /**
     * The line-feed character code; onVKey handles it as the return key in every layout.
     */
    final static int RETURN_CODE = 10;
    private static final int SHIFT_CODE = Keyboard.KEYCODE_SHIFT;
    private static final int NUM_SYM_CODE = Keyboard.KEYCODE_MODE_CHANGE;
    private static final int DELETE_CODE = Keyboard.KEYCODE_DELETE;
    /**
     * Indexed by digit, so NUMBER_CODES[7] is 55, the character code for '7'.
     */
    private static final int[] NUMBER_CODES = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57};//0,1,2,3,4,5,6,7,8,9
    private final Context mCtx;
    private final VKSecureEditText mEditText;
    private final boolean mRandomized;
    private KeyboardListener mListener;
    private Keyboard mKeyboardQwerty;
    private Keyboard mKeyboardQwertyCaps;
    private Keyboard mKeyboardNumbersSymbols;
    private Keyboard mKeyboardNumbersSymbols2;
    private Keyboard mKeyboardNumbers;
    private KeyboardView mKeyboardView;
    /**
     * Refreshed from mKeyboardView before each check, since layouts are told apart only by object
     * identity.
     */
    private Keyboard mCurrentKeyboard;
    private CapsLockState mCapsLockState = CapsLockState.CAPS_LOCK_STATE_LOWER;

    VKKeyboardView(VKSecureEditText editText, boolean randomized, KeyboardListener listener, CapsLockState capsLockState) {
        this.mEditText = editText;
        this.mCtx = editText.getContext();
        this.mRandomized = randomized;
        this.mListener = listener;
        mCapsLockState = capsLockState;
    }

    private void handleBackspace() {
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        mEditText.dispatchKeyEvent(keyEvent);
    }

    private void handleEnter() {
        mListener.onSpecialKeyClicked(RETURN_CODE);

        int imeOptions = mEditText.getImeOptions();

        // IME_MASK_ACTION keeps the low eight bits, so flags such as IME_FLAG_NO_EXTRACT_UI are
        // dropped and only an action like IME_ACTION_DONE (6) is passed on.
        int actionId = imeOptions & EditorInfo.IME_MASK_ACTION;
        mEditText.onEditorAction(actionId);
    }

    private void insertTyped(int primaryCode) {
        // The code is cast straight to a char, so 97 becomes "a".
        String typed = String.valueOf((char) primaryCode);
        mEditText.addText(typed);
    }

    /**
     * Relabels the number pad's digit keys in place: each key whose code is 48 to 57 takes a digit
     * drawn without repeats and gets a code matching its new label, e.g. a key drawn 4 gets label
     * "4" and code 52. Does nothing unless the view is showing mKeyboardNumbers.
     */
    private void randomizedNumberPad() {
        UniqueRandom digits = new UniqueRandom();
        digits.setData(0, 9);
        mCurrentKeyboard = mKeyboardView.getKeyboard();
        if (mCurrentKeyboard == mKeyboardNumbers) {
            for (Keyboard.Key key : mCurrentKeyboard.getKeys()) {
                if (key.codes[0] >= 48 && key.codes[0] <= 57) {
                    int digit = digits.random();
                    key.label = ("" + digit);
                    key.codes[0] = NUMBER_CODES[digit];
                }
            }
        }
    }

    public CapsLockState getCapsLockState() {
        return mCapsLockState;
    }

    /**
     * Builds a fresh view and fresh layouts on each call, so earlier Keyboard objects no longer
     * match the handlers' identity checks. Text fields get the qwerty and symbol layouts, number,
     * phone and date-time fields get only the number pad, and any other class sets no keyboard.
     */
    KeyboardView getKeyboardView() {
        final LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null)
            mKeyboardView = (KeyboardView) inflater.inflate(VKeySecureKeypad.VKSecureKeyboardLayout, null);

        mKeyboardView.setPreviewEnabled(false);

        final int inputType = mEditText.getInputType();

        switch ((inputType & InputType.TYPE_MASK_CLASS)) {
            case InputType.TYPE_CLASS_TEXT:
                mKeyboardQwerty = new Keyboard(mCtx, VKeySecureKeypad.qwertyLayout);
                mKeyboardQwertyCaps = new Keyboard(mCtx, VKeySecureKeypad.qwertyCapsLayout);
                mKeyboardNumbersSymbols = new Keyboard(mCtx, VKeySecureKeypad.numbersSymbolsLayout);
                mKeyboardNumbersSymbols2 = new Keyboard(mCtx, VKeySecureKeypad.numbersSymbolsLayout2);
                // Starting on the caps layout keeps a caps state handed in by the caller visible
                // on the new view.
                if (mCapsLockState == CapsLockState.CAPS_LOCK_STATE_UPPER || mCapsLockState == CapsLockState.CAPS_LOCK_STATE_UPPER_ALL) {
                    mKeyboardView.setKeyboard(mKeyboardQwertyCaps);
                } else {
                    mKeyboardView.setKeyboard(mKeyboardQwerty);
                }
                break;
            case InputType.TYPE_CLASS_NUMBER:
            case InputType.TYPE_CLASS_PHONE:
            case InputType.TYPE_CLASS_DATETIME:
                mKeyboardNumbers = new Keyboard(mCtx, VKeySecureKeypad.numbersLayout);
                mKeyboardView.setKeyboard(mKeyboardNumbers);
                // Runs after setKeyboard because randomizedNumberPad reads the view's keyboard and
                // acts only when it is mKeyboardNumbers.
                if (mRandomized) {
                    randomizedNumberPad();
                }
                break;
            default:
                break;
        }

        mCurrentKeyboard = mKeyboardView.getKeyboard();
        // Key events now reach the inherited onKey, which delays SHIFT to tell single from double
        // taps.
        mKeyboardView.setOnKeyboardActionListener(this);
        return mKeyboardView;
    }

    /**
     * Reached when two SHIFT presses fall within the debounce window, which cancels the single-tap
     * SHIFT. From lowercase qwerty it locks capitals with UPPER_ALL; from any other layout, the
     * symbol pages included, it returns to lowercase qwerty.
     */
    @Override
    public void onDoubleTapVKey(int primaryCode, int[] keyCodes) {
        Log.d("VKKeyboardView", "onDoubleTapVKey:" + primaryCode);
        mCurrentKeyboard = mKeyboardView.getKeyboard();
        switch (primaryCode) {
            case SHIFT_CODE:
                if (mCurrentKeyboard == mKeyboardQwerty) {
                    Log.d("VKKeyboardView", "lower to UpperAll");
                    mKeyboardView.setKeyboard(mKeyboardQwertyCaps);
                    mCapsLockState = CapsLockState.CAPS_LOCK_STATE_UPPER_ALL;
                } else {
                    Log.d("VKKeyboardView", "UpperAll to lower");
                    mKeyboardView.setKeyboard(mKeyboardQwerty);
                    mCapsLockState = CapsLockState.CAPS_LOCK_STATE_LOWER;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles one delivered key against the layout shown right now; a layout switch made here
     * takes effect for the next key.
     */
    @Override
    public void onVKey(int primaryCode, int[] keyCodes) {
        Log.d("VKKeyboardView", "onVKey");
        Log.d("VKKeyboardView", "onVKey mCapsLockState:" + mCapsLockState);
        mCurrentKeyboard = mKeyboardView.getKeyboard();
        if (mCurrentKeyboard == mKeyboardQwerty) {
            switch (primaryCode) {
                case DELETE_CODE:
                    handleBackspace();
                    break;
                case RETURN_CODE:
                    handleEnter();
                    break;
                case NUM_SYM_CODE:
                    mKeyboardView.setKeyboard(mKeyboardNumbersSymbols);
                    break;
                case SHIFT_CODE:
                    mKeyboardView.setKeyboard(mKeyboardQwertyCaps);
                    mCapsLockState = CapsLockState.CAPS_LOCK_STATE_UPPER;
                    break;
                default:
                    insertTyped(primaryCode);
                    break;
            }
            // After SHIFT the code is SHIFT_CODE, so the caps layout just chosen is not undone
            // here.
            renderToQwertyLowerCase(primaryCode);
        } else if (mCurrentKeyboard == mKeyboardQwertyCaps) {
            switch (primaryCode) {
                case DELETE_CODE:
                    handleBackspace();
                    break;
                case RETURN_CODE:
                    handleEnter();
                    break;
                case NUM_SYM_CODE:
                    mKeyboardView.setKeyboard(mKeyboardNumbersSymbols);
                    break;
                case SHIFT_CODE:
                    // Back to lowercase, so the symbol pages also return to lowercase.
                    mKeyboardView.setKeyboard(mKeyboardQwerty);
                    mCapsLockState = CapsLockState.CAPS_LOCK_STATE_LOWER;
                    break;
                default:
                    // Character.toUpperCase works on the code point, so 97 becomes 65 and "A" is
                    // inserted; codes with no uppercase form pass through unchanged.
                    int code = Character.toUpperCase(primaryCode);
                    insertTyped(code);
                    break;
            }
            // In state UPPER this drops back to lowercase after one typed key; UPPER_ALL keeps the
            // caps layout.
            renderToQwertyLowerCase(primaryCode);
        } else if (mCurrentKeyboard == mKeyboardNumbersSymbols) {
            switch (primaryCode) {
                case DELETE_CODE:
                    handleBackspace();
                    break;
                case RETURN_CODE:
                    handleEnter();
                    break;
                case NUM_SYM_CODE:
                    // Only a locked caps state brings the caps layout back; state UPPER returns to
                    // lowercase qwerty.
                    if (mCapsLockState == CapsLockState.CAPS_LOCK_STATE_UPPER_ALL) {
                        mKeyboardView.setKeyboard(mKeyboardQwertyCaps);
                    } else {
                        mKeyboardView.setKeyboard(mKeyboardQwerty);
                    }
                    break;
                case SHIFT_CODE:
                    // On the symbol pages SHIFT flips between the two pages instead of changing
                    // case.
                    mKeyboardView.setKeyboard(mKeyboardNumbersSymbols2);
                    break;
                default:
                    insertTyped(primaryCode);
                    break;
            }
        } else if (mCurrentKeyboard == mKeyboardNumbersSymbols2) {
            switch (primaryCode) {
                case DELETE_CODE:
                    handleBackspace();
                    break;
                case RETURN_CODE:
                    handleEnter();
                    break;
                case NUM_SYM_CODE:
                    if (mCapsLockState == CapsLockState.CAPS_LOCK_STATE_UPPER_ALL) {
                        mKeyboardView.setKeyboard(mKeyboardQwertyCaps);
                    } else {
                        mKeyboardView.setKeyboard(mKeyboardQwerty);
                    }
                    break;
                case SHIFT_CODE:
                    mKeyboardView.setKeyboard(mKeyboardNumbersSymbols);
                    break;
                default:
                    insertTyped(primaryCode);
                    break;
            }
        } else if (mCurrentKeyboard == mKeyboardNumbers) {
            // The number pad has no other layouts, so only delete and return are handled
            // specially.
            switch (primaryCode) {
                case DELETE_CODE:
                    handleBackspace();
                    break;
                case RETURN_CODE:
                    handleEnter();
                    break;
                default:
                    insertTyped(primaryCode);
                    break;
            }
        }
    }

    /**
     * Ends a one-shot capital: when state is UPPER and the caps layout is shown, any key other
     * than SHIFT or mode change switches to lowercase and sets LOWER. Typing "a" after a single
     * SHIFT inserts "A" and then shows lowercase; under UPPER_ALL nothing changes.
     */
    public void renderToQwertyLowerCase(int primaryCode) {
        if (primaryCode != SHIFT_CODE && primaryCode != NUM_SYM_CODE) {
            if (mCapsLockState == CapsLockState.CAPS_LOCK_STATE_UPPER) {
                mCurrentKeyboard = mKeyboardView.getKeyboard();
                if (mCurrentKeyboard == mKeyboardQwertyCaps) {
                    mKeyboardView.setKeyboard(mKeyboardQwerty);
                    mCapsLockState = CapsLockState.CAPS_LOCK_STATE_LOWER;
                }
            }
        }
    }
}
