package com.caldefen.android.secure.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.secure.net.trustmanager.ExtendedStrictTrustManager;
import com.caldefen.android.secure.net.trustmanager.StrictTrustManager;
import com.caldefen.android.vguard.VGDialogActivity;
import com.caldefen.android.vguard.VGDialogManager;
import com.caldefen.android.vguard.VGException;
import com.caldefen.stubs.server.StandInServer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509KeyManager;

/**
 * Secure networking against the server stand-in on 127.0.0.1: pinning from the lookup table a
 * profile fills, the platform trust (the stand-in's certificate, trusted through the trust store),
 * 401 challenges, and the socket factories and HTTP client built on the same trust managers.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureNetworkingTest {

    /**
     * Robolectric's application, used as the Context for requests and to read which activities
     * were started.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", StandInServer.TRUSTSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", StandInServer.STORE_PASSWORD);
        server = new StandInServer().start();
        Config.appCtx = app;
        // Customer id and password are the credentials a 401 challenge is answered with; the auth
        // test turns the password into its hex form with Utility.encodeHex.
        Config.customerId = 4242;
        Config.password = new byte[] {1, 2, 3, (byte) 0xab};
        // Title and message the SSL-mismatch dialog is expected to carry.
        Config.titleSslMismatch = "SSL mismatch";
        Config.msgProtectedSSLMismatch = "The server could not be verified";
        pin(server.fingerprint());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // These switches are static, so a test that turns them on would let later tests skip
        // pinning.
        StrictTrustManager.setAllowsArbitraryNetworking(false);
        ExtendedStrictTrustManager.setAllowsArbitraryNetworking(false);
        Config.shouldBlockNetwork = false;
        Config.globalSSLLookup = null;
        Config.customerId = 0;
        Config.password = null;
        Config.titleSslMismatch = null;
        Config.msgProtectedSSLMismatch = null;
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        // Clears the dialog manager and, through reflection, its static sDialogList, so a dialog
        // queued by the wrong-pin test cannot turn up in another test.
        VGDialogManager.getInstance().clear();
        Field list = VGDialogManager.class.getDeclaredField("sDialogList");
        list.setAccessible(true);
        ((List<?>) list.get(null)).clear();
    }

    /** GET and POST over HTTPS to a pinned host reach the server and bring its answer back. */
    @Test
    public void getAndPost_withMatchingPin_reachTheServer() throws Exception {
        // The body served for the signature endpoint is the Base64 of seven bytes followed by
        // "@s", in ASCII; the GET must bring it back byte for byte.
        Path signature = Files.createTempFile("signature", ".vky");
        signature.toFile().deleteOnExit();
        Files.write(signature, (Base64.getEncoder().encodeToString(new byte[] {1, 2, 0, 0, 2, 9, 9}) + "@s")
                .getBytes(StandardCharsets.US_ASCII));
        server.setSignature(signature);

        // A query string goes into the path argument unchanged.
        Response get = SecureHttpUrlConnection.get_urlconnection(server.url(),
                "mobile/signature/latest?os=2&currentVer=1.1.0.0", app, null);
        Response post = SecureHttpUrlConnection.post_urlconnection(server.url(),
                "mobile/activationandthreats?_type=json", "application/json", "{\"a\":1}", app, null);

        assertEquals(200, get.responseCode);
        assertArrayEquals(Files.readAllBytes(signature), get.response);
        assertEquals(200, post.responseCode);
        StandInServer.Exchange sent = server.received("mobile/activationandthreats").get(0);
        assertEquals("POST", sent.method);
        assertEquals("{\"a\":1}", sent.body);
        // No challenge was configured, so the request carries no Authorization header.
        assertNull(sent.authorization);
    }

    /**
     * A chain matching no pin of its host is refused with the SSL-mismatch dialog; with arbitrary
     * networking allowed the pin is not checked, but the platform trust and the block flag still are.
     */
    @Test
    public void wrongPin_refusedWithDialog_unlessArbitraryNetworkingAllowed() throws Exception {
        // Replaces the first two characters with 00, so the pin no longer equals the certificate's
        // fingerprint.
        pin("00" + server.fingerprint().substring(2));
        try {
            SecureHttpUrlConnection.get_urlconnection(server.url(), "mobile/profile", app, null);
            fail("wrong pin accepted");
        } catch (VGException expected) {
            // The handshake failure reaches the caller wrapped in a VGException.
            assertTrue(expected.getCause() instanceof SSLException);
        }
        // The dialog start is posted to the main looper, so it has to run before the started
        // activity can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(VGDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("SSL mismatch", dialog.getStringExtra(VGDialogActivity.TITLE));
        assertEquals("The server could not be verified", dialog.getStringExtra(VGDialogActivity.MESSAGE));
        // Refusal happens during the handshake, before any request is sent, so the server recorded
        // nothing.
        assertTrue(server.received().isEmpty());

        // Each trust manager class holds its own flag, so both are switched on.
        StrictTrustManager.setAllowsArbitraryNetworking(true);
        ExtendedStrictTrustManager.setAllowsArbitraryNetworking(true);
        // Same wrong pin, yet the request now completes and is the first one the server records.
        assertEquals(204, SecureHttpUrlConnection.get_urlconnection(server.url(), "mobile/profile", app, null).responseCode);

        // Blocking still applies with arbitrary networking allowed: no request goes out and the
        // count stays at 1.
        Config.shouldBlockNetwork = true;
        try {
            SecureHttpUrlConnection.get_urlconnection(server.url(), "mobile/profile", app, null);
            fail("blocked network connected");
        } catch (VGException expected) {
            assertEquals(1, server.received().size());
        }
        Config.shouldBlockNetwork = false;

        System.setProperty("javax.net.ssl.trustStore", System.getProperty("java.home") + "/lib/security/cacerts");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try {
            SecureHttpUrlConnection.get_urlconnection(server.url(), "mobile/profile", app, null);
            fail("untrusted chain accepted");
        } catch (VGException expected) {
            assertEquals(1, server.received().size());
        }
    }

    /** A 401 with a Digest or Basic challenge is answered with the customer id and hex password. */
    @Test
    public void unauthorized_digestAndBasicChallengesAnswered() throws Exception {
        String secret = new String(Utility.encodeHex(Config.password));
        server.requireAuth("Digest", "4242", secret);
        Response digest = SecureHttpUrlConnection.get_urlconnection(server.url(),
                "mobile/firmware/latest?currentVer=1.0.0.0&_type=json", app, null);
        assertEquals(204, digest.responseCode);
        List<StandInServer.Exchange> sent = server.received("mobile/firmware/latest");
        // Two exchanges: the unauthenticated request that drew the 401, then the retry carrying
        // the Digest answer.
        assertEquals(2, sent.size());
        assertTrue(sent.get(1).authorization.startsWith("Digest username=\"4242\", realm=\"vtrack\""));

        server.requireAuth("Basic", "4242", secret);
        Response basic = SecureHttpUrlConnection.post_urlconnection(server.url(),
                "mobile/application?_type=json", "application/json", "{}", app, null);
        assertEquals(200, basic.responseCode);
        // The Basic answer is exactly the Base64 of "id:secret" in UTF-8, checked on the second
        // exchange.
        assertEquals("Basic " + Base64.getEncoder().encodeToString(("4242:" + secret).getBytes(StandardCharsets.UTF_8)),
                server.received("mobile/application").get(1).authorization);

        // With a secret the client cannot match, every retry is refused; the client stops after
        // five requests in all and says so in the exception message.
        server.requireAuth("Digest", "4242", "wrong");
        try {
            SecureHttpUrlConnection.get_urlconnection(server.url(), "mobile/profile", app, null);
            fail("wrong credentials accepted");
        } catch (VGException expected) {
            assertTrue(expected.getMessage().endsWith("Max attempts reached!"));
            assertEquals(5, server.received("mobile/profile").size());
        }
    }

    /** A Digest challenge offering a qop list and unquoted parameters is answered with qop auth. */
    @Test
    public void digestChallengeWithQopListAndTokens_answered() throws Exception {
        // processChallenge is private and static, hence reflection and a null receiver; its
        // arguments are the request URL, the method and the challenge header value.
        Method processChallenge = SecureHttpUrlConnection.class.getDeclaredMethod("processChallenge", URL.class, String.class, String.class);
        processChallenge.setAccessible(true);
        String answer = (String) processChallenge.invoke(null, new URL(server.url() + "mobile/profile"), "GET",
                "Digest realm=\"vtrack\", qop=\"auth,auth-int\", nonce=\"abc\", algorithm=MD5, stale=false");
        // Quoted and unquoted parameters (algorithm, stale) are both parsed, the uri is the URL's
        // path, and of the offered qop list only auth is echoed.
        assertTrue(answer, answer.startsWith("Digest username=\"4242\", realm=\"vtrack\", nonce=\"abc\", uri=\"/mobile/profile\""));
        assertTrue(answer, answer.contains("qop=\"auth\""));
    }

    /**
     * The socket factories and the HTTP client pin through the same strict trust managers (the
     * client's sockets are made before their host is known, so they are pinned for the peer's name).
     */
    @Test
    public void socketFactoriesAndHttpClient_pinThroughStrictTrustManagers() throws Exception {
        int port = new URL(server.url()).getPort();
        // With null key and trust manager arguments the factory still yields a socket that passes
        // pinning for 127.0.0.1.
        try (SSLSocket socket = (SSLSocket) new SecureSSLSocketFactory(null, null).createSocket("127.0.0.1", port)) {
            socket.startHandshake();
            assertEquals(server.certificate(), socket.getSession().getPeerCertificates()[0]);
        }
        // Uses the localhost name, also pinned by pin(), so the client's strict check is made
        // against the peer's host name.
        HttpResponse response = new SecureHttpClient().execute(new HttpGet(server.url().replace("127.0.0.1", "localhost") + "mobile/profile"));
        assertEquals(204, response.getStatusLine().getStatusCode());
        assertEquals(Arrays.asList("mobile/profile"), Arrays.asList(server.received().get(0).endpoint));

        // Pins both names to a wrong value; neither the factory nor the client may then connect.
        pin("00" + server.fingerprint().substring(2));
        try (SSLSocket socket = (SSLSocket) new SecureSSLSocketFactory(null, null).createSocket("127.0.0.1", port)) {
            socket.startHandshake();
            fail("wrong pin accepted");
        } catch (SSLException expected) {
            // refused
        }
        try {
            new SecureHttpClient().execute(new HttpGet(server.url().replace("127.0.0.1", "localhost") + "mobile/profile"));
            fail("wrong pin accepted");
        } catch (SSLException expected) {
            // Still only the one request from the pinned run.
            assertEquals(1, server.received().size());
        }
    }

    /** A socket layered over a tunnel's connection is made only for a host that its certificate names. */
    @Test
    public void layeredSocket_certificateMustNameTheHost() throws Exception {
        int port = new URL(server.url()).getPort();
        // Layers TLS over an already connected plain socket, naming localhost; the final true
        // makes closing the TLS socket close the underlying one.
        try (SSLSocket socket = (SSLSocket) new StrictSSLSocketFactory().createSocket(new Socket("127.0.0.1", port), "localhost", port, true)) {
            assertEquals(server.certificate(), socket.getSession().getPeerCertificates()[0]);
        }
        try (Socket socket = new StrictSSLSocketFactory().createSocket(new Socket("127.0.0.1", port), "example.org", port, true)) {
            ((SSLSocket) socket).startHandshake();
            fail("certificate of another host accepted");
        } catch (SSLException expected) {
            // refused
        }
    }

    /** With pins configured, a trust manager made with no host refuses the chain: it cannot tell which pins apply. */
    @Test
    public void trustManagerWithoutHost_refusesWhenPinsAreConfigured() {
        try {
            // With no host, none of the entries set in setUp can be chosen, so even the real
            // certificate is refused.
            new StrictTrustManager().checkServerTrusted(new X509Certificate[] {server.certificate()}, "RSA");
            fail("chain accepted unpinned");
        } catch (CertificateException expected) {
            // refused
        }
    }

    /** Each socket factory presents its own client key managers to a server that asks for a certificate. */
    @Test
    public void secureSocketFactory_presentsItsOwnKeyManagers() throws Exception {
        char[] password = StandInServer.STORE_PASSWORD.toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(StandInServer.KEYSTORE)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, read back later with getLocalPort.
        SSLServerSocket asking = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0);
        asking.setWantClientAuth(true);
        // accept blocks, so the server side runs on its own thread; its failures are ignored
        // because the client's handshake reports any problem.
        new Thread(() -> {
            try (SSLSocket accepted = (SSLSocket) asking.accept()) {
                accepted.startHandshake();
            } catch (IOException ignored) {
                // the client's side fails the test
            }
        }).start();

        // Records which key manager the handshake consults.
        List<String> asked = new ArrayList<>();
        SecureSSLSocketFactory first = new SecureSSLSocketFactory(new KeyManager[] {keyManager("first", asked)}, null);
        // A second factory is made and dropped to show that creating it does not replace the first
        // one's key managers.
        new SecureSSLSocketFactory(new KeyManager[] {keyManager("second", asked)}, null);
        try (SSLSocket socket = (SSLSocket) first.createSocket("127.0.0.1", asking.getLocalPort())) {
            socket.startHandshake();
        } finally {
            // Closing in finally frees the port and ends the accepting thread even when the
            // handshake throws.
            asking.close();
        }
        // Only the first factory's key manager was asked.
        assertTrue(asked.toString(), asked.contains("first") && !asked.contains("second"));
    }

    /**
     * A dynamic X509KeyManager that records its name on every call and returns null from every
     * method, so no client certificate is offered; the server only wants one, so the handshake
     * still completes.
     */
    private KeyManager keyManager(String name, List<String> asked) {
        return (KeyManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {X509KeyManager.class},
                (proxy, method, args) -> asked.add(name) ? null : null);
    }

    /**
     * Maps both loopback names to a one-element pin list and installs it as the global lookup
     * table the trust managers read; tearDown sets it back to null.
     */
    private static void pin(String fingerprint) {
        Hashtable<String, List<String>> lookup = new Hashtable<>();
        lookup.put("127.0.0.1", Arrays.asList(fingerprint));
        lookup.put("localhost", Arrays.asList(fingerprint));
        Config.globalSSLLookup = lookup;
    }
}
