/*
 * Every createSocket overload takes the same path: it logs the host and builds a fresh TLSv1.2
 * context whose trust manager StrictTrustManagerProvider supplies for that host name. It then
 * creates the socket from that context and passes the result through enableTLSOnSocket. The
 * context built in the constructor, kept in mSslContext, is used only when building the per-host
 * context throws KeyManagementException or NoSuchAlgorithmException. An IOException from either
 * path reaches the caller unchanged. Cipher suite queries are answered from the constructor's
 * context, not from any per-host one.
 */
package com.caldefen.android.secure.net;

import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.secure.net.trustmanager.StrictTrustManagerProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * TLSv1.2 socket factory that checks each connection with a strict trust manager for the target host,
 * falling back to the factory's own context if that cannot be set up.
 */
public class SecureSSLSocketFactory extends SSLSocketFactory {
    private static final String TAG = "com.caldefen.android.secure.net.StrictSSLSocketFactory";

    /**
     * Built once per instance and used for the fallback sockets in every createSocket overload.
     */
    private SSLContext mSslContext;
    /**
     * Socket factory of mSslContext; only the two cipher suite methods read it.
     */
    private SSLSocketFactory internalSSLSocketFactory;
    /**
     * The key managers given to the two-argument constructor, null for the no-argument one. Only
     * the per-host contexts use it.
     */
    private KeyManager[] mKeyManagers;

    /**
     * Passes null key managers, so the installed providers' default key manager source is used.
     * mKeyManagers also stays null, so the per-host contexts get null key managers too.
     */
    public SecureSSLSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        mSslContext = SSLContext.getInstance("TLSv1.2");
        mSslContext.init(null, new TrustManager[]{StrictTrustManagerProvider.getStrictTrustManager()}, null);
        internalSSLSocketFactory = mSslContext.getSocketFactory();
    }

    /**
     * The caller's trust managers go only into mSslContext, so they apply to the fallback sockets.
     * Per-host sockets always use the strict provider's trust manager, combined with these key
     * managers.
     */
    public SecureSSLSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers) throws KeyManagementException, NoSuchAlgorithmException {
        mKeyManagers = keyManagers;
        mSslContext = SSLContext.getInstance("TLSv1.2");
        mSslContext.init(keyManagers, trustManagers, null);
        internalSSLSocketFactory = mSslContext.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return internalSSLSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return internalSSLSocketFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Log.d(TAG, "createSocket(String host, int port) host: " + host);
        try {
            // vg_createSocket can also throw IOException while connecting. Only the two context
            // setup exceptions are caught, so a connection failure is not retried on the fallback
            // context.
            return enableTLSOnSocket(vg_createSocket(host, port));
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            Log.e(TAG, TAG, e);
            return enableTLSOnSocket(mSslContext.getSocketFactory().createSocket(host, port));
        }

    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        Log.d(TAG, "createSocket(String host, int port, InetAddress localHost, int localPort) host: " + host);
        try {
            return enableTLSOnSocket(vg_createSocket(host, port, localHost, localPort));
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            Log.e(TAG, TAG, e);
            return enableTLSOnSocket(mSslContext.getSocketFactory().createSocket(host, port, localHost, localPort));
        }
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Log.d(TAG, "createSocket(InetAddress host, int port) host: " + host);
        try {
            return enableTLSOnSocket(vg_createSocket(host, port));
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            Log.e(TAG, TAG, e);
            return enableTLSOnSocket(mSslContext.getSocketFactory().createSocket(host, port));
        }

    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        // address.getHostName() may trigger a reverse DNS lookup when the InetAddress was created
        // without a name, and vg_createSocket calls it again to pick the trust manager.
        Log.d(TAG, "createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) host: " + address.getHostName());
        try {
            return enableTLSOnSocket(vg_createSocket(address, port, localAddress, localPort));
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            Log.e(TAG, TAG, e);
            return enableTLSOnSocket(mSslContext.getSocketFactory().createSocket(address, port, localAddress, localPort));
        }

    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        Log.d(TAG, "createSocket(Socket socket, String host, int port, boolean autoClose) host: " + host);
        try {
            return enableTLSOnSocket(vg_createSocket(socket, host, port, autoClose));
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            Log.e(TAG, TAG, e);
            return enableTLSOnSocket(mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose));
        }
    }

    /**
     * Returns the socket unchanged. For an SSLSocket it only logs the protocols currently enabled
     * on it, and null or non-SSL sockets pass straight through.
     */
    private Socket enableTLSOnSocket(Socket socket) {
        if (socket != null && (socket instanceof SSLSocket)) {
            try {
                Log.d("enableTLSOnSocket", "-- enableTLSOnSocket" + Arrays.toString(((SSLSocket) socket).getEnabledProtocols()));
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Could not enable protocol/s, SSLv3, TLSv1, TLSv1.1, TLSv1.2" + e.getMessage());
            }
        }
        return socket;
    }

    /**
     * Each call creates a new TLSv1.2 SSLContext, so sockets made here share no session cache with
     * one another or with mSslContext. The trust manager is tied to this host string.
     */
    private Socket vg_createSocket(String host, int port) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        Log.d("ssl","vg_createSocket host");
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(mKeyManagers, new TrustManager[]{StrictTrustManagerProvider.getStrictTrustManager(host)}, null);

        return sslContext.getSocketFactory().createSocket(host, port);
    }

    private Socket vg_createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        Log.d("ssl","vg_createSocket host");
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(mKeyManagers, new TrustManager[]{StrictTrustManagerProvider.getStrictTrustManager(host)}, null);

        return sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
    }

    /**
     * The trust manager's host comes from host.getHostName(), which may resolve the address back
     * to a name. A literal IP with no reverse entry yields the IP text instead.
     */
    private Socket vg_createSocket(InetAddress host, int port) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        Log.d("ssl","vg_createSocket host");
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(mKeyManagers, new TrustManager[]{StrictTrustManagerProvider.getStrictTrustManager(host.getHostName())}, null);

        return sslContext.getSocketFactory().createSocket(host, port);
    }

    /**
     * Works like the two-argument InetAddress variant, but also binds the local end of the
     * connection to localAddress and localPort.
     */
    private Socket vg_createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        Log.d("ssl","vg_createSocket host");
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(mKeyManagers, new TrustManager[]{StrictTrustManagerProvider.getStrictTrustManager(address.getHostName())}, null);

        return sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
    }

    /**
     * Builds the per-host context first; only then is the existing socket wrapped, so a setup
     * failure leaves the passed socket untouched for the fallback in the caller.
     */
    private Socket vg_createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        Log.d("ssl","vg_createSocket host");
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(mKeyManagers, new TrustManager[]{StrictTrustManagerProvider.getStrictTrustManager(host)}, null);

        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }
}
