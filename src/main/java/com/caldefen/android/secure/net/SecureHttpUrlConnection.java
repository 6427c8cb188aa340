/*
 * Sends HTTPS requests with the GET, HEAD, OPTIONS, TRACE, DELETE, POST and PUT methods, and
 * collects each reply's status code, headers and body into a Response. Every method opens a fresh
 * HttpsURLConnection and sets it up in the same way: a hostname check, a socket factory built from
 * a strict trust manager and an optional client key store, and an optional Authorization header.
 * Each public overload fills in a default 15000 ms timeout and an attempt count of zero. The
 * private overload calls itself with attempts + 1 whenever a 401 comes with a WWW-Authenticate
 * challenge, answering it with a Digest or Basic header that processChallenge builds from Config
 * credentials. Any failure, I/O included, reaches the caller as a VGException, and the static mVos
 * field is the only state the calls share.
 */
package com.caldefen.android.secure.net;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.secure.net.trustmanager.StrictTrustManagerProvider;
import com.caldefen.android.vguard.VGException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.apache.http.impl.auth.UnsupportedDigestAlgorithmException;
import org.apache.http.util.EncodingUtils;

import vkey.android.vos.VosWrapper;

public class SecureHttpUrlConnection
{
    private static final String TAG = "SecureHttpUrlConnection";
    /**
     * Message of the VGException thrown once the attempt count reaches MAX_RETRIES, meaning the
     * server kept answering with challenges.
     */
    private static final String MAX_ATTEMPTS_REACHED_ERROR = "Max attempts reached!";
    /**
     * Message of the VGException thrown when Utility.isNetworkAvailable reports no network; the
     * check runs before every attempt, challenge retries included.
     */
    private static final String NETWORK_UNAVAILABLE_ERROR = "No network available!";

    /**
     * Milliseconds, used as both the connect timeout and the read timeout of each attempt, so each
     * retry gets its own full 15 s budget.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 15000;
    /**
     * Caps the challenge retries: attempts run 0 to 4, so at most five requests go out, and a
     * fifth 401 challenge leads to a call with attempts == 5 that throws before connecting.
     */
    private static final int MAX_RETRIES = 5;

    /**
     * Reassigned from VosWrapper.getInstance each time setSSLSocketFactory runs and read only
     * there; because it is static, concurrent requests write the same field.
     */
    private static VosWrapper mVos;

    /**
     * Builds the client nonce for a Digest answer by MD5-hashing the current time in milliseconds
     * as ASCII text and hex-encoding the digest with Utility.encodeHex. Two calls in the same
     * millisecond return the same value.
     */
    private static String createCnonce() throws VGException
    {
        MessageDigest md5 = createMessageDigest("MD5");
        String n = Long.toString(System.currentTimeMillis());
        byte[] encoded = md5.digest(EncodingUtils.getAsciiBytes(n));
        return new String(Utility.encodeHex(encoded));
    }

    /**
     * Turns any failure to get the algorithm into the unchecked
     * UnsupportedDigestAlgorithmException, so callers need no checked handling; this class only
     * asks it for MD5.
     */
    private static MessageDigest createMessageDigest(String digAlg) {
        try {
            return MessageDigest.getInstance(digAlg);
        } catch (Exception e) {
            throw new UnsupportedDigestAlgorithmException(
                    "Unsupported algorithm in HTTP Digest authentication: "
                            + digAlg);
        }
    }

    /**
     * The public overloads only fill in defaults: this one the 15000 ms timeout, the next one the
     * starting attempt count of 0.
     */
    public static Response delete_urlconnection(
            String baseUrl,
            String url,
            Context context,
            String authorization) throws VGException {
        return delete_urlconnection(baseUrl, url, context, authorization, DEFAULT_CONNECTION_TIMEOUT);
    }

    public static Response delete_urlconnection(
            String baseUrl,
            String url,
            Context context,
            String authorization,
            int connectionTimeout) throws VGException {
        // Callers cannot choose the attempt count; every public request starts its retry chain at
        // 0.
        return delete_urlconnection(baseUrl, url, context, authorization, 0, connectionTimeout);
    }

