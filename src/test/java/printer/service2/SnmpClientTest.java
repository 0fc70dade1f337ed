/*
 * Tests SnmpClient's BER encoding of SNMPv1 GetRequests and its checks on responses. reply
 * assembles a complete response message from the same public helpers, so each refusal case changes
 * one field such as request id, community, OID, PDU tag, error index or size. Malformed or
 * mismatched packets raise ErrorCodeException, while a non-zero error status raises
 * SnmpRejectedException instead.
 */
package printer.service2;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static printer.service2.SnmpClient.concatBytes;
import static printer.service2.SnmpClient.encodeOid;
import static printer.service2.SnmpClient.encodeTlv;
import static printer.service2.SnmpClient.parseResponse;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Test;

public class SnmpClientTest {
    static final String OID = "1.3.6.1.2.1.1.1.0";

    static byte[] integer(int value) {
        // BigInteger gives the minimal two's-complement bytes, so 0 encodes as one 0x00 byte.
        return encodeTlv(0x02, BigInteger.valueOf(value).toByteArray());
    }

    static byte[] reply(String community, int pdu, int id, int status, int index, String oid,
            byte[] value) {
        // Nests the SNMPv1 layout: message sequence, version 0, community octet string, then a PDU
        // with request id, error status, error index and one varbind pairing the OID with an OCTET
        // STRING value.
        return encodeTlv(0x30, concatBytes(integer(0), encodeTlv(0x04, community.getBytes(US_ASCII)),
                encodeTlv(pdu, concatBytes(integer(id), integer(status), integer(index),
                        encodeTlv(0x30, encodeTlv(0x30, concatBytes(
                                encodeTlv(0x06, encodeOid(oid)), encodeTlv(0x04, value))))))));
    }

    static byte[] hex(String text) {
        return HexFormat.of().parseHex(text.replace(" ", ""));
    }

    @Test
    public void buildGetRequestEncodesSnmpV1Get() {
        // Expected: version 0, the community, GetRequest tag 0xA0, request id 0x1234 in two bytes,
        // zero status and index, and one varbind whose value is NULL (05 00).
        assertArrayEquals(hex("30 27 020100 0406 7075626c6963 a0 1a 02021234 020100 020100"
                        + " 300e 300c 0608 2b06010201010100 0500"),
                SnmpClient.buildGetRequest(0x1234, "public", OID));
    }

    @Test
    public void encodeTlvUsesLongLengthFormsAndOidArcsSpanSevenBitGroups() {
        // Lengths up to 0x7F take one byte; 0x80 needs the 0x81 prefix, and 300 = 0x012C needs
        // 0x82 plus two bytes, making 1 + 3 + 300 = 304 bytes in all.
        assertArrayEquals(hex("047f"), Arrays.copyOf(encodeTlv(4, new byte[0x7f]), 2));
        assertArrayEquals(hex("048180"), Arrays.copyOf(encodeTlv(4, new byte[0x80]), 3));
        byte[] long300 = encodeTlv(4, new byte[300]);
        assertArrayEquals(hex("0482012c"), Arrays.copyOf(long300, 4));
        assertEquals(304, long300.length);
        // The first two arcs fold into 40 × 1 + 3 = 0x2B; 1248 = 9 × 128 + 96 becomes 0x89 0x60,
        // and 16384 = 2^14 becomes 0x81 0x80 0x00.
        assertArrayEquals(hex("2b 06 01 04 01 8960 818000"), encodeOid("1.3.6.1.4.1.1248.16384"));
    }

    @Test
    public void parseResponseReturnsOctetStringOfMatchingGetResponse() throws Exception {
        byte[] value = new byte[300];
        Arrays.fill(value, (byte) 'x');
        // The 300-byte value forces long length forms at every nesting level of the GetResponse
        // (0xA2).
        assertArrayEquals(value, parseResponse(reply("public", 0xA2, 77, 0, 0, OID, value),
                77, "public", OID));
    }

    @Test
    public void parseResponseRefusesMismatchedOrMalformedPackets() {
        byte[] v = {1};
        // Each packet breaks one rule: wrong request id, community or OID, a GetRequest tag, a
        // non-zero error index with status 0, a trailing byte, a 16400-byte value, or null.
        byte[][] bad = {
                reply("public", 0xA2, 78, 0, 0, OID, v),
                reply("private", 0xA2, 77, 0, 0, OID, v),
                reply("public", 0xA2, 77, 0, 0, "1.3.6.1.2.1.1.2.0", v),
                reply("public", 0xA0, 77, 0, 0, OID, v),
                reply("public", 0xA2, 77, 0, 1, OID, v),
                concatBytes(reply("public", 0xA2, 77, 0, 0, OID, v), new byte[]{0}),
                reply("public", 0xA2, 77, 0, 0, OID, new byte[16400]),
                null,
        };
        for (byte[] packet : bad) {
            assertThrows(ErrorCodeException.class, () -> parseResponse(packet, 77, "public", OID));
        }
    }

    @Test
    public void parseResponseTurnsErrorStatusIntoRejection() {
        // A non-zero error status is reported as a rejection carrying that status, not as a
        // malformed packet.
        SnmpRejectedException e = assertThrows(SnmpRejectedException.class, () -> parseResponse(
                reply("public", 0xA2, 77, 2, 1, OID, new byte[0]), 77, "public", OID));
        assertEquals("Drukarka odrzuciła żądanie SNMP: 2", e.getMessage());
    }
}
