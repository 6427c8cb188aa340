package com.caldefen.android.vguard;

import android.content.Context;

/**
 * VGuard API, including the OnResume and OnPause lifecycle hooks.
 */
public interface VGuard {
	/**
	 * @return the SDK version text.
	 */
	String sdkVersion();

	/**
	 * @return the troubleshooting id.
	 */
	String getTroubleshootingId();

	int getCustomerId();

	/**
	 * Requests to lock VOS.
	 *
	 * @return the result code.
	 */
	int lockVos();

	/**
	 * Requests the signature from the web service.
	 */
	void getSignatureFromWebService();

	/**
	 * Sets the threat intelligence server URL.
	 *
	 * @param serverURL
	 */
	void setThreatIntelligenceServerURL(String serverURL);

	/**
	 * Sends device information.
	 *
	 * @return the boolean
	 */
	boolean sendDeviceInfo();

	/**
	 * Requests a scan.
	 */
	void requestScan();

	/**
	 * Clears the VOS trusted storage.
	 *
	 * @return the boolean
	 */
	boolean clearVOSTrustedStorage();

	/**
	 * Resets the VOS trusted storage.
	 *
	 * @return the boolean
	 */
	boolean resetVOSTrustedStorage();

	/**
	 * Destroy listeners and services.
	 *
	 */
	void destroy();

	/**
	 * Encrypt using customer key byte [ ].
	 *
	 * @param data the data
	 * @return the byte [ ]
	 */
	byte[] encryptUsingCustomerKey(byte[] data);

	/**
	 * Decrypt using customer key byte [ ].
	 *
	 * @param data the data
	 * @return the byte [ ]
	 */
	byte[] decryptUsingCustomerKey(byte[] data);

	/**
	 * @return the password
	 */
	byte[] getPassword();

	/**
	 * @param allow
	 */
	void allowsArbitraryNetworking(boolean allow);

	/**
	 * OnResume life cycle event.
	 *
	 * @param virtualSpaceHook
	 */
	void onResume(VGuardLifecycleHook virtualSpaceHook);

	/**
	 * OnResume life cycle event.
	 *
	 */
	void onResume(VGuardLifecycleHook virtualSpaceHook, Context context);

	/**
	 * OnPause life cycle event
	 *
	 */
	void onPause(VGuardLifecycleHook virtualSpaceHook);

	void setAllowSendStacktraceLog(boolean allow);

	void setMemoryConfiguration(MemoryConfiguration config);

	/**
	 * Get Crypto
	 */
	CryptoAPI getCrypto();

	/**
	 * GetVos Startup States
	 */
	boolean getIsVosStarted();

	/**
	 * Set exception handler class to receive exceptions.
	 */
	void setVGExceptionHandler(VGExceptionHandler handler);

}
