package com.caldefen.android.vguard;

/**
 * The runtime's crypto, as handed to the host app by {@link VGuard#getCrypto()}.
 */
public interface CryptoAPI {
}
