/*
 * Stand-in for vkey.android.vos.VosWrapper, the Java face of the V-OS native secure runtime (a
 * device-level engine and the licence verifier, shipped as a native library that is not available
 * here). It has only the members the project calls. No runtime is running (see Vos: the licence is
 * always refused), so it holds no client certificate and reports crypto mode 0 (NORMAL). The device
 * fingerprint is computed from the device's own Build values and ANDROID_ID.
 *
 * JWS verification: the threat-intelligence stand-in server signs the cuckoo-filter signature and
 * the customer exception list as compact JWS with ES256 (ECDSA P-256, SHA-256, signature as R|S),
 * using the private key in stubs/keys/ti-signing-private.pem; TI_PUBLIC_KEY below is its public key.
 * A verified exception list is kept as received in getFilesDir()/sig_cel.
 */
package vkey.android.vos;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.caldefen.android.internal.vguard.util.Constant;
import com.caldefen.android.vguard.VGException;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class VosWrapper {

    public interface Callback {
        boolean onNotified(int eventId, int status);
    }

    /** Public key (X.509, Base64) of the threat-intelligence stand-in's ES256 signing key. */
    static final String TI_PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEeWA6bQOnTFbsCiymNr5GaYMgqA1N"
            + "3ukLxL5TM++iDEhuXAK41hVg3EoBcMXxQKdNiHefo55h0BcmAqFUDmteug==";

    /** 0: the JWS is valid; the other codes tell why it was refused. */
    static final int JWS_VALID = 0;
    static final int JWS_MALFORMED = -1;
    static final int JWS_BAD_SIGNATURE = -2;

    private final Context mContext;

    private VosWrapper(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The stand-in keeps its state in the app's files, so every instance shares it. */
    public static VosWrapper getInstance(Context context) {
        return new VosWrapper(context);
    }

    public int getCryptoMode() {
        return 0;
    }

    public String getDeviceFingerprint() {
        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        String values = Build.BRAND + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.DEVICE
                + "|" + Build.PRODUCT + "|" + Build.HARDWARE + "|" + Build.BOARD + "|" + Build.FINGERPRINT
                + "|" + androidId;
        return sha256Hex(values.getBytes(StandardCharsets.UTF_8));
    }

    public String getDeviceFingerprintHash() {
        return sha256Hex(getDeviceFingerprint().getBytes(StandardCharsets.UTF_8));
    }

    /** No firmware runs in the stand-in. */
    public String getFirmwareVersion() {
        return "none (stand-in, no firmware running)";
    }

    public String getProcessorVersion() {
        return "none (stand-in)";
    }

    /** No client certificate: no mTLS. */
    public byte[] getMtlsCertificate() {
        return null;
    }

    public String getMtlsPassword() {
        return null;
    }

    public void execute(Runnable runnable) {
        runnable.run();
    }

    public int cfoJwsVerify(String jws) {
        return verify(jws);
    }

    public int celJwsVerify(String jws) {
        int code = verify(jws);
        if (code == JWS_VALID) {
            try {
                Files.write(celFile().toPath(), jws.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                return JWS_MALFORMED;
            }
        }
        return code;
    }

    /** The payload JSON of the kept exception list, or null if none is kept. */
    public String getCelPayload() {
        String jws = readCel();
        if (jws == null) {
            return null;
        }
        return new String(Base64.decode(jws.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
    }

    /** Hex SHA-256 of the kept exception-list JWS as received, or "" if none is kept. */
    public String getCelJwsHash() throws VGException {
        String jws = readCel();
        if (jws == null) {
            return "";
        }
        try {
            return sha256Hex(jws.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new VGException(e);
        }
    }

    /** Removes what the stand-in stored (the kept exception list). */
    public boolean clearVOS() {
        File cel = celFile();
        return !cel.exists() || cel.delete();
    }

    private File celFile() {
        return new File(mContext.getFilesDir(), Constant.CEL_FILE_NAME);
    }

    private String readCel() {
        File cel = celFile();
        if (!cel.exists()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(cel.toPath()), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            return null;
        }
    }

    private static int verify(String jws) {
        try {
            String[] parts = jws.trim().split("\\.");
            if (parts.length != 3) {
                return JWS_MALFORMED;
            }
            JSONObject header = new JSONObject(new String(Base64.decode(parts[0], Base64.URL_SAFE), StandardCharsets.UTF_8));
            if (!"ES256".equals(header.optString("alg"))) {
                return JWS_MALFORMED;
            }
            PublicKey key = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(TI_PUBLIC_KEY, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
            signature.initVerify(key);
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            return signature.verify(Base64.decode(parts[2], Base64.URL_SAFE)) ? JWS_VALID : JWS_BAD_SIGNATURE;
        } catch (Exception e) {
            return JWS_MALFORMED;
        }
    }

    private static String sha256Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