    /**
     * Sends one DELETE request. On a 401 with a challenge, it returns the result of calling itself
     * with the computed Authorization and attempts + 1. A 401 without a WWW-Authenticate header
     * matches neither branch, so the new Response comes back with none of its fields set here.
     */
    private static Response delete_urlconnection(
            String baseUrl,
            String url,
            Context context,
            String authorization,
            int attempts,
            int connectionTimeout) throws VGException {

        // Runs before the network check, so a used-up retry chain always fails with the attempts
        // message.
        if(attempts >= MAX_RETRIES) {
            throw new VGException(MAX_ATTEMPTS_REACHED_ERROR);
        }
        if(!Utility.isNetworkAvailable(context)) {
            throw new VGException(NETWORK_UNAVAILABLE_ERROR);
        }

        // Filled in only on a non-401 reply; the challenge branch returns the recursive call's
        // Response instead.
        Response response = new Response();
        HttpsURLConnection con = null;
        URL urlObj = null;
        InputStream input = null;

        try {
            // A null baseUrl gives a null URL here, and the NullPointerException from
            // openConnection reaches the caller as a VGException from the catch below.
            urlObj = getUrl(baseUrl, url);
            // A plain http URL opens an HttpURLConnection that is not an HttpsURLConnection, so
            // this cast throws ClassCastException, which the catch below also wraps.
            con = (HttpsURLConnection)urlObj.openConnection();
            // The verifier, the socket factory and the headers must all be set before connect();
            // HttpsURLConnection rejects changes to them once connected.
            setHostNameVerifier(con);
            setSSLSocketFactory(context, con, baseUrl);
            // Runs before the caller's header is applied, so a non-null authorization replaces any
            // Basic header that setJellyBeanAuth put on the connection.
            setJellyBeanAuth(con);
            if(authorization != null) {
                con.setRequestProperty("Authorization", authorization);
            }

            Log.i(TAG, "DELETE url: " + con.getURL());
            // The same value limits the TCP connect and each blocking read of the reply.
            con.setReadTimeout(connectionTimeout);
            con.setConnectTimeout(connectionTimeout);
            con.setRequestMethod("DELETE");
            con.setDoInput(true);
            con.connect();
            // Sends the request if it has not been sent yet and blocks until the status line
            // arrives.
            int responseCode = con.getResponseCode();
            Log.i(TAG, "HTTP DELETE response code: " + responseCode);
            Log.i(TAG, "HTTP DELETE response msg: "
                    + con.getResponseMessage());

            // When the server sends several WWW-Authenticate headers, HttpURLConnection returns
            // only the last one, so only that challenge is answered.
            String authenticateHeaderField = con
                    .getHeaderField("WWW-Authenticate");
            Log.d(TAG, "authenticateHeaderField:" + authenticateHeaderField);
            if (authenticateHeaderField != null && responseCode == 401) {
                // The recursive call runs while this connection is still open; the finally block
                // disconnects this one only after the nested request has returned.
                return delete_urlconnection(baseUrl, url, context,
                        processChallenge(urlObj, "DELETE",
                                authenticateHeaderField), attempts + 1, connectionTimeout);
            } else if (responseCode != 401) {
                try {
                    // For 4xx and 5xx codes HttpURLConnection throws here. The exception is only
                    // logged, so the Response keeps its code and headers and its body stays unset.
                    input = con.getInputStream();
                } catch(IOException ioe) {
                    Log.e(TAG, TAG, ioe);
                }

                if(input != null) {
                    response.response = readFully(input);
                }
                // Stores the code and headers only after the body has been read in full; a read
                // failure discards the whole Response through the catch below.
                setHeaderFields(response, con);
                response.responseCode = responseCode;
            }
        } catch(Exception e) {
            // Every checked and unchecked failure from the steps above, including failures in the
            // nested retry, reaches the caller as one VGException.
            throw new VGException(e);
        } finally {
            if(input != null)
            {
                try {
                    // A failed close throws a new VGException from the finally block, which
                    // replaces the result or exception of the try block.
                    input.close();
                } catch(IOException ioe){
                    throw new VGException(ioe);
                }
            }
            if(con != null)
            {
                con.disconnect();
            }
        }
        return response;
    }

    /**
     * Joins url to baseUrl as plain text, adding no separator, so the slash between them must come
     * from one of the two strings. A null, empty or blank url gives baseUrl alone, and a null
     * baseUrl gives null.
     */
    private static URL getUrl(
            String baseUrl,
            String url)
            throws MalformedURLException {
        URL urlObj = null;
        if(baseUrl != null) {
            if(url != null && url.trim().length() > 0) {
                urlObj = new URL(baseUrl + url);
            } else {
                urlObj = new URL(baseUrl);
            }
        }
        return urlObj;
    }

    /**
     * Public GET entry point with the 15000 ms default timeout.
     */
    public static Response get_urlconnection(
            String baseUrl,
            String url,
            Context context,
            String authorization) throws VGException {
        return get_urlconnection(baseUrl, url, context, authorization, DEFAULT_CONNECTION_TIMEOUT);
    }

    public static Response get_urlconnection(
            String baseUrl,
            String url,
            Context context,
            String authorization,
            int connectionTimeout) throws VGException {
        return get_urlconnection(baseUrl, url, context, authorization, 0, connectionTimeout);
    }

    /**
     * Same single-request, retry-on-challenge flow as the DELETE path; only the method name and
     * the log text differ.
     */
    private static Response get_urlconnection(
            String baseUrl,
            String url,
            Context context,
            String authorization,
            int attempts,
            int connectionTimeout) throws VGException {

        if(attempts >= MAX_RETRIES) {
            throw new VGException(MAX_ATTEMPTS_REACHED_ERROR);
        }
        if(!Utility.isNetworkAvailable(context)) {
            throw new VGException(NETWORK_UNAVAILABLE_ERROR);
        }

        Response response = new Response();
        HttpsURLConnection con = null;
        URL urlObj = null;
        InputStream input = null;

        try {
            urlObj = getUrl(baseUrl, url);
            con = (HttpsURLConnection)urlObj.openConnection();
            setHostNameVerifier(con);
            setSSLSocketFactory(context, con, baseUrl);
            setJellyBeanAuth(con);
            if(authorization != null) {
                con.setRequestProperty("Authorization", authorization);
            }

            Log.i(TAG, "GET url: " + con.getURL());
            con.setReadTimeout(connectionTimeout);
            con.setConnectTimeout(connectionTimeout);
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.connect();
            int responseCode = con.getResponseCode();
            Log.i(TAG, "HTTP GET response code: " + responseCode);
            Log.i(TAG, "HTTP GET response msg: "
                    + con.getResponseMessage());

            String authenticateHeaderField = con
                    .getHeaderField("WWW-Authenticate");
            Log.d(TAG, "authenticateHeaderField:" + authenticateHeaderField);
            if (authenticateHeaderField != null && responseCode == 401) {
                Log.d(TAG, "doing digest auth");
                return get_urlconnection(baseUrl, url, context,
                        processChallenge(urlObj, "GET",
                                authenticateHeaderField), attempts + 1, connectionTimeout);
            } else if (responseCode != 401) {
                try {
                    input = con.getInputStream();
                } catch(IOException ioe) {
                    Log.e(TAG, TAG, ioe);
                }

                if(input != null) {
                    // Reads the body in full before disconnect runs in the finally block; an empty
                    // body gives a zero-length array, not null.
                    response.response = readFully(input);
                }
                setHeaderFields(response, con);
                response.responseCode = responseCode;
            }
        } catch(Exception e) {
            throw new VGException(e);
        } finally {
            if(input != null)
            {
                try {
                    input.close();
                } catch(IOException ioe){
                    throw new VGException(ioe);
                }
            }
            if(con != null)
            {
                con.disconnect();
            }
        }
        return response;
    }

