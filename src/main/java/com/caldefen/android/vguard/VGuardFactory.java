/*
 * Returns the process-shared VGuard through VGuardManager and holds a static debug flag.
 */
package com.caldefen.android.vguard;

import android.content.Context;

public class VGuardFactory {

	public static boolean debug = false;

	public VGuard getVGuard(Context context) {
		return VGuardManager.sharedVGuard(context);
	}
}
