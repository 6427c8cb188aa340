/*
 * Picks the trust manager class by platform level: from API 24 (Android 7.0) an
 * ExtendedStrictTrustManager, below that a StrictTrustManager; both overloads follow the same
 * rule.
 */
package com.caldefen.android.secure.net.trustmanager;

import android.os.Build;

import com.caldefen.android.internal.vguard.util.Log;

import javax.net.ssl.X509TrustManager;

public class StrictTrustManagerProvider {


	private static String TAG = "com.caldefen.android.secure.net.trustmanager.StrictTrustManagerProvider";

	/**
	 * With no host, a StrictTrustManager refuses every chain once a pin table is set and pinning
	 * is on.
	 */
	public static X509TrustManager getStrictTrustManager(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Log.d(TAG, "Version is >= 7. Returning Extended X509 Trust Manager");

			return new ExtendedStrictTrustManager();
		}else{
			Log.d(TAG,"Version is < 7. Returning X509 Trust Manager");

			return new StrictTrustManager();
		}
	}


	/**
	 * The host is passed through for pin lookup.
	 */
	public static X509TrustManager getStrictTrustManager(String host){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Log.d(TAG, "Version is >= 7. Returning Extended X509 Trust Manager");

			return new ExtendedStrictTrustManager(host);
		}else{
			Log.d(TAG,"Version is < 7. Returning X509 Trust Manager");

			return new StrictTrustManager(host);
		}
	}


}