    /**
     * Public HEAD entry point with the 15000 ms default timeout.
     */
    public static Response head_urlconnection(
            String baseUrl,
            String url,
            Context context,
            String authorization) throws VGException {
        return head_urlconnection(baseUrl, url, context, authorization, DEFAULT_CONNECTION_TIMEOUT);
    }

    public static Response head_urlconnection(
            String baseUrl,
            String url,
            Context context,
            String authorization,
            int connectionTimeout) throws VGException {
        return head_urlconnection(baseUrl, url, context, authorization, 0, connectionTimeout);
    }

    /**
     * HEAD replies carry no body, so this path never opens an input stream and stores only the
     * status code and headers.
     */
    private static Response head_urlconnection(
            String baseUrl,
            String url,
            Context context,
            String authorization,
            int attempts,
            int connectionTimeout) throws VGException {

        if(attempts >= MAX_RETRIES) {
            throw new VGException(MAX_ATTEMPTS_REACHED_ERROR);
        }
        if(!Utility.isNetworkAvailable(context)) {
            throw new VGException(NETWORK_UNAVAILABLE_ERROR);
        }

        Response response = new Response();
        HttpsURLConnection con = null;
        URL urlObj = null;

        try {
            urlObj = getUrl(baseUrl, url);
            con = (HttpsURLConnection)urlObj.openConnection();
            setHostNameVerifier(con);
            setSSLSocketFactory(context, con, baseUrl);
            setJellyBeanAuth(con);
            if(authorization != null) {
                con.setRequestProperty("Authorization", authorization);
            }

            Log.i(TAG, "HEAD url: " + con.getURL());
            con.setReadTimeout(connectionTimeout);
            con.setConnectTimeout(connectionTimeout);
            con.setRequestMethod("HEAD");
            con.setDoInput(true);
            con.connect();
            int responseCode = con.getResponseCode();
            Log.i(TAG, "HTTP HEAD response code: " + responseCode);
            Log.i(TAG, "HTTP HEAD response msg: "
                    + con.getResponseMessage());

            String authenticateHeaderField = con
                    .getHeaderField("WWW-Authenticate");
            Log.d(TAG, "authenticateHeaderField:" + authenticateHeaderField);
            if (authenticateHeaderField != null && responseCode == 401) {
                Log.d(TAG, "doing digest auth");
                return head_urlconnection(baseUrl, url, context,
                        processChallenge(urlObj, "HEAD",
                                authenticateHeaderField), attempts + 1, connectionTimeout);
            } else if (responseCode != 401) {
                setHeaderFields(response, con);
                response.responseCode = responseCode;
            }
        } catch(Exception e) {
            throw new VGException(e);
        } finally {
            if(con != null)
            {
                con.disconnect();
            }
        }
        return response;
    }

    /**
     * Public OPTIONS entry point with the 15000 ms default timeout.
     */
    public static Response options_urlconnection(
            String baseUrl,
            String url,
            Context context,
            String authorization) throws VGException {
        return options_urlconnection(baseUrl, url, context, authorization, DEFAULT_CONNECTION_TIMEOUT);
    }

    public static Response options_urlconnection(
            String baseUrl,
            String url,
            Context context,
            String authorization,
            int connectionTimeout) throws VGException {
        return options_urlconnection(baseUrl, url, context, authorization, 0, connectionTimeout);
    }

