/*
 * Drives VKSecureEditText inside a real Robolectric activity and types on its popup keyboard
 * through touch events. place builds the activity and field from layout attributes and hooks both
 * keyboard listeners into heard. open focuses the field and binds an input connection, then
 * returns the KeyboardView shown in the latest popup. tap finds keys by label, and shift adds the
 * waits the shift debounce needs. The clipboard tests set Config.globalCopyPaste and
 * Config.customerKey, which tearDown resets because both are static.
 */
package com.caldefen.android.secure.keyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.SimpleCryptoUtil;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.vguard.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * VKSecureEditText placed in an activity's content view as an app's layout would, typed on
 * through the keyboard view's own touch handling.
 */
@RunWith(RobolectricTestRunner.class)
public class VKSecureEditTextTest {
    private Activity activity;
    private VKSecureEditText field;
    /**
     * Entries are "showing w>0 h>0" from the keyboard listener and "dialog showing h>0" from the
     * dialog listener. Booleans stand in for sizes so the assertions do not depend on pixel
     * dimensions.
     */
    private final List<String> heard = new ArrayList<>();

    @After
    public void tearDown() {
        Config.globalCopyPaste = "";
        Config.customerKey = null;
    }

    /** An activity whose content view holds the field, built with the given layout attributes. */
    private void place(int inputType, String... attrs) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (String attr : attrs) {
            // Any attribute other than "inDialog" sets randomized; either is set to true.
            builder.addAttribute("inDialog".equals(attr) ? R.attr.inDialog : R.attr.randomized, "true");
        }
        field = new VKSecureEditText(activity, builder.build());
        field.setInputType(inputType);
        field.setKeyBoardListener((showing, w, h) -> heard.add(showing + " " + (w > 0) + " " + (h > 0)));
        field.setKeyBoardDialogListener((showing, h) -> heard.add("dialog " + showing + " " + (h > 0)));
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(field);
        activity.setContentView(layout);
        // Runs the work posted during layout so the field is attached before focus is requested.
        idle(0);
    }

    private void idle(long ms) {
        // idleFor moves the looper clock forward by ms, and idle then runs whatever became due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Focuses the field; the system binds its input connection as it does for a focused editor. */
    private KeyboardView open() {
        field.requestFocus();
        field.onCreateInputConnection(new EditorInfo());
        // 500 ms lets any posted or delayed work for showing the keyboard run before the popup is
        // read.
        idle(500);
        return shownKeyboard();
    }

    private KeyboardView shownKeyboard() {
        // The keyboard lives in a PopupWindow, not in the layout, so it is found through the
        // application's latest popup.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (KeyboardView) popup.getContentView();
    }

    private void tap(KeyboardView kb, String... labels) {
        for (String label : labels) {
            Keyboard.Key found = null;
            // The scan does not stop at the first match, so if two keys share a label the last one
            // is tapped.
            for (Keyboard.Key key : kb.getKeyboard().getKeys()) {
                if (key.label != null && label.equals(key.label.toString())) {
                    found = key;
                }
            }
            if (found == null) {
                fail("no key " + label);
            }
            // Key coordinates are relative to the keyboard's content area, so the view padding is
            // added to hit the key centre.
            float x = found.x + found.width / 2f + kb.getPaddingLeft();
            float y = found.y + found.height / 2f + kb.getPaddingTop();
            long t = SystemClock.uptimeMillis();
            kb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            // The up event comes 20 ms after the down at the same point, so it reads as a plain
            // tap.
            kb.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    /**
     * A key of code -1 pressed once or twice in a row, apart from any earlier one, then the debounce
     * let run out (it reads the wall clock and posts to the main looper).
     */
    private void shift(KeyboardView kb, String label, int times) throws InterruptedException {
        // The sleep and idle before the presses separate them from earlier shift presses in both
        // wall-clock and looper time. The idle after lets the debounce settle before letters are
        // typed.
        Thread.sleep(250);
        idle(250);
        for (int i = 0; i < times; i++) {
            tap(kb, label);
        }
        idle(250);
    }

    private List<String> digitLabels(KeyboardView kb) {
        List<String> labels = new ArrayList<>();
        for (Keyboard.Key key : kb.getKeyboard().getKeys()) {
            // Codes 48 to 57 are the ASCII digits '0' to '9', so this lists the digit keys in
            // layout order.
            if (key.codes[0] >= 48 && key.codes[0] <= 57) {
                labels.add(key.label.toString());
            }
        }
        return labels;
    }

    @Test
    public void typingKeepsSystemKeyboardAwayTypesAndReturnCloses() {
        place(InputType.TYPE_CLASS_TEXT);
        // Held in a one-element array so the lambda can write to it.
        int[] action = {-1};
        field.setOnEditorActionListener((v, actionId, event) -> {
            action[0] = actionId;
            return true;
        });
        KeyboardView kb = open();

        // Not showing the soft input on focus, together with the ALWAYS_HIDDEN window mode, keeps
        // the system keyboard from opening.
        assertFalse(field.getShowSoftInputOnFocus());
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // The last listener event reports the keyboard showing with a positive width and height.
        assertEquals("true true true", heard.get(heard.size() - 1));

        // The text goes "h", "hi", "hi ", then back to "hi" and "h".
        tap(kb, "h", "i", "SPACE", "DEL", "DEL");
        assertEquals("h", field.getText().toString());
        // 104 is the character code of 'h'; no VKKeyboardView log line may carry it, so typed keys
        // are not logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VKKeyboardView")) {
            assertFalse(item.msg, item.msg.contains("104"));
        }
        // A reversed selection (1, 0) still covers "h", and typing replaces it with "j".
        field.setSelection(1, 0);
        tap(kb, "j");
        assertEquals("j", field.getText().toString());
        // DONE passes IME_ACTION_DONE to the editor action listener and hides the keyboard, which
        // the listener then reports as false.
        tap(kb, "DONE");
        assertEquals(EditorInfo.IME_ACTION_DONE, action[0]);
        assertFalse(kb.isShown());
        assertEquals("false false false", heard.get(heard.size() - 1));
    }

    @Test
    public void shiftOnceCapitalisesOneLetterTwiceLocksCaps() throws Exception {
        place(InputType.TYPE_CLASS_TEXT);
        KeyboardView kb = open();
        // One shift press capitalises only the next letter: "A", then "b".
        shift(kb, "SHIFT", 1);
        tap(kb, "A", "b");
        // A double press locks caps. The lock survives a trip to the number page and back, so "E"
        // is also capital.
        shift(kb, "SHIFT", 2);
        tap(kb, "C", "D", "?123", "1", "ABC", "E");
        // A second double press releases the lock, so "f" is lowercase.
        shift(kb, "SHIFT", 2);
        tap(kb, "f");
        assertEquals("AbCD1Ef", field.getText().toString());
        Thread.sleep(250);
        // The key labelled "g" is still found right after SHIFT with no idle, yet it types a
        // capital "G".
        tap(kb, "SHIFT", "g", "h");
        assertEquals("AbCD1EfGh", field.getText().toString());
    }

    @Test
    public void switchKeysChangePagesAndDeleteOnEmptyTextDoesNothing() throws Exception {
        place(InputType.TYPE_CLASS_TEXT);
        KeyboardView kb = open();
        // DEL on empty text leaves the field empty.
        tap(kb, "DEL");
        assertEquals("", field.getText().toString());
        tap(kb, "?123", "@");
        // Here the page-switch keys "=\<" and "?123" go through shift(), so the same debounce
        // waits apply to them.
        shift(kb, "=\\<", 1);
        tap(kb, "~", "\\");
        shift(kb, "?123", 1);
        tap(kb, "?", "ABC", "z");
        // "@" comes from the first symbol page, "~" and "\" from the second, "?" from the first
        // again and "z" from letters.
        assertEquals("@~\\?z", field.getText().toString());
    }

    @Test
    public void numberTypesShowNumberPadRandomizedBetweenShowsTypingRightDigits() {
        place(InputType.TYPE_CLASS_NUMBER, "randomized");
        KeyboardView kb = open();
        List<String> first = digitLabels(kb);
        assertEquals(10, first.size());
        // The text goes "7", "73", "7", then "70".
        tap(kb, "7", "3", "DEL", "0");
        assertEquals("70", field.getText().toString());
        tap(kb, "DONE");

        long t = SystemClock.uptimeMillis();
        // An ACTION_UP touch on the field reopens the keyboard after DONE closed it.
        field.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(500);
        kb = shownKeyboard();
        // With randomized set, the digit order differs from the first show while each key still
        // types its own label.
        assertNotEquals(first, digitLabels(kb));
        tap(kb, "5");
        assertEquals("705", field.getText().toString());

        // Phone and datetime fields get the number pad without randomisation, in 1 to 9 then 0
        // order.
        for (int type : new int[]{InputType.TYPE_CLASS_PHONE, InputType.TYPE_CLASS_DATETIME}) {
            place(type);
            kb = open();
            assertEquals(List.of("1", "2", "3", "4", "5", "6", "7", "8", "9", "0"), digitLabels(kb));
        }
    }

    @Test
    public void keysGoThroughInputFilters() {
        place(InputType.TYPE_CLASS_PHONE);
        // Keys pass through the field's filters, so a length limit of 3 drops the fourth digit.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        KeyboardView kb = open();
        tap(kb, "1", "2", "3", "4");
        assertEquals("123", field.getText().toString());
    }

    @Test
    public void fieldMadeThroughPlainContextWrapperKeepsSystemKeyboardHidden() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The field is built through a bare ContextWrapper, yet it still sets the activity
        // window's soft input mode to hidden.
        new VKSecureEditText(new ContextWrapper(activity), null);
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);
    }

    @Test
    public void fieldInDialogTellsDialogListener() {
        place(InputType.TYPE_CLASS_TEXT, "inDialog");
        KeyboardView kb = open();
        // With inDialog set, showing and hiding go to the dialog listener.
        assertTrue(heard.contains("dialog true true"));
        tap(kb, "DONE");
        assertEquals("dialog false false", heard.get(heard.size() - 1));
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private String clip() {
        ClipData data = clipboard().getPrimaryClip();
        // Gives null when the clipboard is empty, otherwise the text of the first item.
        return data == null ? null : data.getItemAt(0).getText().toString();
    }

    @Test
    public void clipboardDisabledRefusesCutCopyPaste() {
        place(InputType.TYPE_CLASS_TEXT);
        Config.globalCopyPaste = "disable";
        clipboard().setPrimaryClip(ClipData.newPlainText("", "outside"));
        field.setText("secret");
        field.setSelection(0, 6);
        // Cut, copy and paste are each refused with a toast. The field keeps its text and the
        // clipboard keeps the outside clip.
        for (int id : new int[]{android.R.id.cut, android.R.id.copy, android.R.id.paste}) {
            assertFalse(field.onTextContextMenuItem(id));
            assertEquals("Cut/Copy/Paste disabled", ShadowToast.getTextOfLatestToast());
        }
        assertEquals("secret", field.getText().toString());
        assertEquals("outside", clip());
    }

    @Test
    public void clipboardSharedEncryptsWithCustomerKeyAndPastesDecrypted() {
        place(InputType.TYPE_CLASS_TEXT);
        // what a licensed start leaves: the customer key, and the profile's clipboard policy
        byte[] key = new byte[32];
        // A random 32-byte key.
        new SecureRandom().nextBytes(key);
        Config.customerKey = key;
        Config.globalCopyPaste = "shared";
        field.setText("secret");
        field.setSelection(0, 6);

        // Cut clears the selection and puts the newEncrypt output, as a hex string, on the
        // clipboard; decrypting it gives the original bytes.
        assertTrue(field.onTextContextMenuItem(android.R.id.cut));
        assertEquals("", field.getText().toString());
        String onClipboard = clip();
        assertFalse(onClipboard.contains("secret"));
        assertArrayEquals("secret".getBytes(),
                SimpleCryptoUtil.newDecrypt(Utility.hexStringToByteArray(onClipboard), key));

        field.setText("my ");
        field.setSelection(3);
        // Paste decodes and decrypts the clip, then inserts it at the cursor after "my ".
        assertTrue(field.onTextContextMenuItem(android.R.id.paste));
        assertEquals("my secret", field.getText().toString());

        // The reversed selection (9, 3) covers "secret" in "my secret".
        field.setSelection(9, 3);
        assertTrue(field.onTextContextMenuItem(android.R.id.copy));
        assertArrayEquals("secret".getBytes(), SimpleCryptoUtil.newDecrypt(Utility.hexStringToByteArray(clip()), key));
        field.setSelection(9, 3);
        assertTrue(field.onTextContextMenuItem(android.R.id.cut));
        assertEquals("my ", field.getText().toString());
    }

    @Test
    public void clipboardOtherPoliciesKeepDefaultCopy() {
        // "none", null and any unrecognised value all copy plain text with no toast. Each round
        // builds a fresh activity and field.
        for (String policy : new String[]{"none", null, "anything"}) {
            place(InputType.TYPE_CLASS_TEXT);
            Config.globalCopyPaste = policy;
            Config.customerKey = new byte[32];
            field.setText("plain");
            field.setSelection(0, 5);
            assertTrue(field.onTextContextMenuItem(android.R.id.copy));
            assertEquals("plain", clip());
            assertNull(ShadowToast.getTextOfLatestToast());
        }
    }
}
