/*
 * Final holder with a private constructor, so it is never instantiated; apply() has an empty body
 * and changes nothing.
 */
package com.caldefen.android.internal.vguard.util;

/**
 * The place for the fixes of the SecureRandom weakness of Android 4.1 to 4.3 (API 16 to 18). The
 * library runs only on API 21 and later (Utility.isCompatibleAndroid), where the platform's
 * SecureRandom is sound, so there is nothing to patch and apply() does nothing.
 */
final class PRNGFixes {

	private PRNGFixes() {
	}

	static void apply() {
	}
}
