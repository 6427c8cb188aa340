/*
 * Trust manager that checks a server chain in three steps: a block check against
 * Config.shouldBlockNetwork, the platform default trust manager, then SHA-256 pinning against
 * Config.globalSSLLookup for the current host. All three checkServerTrusted overloads run these
 * steps in the same order. When the platform check or pinning fails, showAlert queues an immediate
 * dialog through VGDialogManager and rethrows, so the handshake fails. Pinning is skipped while
 * the static allowsArbitraryNetworking flag is true, and setAllowsArbitraryNetworking is the only
 * method that changes that flag. Client chains are logged and accepted.
 */
package com.caldefen.android.secure.net.trustmanager;

import android.content.Context;

import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.DevLog;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.vguard.VGDialogManager;
import com.caldefen.android.vguard.VGDialogMessage;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import vkey.android.vos.VosWrapper;

public class ExtendedStrictTrustManager extends X509ExtendedTrustManager {
    private static final String TAG = ExtendedStrictTrustManager.class.getName();

    /**
     * Maps each host name to its accepted SHA-256 fingerprints; it is taken from
     * Config.globalSSLLookup at construction, and hosts missing from it are not pinned.
     */
    private Hashtable<String, List<String>> mSslLookup;

    /**
     * First trust manager from the platform default factory; it stays null if the factory cannot
     * be created, and the platform check is then skipped.
     */
    private X509ExtendedTrustManager mExtendedTrustManager;
    /**
     * Key for the pinning lookup. It is set by the host constructor or, in the socket overload,
     * from the handshake, and checkSSLCert lowercases it in place.
     */
    private String mHost;
    /**
     * Static, so one value applies to every instance; false means pinning is on.
     */
    private static boolean allowsArbitraryNetworking = false;

    public ExtendedStrictTrustManager(String host) {
        // The no-argument constructor runs first, so the default trust manager and the lookup are
        // in place before the host is stored.
        this();

        this.mHost = host;
    }

    public ExtendedStrictTrustManager() {

        TrustManagerFactory trustManagerFactory;
        TrustManager[] trustManagers;
        try {
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            trustManagers = trustManagerFactory.getTrustManagers();
            if(trustManagers.length > 0) {
                mExtendedTrustManager = (X509ExtendedTrustManager) trustManagers[0];
            }

        } catch (KeyStoreException | NoSuchAlgorithmException e) {
            // The instance is still built, with mExtendedTrustManager left null.
            Log.d(TAG, "StrictTrustManager, " + e.getMessage());
        }

        // init lookup;
        mSslLookup = Config.globalSSLLookup;
    }