    /**
     * Same flow as GET, except that the code and headers are stored before the body is read; the
     * input stream is left to disconnect() in the finally block.
     */
    private static Response options_urlconnection(
            String baseUrl,
            String url,
            Context context,
            String authorization,
            int attempts,
            int connectionTimeout) throws VGException {

        if(attempts >= MAX_RETRIES) {
            throw new VGException(MAX_ATTEMPTS_REACHED_ERROR);
        }
        if(!Utility.isNetworkAvailable(context)) {
            throw new VGException(NETWORK_UNAVAILABLE_ERROR);
        }

        Response response = new Response();
        HttpsURLConnection con = null;
        URL urlObj = null;

        InputStream input = null;

        try {
            urlObj = getUrl(baseUrl, url);
            con = (HttpsURLConnection)urlObj.openConnection();
            setHostNameVerifier(con);
            setSSLSocketFactory(context, con, baseUrl);
            setJellyBeanAuth(con);
            if(authorization != null) {
                con.setRequestProperty("Authorization", authorization);
            }

            Log.i(TAG, "OPTIONS url: " + con.getURL());
            con.setReadTimeout(connectionTimeout);
            con.setConnectTimeout(connectionTimeout);
            con.setRequestMethod("OPTIONS");
            con.setDoInput(true);
            con.connect();
            int responseCode = con.getResponseCode();
            Log.i(TAG, "HTTP OPTIONS response code: " + responseCode);
            Log.i(TAG, "HTTP OPTIONS response msg: "
                    + con.getResponseMessage());

            String authenticateHeaderField = con
                    .getHeaderField("WWW-Authenticate");
            Log.d(TAG, "authenticateHeaderField:" + authenticateHeaderField);
            if (authenticateHeaderField != null && responseCode == 401) {
                Log.d(TAG, "doing digest auth");
                return options_urlconnection(baseUrl, url, context,
                        processChallenge(urlObj, "OPTIONS",
                                authenticateHeaderField), attempts + 1, connectionTimeout);
            } else if (responseCode != 401) {
                setHeaderFields(response, con);
                response.responseCode = responseCode;
                try {
                    input = con.getInputStream();
                } catch(IOException ioe) {
                    Log.e(TAG, TAG, ioe);
                }

                if(input != null) {
                    response.response = readFully(input);
                }
            }
        } catch(Exception e) {
            throw new VGException(e);
        } finally {
            if(con != null)
            {
                con.disconnect();
            }
        }
        return response;
    }

    /**
     * Public POST entry point with the 15000 ms default timeout; params is the whole request body
     * as text.
     */
    public static Response post_urlconnection(
            String baseUrl,
            String url,
            String contentType,
            String params,
            Context context,
            String authorization) throws VGException {
        return post_urlconnection(baseUrl, url, contentType, params, context, authorization, DEFAULT_CONNECTION_TIMEOUT);
    }

    public static Response post_urlconnection(
            String baseUrl,
            String url,
            String contentType,
            String params,
            Context context,
            String authorization,
            int connectionTimeout) throws VGException {
        return post_urlconnection(baseUrl, url, contentType, params, context, authorization, 0, connectionTimeout);
    }

    /**
     * Same retry-on-challenge flow as GET, but it writes params as the request body. For two named
     * endpoints it also records when a request first failed.
     */
    private static Response post_urlconnection(
            String baseUrl,
            String url,
            String contentType,
            String params,
            Context context,
            String authorization,
            int attempts,
            int connectionTimeout) throws VGException {
        Log.d("NEW_POST", "content type: " + contentType);
        Log.d("NEW_POST", "data: " + params);
        Log.d("NEW_POST", "hostname: " + baseUrl);
        Log.d("NEW_POST", "endpt: " + url);

        if(attempts >= MAX_RETRIES) {
            throw new VGException(MAX_ATTEMPTS_REACHED_ERROR);
        }
        if(!Utility.isNetworkAvailable(context)) {
            throw new VGException(NETWORK_UNAVAILABLE_ERROR);
        }

        Response response = new Response();
        HttpsURLConnection con = null;
        URL urlObj = null;
        OutputStream os = null;
        InputStream input = null;

        try {
            urlObj = getUrl(baseUrl, url);
            con = (HttpsURLConnection)urlObj.openConnection();
            setHostNameVerifier(con);
            setSSLSocketFactory(context, con, baseUrl);
            setJellyBeanAuth(con);
            if(authorization != null) {
                con.setRequestProperty("Authorization", authorization);
            }
            con.setReadTimeout(connectionTimeout);
            con.setConnectTimeout(connectionTimeout);
            con.setRequestMethod("POST");
            con.setDoInput(true);
            con.setDoOutput(true);
            // Always adds a UTF-8 charset to match the writer below; for example,
            // "application/json" goes out as "application/json; charset=UTF-8".
            con.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");

            if(url != null) {
                // Only this endpoint asks for a compressed reply, and the body read below assumes
                // gzip for it.
                if (url.equals("threat-intel/download-cfs")) {
                    Log.d("ThreatIntelligence", "threat-intel/download-cfs gzip,compress,deflate");
                    con.setRequestProperty("Accept-Encoding", "gzip,compress,deflate");
                }
            }

            // getOutputStream opens the connection itself, so the connect() call further down has
            // no further effect, and every request property must already be set at this point.
            os = con.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            // A null params throws NullPointerException here, which the catch below turns into a
            // VGException.
            writer.write(params);
            // The flush pushes the buffered text into the connection's stream before
            // getResponseCode sends the request; without it the body could be left in the writer's
            // buffer.
            writer.flush();
            con.connect();
            int responseCode = con.getResponseCode();
            Log.i(TAG, "HTTP POST response code: " + responseCode);
            Log.i(TAG, "HTTP POST response msg: "
                    + con.getResponseMessage());

            String authenticateHeaderField = con.getHeaderField("WWW-Authenticate");
            Log.d(TAG, "authenticateHeaderField:" + authenticateHeaderField);
            if (authenticateHeaderField != null && responseCode == 401) {
                return post_urlconnection(baseUrl, url, contentType, params, context,
                        processChallenge(urlObj, "POST",
                                authenticateHeaderField), attempts + 1, connectionTimeout);
            }
            else if(responseCode != 200
                    && url != null
                    && (url.equals("threat-intel/scan-heartbeat") || url.equals("threat-intel/send-threats-info"))) {

                SecurePreferences securePrefs = SecurePreferences.getInstance(context);
                // A missing value means no failure has been recorded; a stored value is the time
                // in milliseconds as decimal text, which Long.parseLong reads back.
                String postTimer = securePrefs.get("com.v-key.v-guard.data_sync_check_success_pref_tag");
                Config.dbHandler.addLog(Config.troubleshootingId,"postDataSyncCheck get timer:"+postTimer, true);

                //check the timer
                long cachedTimer = (postTimer == null) ? -1 : Long.parseLong(postTimer);
                // Writes only when no time is stored, so repeated failures keep the earliest time;
                // this method never overwrites or clears a stored value.
                if(cachedTimer == -1) {
                    long milliseconds = System.currentTimeMillis();
                    Config.dbHandler.addLog(Config.troubleshootingId,"synchronise Post v-os: server failed postDataSyncCheck set the timer:"+milliseconds+" at endpt:"+url, true);
                    securePrefs.put("com.v-key.v-guard.data_sync_check_success_pref_tag",String.valueOf(milliseconds));
                }

            }

            // A plain if, not an else: the body of a failed heartbeat is still read and returned
            // after the failure has been recorded.
            if(responseCode != 401) {
                try {
                    input = con.getInputStream();
                    if(url != null && url.equals("threat-intel/download-cfs")){
                        // Decompresses the body before readFully for this endpoint only; the
                        // choice depends on the url alone, not on any response header.
                        input = new GZIPInputStream(input);
                    }
                } catch(IOException ioe) {
                    Log.e(TAG, TAG, ioe);
                }

                if(input != null) {
                    response.response = readFully(input);
                }
                setHeaderFields(response, con);
                response.responseCode = responseCode;
            }
        } catch(Exception e) {
            throw new VGException(e);
        } finally {
            // Closing the request stream here, after the reply is read, also closes the
            // BufferedWriter's target; the writer object itself is never closed.
            if(os != null) {
                try {
                    os.close();
                } catch(IOException ioe){
                    throw new VGException(ioe);
                }
            }
            if(input != null)
            {
                try {
                    input.close();
                } catch(IOException ioe){
                    throw new VGException(ioe);
                }
            }
            if(con != null)
            {
                con.disconnect();
            }
        }
        return response;
    }

