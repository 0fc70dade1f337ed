/*
 * Builds a counter definition from a profile XML element. The definition holds a name, scaling
 * parameters and up to 64 groups of register addresses, and each address is checked against the
 * profile. A bad tag, an unknown child or an out-of-range address still yields an object, but one
 * marked not valid; formatValue then returns null. formatValue combines register values, looked up
 * by address, into a decimal integer, a floating value for "double", or a date string for
 * "period".
 */
package printer.service2;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class ServiceCounter {
    public final long maxValue;
    public final long startValue;
    public final boolean valid;
    public final long shift;
    public final ArrayList registerGroups = new ArrayList();
    public final String name;
    public final long functor;
    public final long divider;
    public final long minValue;
    public final String tagName;
    public ServiceCounter(Element element, PrinterProfile profile) throws IOException {
        this.tagName = element.getTagName();
        Node nameNode = ProfileUtils.findChildElement(element, "name", false);
        // Without a name child, the tag name is used. A name over 240 characters throws instead of
        // marking the counter invalid.
        this.name = nameNode == null ? this.tagName : nameNode.getTextContent().trim();
        if (this.name.length() > 240)
            throw new IOException("service_profile_invalid");
        // Missing children default to 0. max defaults to Long.MAX_VALUE, which the integer path
        // treats as having no upper bound.
        this.startValue = ProfileUtils.getLongChild(element, "start", 0L);
        this.shift = ProfileUtils.getLongChild(element, "shift", 0L);
        this.functor = ProfileUtils.getLongChild(element, "functor", 0L);
        this.divider = ProfileUtils.getLongChild(element, "divider", 0L);
        this.minValue = ProfileUtils.getLongChild(element, "min", 0L);
        this.maxValue = ProfileUtils.getLongChild(element, "max", Long.MAX_VALUE);

        // Only these four tags are accepted, and shift must not exceed 63.
        boolean valid = Arrays.asList(new String[] { "number", "binary", "period", "double" }).contains(this.tagName) && this.shift <= 63L;

        for (Object childObject : ProfileUtils.getChildElements(element)) {
            Element child = (Element) childObject;
            if (child.getTagName().equals("registers")) {
                int[] registers = ProfileUtils.parseIntList(child.getTextContent());
                // Each group holds 1 to 8 addresses. Because the size is checked before adding, at
                // most 64 groups are accepted.
                ServiceProfile.require((registers.length > 0 && registers.length <= 8 && this.registerGroups.size() < 64));
                for (int address : registers) {
                    try {
                        // An address that fails the profile's check marks the counter invalid, but
                        // its group is still stored.
                        profile.checkAddress(address, profile.readLength);
                    } catch (IOException ioException) {
                        valid = false;
                    }
                }
                this.registerGroups.add(registers);
                continue;
            }
            // Any child tag outside this list makes the counter invalid.
            if (!Arrays.asList(new String[] {"name", "start", "shift", "functor", "divider", "min", "max"}).contains(child.getTagName()))
                valid = false;
        }

        // A counter with no register group is never valid.
        this.valid = valid && !this.registerGroups.isEmpty();
    }

    /**
     * Precondition: registerValues must hold an Integer for every address in every group.
     */
    public final String formatValue(HashMap registerValues) {
        if (!this.valid)
            return null;
        if (this.tagName.equals("double")) {
            // Each group is read little-endian in base functor, then divided by divider, and the
            // group results are summed. For example, with functor 256 and divider 10, register
            // values 10 and 2 give (10 + 2 × 256) / 10 = 52.2.
            if (this.functor > 0L && this.divider > 0L) {
                double value = 0.0D;
                for (int[] group : (Iterable<int[]>)this.registerGroups) {
                    double factor = 1.0D;
                    double groupValue = 0.0D;
                    for (int registerAddress : group) {
                        groupValue += ((Integer)registerValues.get(registerAddress)).intValue() * factor;
                        factor *= this.functor;
                    }
                    value += groupValue / this.divider;
                }
                return (Double.isFinite(value) && (value >= this.minValue) && (value <= this.maxValue)) ? Double.toString(value) : null;
            }
            return null;
        }

        // The integer path starts from startValue and adds each group, read big-endian in digits
        // of bitWidth bits. With shift 0 the width is 8, so register values 1 and 2 give 1 × 256 +
        // 2 = 258.
        BigInteger numericValue = BigInteger.valueOf(this.startValue);
        int bitWidth = (this.shift == 0L) ? 8 : (int)this.shift;

        for (int[] group : (Iterable<int[]>)this.registerGroups) {
            BigInteger groupValue = BigInteger.ZERO;
            for (byte b = 0; b < group.length; b++) {
                int registerAddress = group[b];
                groupValue = groupValue.shiftLeft(bitWidth).add(BigInteger.valueOf(((Integer)registerValues.get(registerAddress)).intValue()));
            }
            numericValue = numericValue.add(groupValue);
        }

        // A result wider than 64 bits or below min is rejected. A result above max is rejected
        // only when max was set explicitly.
        if (numericValue.bitLength() > 64 || numericValue
                .compareTo(BigInteger.valueOf(this.minValue)) < 0 || (this.maxValue != Long.MAX_VALUE && numericValue
                .compareTo(BigInteger.valueOf(this.maxValue)) > 0))
            return null;
        if (!this.tagName.equals("period"))
            return numericValue.toString();

        // All-zero and all-ones values mark an unset date.
        if (numericValue.signum() == 0 || numericValue.equals(BigInteger.valueOf(255L)) || numericValue.equals(BigInteger.valueOf(65535L)) || numericValue.equals(BigInteger.valueOf(4294967295L)) || numericValue.equals(BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE)))
            return null;
        // Packed date: day in bits 0-4, month in bits 5-8, years since 2000 above.
        long encoded = numericValue.longValue();
        // For example, 12399 = 24 × 512 + 3 × 32 + 15 gives day 15, month 3 and year 2024,
        // formatted as 2024-03-15.
        long day = encoded & 0x1FL;
        long month = encoded >> 5L & 0xFL;
        // The unsigned shift keeps a value above Long.MAX_VALUE positive, so its very large year
        // is rejected by the 9999 limit below.
        long year = (encoded >>> 9L) + 2000L;
        if (day < 1L || day > 31L || month < 1L || month > 12L || year > 9999L)
            return null;
        return String.format(Locale.ROOT, "%04d-%02d-%02d", year, month, day);
    }
}
