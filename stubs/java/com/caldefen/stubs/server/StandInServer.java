/*
 * Stand-in for the two servers the library talks to and that cannot be had here: the VTrack server
 * (profile vtrackUrl + "mobile/": signature, profile and firmware updates, activation and threats,
 * application, stack traces) and the threat-intelligence server (the URL given to
 * setThreatIntelligenceServerURL: update check, cuckoo-filter signature, exception list, device/app/misc
 * info, data-sync check, threats, heartbeat). One JDK HttpsServer on 127.0.0.1, a port of its own, the
 * self-signed certificate in stubs/keys/server.p12 (stubs/keys/server-trust.p12 holds it for trust).
 * Both APIs hang off url(): vtrackUrl = url(), threat-intelligence URL = url().
 *
 * It keeps every request it is sent, serves the signature/profile/firmware files it is given when they
 * are newer than the client's, answers the update check by comparing the client's cfs_hash/el_hash with
 * its own files, signs the cuckoo-filter signature and the exception list as compact ES256 JWS with the
 * key in stubs/keys/ti-signing-private.pem (the runtime stand-in VosWrapper verifies with the public
 * half), serves the filter gzipped and answers the data-sync check from the hashes it was last sent.
 * It serves one device. Tests start it in-process; paths are relative to the project directory.
 */
package com.caldefen.stubs.server;

