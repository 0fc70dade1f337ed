/*
 * Tests PrinterProfile parsing from the shared PROFILE XML, address range checks, counter values
 * built from register maps, percentage scaling and ServiceCounter formatting. Each case edits
 * PROFILE by string replacement and expects either a parsed value or an IOException. Register
 * contents are given as address/value maps built by regs, and formatting runs a single counter
 * element against the full PROFILE.
 */
package printer.service2;

import static org.junit.Assert.*;
import static printer.service2.TestData.*;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/** PrinterProfile, CounterSpec, CounterEntry and ServiceCounter. */
public class PrinterProfileTest {

    /**
     * Takes address/value pairs in order; an odd count throws ArrayIndexOutOfBoundsException when
     * it reads the missing value.
     */
    static HashMap<Integer, Integer> regs(int... pairs) {
        HashMap<Integer, Integer> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    static long[] values(String xml, int r30) throws IOException {
        // 0x20=0x34 and 0x21=0x12 give the first counter 0x1234, low byte first; only register
        // 0x30 varies between calls and 0x31 stays 5.
        return profile(xml).counterValues(regs(0x20, 0x34, 0x21, 0x12, 0x30, r30, 0x31, 5));
    }

    static String format(String xml, int... pairs) throws IOException {
        // formatValue returns the formatted string, or null when the counter cannot be shown.
        return new ServiceCounter(ProfileUtils.parseXmlDocument(xml), profile(PROFILE)).formatValue(regs(pairs));
    }

    @Test
    public void readableProfileKeepsLimitsSerialAndCounters() throws IOException {
        PrinterProfile p = profile(PROFILE);
        assertEquals("2/16/511[16, 32][256, 257, 258, 259, 260, 261]/100:300[32, 33]null"
                + "/0:50[48][10, 1, 3][49]null", p.describe());
        // Only the counter registers appear here, not the serial or memory addresses from
        // describe(); the expected order relies on how usedAddresses iterates.
        assertEquals(List.of(0x20, 0x21, 0x30, 0x31), List.copyOf(p.usedAddresses));
        // Decimal and hex notation for the same numbers parse to the same profile.
        assertEquals(p.describe(), profile(PROFILE.replace("0x10 0x20", "16 32")).describe());
        p = profile(PROFILE.replaceFirst("<memory>.*</memory>", ""));
        assertEquals(65535, p.upperAddress);
        assertEquals(0, p.serial.length);
        // Without memory bounds, the upper address follows the read length: readlen 2 gives 65535
        // and readlen 1 gives 255.
        p = profile(PROFILE.replaceFirst("<memory>.*</serial>", "").replace("<readlen>2", "<readlen>1"));
        assertEquals(255, p.upperAddress);
        // A serial range that ends at 0x200, past the upper address 0x1FF, leaves the serial empty
        // instead of failing the profile.
        assertEquals(0, profile(PROFILE.replace("0x105</serial>", "0x200</serial>")).serial.length);
        // A profile marked unreadable keeps the default read length of 2 and has no counters.
        p = profile("<p readable='false'/>");
        assertEquals(2, p.readLength);
        assertEquals(0, p.counters.size());
    }

    @Test
    public void badProfilesAreRefused() {
        // Each pair makes PROFILE invalid on its own, such as readlen 3, a one-number or
        // out-of-range address list, unknown elements, a missing max, min above max, too many or
        // out-of-range registers, a bad entry triple or an empty query.
        String[][] edits = {{"<readlen>2", "<readlen>3"}, {"0x10 0x20", "0x10"}, {"0x10 0x20", "0x10 0x100"},
                {"<lower>0x10", "<lower>0x200"}, {"<query>", "<query><EVA/>"}, {"<query>", "<query><x/>"},
                {"<max>50</max>", "<max>50</max><x/>"}, {"<max>50</max>", ""}, {"<min>100", "<min>300"},
                {"0x20 0x21", "0x20 0x21 0x22 0x23 0x24"}, {"0x20 0x21", "0x0F"}, {"0xA 1 3", "0xA 1"},
                {"0xA 1 3", "0xA 1 0"}, {"0xA 1 3", "0x100000000 1 3"}, {"<query>.*</query>", "<query/>"}};
        for (String[] edit : edits) {
            // The replacement text is the assertion message, so a failure names the edit that was
            // wrongly accepted.
            assertThrows(edit[1], IOException.class, () -> profile(PROFILE.replaceFirst(edit[0], edit[1])));
        }
    }

    @Test
    public void checkAddressHonoursRangeAndWidth() throws IOException {
        PrinterProfile p = profile(PROFILE);
        // Width 1 caps the address at 0xFF even inside the profile range, which is why 0x100 with
        // width 1 fails while 0x1FF with width 2 passes; 0x0F and 0x200 fall outside lower 0x10
        // and upper 0x1FF.
        p.checkAddress(0x10, 1);
        p.checkAddress(0x1FF, 2);
        for (int[] bad : new int[][]{{0x0F, 2}, {0x200, 2}, {0x100, 1}}) {
            fails("Adres poza zakresem profilu", () -> p.checkAddress(bad[0], bad[1]));
        }
    }

    @Test
    public void counterValuesSumLittleEndianAndFilteredEntries() throws IOException {
        assertArrayEquals(new long[]{0x1234, 14}, values(PROFILE, 8));
        assertArrayEquals(new long[]{0x1234, 5}, values(PROFILE.replace("0xA 1 3", "0xA -5 3"), 8));
        // A register value of 256 does not fit a byte and is treated as an incomplete read.
        fails("Niepełny odczyt liczników", () -> values(PROFILE, 256));
        // Register 0x31 is missing from the map, which also counts as an incomplete read.
        fails("Niepełny odczyt liczników", () -> profile(PROFILE).counterValues(regs(0x20, 1, 0x21, 1, 0x30, 1)));
        // A factor of 0x4000000000000000 in the entry is refused with the profile-data message
        // instead of yielding a value.
        fails("Nieobsługiwane lub nieprawidłowe dane profilu",
                () -> values(PROFILE.replace("0xA 1 3", "0xF 0 0x4000000000000000"), 8));
    }

    @Test
    public void percentIsFlooredAtZeroButNotCapped() throws IOException {
        // The first counter has min 100 and max 300, so percent is (v − 100) / 200 × 100: 50 gives
        // −25, which is floored to 0; 200 gives 50; 500 gives 200 because there is no upper cap.
        CounterSpec spec = profile(PROFILE).counters.get(0);
        assertEquals(0.0, spec.percent(50), 0);
        assertEquals(50.0, spec.percent(200), 0);
        assertEquals(200.0, spec.percent(500), 0);
    }

    @Test
    public void numberAndDoubleCountersCombineRegisterGroups() throws IOException {
        String groups = "<registers>0x20 0x21</registers><registers>0x30</registers><start>100</start>";
        assertEquals("361", format("<number>" + groups + "</number>", 0x20, 1, 0x21, 2, 0x30, 3));
        assertEquals("121", format("<number>" + groups + "<shift>4</shift></number>", 0x20, 1, 0x21, 2, 0x30, 3));
        // A value above max formats to null rather than throwing.
        assertNull(format("<number>" + groups + "<max>300</max></number>", 0x20, 1, 0x21, 2, 0x30, 3));
        String regs = "<registers>0x20 0x21</registers><functor>256</functor>";
        // With functor 256 the two registers combine as 16 + 2 × 256 = 528, and divider 100 turns
        // that into 5.28.
        assertEquals("5.28", format("<double>" + regs + "<divider>100</divider></double>", 0x20, 16, 0x21, 2));
        // A double counter without a divider formats to null.
        assertNull(format("<double>" + regs + "</double>", 0x20, 16, 0x21, 2));
    }

    @Test
    public void periodCounterDecodesPackedDate() throws IOException {
        String xml = "<period><registers>0x20 0x21</registers></period>";
        assertEquals("2024-01-01", format(xml, 0x20, 0x30, 0x21, 0x21));
        // All-zero, 0xFF or otherwise invalid packed dates give null instead of a date string.
        assertNull(format(xml, 0x20, 0, 0x21, 0xFF));
        assertNull(format(xml, 0x20, 0, 0x21, 0));
        assertNull(format(xml, 0x20, 0x30, 0x21, 0x20));
    }

    @Test
    public void invalidCountersFormatToNull() throws IOException {
        // An unknown counter type, no registers, an address outside the profile, an unknown child
        // or a shift of 64 each format to null rather than throwing.
        for (String xml : new String[]{"<text><registers>0x20</registers></text>", "<number/>",
                "<number><registers>0x300</registers></number>", "<number><registers>0x20</registers><x/></number>",
                "<number><registers>0x20</registers><shift>64</shift></number>"}) {
            assertNull(xml, format(xml, 0x20, 1, 0x300, 1));
        }
        // Nine registers in one group is a hard error, unlike the null cases above; the empty
        // register map is never consulted.
        fails("service_profile_invalid", () -> format("<number><registers>1 2 3 4 5 6 7 8 9</registers></number>"));
    }
}
