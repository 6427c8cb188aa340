/*
 * Validates a server's certificate chain in three stages: a block flag in the shared configuration
 * rejects every chain, then the platform's default trust manager checks it, then the chain is
 * matched against SHA-256 fingerprints listed for the host unless a static flag has switched
 * pinning off. A failed default check or a failed pin match queues an alert dialog with the dialog
 * manager before throwing CertificateException. The pin table is read from the shared
 * configuration once, at construction, so a manager built while that table is null skips pinning.
 */
package com.caldefen.android.secure.net.trustmanager;

import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.DevLog;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.vguard.VGDialogManager;
import com.caldefen.android.vguard.VGDialogMessage;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import vkey.android.vos.VosWrapper;

public class StrictTrustManager implements X509TrustManager {
    private static final String TAG = "com.caldefen.android.secure.net.trustmanager.StrictTrustManager";
    /**
     * First manager from a factory fed a null KeyStore, which means the platform's default CA
     * store; stays null if the factory throws or returns none, and then the default check is
     * skipped.
     */
    private X509TrustManager mTrustManager;
    /**
     * Null when built with the no-arg constructor; lowercased in place on the first pin check.
     */
    private String mHost;

    /**
     * Host name mapped to its accepted hex SHA-256 fingerprints; the same table reference held in
     * the configuration, not a copy.
     */
    private Hashtable<String, List<String>> mSslLookup;
    /**
     * Static, so one change turns pinning on or off for every instance; false means pinning runs.
     */
    private static boolean allowsArbitraryNetworking=false;

    public StrictTrustManager() {
        try {

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore)null);
            TrustManager[] tmArray = trustManagerFactory.getTrustManagers();
            // Only the first manager is kept, cast without a type check.
            if(tmArray.length > 0)
                mTrustManager = (X509TrustManager)tmArray[0];

        } catch (KeyStoreException | NoSuchAlgorithmException e) {
            Log.d(TAG, "StrictTrustManager, " + e.getMessage());
        }

        mSslLookup = Config.globalSSLLookup;
    }

    public StrictTrustManager(String host) {
        // Runs the no-arg constructor first so the default manager and pin table are set before
        // the host.
        this();
        mHost = host;
    }

    // Pins the chain against the SHA-256 fingerprints configured for the host
    private void checkSSLCert(X509Certificate[] chain) throws CertificateException {
        if (mSslLookup != null) {
            // Made without a host, it cannot tell which pins apply, so the chain is refused.
            if (mHost == null) {
                throw new CertificateException("No host to check the certificate pins for");
            }
            // Lookup keys must therefore be lowercase: a host given as "Api.Example.com" is looked
            // up as "api.example.com".
            mHost = mHost.toLowerCase(Locale.ENGLISH);

            if (mSslLookup.containsKey(mHost)) {
                List<String> sslList = mSslLookup.get(mHost);
                boolean isCertificateMatched = false;
                // A listed host whose list is null or empty never sets the flag, so every chain
                // for it is refused.
                if(sslList != null && !sslList.isEmpty()) {
                    // One matching certificate anywhere in the chain (leaf, intermediate or root)
                    // is enough; matching is an exact, case-sensitive string comparison.
                    for(X509Certificate cert : chain) {
                        // Null when hashing fails, which then matches only a null entry in the
                        // list.
                        String fingerPrint = getSha256Ssl(cert.getEncoded());
                        Log.d(TAG, "Checking SSL SHA256 fingerprint ("+fingerPrint+") for "+mHost);
                        if(sslList.contains(fingerPrint)) {
                            isCertificateMatched = true;
                            Log.d(TAG, fingerPrint + " found");
                            break;
                        }
                    }
                }
                if (!isCertificateMatched) {

                    Log.e(TAG, "Certificate Not Match");

                    DevLog.e("VGuard", mHost + " SSL mismatch!");

                    // The alert is queued before the throw so the user is told even though the
                    // connection fails.
                    VGDialogMessage dialogMsg = new VGDialogMessage(Config.appCtx, VGDialogManager.RESPONSE_ALERT_USER, Config.titleSslMismatch, Config.msgProtectedSSLMismatch, Config.btnOk);
                    VGDialogManager.getInstance().setDialogMessage(dialogMsg);
                    VGDialogManager.getInstance().setStatus(Config.appCtx, "immediate", true);

                    throw new CertificateException("Certificate not match exception");
                } else {
                    Log.i(TAG, "Certificate Match");
                }
            } else {
                // Hosts missing from the table pass after the default check alone.
                Log.i(TAG, mHost + " not in lookup list");
            }
        } else {
            Log.e(TAG, "Lookup is null");
        }
    }

    /**
     * Hashes the certificate's DER bytes into a 32-byte digest and returns it hex-encoded; returns
     * null on any exception.
     */
    private String getSha256Ssl(byte[] certbuf) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.reset();
            return new String(Utility.encodeHex(md.digest(certbuf)));
        }
        catch (Exception e) {
            Log.e(TAG, TAG, e);
            return null;
        }
    }
    /**
     * The write runs inside a Runnable passed to VosWrapper.execute, so it takes effect when that
     * call runs it; with no app context the flag stays unchanged.
     */
    public static void setAllowsArbitraryNetworking(final boolean allowsArbitraryNetworking) {
        if (Config.appCtx!=null) {

            VosWrapper.getInstance(Config.appCtx).execute(new Runnable() {
                @Override
                public void run() {
                    StrictTrustManager.allowsArbitraryNetworking = allowsArbitraryNetworking;

                }

            });
        }else{
            Log.e(TAG, "setAllowsArbitraryNetworking failed because of context null");
        }
    }
    @Override
    public void checkClientTrusted(X509Certificate[] chain,
                                   String authType) {
        // Client chains are accepted without any check.
        Log.i(TAG, "checkClientTrusted");
        // do nothing
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // A null or empty chain throws IllegalArgumentException, not CertificateException.
        if (chain == null) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
        }

        if (!(chain.length > 0)) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
        }

        DevLog.i("vg", "shoudlBlockNetwork " + Config.shouldBlockNetwork);
        DevLog.i("vg", "mHost " + mHost);
        // Checked before any certificate work, so while set no chain is accepted.
        if (Config.shouldBlockNetwork) {
            throw new CertificateException("V-Guard has detected threat, blocking network");
        }

        if (null != mTrustManager) {
            try {
                mTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException cEx) {
                VGDialogMessage dialogMsg = new VGDialogMessage(Config.appCtx, VGDialogManager.RESPONSE_ALERT_USER, Config.titleSslMismatch, Config.msgProtectedSSLMismatch, Config.btnOk);
                VGDialogManager.getInstance().setDialogMessage(dialogMsg);
                VGDialogManager.getInstance().setStatus(Config.appCtx, "immediate", true);

                // Only the message is carried over, not the cause; a null message becomes the text
                // "null".
                throw new CertificateException(cEx.getMessage() + "");
            }
        }
        // Pinning runs only after the default check has passed.
        if(!allowsArbitraryNetworking) {
            Log.i(TAG, "SSL Pinning enabled");
            checkSSLCert(chain);
        }else{
            Log.i(TAG, "SSL Pinning disabled");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns a one-element array whose only element is null.
        return new X509Certificate[1];
    }
}