import com.github.mgunlogson.cuckoofilter4j.CuckooFilter;
import com.google.common.hash.Funnels;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    public static final String KEYSTORE = "stubs/keys/server.p12";
    public static final String TRUSTSTORE = "stubs/keys/server-trust.p12";
    public static final String STORE_PASSWORD = "standin";
    public static final String SIGNING_KEY = "stubs/keys/ti-signing-private.pem";

    /** One request as received: endpoint is the path without the leading "/" (e.g. "mobile/profile"). */
    public static final class Exchange {
        public final String method;
        public final String endpoint;
        public final String query;
        public final String body;
        public final String authorization;

        Exchange(String method, String endpoint, String query, String body, String authorization) {
            this.method = method;
            this.endpoint = endpoint;
            this.query = query;
            this.body = body;
            this.authorization = authorization;
        }
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final X509Certificate certificate;
    private final List<Exchange> received = new ArrayList<>();
    private final Map<String, Integer> statusOverrides = new HashMap<>();

    private Path signatureFile;
    private Path firmwareFile;
    private Path profileFile;
    private String profileId;
    private String profileModified;
    private String cfsJws;
    private String celJws;

    private String authScheme;
    private String authUser;
    private String authSecret;
    private String nonce;

    // what the device last sent: app-info and device-info hashes, threat hash and threats
    private String adHash;
    private String ddHash;
    private String tdHash;
    private Map<String, JsonObject> threats;

    public StandInServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        certificate = (X509Certificate) keyStore.getCertificate("server");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLSv1.2");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Base URL, ending in "/": the profile's vtrackUrl and the threat-intelligence URL. */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public X509Certificate certificate() {
        return certificate;
    }

    /** Lower-case hex SHA-256 of the certificate's DER encoding, the form of a profile ssls pin. */
    public String fingerprint() throws Exception {
        return sha256Hex(certificate.getEncoded());
    }

    /** The signature file (Base64 + "@s") served by signature/latest when newer than currentVer. */
    public synchronized void setSignature(Path file) {
        signatureFile = file;
    }

    /** The firmware file (Base64 + "@f") served by firmware/latest when newer than currentVer. */
    public synchronized void setFirmware(Path file) {
        firmwareFile = file;
    }

    /** The encrypted profile file, served for profileId when its profileModified is newer. */
    public synchronized void setProfile(Path file, String profileId, String profileModified) {
        this.profileFile = file;
        this.profileId = profileId;
        this.profileModified = profileModified;
    }

    /** Builds the cuckoo filter of the given package names and signs it as the CFS JWS. */
    public synchronized void setCuckooFilterSignature(String version, List<String> packages, List<String> whitelist) throws Exception {
        CuckooFilter<CharSequence> filter = CuckooFilter.create(Funnels.stringFunnel(StandardCharsets.UTF_16LE), packages.size());
        for (String name : packages) {
            filter.put(name);
        }
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("version", version);
        claims.put("whitelist", whitelist);
        claims.put("filter", filter.toWrapper());
        cfsJws = sign(GSON.toJson(claims));
    }

    /** Signs the customer exception list as the CEL JWS. */
    public synchronized void setExceptionList(List<String> whitelist, List<String> blacklist) throws Exception {
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("whitelist", whitelist);
        claims.put("blacklist", blacklist);
        celJws = sign(GSON.toJson(claims));
    }

    public synchronized String cuckooFilterSignatureJws() {
        return cfsJws;
    }

    public synchronized String exceptionListJws() {
        return celJws;
    }

    /** Answers the endpoint with this status (and no body) from now on. */
    public synchronized void setStatus(String endpoint, int status) {
        statusOverrides.put(endpoint, status);
    }

    /** Asks every request for "Digest" or "Basic" credentials of user with the hex password secret. */
    public synchronized void requireAuth(String scheme, String user, String secret) {
        authScheme = scheme;
        authUser = user;
        authSecret = secret;
    }

    public synchronized List<Exchange> received() {
        return new ArrayList<>(received);
    }

    public synchronized List<Exchange> received(String endpoint) {
        List<Exchange> list = new ArrayList<>();
        for (Exchange e : received) {
            if (e.endpoint.equals(endpoint)) {
                list.add(e);
            }
        }
        return list;
    }

    /** The threats the device has synchronised, keyed by threat_type_id|name|info, with their active flag. */
    public synchronized Map<String, Integer> threats() {
        Map<String, Integer> map = new LinkedHashMap<>();
        if (threats != null) {
            for (Map.Entry<String, JsonObject> e : threats.entrySet()) {
                map.put(e.getKey(), e.getValue().get("active").getAsInt());
            }
        }
        return map;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String endpoint = ex.getRequestURI().getPath().substring(1);
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String authorization = ex.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                received.add(new Exchange(ex.getRequestMethod(), endpoint, query, body, authorization));
                if (authScheme != null && !authorized(ex.getRequestMethod(), ex.getRequestURI().getRawPath()
                        + (query != null ? "?" + query : ""), authorization)) {
                    nonce = sha256Hex(String.valueOf(new SecureRandom().nextLong()).getBytes(StandardCharsets.UTF_8)).substring(0, 32);
                    ex.getResponseHeaders().add("WWW-Authenticate", authScheme.equals("Digest")
                            ? "Digest realm=\"vtrack\", nonce=\"" + nonce + "\", qop=\"auth\"" : "Basic realm=\"vtrack\"");
                    send(ex, 401, null);
                    return;
                }
                Integer status = statusOverrides.get(endpoint);
                if (status != null) {
                    send(ex, status, null);
                    return;
                }
                Map<String, String> params = parseQuery(query);
                switch (endpoint) {
                    case "mobile/signature/latest":
                        sendFile(ex, signatureFile, versionOf(signatureFile) != null
                                && String.valueOf(readBlob(signatureFile)[4]).equals(params.get("os"))
                                && newer(versionOf(signatureFile), params.get("currentVer")));
                        return;
                    case "mobile/firmware/latest":
                        sendFile(ex, firmwareFile, versionOf(firmwareFile) != null
                                && newer(versionOf(firmwareFile), params.get("currentVer")));
                        return;
                    case "mobile/profile":
                        sendFile(ex, profileFile, profileFile != null && profileId.equals(params.get("profileId"))
                                && newer(profileModified, params.get("profileModified")));
                        return;
                    case "mobile/activationandthreats":
                    case "mobile/application":
                    case "mobile/stacktrace":
                    case "threat-intel/send-misc-information":
                    case "threat-intel/scan-heartbeat":
                        send(ex, 200, null);
                        return;
                    case "threat-intel/send-app-information":
                        adHash = JsonParser.parseString(body).getAsJsonObject().get("ad_hash").getAsString();
                        send(ex, 200, null);
                        return;
                    case "threat-intel/send-device-info":
                        ddHash = JsonParser.parseString(body).getAsJsonObject().get("dd_hash").getAsString();
                        send(ex, 200, null);
                        return;
                    case "threat-intel/send-threats-info":
                        send(ex, 200, json("code", threatsInfo(JsonParser.parseString(body).getAsJsonObject())));
                        return;
                    case "threat-intel/data-sync-check":
                        JsonObject check = JsonParser.parseString(body).getAsJsonObject();
                        JsonObject answer = new JsonObject();
                        answer.addProperty("td_hash", same(tdHash, check.get("td_hash")) ? 1 : 0);
                        answer.addProperty("ad_hash", same(adHash, check.get("ad_hash")) ? 1 : 0);
                        answer.addProperty("dd_hash", same(ddHash, check.get("dd_hash")) ? 1 : 0);
                        send(ex, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
                        return;
                    case "threat-intel/updatecheck-cfs-exceptionlist":
                        JsonObject update = JsonParser.parseString(body).getAsJsonObject();
                        boolean cfs = cfsJws != null && !same(sha256Hex(cfsJws.getBytes(StandardCharsets.UTF_8)), update.get("cfs_hash"));
                        boolean cel = celJws != null && !same(sha256Hex(celJws.getBytes(StandardCharsets.UTF_8)), update.get("el_hash"));
                        send(ex, 200, json("code", cfs && cel ? "7003" : cfs ? "7001" : cel ? "7002" : "7004"));
                        return;
                    case "threat-intel/download-cfs":
                        if (cfsJws == null) {
                            send(ex, 404, null);
                            return;
                        }
                        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                            gzip.write(cfsJws.getBytes(StandardCharsets.UTF_8));
                        }
                        ex.getResponseHeaders().add("Content-Encoding", "gzip");
                        send(ex, 200, zipped.toByteArray());
                        return;
                    case "threat-intel/download-exception-list":
                        send(ex, celJws != null ? 200 : 404, celJws != null ? celJws.getBytes(StandardCharsets.UTF_8) : null);
                        return;
                    default:
                        send(ex, 404, null);
                }
            }
        } catch (Exception e) {
            send(ex, 500, null);
        }
    }

    /** Keeps the threats sent: a full list replaces, a partial one updates what is held. */
    private String threatsInfo(JsonObject body) {
        boolean full = body.get("full_list").getAsInt() == 1;
        if (!full && threats == null) {
            return "7012";
        }
        if (full || threats == null) {
            threats = new LinkedHashMap<>();
        }
        for (JsonElement item : body.getAsJsonObject("threat_info").getAsJsonArray("threats")) {
            JsonObject t = item.getAsJsonObject();
            threats.put(text(t.get("threat_type_id")) + "|" + text(t.get("name")) + "|" + text(t.get("info")), t);
        }
        tdHash = text(body.get("c_hash"));
        return "7011";
    }

    private boolean authorized(String method, String uri, String header) throws Exception {
        if (header == null) {
            return false;
        }
        if (authScheme.equals("Basic")) {
            return header.equals("Basic " + Base64.getEncoder().encodeToString(
                    (authUser + ":" + authSecret).getBytes(StandardCharsets.UTF_8)));
        }
        if (!header.startsWith("Digest ") || nonce == null) {
            return false;
        }
        Map<String, String> p = new HashMap<>();
        for (String part : header.substring(7).split(",")) {
            String[] kv = part.trim().split("=", 2);
            p.put(kv[0], kv[1].replace("\"", ""));
        }
        String ha1 = md5Hex(authUser + ":vtrack:" + authSecret);
        String ha2 = md5Hex(method + ":" + p.get("uri"));
        String expected = md5Hex(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2);
        return authUser.equals(p.get("username")) && nonce.equals(p.get("nonce")) && uri.equals(p.get("uri"))
                && expected.equals(p.get("response"));
    }

    private void sendFile(HttpExchange ex, Path file, boolean newer) throws IOException {
        if (newer) {
            send(ex, 200, Files.readAllBytes(file));
        } else {
            send(ex, 204, null);
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /** The a.b.c.d version in the first four bytes of a Base64 blob with a two-character suffix ("@s", "@f"). */
    private static String versionOf(Path file) throws IOException {
        if (file == null) {
            return null;
        }
        byte[] blob = readBlob(file);
        return (blob[0] & 0xff) + "." + (blob[1] & 0xff) + "." + (blob[2] & 0xff) + "." + (blob[3] & 0xff);
    }

    private static byte[] readBlob(Path file) throws IOException {
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
        return Base64.getMimeDecoder().decode(text.substring(0, text.length() - 2));
    }

    /** True when mine is later than theirs, comparing the numbers in them one by one. */
    static boolean newer(String mine, String theirs) {
        if (mine == null) {
            return false;
        }
        if (theirs == null) {
            return true;
        }
        String[] a = mine.split("\\D+");
        String[] b = theirs.split("\\D+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0;
            long y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private String sign(String payload) throws Exception {
        String pem = new String(Files.readAllBytes(Paths.get(SIGNING_KEY)), StandardCharsets.US_ASCII)
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        String input = url.encodeToString("{\"alg\":\"ES256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + url.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
        signature.initSign(key);
        signature.update(input.getBytes(StandardCharsets.US_ASCII));
        return input + "." + url.encodeToString(signature.sign());
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static byte[] json(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static boolean same(String held, JsonElement sent) {
        return held != null && sent != null && !sent.isJsonNull() && held.equalsIgnoreCase(sent.getAsString());
    }

    private static String text(JsonElement e) {
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String md5Hex(String text) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String sha256Hex(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