    /**
     * Builds the Authorization value that answers a challenge, with Config.customerId as the user
     * name and the hex text of Config.password as the password. Digest gets an MD5 response with
     * qop, nc and a fresh cnonce, and Basic gets base64 of user:password. Any other scheme returns
     * null, so the retry goes out with no caller header and the attempt limit ends the chain.
     */
    private static String processChallenge(URL url, String method, String authenticateHeader) throws VGException {

        Log.d(TAG, "AuthenticateHeader: " + authenticateHeader);
        String requestAuthorizationHeader = null;
        // The scheme match is case-sensitive, so a challenge starting with "digest" in lower case
        // is treated as an unknown scheme.
        if (authenticateHeader.startsWith("Digest")) {
            // Only the scheme word is removed; the leading space that remains is removed by trim()
            // in the loop.
            String digestString = authenticateHeader.replaceFirst("Digest", "");
            // Commas inside quoted values, as in qop="auth,auth-int", do not split.
            String digestArray[] = digestString.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
            // Keyed by parameter name as sent, case-sensitive; if a name repeats, the last value
            // wins.
            HashMap<String, String> digestMap = new HashMap<String, String>();

            for(String params : digestArray) {
                params = params.trim();
                // Splits at the first "=" only, so a value containing "=" stays intact. A
                // parameter with no "=" makes paramArray[1] throw, and the calling request method
                // wraps that in a VGException.
                String paramArray[] = params.split("=", 2);
                // Quoted values lose their quotes; tokens such as algorithm=MD5 stay whole.
                String value = paramArray[1].startsWith("\"") ? paramArray[1].substring(1, paramArray[1].length() - 1) : paramArray[1];
                Log.d(TAG, paramArray[0] + ", " + value);
                digestMap.put(paramArray[0], value);
            }
            // Of a qop list the answer takes auth, the one the response below computes.
            if (Arrays.asList(String.valueOf(digestMap.get("qop")).split("\\s*,\\s*")).contains("auth")) {
                // For example, qop="auth-int, auth" splits into auth-int and auth and is replaced
                // by auth alone; a list without auth is left exactly as the server sent it.
                digestMap.put("qop", "auth");
            }
            // The path plus any query string; the same text goes into A2 and into the uri
            // parameter, and the two must match for the server's check to pass.
            String path = url.getFile();
            String qop;
            String realm;
            String nonce;
            MessageDigest messageDigest = createMessageDigest("MD5");
            // A1 is user:realm:password; the password part is the hex text of Config.password, not
            // its raw bytes.
            String a1Query = Config.customerId + ":" + digestMap.get("realm") + ":" + new String(Utility.encodeHex(Config.password));
            // getBytes() uses the platform default charset, so non-ASCII user or realm text is
            // hashed in that encoding.
            byte[] encoded = messageDigest.digest(a1Query.getBytes());
            String a1 = new String(Utility.encodeHex(encoded));
            messageDigest.reset();
            // A2 covers only the method and the uri, with no body hash, which fits the "auth" qop
            // chosen above.
            String a2Query = method + ":" + path;
            encoded = messageDigest.digest(a2Query.getBytes());
            String a2 = new String(Utility.encodeHex(encoded));

            String cnonce = createCnonce();

            // response = MD5(HA1:nonce:nc:cnonce:qop:HA2); nc is always 00000001, and it and
            // cnonce must be the same values that the header below carries.
            String responseQuery = a1 + ":" + digestMap.get("nonce") + ":" + "00000001" + ":" + cnonce + ":" + digestMap.get("qop") + ":" + a2;
            encoded = messageDigest.digest(responseQuery.getBytes());
            String response = new String(Utility.encodeHex(encoded));

            Log.w(TAG, "ha2: " + a2);
            Log.w(TAG, "response: " + response);

            realm = digestMap.get("realm");
            nonce = digestMap.get("nonce");
            qop = digestMap.get("qop");

            // Each retry gets a fresh challenge and nonce, so a fixed nc of 00000001 is sent on
            // every attempt.
            requestAuthorizationHeader = "Digest username=\"" + Config.customerId + "\", realm=\"" + realm +
                    "\", nonce=\"" + nonce + "\", uri=\"" + path + "\", response=\"" + response + "\", qop=\"" + qop +
                    "\", nc=00000001, cnonce=\"" + cnonce + "\"";

            Log.d(TAG, "requestAuthorizationHeader: " + requestAuthorizationHeader);
        } else if (authenticateHeader.startsWith("Basic")) {
            // Builds user:hexpassword and encodes it with NO_WRAP so the header value has no line
            // breaks; it matches what setJellyBeanAuth sends on API 16 and 17.
            requestAuthorizationHeader = "";
            requestAuthorizationHeader += Config.customerId;
            requestAuthorizationHeader = "Basic " + Base64.encodeToString((requestAuthorizationHeader +
                    ":" + new String(Utility.encodeHex(Config.password))).getBytes(), Base64.NO_WRAP);
        }

        return requestAuthorizationHeader;
    }

