package app.reset;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.*;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.zip.*;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecureApiClientTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String sha256(String text) throws Exception {
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF_8))));
    }

    private String engine(String... namesAndContents) throws Exception {
        File file = folder.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(UTF_8));
            }
        }
        return SecureApiClient.computeEngineSha256(file.getPath());
    }

    @Test
    public void signingPayloadIsTheExactCanonicalText() throws Exception {
        String expected = "printfix.request.v2\nPOST\n/api/x\n" + sha256("{}") + "\n1700000000\nn1\nengine\n1.0.10\nepk\n" + sha256("");
        assertEquals(expected, new String(SecureApiClient.buildSigningPayload("/api/x", "{}".getBytes(UTF_8),
                "1700000000", "n1", "engine", "epk", new byte[0]), UTF_8));
    }

    @Test
    public void deviceIdHashAcceptsOnlyUsableHexIds() throws Exception {
        String hash = sha256("printfix.android-device.v1\nabc123");
        assertEquals(hash, SecureApiClient.deviceIdHash("abc123"));
        assertEquals(hash, SecureApiClient.deviceIdHash("ABC123"));
        for (String id : new String[] {"0000", "9774D56D682E549C", "abcx", "0123456789abcdef0", null}) {
            assertEquals("", SecureApiClient.deviceIdHash(id));
        }
    }

    @Test
    public void engineHashCoversDexEntriesInNameOrder() throws Exception {
        String expected = sha256("AABB");
        assertEquals(expected, engine("a.txt", "x", "classes2.dex", "BB", "classes.dex", "AA", "classes.dex.bak", "Z"));
        assertEquals(expected, engine("classes.dex", "AA", "b.xml", "m", "classes2.dex", "BB"));
        assertEquals("client_engine_missing", assertThrows(IOException.class, () -> engine("a.txt", "x")).getMessage());
    }
}
