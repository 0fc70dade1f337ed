/*
 * Tests the ProfileUtils helpers: EEPROM read and write OIDs, parsing of read replies into values
 * or numeric error codes, serial lookup, verified writes, status packets in text and binary form,
 * and text, number and XML parsing. Fake DataFetcher lambdas stand in for the printer, either
 * returning one fixed reply or answering reads from a register map. Bytes pass through ISO-8859-1
 * so every character maps to exactly one byte 0–255.
 */
package printer.service2;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static printer.service2.ProfileUtils.*;
import static printer.service2.TestData.*;


import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;

public class ProfileUtilsTest {
    /**
     * Prefix shared by every read and write OID checked below.
     */
    static final String RW = "1.3.6.1.4.1.1248.1.2.2.44.1.1.2.1.124.124.";

    /**
     * Ignores the OID and print flag and always answers with the same reply bytes.
     */
    static DataFetcher replying(String reply) {
        return (oid, print) -> reply.getBytes(ISO_8859_1);
    }

    /** Answers 2-byte reads from regs; writes get writeReply (thrown if an IOException). */
    static DataFetcher eeprom(Map<Integer, Integer> regs, Object writeReply) {
        return (oid, print) -> {
            // Write OIDs are recognised by their ".66.189.33." segment, the same one
            // buildRequestOid produces for writes in buildRequestOidEncodesReadsAndWrites.
            if (writeReply instanceof IOException && oid.contains(".66.189.33.")) throw (IOException) writeReply;
            if (oid.contains(".66.189.33.")) return ((String) writeReply).getBytes(ISO_8859_1);
            String[] p = oid.split("\\.");
            // The last two OID arcs are the address low byte then high byte, so "...32.1" reads
            // address 32 | 1 << 8 = 0x120.
            int a = Integer.parseInt(p[p.length - 2]) | Integer.parseInt(p[p.length - 1]) << 8;
            // Replies in the framed form the parser accepts: "EE:", a 4-digit hex address, then a
            // 2-digit hex value.
            return String.format("@BDC PS\r\nEE:%04X%02X;", a, regs.get(a)).getBytes(ISO_8859_1);
        };
    }

    static void write(Object writeReply, int readBack) throws IOException {
        // Writes 9 to 0x120 with width 2 and no keyword bytes; readBack is what the following
        // verification read of 0x120 returns.
        writeCounterVerified(eeprom(Map.of(0x120, readBack), writeReply), profile(PROFILE), 2, 0x120, 9, new int[0]);
    }

    static int errorCode(String reply) throws IOException {
        try {
            readCounter(replying(reply), profile(PROFILE), 0x120);
        } catch (Exception e) {
            // Any exception that is not an ErrorCodeException fails the test here with a
            // ClassCastException.
            return ((ErrorCodeException) e).code;
        }
        // -1 marks a reply that readCounter accepted without error.
        return -1;
    }

    /** Parses a status packet into "state/error/type/index:label:level,...". */
    static String status(String packet) throws Exception {
        StatusReply s = parseStatusPacket(packet.getBytes(ISO_8859_1), new PrinterStatus(new JSONObject(STATUS)));
        return s.state + "/" + s.error + "/" + s.stateType + "/" + ((List<IndexedValue>) s.inkLevels).stream()
                .map(v -> v.index + ":" + v.label + ":" + v.shortNumber).collect(Collectors.joining(","));
    }

    /** "@BDC ST2" packet with a little-endian body length. */
    static String st2(int... body) {
        // The body length goes out as two bytes, low byte first with a zero high byte, so these
        // helpers only build bodies shorter than 256 bytes.
        StringBuilder s = new StringBuilder("@BDC ST2\r\n").append((char) body.length).append('\0');
        for (int b : body) s.append((char) b);
        return s.toString();
    }