    /**
     * Public PUT entry point for a text body, with the 15000 ms default timeout.
     */
    public static Response put_urlconnection(
            String baseUrl,
            String url,
            String contentType,
            String params,
            Context context,
            String authorization) throws VGException {
        return put_urlconnection(baseUrl, url, contentType, params, context, authorization, DEFAULT_CONNECTION_TIMEOUT);
    }

    public static Response put_urlconnection(
            String baseUrl,
            String url,
            String contentType,
            String params,
            Context context,
            String authorization,
            int connectionTimeout) throws VGException {
        return put_urlconnection(baseUrl, url, contentType, params, context, authorization, 0, connectionTimeout);
    }

    /**
     * Same retry-on-challenge flow as POST, minus the endpoint special cases. Content-Type is sent
     * as given, with no charset added.
     */
    private static Response put_urlconnection(
            String baseUrl,
            String url,
            String contentType,
            String params,
            Context context,
            String authorization,
            int attempts,
            int connectionTimeout) throws VGException {
        Log.d("PUT", "content type: " + contentType);
        Log.d("PUT", "data: " + ((params != null) ? params : "null"));

        if(attempts >= MAX_RETRIES) {
            throw new VGException(MAX_ATTEMPTS_REACHED_ERROR);
        }
        if(!Utility.isNetworkAvailable(context)) {
            throw new VGException(NETWORK_UNAVAILABLE_ERROR);
        }

        Response response = new Response();
        HttpsURLConnection con = null;
        URL urlObj = null;
        InputStream input = null;
        OutputStreamWriter wr = null;

        try {
            urlObj = getUrl(baseUrl, url);
            con = (HttpsURLConnection)urlObj.openConnection();
            setHostNameVerifier(con);
            setSSLSocketFactory(context, con, baseUrl);
            setJellyBeanAuth(con);
            if(authorization != null) {
                con.setRequestProperty("Authorization", authorization);
            }

            con.setReadTimeout(connectionTimeout);
            con.setConnectTimeout(connectionTimeout);
            con.setRequestMethod("PUT");
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", contentType);

            // OutputStreamWriter without a charset argument encodes the text in the platform
            // default charset; getOutputStream also opens the connection at this point.
            wr = new OutputStreamWriter(con.getOutputStream());
            wr.write(params);
            wr.flush();
            // Closes the request body before the response is read; the later connect() has no
            // further effect because the connection is already open.
            wr.close();
            con.connect();
            int responseCode = con.getResponseCode();
            Log.i(TAG, "HTTP PUT response code: " + responseCode);
            Log.i(TAG, "HTTP PUT response msg: "
                    + con.getResponseMessage());

            String authenticateHeaderField = con
                    .getHeaderField("WWW-Authenticate");
            Log.d(TAG, "authenticateHeaderField:" + authenticateHeaderField);
            if (authenticateHeaderField != null && responseCode == 401) {
                return put_urlconnection(baseUrl, url, contentType, params, context,
                        processChallenge(urlObj, "PUT",
                                authenticateHeaderField), attempts + 1, connectionTimeout);
            } else if (responseCode != 401) {
                try {
                    input = con.getInputStream();
                } catch(IOException ioe) {
                    Log.e(TAG, TAG, ioe);
                }

                if(input != null) {
                    response.response = readFully(input);
                }
                setHeaderFields(response, con);
                response.responseCode = responseCode;
            }
        } catch(Exception e) {
            throw new VGException(e);
        } finally {
            if(con != null)
            {
                con.disconnect();
            }
        }
        return response;
    }

