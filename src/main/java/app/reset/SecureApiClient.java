/*
 * Builds signed credentials for API requests. An EC P-256 key in the Android Keystore identifies
 * the installation. Each request is signed over a newline-joined text of path, body hash, time,
 * nonce, APK engine digest, version, an ephemeral public key and a client-meta hash.
 * sendSignedRequest gathers package and device facts, creates a fresh ephemeral key pair in a
 * SecureChannel, signs, builds headers and returns them with the server key from assets in a
 * SignedApiClient. verifyReleaseManifest checks a registration response against this
 * installation's IDs, the server's signature on the manifest and this build's own platform,
 * version, engine digest, distribution and signing certificate.
 */
package app.reset;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

import printer.service2.Hashes;
import printer.service2.ProfileUtils;
import pro.wicreset.android.MainActivity;

public final class SecureApiClient {
    /**
     * Keystore alias of the installation identity key; MANIFEST_ID below is the first line of the
     * manifest's signed text.
     */
    private static final String CLIENT_ID = "wicreset.client.identity.v1";
    private static final String MANIFEST_ID = "printfix.release.v1";
    /**
     * Read cap applied to the api-public.pem asset in both places it is parsed.
     */
    private static final int MAX_CLIENT_META_BYTES = 4096;
    public final Context context;
    /**
     * Filled on the first sendSignedRequest and reused after that; verifyReleaseManifest
     * recomputes the digest instead of reading it.
     */
    public String engineSha256;
    /**
     * Volatile so a value set on another thread is seen here; model-bound operations compare the
     * payload's printer_model against it, and it is also reported in the client metadata.
     */
    public volatile String detectedModel = "";
    public volatile long identityReads;
    /**
     * One throttle shared by every SignedApiClient this instance creates.
     */
    public final RequestThrottle throttle = new RequestThrottle(2);
    public final Registrar registrar = new Registrar(this);

    public SecureApiClient(MainActivity activity) {
        super();
        // The application context is kept rather than the activity, so this client does not hold
        // the activity alive.
        context = activity.getApplicationContext();
    }

    // Canonical request text that is signed with the installation identity key.
    public static byte[] buildSigningPayload(String path, byte[] requestBody, String timestamp, String nonce,
                                             String engineSha256, String ephemeralKey, byte[] clientMeta) {
        // The field order is fixed and the server must rebuild the same text; body and metadata
        // enter only as SHA-256 hex, and the version literal must stay equal to the version
        // header.
        return String.join("\n",
                "printfix.request.v2",
                "POST",
                path,
                Hashes.sha256Hex(requestBody),
                timestamp,
                nonce,
                engineSha256,
                "1.0.10",
                ephemeralKey,
                Hashes.sha256Hex(clientMeta)
        ).getBytes(StandardCharsets.UTF_8);
    }

    public static String deviceIdHash(String deviceId) {
        String id = deviceId;
        // Accepts 1 to 16 hex digits, rejecting null, all zeros and one fixed value. A valid ID is
        // lowercased and hashed with a prefix, so "ABC123" hashes
        // "printfix.android-device.v1\nabc123"; a rejected one gives "", which callers treat as
        // having no device ID.
        if (!(id == null || !id.matches("(?i)[0-9a-f]{1,16}") || id.matches("0+") || id.equalsIgnoreCase(
                "9774d56d682e549c"))) {
            return Hashes.sha256Hex(("printfix.android-device.v1\n" + id.toLowerCase(Locale.ROOT))
                    .getBytes(StandardCharsets.UTF_8));
        }
        return "";
    }

