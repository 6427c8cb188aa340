/*
 * Apache HttpClient socket factory that makes TLSv1.2 sockets whose server certificates are
 * checked by the strict trust manager from StrictTrustManagerProvider. Each createSocket call
 * builds a fresh SSLContext through vg_createSocket, bound to the host when one is given. It falls
 * back to the context built in the constructor only when that throws a key-management or algorithm
 * error. Every returned socket passes through enableTLSOnSocket, and the layered form also
 * completes the handshake and checks the hostname before returning.
 */
package com.caldefen.android.secure.net;

import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.secure.net.trustmanager.StrictTrustManagerProvider;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class StrictSSLSocketFactory extends SSLSocketFactory {
    private static final String TAG = StrictSSLSocketFactory.class.getName();
    /**
     * Built once in the constructor with the trust manager that has no host; it is used only as
     * the fallback when a per-call context cannot be made.
     */
    SSLContext mSslContext;

    public StrictSSLSocketFactory() throws KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException {
        // The base class gets no trust store; sockets come from this class's own contexts, and
        // only the base class's hostname verifier is used below.
        super((KeyStore) null);
        // use TLSv1.2 protocol
        mSslContext = SSLContext.getInstance("TLSv1.2");

        // No key managers and default randomness are given, so no client certificate is offered.
        mSslContext.init(null, new TrustManager[] { StrictTrustManagerProvider.getStrictTrustManager() }, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        Log.d(StrictSSLSocketFactory.class.getName(), "createSocket(Socket socket, String host, int port, boolean autoClose) host: "+ host);
        Socket sslSocket;
        try {
            // Creates a new context whose trust manager is given this host, so pinning can look
            // the host up for this connection.
            sslSocket = vg_createSocket(socket, host, port, autoClose);
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            Log.e(StrictSSLSocketFactory.class.getName(), StrictSSLSocketFactory.class.getName(), e);
            // The fallback trust manager was built without a host.
            sslSocket = mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }
        // Protocols must be set before the handshake below, because enabled protocols are only
        // read when the handshake starts.
        sslSocket = enableTLSOnSocket(sslSocket);
        // As in the base class, the handshake runs here and its certificate must name the host.
        ((SSLSocket) sslSocket).startHandshake();
        // If the certificate does not match host, verify throws, so the caller never receives the
        // socket.
        getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        Socket sslSocket;
        try {
            // The socket is not yet connected and no host is known, so the trust manager is
            // created without one.
            sslSocket = vg_createSocket();
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            Log.e(StrictSSLSocketFactory.class.getName(), StrictSSLSocketFactory.class.getName(), e);
            sslSocket = mSslContext.getSocketFactory().createSocket();
        }
        // Unlike the layered form, no handshake runs here; it starts later, once the socket is
        // connected and used.
        return  enableTLSOnSocket(sslSocket);
    }

    private Socket enableTLSOnSocket(Socket socket) {
        // A null or non-SSL socket is returned unchanged.
        if(socket != null && (socket instanceof SSLSocket)) {
            try{
                ((SSLSocket)socket).setEnabledProtocols(new String[]{"TLSv1.2"});
                String[] supportedProtocols = ((SSLSocket)socket).getSupportedProtocols();
                ((SSLSocket)socket).setEnabledCipherSuites(supportedProtocols);
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from either setter is only logged, and the socket is
                // returned with whatever was applied before the failure.
                Log.w(TAG,"Could not enable protocol/s, TLSv1.2" + e.getMessage());
            }
        }
        return socket;
    }

    /**
     * Each call creates and initializes a new TLSv1.2 context around a trust manager for host,
     * then wraps the already connected socket; autoClose decides whether closing the SSL socket
     * also closes the socket underneath.
     */
    public static Socket vg_createSocket(Socket socket, String host, int port, boolean autoClose) throws  IOException, KeyManagementException, NoSuchAlgorithmException  {
        Log.d("ssl", "vg_createSocket host");
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(null, new TrustManager[]{StrictTrustManagerProvider.getStrictTrustManager(host)}, null);
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    /**
     * Counterpart without a host, returning an SSL socket that is not yet connected.
     */
    public static Socket vg_createSocket() throws IOException, KeyManagementException, NoSuchAlgorithmException {
        Log.d("ssl", "vg_createSocket no host");
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(null, new TrustManager[]{StrictTrustManagerProvider.getStrictTrustManager()}, null);
        return sslContext.getSocketFactory().createSocket();
    }
}
