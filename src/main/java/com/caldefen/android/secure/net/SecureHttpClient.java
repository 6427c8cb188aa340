/*
 * Apache DefaultHttpClient variant whose connection manager is built with its own scheme registry.
 * Plain http goes through the standard plain socket factory on port 80. https on port 443 uses a
 * StrictSSLSocketFactory set to strict hostname verification.
 */
package com.caldefen.android.secure.net;

import com.caldefen.android.internal.vguard.util.Log;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpParams;

public class SecureHttpClient extends DefaultHttpClient {
    private static final String TAG = SecureHttpClient.class.getName();

    public SecureHttpClient() {
        super();
    }

    public SecureHttpClient(final HttpParams params) {
        super(params);
    }

    /**
     * If constructing the factory throws, the error is logged and null is returned, and that null
     * is what gets registered for https.
     */
    private SSLSocketFactory newSslSocketFactory() {
        SSLSocketFactory result = null;
        try {
            result = new StrictSSLSocketFactory();
            result.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        } catch (Exception e) {
            Log.e(TAG, TAG, e);
        }

        return result;
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", newSslSocketFactory(), 443));
        // SingleClientConnManager manages a single connection, so requests through this client are
        // served one after another.
        return new SingleClientConnManager(getParams(), registry);
    }
}