    /**
     * Digests the contents of every entry FilterPredicate accepts, concatenated with no names or
     * separators. Throws client_engine_missing when none match.
     */
    public static String computeEngineSha256(String apkPath) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (ZipFile zip = new ZipFile(apkPath)) {
            ArrayList<String> engineNames = new ArrayList<>();
            zip.stream().map(ZipEntry::getName).filter(new FilterPredicate(0)).forEach(engineNames::add);
            // Sorting makes the digest independent of the entry order inside the archive.
            Collections.sort(engineNames);
            if (!engineNames.isEmpty()) {
                byte[] buffer = new byte[32768];
                for (String name : engineNames) {
                    try (InputStream input = zip.getInputStream(zip.getEntry(name))) {
                        while (true) {
                            int read = input.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            digest.update(buffer, 0, read);
                        }
                    }
                }
            } else {
                throw new IOException("client_engine_missing");
            }
        }
        // Lowercase hex, two digits per byte; b & 255 stops sign extension, so byte -1 becomes
        // "ff".
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format(Locale.ROOT, "%02x", b & 255));
        }
        return hex.toString();
    }

    public final String getSigningCertSha256() throws PackageManager.NameNotFoundException, IOException {
        Context tmpContext = this.context;
        android.content.pm.PackageManager tmpPM = tmpContext.getPackageManager();
        android.content.pm.Signature[] sigs;
        // Older releases read the legacy signatures array and newer ones read signingInfo; in both
        // cases exactly one signer is required, and anything else throws client_integrity_failed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            sigs = tmpPM.getPackageInfo(tmpContext.getPackageName(), 64).signatures;
        } else {
            PackageInfo packageInfo =
                    tmpPM.getPackageInfo(tmpContext.getPackageName(), 134217728);
            if (packageInfo.signingInfo == null) {
                throw new IOException("client_integrity_failed");
            }
            sigs = packageInfo.signingInfo.getApkContentsSigners();
        }
        if (sigs != null && sigs.length == 1) {
            return Hashes.sha256Hex(sigs[0].toByteArray());
        }
        throw new IOException("client_integrity_failed");
    }

    public final String getInstallationId() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        // Hex SHA-256 of the encoded public key, stable for as long as the Keystore entry exists;
        // the first call creates the key.
        return Hashes.sha256Hex(getIdentityKeyStore().getCertificate(CLIENT_ID).getPublicKey().getEncoded());
    }

    public final synchronized KeyStore getIdentityKeyStore()
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        // The method is synchronized, so two threads can't both find the alias missing and
        // generate competing keys; user authentication is off so signing needs no unlock prompt.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias(CLIENT_ID)) {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
            kpg.initialize(new KeyGenParameterSpec.Builder(CLIENT_ID, 12)
                    .setAlgorithmParameterSpec(new java.security.spec.ECGenParameterSpec("secp256r1"))
                    .setDigests("SHA-256").setUserAuthenticationRequired(false).build());
            kpg.generateKeyPair();
        }
        return keyStore;
    }

    public final synchronized SignedApiClient sendSignedRequest(String operation, byte[] requestPayload)
            throws PackageManager.NameNotFoundException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, SignatureException,
            UnrecoverableKeyException, CertificateException, InvalidKeySpecException,
            InvalidParameterSpecException, JSONException {
        KeyStore identityStore = getIdentityKeyStore();
        // Hashing the APK is costly, so it runs once per client; this method is synchronized,
        // which guards the lazy set.
        if (engineSha256 == null) {
            engineSha256 =
                    computeEngineSha256(this.context.getApplicationInfo().sourceDir);
        }
        JSONObject payload = new JSONObject(new String(requestPayload, StandardCharsets.UTF_8));
        // The first 8 characters are dropped to get the action name, so operation must have at
        // least 8 characters; the full operation is still what is signed as the path.
        String action = operation.substring(8);
        // For these model-bound actions the payload's model must be present and match
        // detectedModel after normalization, otherwise the call fails before anything is signed.
        if (Arrays.asList("epson/profile", "resets/attempts/authorize",
                "free-resets/authorize", "security/printer", "mobile/checkouts").contains(action)) {
            String model = payload.optString("printer_model");
            if (model.isEmpty() || !ProfileUtils.normalizeModelName(model)
                    .equals(ProfileUtils.normalizeModelName(this.detectedModel))) {
                throw new IOException("printer_model_required");
            }
        }
        JSONObject deviceObj = new JSONObject()
                .put("platform", "android")
                .put("operation", action)
                .put("package_name", this.context.getPackageName())
                .put("version_code", 29)
                .put("distribution", "direct")
                .put("signing_cert_sha256", getSigningCertSha256())
                .put("detected_model", this.detectedModel)
                .put("traffic", new JSONObject().put("identity_reads", this.identityReads));
        // Debuggable builds are refused after the metadata is built and before any signing.
        boolean debuggable = (this.context.getApplicationInfo().flags & 2) != 0;
        if (debuggable) {
            throw new IOException("client_integrity_failed");
        }
        // device_id is added only when the Android ID passed validation and produced a hash.
        String privateId = deviceIdHash(Settings.Secure.getString(this.context.getContentResolver(), "android_id"));
        if (!privateId.isEmpty()) {
            deviceObj.put("device_id", privateId);
        }
        byte[] clientMeta = deviceObj.toString().getBytes(StandardCharsets.UTF_8);
        // Seconds since the epoch and a random UUID nonce; both go into the signed text and the
        // headers, so they are covered by the signature.
        String timestamp = Long.toString(System.currentTimeMillis() / 1000);
        String nonce = UUID.randomUUID().toString();
        SecureChannel channel = new SecureChannel();
        KeyPairGenerator ephKeyGen = KeyPairGenerator.getInstance("EC");
        ephKeyGen.initialize(new java.security.spec.ECGenParameterSpec("secp256r1"));
        // A new ephemeral key pair is made for every request; if anything below throws, the
        // channel is closed before the exception is rethrown.
        channel.keyPair = ephKeyGen.generateKeyPair();
        try {
            String ephemeralKey =
                    SecureChannel.toBase64(channel.keyPair.getPublic().getEncoded());
            byte[] signingPayload = buildSigningPayload(operation, requestPayload, timestamp, nonce, engineSha256,
                    ephemeralKey, clientMeta);
            java.security.Signature identitySig =
                    java.security.Signature.getInstance("SHA256withECDSA");
            // Keystore keys here have no password, hence null.
            identitySig.initSign((PrivateKey) identityStore.getKey(CLIENT_ID, null));
            identitySig.update(signingPayload);
            // LinkedHashMap keeps the headers in insertion order.
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("X-Wicreset-Security", "2");
            headers.put("X-Wicreset-Client-Key", SecureChannel.toBase64(
                    identityStore.getCertificate(CLIENT_ID).getPublicKey().getEncoded()));
            headers.put("X-Wicreset-Request-Signature",
                    SecureChannel.toBase64(identitySig.sign()));
            headers.put("X-Wicreset-Request-Time", timestamp);
            headers.put("X-Wicreset-Request-Nonce", nonce);
            headers.put("X-Wicreset-Engine-Sha256", engineSha256);
            headers.put("X-Wicreset-Version", "1.0.10");
            headers.put("X-Wicreset-Contract", "1.3");
            headers.put("X-Wicreset-Platform", "android");
            headers.put("X-Wicreset-Ephemeral-Key", ephemeralKey);
            headers.put("X-Wicreset-Client-Meta", SecureChannel.toBase64(clientMeta));
            // The channel must not already have a context and the signed text must be non-empty;
            // the context then becomes the hex hash of the signed text, tying the channel to this
            // one request.
            SecureChannel.check(channel.context == null && signingPayload.length > 0);
            channel.context = Hashes.sha256Hex(signingPayload);
            android.content.res.AssetManager assetManager = this.context.getAssets();
            PublicKey serverKey;
            // The server key is read from assets on every call, with the same read cap.
            try (java.io.InputStream pemStream = assetManager.open("api-public.pem")) {
                serverKey = SecureChannel.parsePublicKeyPem(ProfileUtils.readLimitedResponse(pemStream, MAX_CLIENT_META_BYTES));
            }
            return new SignedApiClient(headers, channel, serverKey, this.throttle);
        } catch (Exception e) {
            channel.close();
            throw e;
        }
    }

    public final String getSupportId() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        // The first 24 hex characters, uppercased, split 8-8-8: a hash starting
        // "0a1b2c3d4e5f60718293a4b5" gives "WRC-0A1B2C3D-4E5F6071-8293A4B5".
        String h = getInstallationId().substring(0, 24).toUpperCase(Locale.ROOT);
        return "WRC-" +
                h.substring(0, 8) + "-" +
                h.substring(8, 16) + "-" +
                h.substring(16, 24);
    }

    public final void verifyReleaseManifest(JSONObject response) throws PackageManager.NameNotFoundException, IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, SignatureException,
            CertificateException, InvalidKeySpecException, InvalidParameterSpecException, JSONException {
        // The response must report registered and echo this installation's ID and support ID
        // exactly.
        if (!(response.optBoolean("registered"))||
                !getInstallationId().equals(response.optString("installation_id"))||
                !getSupportId().equals(response.optString("support_id"))) {
            throw new IOException("secure_response_invalid");
        }
        JSONObject manifest = response.getJSONObject("release_manifest");
        // Body and signature are decoded through decodeField, each with its own pair of numeric
        // limits.
        byte[] bodyBytes = SecureChannel.decodeField(manifest, "body", 2, 65536);
        byte[] signature = SecureChannel.decodeField(manifest, "signature", 8, 80);
        android.content.res.AssetManager assetManager = this.context.getAssets();
        try (java.io.InputStream pemStream = assetManager.open("api-public.pem")) {
            PublicKey publicKey = SecureChannel.parsePublicKeyPem(ProfileUtils.readLimitedResponse(pemStream, MAX_CLIENT_META_BYTES));
            // The signed text is the manifest ID line plus the Base64 of the decoded body, so this
            // Base64 must match the encoding the server signed.
            byte[] signedData = (MANIFEST_ID + "\n" + SecureChannel.toBase64(bodyBytes)).getBytes(StandardCharsets.UTF_8);
            java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey);
            verifier.update(signedData);
            SecureChannel.check(verifier.verify(signature));
        }
        JSONObject body = new JSONObject(new String(bodyBytes, StandardCharsets.UTF_8));
        // Body bytes are zeroed once parsed into JSON.
        Arrays.fill(bodyBytes, (byte) 0);
        // Every field must match; the engine digest is recomputed from the APK, and membership in
        // signing_cert_sha256 is tested by searching the array's JSON text for the quoted
        // certificate hash.
        if (!("android").equals(body.optString("platform")) ||
                !("1.0.10").equals(body.optString("version")) ||
                !computeEngineSha256(this.context.getApplicationInfo().sourceDir).equals(body.optString("engine_sha256")) ||
                !("direct").equals(body.optString("distribution")) ||
                !body.getJSONArray("signing_cert_sha256").toString()
                        .contains("\"" + getSigningCertSha256() + '\"')) {
            throw new IOException("client_integrity_failed");
        }
    }
}
