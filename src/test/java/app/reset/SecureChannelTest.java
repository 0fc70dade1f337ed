package app.reset;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.IOException;
import java.security.*;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONObject;
import org.junit.Test;

public class SecureChannelTest {
    private static final String P256 = "secp256r1";

    private interface Call {
        void run() throws Exception;
    }

    private static void assertInvalid(Call call) {
        assertEquals("secure_response_invalid", assertThrows(IOException.class, call::run).getMessage());
    }

    private static KeyPair keys(String curve) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec(curve));
        return generator.generateKeyPair();
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static SecureChannel channel() throws Exception {
        SecureChannel c = new SecureChannel();
        c.context = "ctx";
        c.keyPair = keys(P256);
        return c;
    }

    /** The envelope as the server builds it for the channel's public key. */
    private static JSONObject envelope(SecureChannel channel, KeyPair signer, int status) throws Exception {
        KeyPair ephemeral = keys(P256);
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(ephemeral.getPrivate());
        agreement.doPhase(channel.keyPair.getPublic(), true);
        byte[] salt = new byte[32], iv = new byte[12];
        new SecureRandom().nextBytes(salt);
        new SecureRandom().nextBytes(iv);
        byte[] key = SecureChannel.deriveKey(agreement.generateSecret(), salt, "example.api.v2.key\nctx".getBytes(UTF_8));
        String epk = b64(ephemeral.getPublic().getEncoded());
        String transcript = "example.api.v2.response\nctx\n" + status + "\n" + epk + "\n" + b64(salt) + "\n" + b64(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(transcript.getBytes(UTF_8));
        byte[] sealed = cipher.doFinal("hello".getBytes(UTF_8));
        String data = b64(Arrays.copyOf(sealed, 5)), tag = b64(Arrays.copyOfRange(sealed, 5, 21));
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(signer.getPrivate());
        signature.update((transcript + "\n" + data + "\n" + tag).getBytes(UTF_8));
        return new JSONObject().put("schema", "example.api.v2").put("context", "ctx").put("status", status)
                .put("epk", epk).put("salt", b64(salt)).put("iv", b64(iv)).put("data", data).put("tag", tag)
                .put("signature", b64(signature.sign()));
    }

    private static void assertInvalidField(String text, int min, int max) {
        assertInvalid(() -> SecureChannel.decodeField(new JSONObject().put("f", text), "f", min, max));
    }

    @Test
    public void decodeFieldAcceptsOnlyCanonicalBase64WithinBounds() throws Exception {
        assertArrayEquals("AB".getBytes(UTF_8), SecureChannel.decodeField(new JSONObject().put("f", "QUI="), "f", 1, 16));
        assertInvalidField("QR==", 1, 16); // stray bits
        assertInvalidField("QQ", 1, 16); // missing padding
        assertInvalidField(" QQ==", 1, 16);
        assertInvalidField("QUI=", 1, 1);
        assertInvalidField("QQ==", 2, 16);
        assertInvalid(() -> SecureChannel.decodeField(new JSONObject().put("f", 5), "f", 1, 16));
    }

    @Test
    public void publicKeyMustBeExactlyEncodedP256() throws Exception {
        PublicKey key = keys(P256).getPublic();
        byte[] encoded = key.getEncoded();
        assertEquals(key, SecureChannel.parsePublicKey(encoded));
        String pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(encoded) + "\n-----END PUBLIC KEY-----\n";
        assertEquals(key, SecureChannel.parsePublicKeyPem(pem.getBytes(UTF_8)));
        assertInvalid(() -> SecureChannel.parsePublicKey(keys("secp384r1").getPublic().getEncoded()));
        assertInvalid(() -> SecureChannel.parsePublicKey(Arrays.copyOf(encoded, encoded.length + 1)));
    }

    @Test
    public void decryptsAServerEnvelopeOnlyOnce() throws Exception {
        KeyPair server = keys(P256);
        SecureChannel channel = channel();
        KeyPair pair = channel.keyPair;
        JSONObject first = envelope(channel, server, 200), second = envelope(channel, server, 200);
        assertEquals("hello", new String(channel.decryptResponse(first, 200, server.getPublic()), UTF_8));
        assertTrue(channel.closed);
        assertNull(channel.keyPair);
        channel.keyPair = pair; // even with its keys back, a used channel refuses
        assertInvalid(() -> channel.decryptResponse(second, 200, server.getPublic()));
    }

    @Test
    public void refusesBadSignatureWrongStatusAndExtraKey() throws Exception {
        KeyPair server = keys(P256);
        SecureChannel forged = channel(), created = channel(), extra = channel();
        JSONObject signedByOther = envelope(forged, keys(P256), 200);
        assertInvalid(() -> forged.decryptResponse(signedByOther, 200, server.getPublic()));
        assertTrue(forged.closed);
        JSONObject status201 = envelope(created, server, 200).put("status", 201);
        assertInvalid(() -> created.decryptResponse(status201, 200, server.getPublic()));
        JSONObject tenKeys = envelope(extra, server, 200).put("note", "x");
        assertInvalid(() -> extra.decryptResponse(tenKeys, 200, server.getPublic()));
    }
}
