/*
 * Opens one signed, encrypted JSON response with an ephemeral EC key pair and a context string set
 * on the instance. decryptResponse checks the envelope shape and decodes each Base64 field with
 * strict length and canonical-form checks. It then verifies an ECDSA signature over those fields
 * with the server key. Finally it derives an AES key by ECDH with the response's ephemeral key
 * plus HKDF-SHA256, and opens the AES-GCM payload. Static helpers parse and check P-256 public
 * keys from PEM or DER. Once a call gets past its first check, the instance is closed and later
 * calls fail.
 */
package app.reset;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class SecureChannel implements AutoCloseable {
    private static final String PRINTER_PEM_HEADER = "-----BEGIN PUBLIC KEY-----";
    private static final String PRINTER_PEM_FOOTER = "-----END PUBLIC KEY-----";

    /**
     * context and keyPair must both be set before decryptResponse, which rejects a null in either
     * one.
     */
    public String context;
    public KeyPair keyPair;
    public boolean closed;

    public static String toBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] decodeField(JSONObject response, String name, int minLength, int maxLength) throws IOException {
        Object value = response.opt(name);
        check(value instanceof String);
        String text = (String) value;
        // Bound before decoding to reject oversized fields before allocating
        check(text.length() <= ((maxLength + 2) / 3) * 4);
        byte[] decoded;
        try {
            decoded = Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException error) {
            throw new IOException("secure_response_invalid", error);
        }
        check(decoded.length >= minLength && decoded.length <= maxLength);
        // toBase64 reencoding rejects whitespace, impossible sizes, and non-canonical Base64
        check(toBase64(decoded).equals(text));
        return decoded;
    }

    @Override
    public final void close() {
        // decryptResponse also calls this in its finally block, so the key pair is dropped after a
        // single use.
        keyPair = null;
        closed = true;
    }

    public static byte[] deriveKey(byte[] sharedSecret, byte[] salt, byte[] info) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(salt, "HmacSHA256"));
        // Extract step: an HMAC keyed by the salt over the shared secret yields the pseudorandom
        // key.
        byte[] pseudorandomKey = hmac.doFinal(sharedSecret);
        try {
            // RFC 5869 HKDF-SHA256 expand with one output block
            hmac.init(new SecretKeySpec(pseudorandomKey, "HmacSHA256"));
            hmac.update(info);
            hmac.update((byte) 1);
            // One HMAC-SHA256 block gives 32 bytes, which decryptResponse uses as an AES-256 key.
            return hmac.doFinal();
        } finally {
            Arrays.fill(pseudorandomKey, (byte) 0);
        }
    }

    public static void check(boolean valid) throws IOException {
        if (!valid) throw new IOException("secure_response_invalid");
    }

    public static PublicKey parsePublicKeyPem(byte[] pem) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException {
        // Capping the input at 4096 bytes bounds the string work before any parsing.
        check(pem.length <= 4096);
        String text = new String(pem, StandardCharsets.US_ASCII).trim();
        check(text.startsWith(PRINTER_PEM_HEADER) && text.endsWith(PRINTER_PEM_FOOTER));
        // All whitespace is removed, so line-wrapped Base64 between the header and footer is
        // accepted.
        String body = text.replace(PRINTER_PEM_HEADER, "").replace(PRINTER_PEM_FOOTER, "").replaceAll("\\s", "");
        return parsePublicKey(Base64.getDecoder().decode(body));
    }

    public static PublicKey parsePublicKey(byte[] encoded) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException {
        // An uncompressed P-256 X.509 public key is 91 bytes, inside the 64 to 256 byte bound.
        check(encoded.length >= 64 && encoded.length <= 256);
        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded));
        check(publicKey instanceof ECPublicKey);
        // Re-encode the parsed key so trailing or malformed X.509 data cannot pass unnoticed
        check(Arrays.equals(encoded, publicKey.getEncoded()));
        // Compare the exact P-256 domain, not just the curve equation and generator
        AlgorithmParameters expectedParams = AlgorithmParameters.getInstance("EC");
        expectedParams.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec expected = expectedParams.getParameterSpec(ECParameterSpec.class);
        ECParameterSpec actual = ((ECPublicKey) publicKey).getParams();
        check(actual.getCurve().equals(expected.getCurve())
                && actual.getGenerator().equals(expected.getGenerator())
                && actual.getOrder().equals(expected.getOrder())
                && actual.getCofactor() == expected.getCofactor());
        return publicKey;
    }

    public final byte[] decryptResponse(JSONObject response, int networkStatus, PublicKey printerServerPublicKey) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, InvalidParameterSpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        check(!closed && keyPair != null && context != null);
        // The instance is marked closed before any envelope check, so even a rejected response
        // uses it up.
        closed = true;
        // Nine keys are expected: schema, context, status, epk, salt, iv, data, tag and signature,
        // so an extra or missing key fails. status must be a JSON number equal to networkStatus:
        // 200 passes, the string "200" fails.
        check(response.length() == 9 && "example.api.v2".equals(response.optString("schema"))
                && context.equals(response.optString("context")) && response.opt("status") instanceof Number
                && response.getDouble("status") == networkStatus);
        byte[] encodedEphemeralPublicKey = decodeField(response, "epk", 64, 256);
        byte[] salt = decodeField(response, "salt", 32, 32);
        byte[] iv = decodeField(response, "iv", 12, 12);
        // The ciphertext must hold between 2 and 6 * 1024 * 1024 = 6291456 bytes.
        byte[] encrypted = decodeField(response, "data", 2, 6 * 1024 * 1024);
        byte[] tag = decodeField(response, "tag", 16, 16);
        byte[] signature = decodeField(response, "signature", 8, 80);
        // The transcript joins the header fields with newlines; it is signed below and also given
        // to GCM as associated data.
        String transcript = "example.api.v2.response\n" + context + '\n' + networkStatus + '\n'
                + toBase64(encodedEphemeralPublicKey) + '\n' + toBase64(salt) + '\n' + toBase64(iv);
        // The signature covers the transcript plus ciphertext and tag, so changing any field makes
        // verification fail.
        String signedPayload = transcript + '\n' + toBase64(encrypted) + '\n' + toBase64(tag);
        // Proves the envelope was signed by the holder of the server private key
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(printerServerPublicKey);
        verifier.update(signedPayload.getBytes(StandardCharsets.UTF_8));
        check(verifier.verify(signature));
        // The ephemeral key must pass the same P-256 checks as any other key before it is used.
        PublicKey printerEphemeralPublicKey = parsePublicKey(encodedEphemeralPublicKey);
        KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");
        keyAgreement.init(keyPair.getPrivate());
        keyAgreement.doPhase(printerEphemeralPublicKey, true);
        byte[] sharedSecret = keyAgreement.generateSecret();
        // Java's GCM decryption expects the 16-byte tag appended to the ciphertext, so both are
        // joined; with 100 data bytes, combined holds 116 and decryption returns 100.
        byte[] combined = new byte[encrypted.length + tag.length];
        byte[] messageKey = null;
        try {
            // P-256 ECDH yields a 32-byte shared secret, and any other length is rejected.
            check(sharedSecret.length == 32);
            messageKey = deriveKey(sharedSecret, salt,
                    ("example.api.v2.key\n" + context).getBytes(StandardCharsets.UTF_8));
            System.arraycopy(encrypted, 0, combined, 0, encrypted.length);
            System.arraycopy(tag, 0, combined, encrypted.length, tag.length);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(messageKey, "AES"),
                    new GCMParameterSpec(128, iv));
            // A changed transcript or a wrong key makes doFinal throw instead of returning
            // plaintext.
            cipher.updateAAD(transcript.getBytes(StandardCharsets.UTF_8));
            return cipher.doFinal(combined);
        } finally {
            // Secrets are zeroed and the instance closed whether decryption succeeds or throws;
            // doFinal returned the plaintext in a new array, so it is not wiped.
            Arrays.fill(sharedSecret, (byte) 0);
            if (messageKey != null) Arrays.fill(messageKey, (byte) 0);
            Arrays.fill(combined, (byte) 0);
            close();
        }
    }
}