    /**
     * Public PUT entry point for a binary body, with the 15000 ms default timeout.
     */
    public static Response put_urlconnection(
            String baseUrl,
            String url,
            String contentType,
            byte[] params,
            Context context,
            String authorization) throws VGException {
        return put_urlconnection(baseUrl, url, contentType, params, context, authorization, DEFAULT_CONNECTION_TIMEOUT);
    }

    public static Response put_urlconnection(
            String baseUrl,
            String url,
            String contentType,
            byte[] params,
            Context context,
            String authorization,
            int connectionTimeout) throws VGException {
        return put_urlconnection(baseUrl, url, contentType, params, context, authorization, 0, connectionTimeout);
    }

    /**
     * Binary PUT: same flow as the text PUT, but it writes the bytes unchanged through a
     * DataOutputStream.
     */
    private static Response put_urlconnection(
            String baseUrl,
            String url,
            String contentType,
            byte[] params,
            Context context,
            String authorization,
            int attempts,
            int connectionTimeout) throws VGException {
        Log.d("PUT", "content type: " + contentType);
        // The log tolerates a null params by printing 0, but the write below needs a non-null
        // array.
        Log.d("PUT", "data-length: " + ((params != null) ? params.length : 0));

        if(attempts >= MAX_RETRIES){
            throw new VGException(MAX_ATTEMPTS_REACHED_ERROR);
        }
        if(!Utility.isNetworkAvailable(context)){
            throw new VGException(NETWORK_UNAVAILABLE_ERROR);
        }

        Response response = new Response();
        HttpsURLConnection con = null;
        URL urlObj = null;
        InputStream input = null;
        DataOutputStream wr = null;

        try {
            urlObj = getUrl(baseUrl, url);
            con = (HttpsURLConnection)urlObj.openConnection();
            setHostNameVerifier(con);
            setSSLSocketFactory(context, con, baseUrl);
            setJellyBeanAuth(con);
            if(authorization != null) {
                con.setRequestProperty("Authorization", authorization);
            }

            con.setReadTimeout(connectionTimeout);
            con.setConnectTimeout(connectionTimeout);
            con.setRequestMethod("PUT");
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", contentType);

            wr = new DataOutputStream(con.getOutputStream());
            // A null params throws NullPointerException here, which the catch below turns into a
            // VGException.
            wr.write(params, 0, params.length);
            wr.flush();
            wr.close();
            con.connect();
            int responseCode = con.getResponseCode();
            Log.i(TAG, "HTTP PUT response code: " + responseCode);
            Log.i(TAG, "HTTP PUT response msg: "
                    + con.getResponseMessage());

            String authenticateHeaderField = con
                    .getHeaderField("WWW-Authenticate");
            Log.d(TAG, "authenticateHeaderField:" + authenticateHeaderField);
            if (authenticateHeaderField != null && responseCode == 401) {
                return put_urlconnection(baseUrl, url, contentType, params, context,
                        processChallenge(urlObj, "PUT",
                                authenticateHeaderField), attempts + 1, connectionTimeout);
            } else if (responseCode != 401) {
                try {
                    input = con.getInputStream();
                } catch(IOException ioe) {
                    Log.e(TAG, TAG, ioe);
                }

                if(input != null) {
                    response.response = readFully(input);
                }
                setHeaderFields(response, con);
                response.responseCode = responseCode;
            }
        } catch(Exception e) {
            throw new VGException(e);
        } finally {
            if(con != null) {
                con.disconnect();
            }
        }
        return response;
    }

