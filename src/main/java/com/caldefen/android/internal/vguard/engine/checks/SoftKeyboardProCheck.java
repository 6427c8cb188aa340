/*
 * Reports one threat when any enabled input method's id contains "SoftKeyboardPRO". The test is a
 * case-sensitive substring match, so the phrase may appear anywhere in the id.
 */
package com.caldefen.android.internal.vguard.engine.checks;

import android.content.Context;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.caldefen.android.internal.vguard.engine.Threat;

import java.util.ArrayList;
import java.util.List;

/**
 * This class performs checks for any SoftKeyboardPRO enabled in a device
 */
public final class SoftKeyboardProCheck implements Check {
    private static final String KEY = "SoftKeyboardProCheck";
    private final Context mCtx;

    public SoftKeyboardProCheck(Context context) {
        mCtx = context;
    }

    /**
     * Searches the list of enabled input methods for an id containing the specified phrase
     */
    private boolean isKeyboardLayoutFound(String layoutPhrase) {
        InputMethodManager imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only enabled input methods are listed; installed but disabled ones are not checked.
        List<InputMethodInfo> inputMethods = imm.getEnabledInputMethodList();

        for (int j = 0; j < inputMethods.size(); j++) {
            String id = inputMethods.get(j).getId();
            // The id has the form package/class, so the phrase may match either part; an empty
            // list gives false.
            if (id.contains(layoutPhrase)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<Threat> check() {
        List<Threat> threats = new ArrayList<>();
        if (isKeyboardLayoutFound("SoftKeyboardPRO")) {
            threats.add(Threat.loadThreatDetails(KEY));
        }
        return threats;
    }
}