    @Test
    public void buildRequestOidEncodesReadsAndWrites() throws IOException {
        PrinterProfile p = profile(PROFILE);
        // Address 0x120 is written low byte 32 then high byte 1; the leading number is one less
        // than the count of arcs after it (8 follow the 7 here, 7 follow the 6 in the next line,
        // 13 follow the 12 in the write).
        assertEquals(RW + "7.0.16.32.65.190.160.32.1", buildRequestOid(p, 2, 0x120, null, new int[0]));
        assertEquals(RW + "6.0.16.32.65.190.160.64", buildRequestOid(p, 1, 0x40, null, new int[0]));
        // A write appends the value 255 and the four keyword bytes after the address.
        assertEquals(RW + "12.0.16.32.66.189.33.32.1.255.1.2.3.4",
                buildRequestOid(p, 2, 0x120, 255, new int[]{1, 2, 3, 4}));
        // Width 1 cannot carry address 0x100, and a value or keyword byte of 256 exceeds one byte.
        assertThrows(IOException.class, () -> buildRequestOid(p, 1, 0x100, null, new int[0]));
        assertThrows(IOException.class, () -> buildRequestOid(p, 2, 0x120, 256, new int[0]));
        assertThrows(IOException.class, () -> buildRequestOid(p, 2, 0x120, 0, new int[]{256}));
    }

    @Test
    public void readCounterParsesEeRepliesAndReportsErrorCodes() throws IOException {
        PrinterProfile p = profile(PROFILE);
        // A leading NUL before the header is tolerated; "EE:012007;" names address 0x0120 and
        // value 7.
        assertEquals(7, readCounter(replying("\0@BDC PS\r\nEE:012007;"), p, 0x120));
        // A bare "EE:" with only two lower-case hex digits, no header and no address is also read
        // as the value.
        assertEquals(0xAB, readCounter(replying("EE:ab"), p, 0x120));
        // The codes distinguish each failure: NA gives 5, BUSY 6, no EE field 2, a reply padded
        // with 500 NULs 2, a five-digit field 3 and a reply for another address 4.
        assertEquals(5, errorCode("@BDC PS\r\nEE:NA;"));
        assertEquals(6, errorCode("||:41:BUSY;"));
        assertEquals(2, errorCode("@BDC PS\r\nOK;"));
        assertEquals(2, errorCode("@BDC PS\r\nEE:012007;" + "\0".repeat(500)));
        assertEquals(3, errorCode("@BDC PS\r\nEE:01207;"));
        assertEquals(4, errorCode("@BDC PS\r\nEE:012107;"));
        // Address 8 lies below the profile's lower bound 0x10.
        assertThrows(IOException.class, () -> readCounter(replying("EE:000807"), p, 8));
    }

    @Test
    public void readSerialNumberUsesEepromOrSnmpSerial() throws IOException {
        Map<Integer, Integer> regs = new HashMap<>();
        // Serial registers 0x100–0x105 hold "ab12" padded with NULs, which comes back upper-cased
        // without the padding.
        for (int i = 0; i < 6; i++) regs.put(0x100 + i, (int) "ab12\0\0".charAt(i));
        assertEquals("AB12", readSerialNumber(eeprom(regs, ""), profile(PROFILE)));
        // A serial reading "NONE" is refused rather than returned.
        for (int i = 0; i < 6; i++) regs.put(0x100 + i, (int) "NONE\0\0".charAt(i));
        fails("printer_serial_invalid", () -> readSerialNumber(eeprom(regs, ""), profile(PROFILE)));

        // Without a serial range in the profile, the serial is fetched over SNMP from the OID
        // asserted below, then trimmed, stripped of NUL and upper-cased.
        PrinterProfile noSerial = profile(PROFILE.replaceFirst("<serial>.*</serial>", ""));
        assertEquals("X1234", readSerialNumber((oid, print) -> {
            assertEquals("1.3.6.1.2.1.43.5.1.1.17.1", oid);
            return " x1234\0".getBytes(ISO_8859_1);
        }, noSerial));
        // A colon-separated reply is not taken as a serial and yields an empty string.
        assertEquals("", readSerialNumber(replying("AA:BB:CC:DD:EE:FF"), noSerial));
        // A fetch failure also yields an empty serial rather than propagating the IOException.
        assertEquals("", readSerialNumber((oid, print) -> {
            throw new IOException("timeout");
        }, noSerial));
    }

    @Test
    public void writeCounterVerifiedNeedsAcceptedWriteAndMatchingReadBack() throws IOException {
        // A write counts as accepted after an "OK" acknowledgement in either reply framing, or
        // even after a timeout on the write, as long as the read-back returns the written 9.
        write("@BDC PS\r\n42:OK;", 9);
        write("||:42:OK;", 9);
        write(new IOException("timeout"), 9);
        // An NA, BUSY or unknown acknowledgement, and an SNMP rejection thrown directly or as the
        // cause of an IOException, leave the write unconfirmed whatever the read-back.
        for (Object reply : new Object[]{"@BDC PS\r\nEE:NA;", "@BDC PS\r\n42:BUSY;", "@BDC PS\r\nXX:NA;",
                new SnmpRejectedException("x"), new IOException(new SnmpRejectedException("x"))}) {
            fails("service_write_unconfirmed", () -> write(reply, 9));
        }
        // A read-back of 8 instead of 9 leaves the write unconfirmed even after an OK reply.
        fails("service_write_unconfirmed", () -> write("@BDC PS\r\n42:OK;", 8));
        fails("service_write_unconfirmed", () -> write(new IOException("timeout"), 8));
    }