    /**
     * Reads until end of stream in 8192-byte chunks and keeps the whole body in memory; it leaves
     * the stream open for the caller's finally block.
     */
    private static byte[] readFully(InputStream in) throws IOException {
        byte[] buffer = new byte[8192];
        int bytesRead;
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        while((bytesRead = in.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
        return output.toByteArray();
    }

    /**
     * Stores the connection's header map as returned; HttpURLConnection lists the status line
     * under a null key in that map.
     */
    private static void setHeaderFields(Response response, HttpsURLConnection con) {
        if(response != null && con != null) {
            response.headers = con.getHeaderFields();
        }
    }

    /**
     * Installs a verifier that consults Config.globalSSLLookup at handshake time, not when it is
     * installed. When that map is non-null, a host passes exactly when it is one of the map's
     * keys. When the map is null, the platform default verifier decides.
     */
    private static void setHostNameVerifier(final HttpsURLConnection con) {

        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return Config.globalSSLLookup != null ?
                        Config.globalSSLLookup.containsKey(hostname) :
                        HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };

        if(con != null){
            con.setHostnameVerifier(hostnameVerifier);
        } else {
            Log.w(TAG, "setHostNameVerifier: connection is null");
        }
    }

    /**
     * Adds a pre-emptive Basic header on API 16 and 17 only, JELLY_BEAN up to but not including
     * JELLY_BEAN_MR2, so those requests carry credentials before any challenge. A non-null caller
     * authorization set afterwards replaces it.
     */
    private static void setJellyBeanAuth(HttpsURLConnection con) throws VGException {
        /**
         * Handles Android Jelly bean issue by setting Authorization header
         */
        int version = Build.VERSION.SDK_INT;

        if(version >= Build.VERSION_CODES.JELLY_BEAN && version < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (con != null) {
                String encodedCred = "";
                encodedCred += Config.customerId;

                String credentials = encodedCred + ":" + new String(Utility.encodeHex(Config.password));
                encodedCred = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                String basicAuth = "Basic " + encodedCred;
                con.setRequestProperty("Authorization", basicAuth);
            }
        }
    }

    /**
     * Builds a new socket factory for each request from the host of baseUrl, not of the full URL,
     * so every path under one base shares the same trust rules.
     */
    private static void setSSLSocketFactory(Context context, HttpsURLConnection con, String baseUrl)
            throws IOException, KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        mVos = VosWrapper.getInstance(context);
        URL url = new URL(baseUrl);
        TrustManager[] trustManagers = null;
        KeyManager[] keyManagers = null;
        int port;
        if(url.getPort() == -1){
            port = url.getDefaultPort();
        } else {
            port = url.getPort();
        }
        // The trust manager is chosen per host name, so each base host gets the rules
        // StrictTrustManagerProvider holds for it.
        trustManagers = new TrustManager[]{StrictTrustManagerProvider.getStrictTrustManager(url.getHost())};
        KeyStore ks = KeyStore.getInstance("PKCS12");
        byte[] pkcs12 = mVos.getMtlsCertificate();
        String pass = mVos.getMtlsPassword();

        // Client keys are loaded only when both the PKCS12 bytes and the password are present;
        // otherwise keyManagers stays null when passed to SecureSSLSocketFactory.
        if(pkcs12 != null && pass != null){
            ks.load(new ByteArrayInputStream(pkcs12), pass.toCharArray());
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The store password also unlocks the private key; a key under a different password
            // throws UnrecoverableKeyException, which the request method wraps.
            keyManagerFactory.init(ks, pass.toCharArray());
            keyManagers = keyManagerFactory.getKeyManagers();
        }

        SecureSSLSocketFactory ssf = new SecureSSLSocketFactory(keyManagers, trustManagers);
        if(con != null){
            con.setSSLSocketFactory(ssf);
        } else {
            Log.w(TAG, "setSSLSocketFactory: connection is null");
        }
    }

    /**
     * Joins all lines without their line breaks, trims the result and returns null for empty text;
     * the bytes are decoded in the platform default charset.
     */
    private static String streamToString(InputStream is) throws IOException {
        String str = "";

        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        str = sb.toString().trim();
        if(str.length() <= 0) {
            str = null;
        }

        return str;
    }

    /**
     * Public TRACE entry point with the 15000 ms default timeout.
     */
    public static Response trace_urlconnection(
            String baseUrl,
            String url,
            Context context,
            String authorization) throws VGException {
        return trace_urlconnection(baseUrl, url, context, authorization, DEFAULT_CONNECTION_TIMEOUT);
    }

    public static Response trace_urlconnection(
            String baseUrl,
            String url,
            Context context,
            String authorization,
            int connectionTimeout) throws VGException {
        return trace_urlconnection(baseUrl, url, context, authorization, 0, connectionTimeout);
    }

    /**
     * Same flow as OPTIONS: the code and headers are stored before the body is read, and the input
     * stream is left to disconnect() in the finally block.
     */
    private static Response trace_urlconnection(
            String baseUrl,
            String url,
            Context context,
            String authorization,
            int attempts,
            int connectionTimeout) throws VGException {

        if(attempts >= MAX_RETRIES) {
            throw new VGException(MAX_ATTEMPTS_REACHED_ERROR);
        }
        if(!Utility.isNetworkAvailable(context)) {
            throw new VGException(NETWORK_UNAVAILABLE_ERROR);
        }

        Response response = new Response();
        HttpsURLConnection con = null;
        URL urlObj = null;
        InputStream input = null;

        try {
            urlObj = getUrl(baseUrl, url);
            con = (HttpsURLConnection)urlObj.openConnection();
            setHostNameVerifier(con);
            setSSLSocketFactory(context, con, baseUrl);
            setJellyBeanAuth(con);
            if(authorization != null) {
                con.setRequestProperty("Authorization", authorization);
            }

            Log.i(TAG, "TRACE url: " + con.getURL());
            con.setReadTimeout(connectionTimeout);
            con.setConnectTimeout(connectionTimeout);
            con.setRequestMethod("TRACE");
            con.setDoInput(true);
            con.connect();
            int responseCode = con.getResponseCode();
            Log.i(TAG, "HTTP TRACE response code: " + responseCode);
            Log.i(TAG, "HTTP TRACE response msg: "
                    + con.getResponseMessage());

            String authenticateHeaderField = con
                    .getHeaderField("WWW-Authenticate");
            Log.d(TAG, "authenticateHeaderField:" + authenticateHeaderField);
            // As in the other methods, only a 401 with a challenge leads to a retry; a 401 without
            // one returns a Response with no fields set here.
            if (authenticateHeaderField != null && responseCode == 401) {
                Log.d(TAG, "doing digest auth");
                return trace_urlconnection(baseUrl, url, context,
                        processChallenge(urlObj, "TRACE",
                                authenticateHeaderField), attempts + 1, connectionTimeout);
            } else if (responseCode != 401) {
                setHeaderFields(response, con);
                response.responseCode = responseCode;
                try {
                    input = con.getInputStream();
                } catch(IOException ioe) {
                    Log.e(TAG, TAG, ioe);
                }

                if(input != null) {
                    response.response = readFully(input);
                }
            }
        } catch(Exception e) {
            throw new VGException(e);
        } finally {
            if(con != null)
            {
                con.disconnect();
            }
        }
        return response;
    }
}
