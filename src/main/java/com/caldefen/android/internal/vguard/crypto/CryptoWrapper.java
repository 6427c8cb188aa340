/*
 * Keeps the VosWrapper given at construction in a final field, the only state this CryptoAPI
 * implementation carries.
 */
package com.caldefen.android.internal.vguard.crypto;

import com.caldefen.android.vguard.CryptoAPI;

import vkey.android.vos.VosWrapper;

/**
 * The CryptoAPI handed to the host app by VGuard.getCrypto(): the crypto of the V-OS runtime
 * behind the given VosWrapper.
 */
public class CryptoWrapper implements CryptoAPI {

	private final VosWrapper mVosWrapper;

	public CryptoWrapper(VosWrapper vosWrapper) {
		mVosWrapper = vosWrapper;
	}
}