    @Test
    public void parseStatusPacketReadsTextForm() throws Exception {
        // The unknown XX field and the malformed IQ:zz are skipped; ST:04 is state 4 named I,
        // ER:07 is error 7, and IQ:40506032 splits into bytes 0x40, 0x50, 0x60 and 0x32, which
        // become levels 64, 80, 96 and 50 at indexes 1–4, with an empty label where STATUS names
        // no colour.
        assertEquals("4/7/I/1:Black:64,2::80,3::96,4:Ink:50",
                status("\0@BDC ST\r\nXX:zz;ST:04;ER:07;IQ:zz;IQ:40506032;"));
        // With no ER field the error is −1, an unnamed state gets type U, and without IQ the level
        // list is empty.
        assertEquals("9/-1/U/", status("@BDC ST\r\nST:09;"));
    }

    @Test
    public void parseStatusPacketReadsBinaryForm() throws Exception {
        assertEquals("3/5/E/1:Cyan:70,2:Ink:null",
                status(st2(9, 2, 0, 0, 1, 1, 3, 2, 1, 5, 15, 7, 3, 0, 1, 70, 0, 3, 200)));
        assertEquals("4/-1/I/", status(st2(1, 1, 4, 15, 3, 2, 1, 9)));
    }

    @Test
    public void parseStatusPacketRefusesMalformedPackets() {
        // Refused packets include a body longer or shorter than its declared length, repeated or
        // missing fields and a text packet padded past 16400 bytes.
        for (String bad : new String[]{st2(1, 1, 4) + "\0", st2(1, 1, 4, 1, 1, 4), st2(2, 1, 5),
                st2(1, 5, 4), "@BDC ST\r\nST:04;ST:04;", "@BDC ST\r\nER:01;", "@BDC ST\r\nST:04;" + " ".repeat(16400)}) {
            fails("service_profile_invalid", () -> status(bad));
        }
        // An unrecognised header is reported as an unknown status, not as invalid profile data.
        fails("service_status_unknown", () -> status("@BDC XX\r\nST:04;"));
    }

    @Test
    public void textHelpersNormalizeAndRefuse() throws IOException {
        // The leading "Epson", the trailing "Series", spaces and hyphens are dropped and the rest
        // upper-cased.
        assertEquals("FAKEP100", normalizeModelName("  Epson  fake p-100 Series "));
        // Full-width letters and plus sign fold to their ASCII forms, and the plus survives
        // normalisation.
        assertEquals("PX+1", normalizeModelName("\uFF30x\uFF0B1"));
        // Hex, signs and any whitespace, including newlines, are accepted between numbers.
        assertArrayEquals(new long[]{31, -2, 3}, parseNumberList(" 0x1F\n-2  +3 "));
        assertArrayEquals(new int[]{0, 65535}, parseIntList("0 0xFFFF"));
        // A "0x" with no digits, a number too large for a long, and int-list values below 0 or
        // above 65535 all throw IOException.
        assertThrows(IOException.class, () -> parseNumberList("1 0x"));
        assertThrows(IOException.class, () -> parseNumberList("99999999999999999999"));
        assertThrows(IOException.class, () -> parseIntList("-1"));
        assertThrows(IOException.class, () -> parseIntList("65536"));
        assertEquals("p", parseXmlDocument("<p><q/></p>").getTagName());
        // DOCTYPE and ENTITY declarations and NUL characters are refused with the profile-data
        // message, while an unclosed tag gets the XML-parse message.
        for (String bad : new String[]{"<!doctype p><p/>", "<!ENTITY x 'y'><p/>", "<p>\0</p>"}) {
            fails("Nieobsługiwane lub nieprawidłowe dane profilu", () -> parseXmlDocument(bad));
        }
        fails("Nieprawidłowy XML profilu", () -> parseXmlDocument("<p>"));
    }
}