    /**
     * Any client chain is accepted, and the two overloads below behave the same way.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        Log.i(TAG, "checkClientTrusted");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) { Log.i(TAG, "checkClientTrusted X509ExtendedTrustManager"); }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) { Log.i(TAG, "checkClientTrusted X509ExtendedTrustManager"); }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // checkCertChain runs first, so a null or empty chain, or a set shouldBlockNetwork, fails
        // before any other check.
        checkCertChain(chain);

        if(mExtendedTrustManager != null) {
            try {
                mExtendedTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                // showAlert always rethrows, so a chain the platform rejects never reaches
                // pinning.
                showAlert(e);
            }
        }

        // Pinning runs only after both checks above have passed.
        if (!allowsArbitraryNetworking) {
            Log.i(TAG, "SSL Pinning enabled");
            checkSSLCert(chain);
        } else {
            Log.i(TAG, "SSL Pinning disabled");
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        Log.i(TAG, "checkServerTrusted X509ExtendedTrustManager socket " + socket);

        // Same order as the two-argument form; the socket also gives the host to pin when none was known.
        checkCertChain(chain);
        // A socket made before its host was known (StrictSSLSocketFactory.createSocket()) is pinned for its peer.
        if (mHost == null && socket instanceof SSLSocket) mHost = ((SSLSocket) socket).getHandshakeSession().getPeerHost();

        if(mExtendedTrustManager != null) {
            try {
                mExtendedTrustManager.checkServerTrusted(chain, authType, socket);
            } catch (CertificateException e) {
                showAlert(e);
            }
        }

        if (!allowsArbitraryNetworking) {
            Log.i(TAG, "SSL Pinning enabled");
            checkSSLCert(chain);
        } else {
            Log.i(TAG, "SSL Pinning disabled");
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine sslEngine) throws CertificateException {
        Log.i(TAG, "checkServerTrusted X509ExtendedTrustManager sslEngine " + sslEngine);

        // Unlike the socket form, no host is read from the engine; pinning uses mHost as the
        // constructor set it.
        checkCertChain(chain);

        if(mExtendedTrustManager != null) {
            try {
                mExtendedTrustManager.checkServerTrusted(chain, authType, sslEngine);
            } catch (CertificateException e) {
                showAlert(e);
            }
        }

        if (!allowsArbitraryNetworking) {
            Log.i(TAG, "SSL Pinning enabled");
            checkSSLCert(chain);
        } else {
            Log.i(TAG, "SSL Pinning disabled");
        }
    }

    /**
     * These guards are shared by all three server checks. A null or empty chain throws
     * IllegalArgumentException rather than CertificateException, and a true
     * Config.shouldBlockNetwork rejects every server, whatever its certificate.
     */
    private void checkCertChain(X509Certificate[] chain) throws CertificateException {
        if (chain == null) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
        }
        if (chain.length <= 0) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
        }

        DevLog.i("vg", "shoudlBlockNetwork " + Config.shouldBlockNetwork);
        DevLog.i("vg", "mHost " + mHost);

        if(Config.shouldBlockNetwork) {
            throw new CertificateException("V-Guard has detected threat, blocking network");
        }
    }

    /**
     * Builds the alert from Config's SSL-mismatch title, message and button, asks VGDialogManager
     * to show it immediately, then rethrows e so the calling check still fails.
     */
    private void showAlert(CertificateException e) throws CertificateException {
        VGDialogMessage msg = new VGDialogMessage(Config.appCtx, VGDialogManager.RESPONSE_ALERT_USER,
                Config.titleSslMismatch, Config.msgProtectedSSLMismatch, Config.btnOk);

        VGDialogManager.getInstance().setDialogMessage(msg);
        VGDialogManager.getInstance().setStatus(Config.appCtx, "immediate", true);

            throw e;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[1];
    }

    /**
     * If the lookup lists mHost, at least one certificate anywhere in chain must have its SHA-256
     * fingerprint in that host's list, or showAlert fails the check. A host missing from the
     * lookup, or a null lookup, passes without pinning.
     */
    private void checkSSLCert(X509Certificate[] chain) throws CertificateException {
        if (mSslLookup != null) {
            // A fixed locale keeps keys matching whatever the device language is: "My.Host"
            // becomes "my.host", whereas under a Turkish locale "I" would not become "i".
            mHost = mHost.toLowerCase(Locale.ENGLISH);
            if (mSslLookup.containsKey(mHost)) {
                boolean match = false;
                String fingerprint = null;
                List<String> lst = mSslLookup.get(mHost);
                // A host listed with a null or empty list matches nothing, so every connection to
                // it fails.
                if (lst != null && !lst.isEmpty()) {
                    for (X509Certificate cert: chain) {
                        // get sha256 fingerprint
                        fingerprint = getSha256Ssl(cert.getEncoded());
                        Log.d(TAG, "Checking SSL SHA256 fingerprint (" + fingerprint + ") for " + mHost);
                        if (lst.contains(fingerprint)) {
                            Log.d(TAG, fingerprint + " found");
                            match = true;
                            // The first matching certificate is enough, so later ones in the chain
                            // are not hashed.
                            break;
                        }
                    }
                }

                if (!match) {
                    Log.e(TAG, "Certificate Not Match");
                    DevLog.e("VGuard", mHost + " SSL mismatch!");

                    showAlert(new CertificateException("Certificate Not Match"));
                } else {
                    Log.i(TAG, "Certificate Match");
                }
            } else {
                Log.i(TAG, mHost + " not in lookup list");
            }
        } else {
            Log.e(TAG, "Lookup is null");
        }
    }

    /**
     * Returns the hex text of the SHA-256 digest of certbuf, or null on any exception.
     */
    private String getSha256Ssl(byte[] certbuf) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.reset();
            byte[] digest = md.digest(certbuf);

            return new String(Utility.encodeHex(digest));
        } catch (Exception e) {
            Log.e(TAG, TAG, e);
            return null;
        }
    }

    /**
     * Sets the static pinning switch shared by every instance. The write runs inside a Runnable
     * handed to VosWrapper.execute for the app context. When Config.appCtx is null, nothing
     * changes and an error is logged.
     */
    public static void setAllowsArbitraryNetworking(final boolean allow) {
        Context appCtx = Config.appCtx;
        if(appCtx != null) {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    allowsArbitraryNetworking = allow;
                }
            };

            VosWrapper.getInstance(appCtx).execute(runnable);
        } else {
            Log.e(TAG,"setAllowsArbitraryNetworking failed because of context null");
        }
    }

}
