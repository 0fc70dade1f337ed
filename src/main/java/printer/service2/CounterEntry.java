package printer.service2;

import java.io.IOException;
import java.util.AbstractMap;

import org.w3c.dom.Element;

/**
 * One to four register addresses combined into a little-endian value, optionally filtered.
 */
public final class CounterEntry {

    public final int[] addresses;
    public final long[] filter;

    public CounterEntry(Element element) throws IOException {
        addresses = ProfileUtils.parseIntList(ProfileUtils.getElementText(element));
        Element filterElement = ProfileUtils.findChildElement(element, "filter", false);
        filter = filterElement == null ? null : ProfileUtils.parseNumberList(filterElement.getTextContent());
        // filter is [mask, offset, multiplier]. The mask must fit in 32 bits and the multiplier
        // must be positive.
        if (addresses.length < 1 || addresses.length > 4 || filter != null && (filter.length != 3 || filter[0] < 0L || filter[0] > 0xffffffffL || filter[2] <= 0L)) {
            throw ProfileUtils.invalidProfileData();
        }

    }

    public final long readValue(AbstractMap registers) throws IOException {
        long raw = 0L;

        for (int i = 0; i < addresses.length; i++) {
            Integer current = (Integer)registers.get(addresses[i]);
            if (current == null || current < 0 || current > 255) {
                throw new IOException("Niepełny odczyt liczników");
            }

            // Address i supplies byte i, so registers 0x34 then 0x12 give 0x1234.
            raw |= (long)current << i * 8;
        }

        if (filter != null) {
            long filtered = 0L;
            int bitIndex = 0;

            // Bits selected by the mask are packed toward bit 0. Mask 0b1010 on raw 0b1000 gives
            // 0b10, which is 2.
            for (int bit = 0; bit < 32; bit++) {
                if ((filter[0] & 1L << bit) != 0L) {
                    long bitValue = raw >>> bit & 1L;
                    filtered |= bitValue << bitIndex++;
                }
            }

            // A negative value after the offset clamps to 0. Overflow throws ArithmeticException.
            return Math.multiplyExact(Math.max(0L, Math.addExact(filtered, filter[1])), filter[2]);
        } else {
            return raw;
        }
    }
}
