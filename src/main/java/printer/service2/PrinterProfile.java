package printer.service2;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Printer model definition parsed from XML. Only readable profiles get a range, factory bytes,
 * serial addresses and counters. With readable="false", readLength is 2 and all of these are
 * empty.
 */
public final class PrinterProfile {

    public final Element element;
    public final String tag;
    public final String serverProfile;
    public final boolean readable;
    public final int readLength;
    public final int lowerAddress;
    public final int upperAddress;
    public final int[] factory;
    public final int[] serial;
    public final ArrayList<CounterSpec> counters = new ArrayList<>();
    public final LinkedHashSet<Integer> usedAddresses = new LinkedHashSet<>();

    public PrinterProfile(Element element) throws IOException {
        this.element = element;
        tag = element.getTagName();
        serverProfile = element.getAttribute("server-profile");
        // Anything but the exact string "false", including a missing attribute, counts as
        // readable.
        readable = !"false".equals(element.getAttribute("readable"));
        if (!readable) {
            readLength = 2;
            lowerAddress = 0;
            upperAddress = 0;
            factory = new int[0];
            serial = new int[0];
        } else {
            Element serviceElement = ProfileUtils.findChildElement(element, "service", true);
            Element memoryElement = ProfileUtils.findChildElement(element, "memory", false);
            readLength = (int)ProfileUtils.getLongChild(serviceElement, "readlen", -1L);
            factory = ProfileUtils.parseIntList(ProfileUtils.findChildElement(serviceElement, "factory", true).getTextContent());
            lowerAddress = memoryElement == null ? 0 : (int)ProfileUtils.getLongChild(memoryElement, "lower", -1L);
            // Without a memory element, the range is the whole space for the read width: 0..255
            // for width 1, 0..65535 for width 2.
            upperAddress = memoryElement == null ? (readLength == 1 ? 255 : 65535) : (int)ProfileUtils.getLongChild(memoryElement, "upper", -1L);
            if ((readLength != 1 && readLength != 2) || factory.length != 2 || lowerAddress < 0 || upperAddress < lowerAddress || upperAddress > 65535) {
                throw ProfileUtils.invalidProfileData();
            }

            for (int value : factory) {
                if (value < 0 || value > 255) {
                    throw ProfileUtils.invalidProfileData();
                }
            }

            Element serialElement = ProfileUtils.findChildElement(element, "serial", false);
            int[] serialData = serialElement == null ? new int[0] : ProfileUtils.parseIntList(serialElement.getTextContent());
            // Serial addresses are kept only if a memory element exists and every address fits the
            // range and the width. Otherwise serial is silently emptied instead of the profile
            // being rejected.
            boolean validSerial = memoryElement != null;

            for (int value : serialData) {
                if (value < lowerAddress || value > upperAddress || value >= (1L << (readLength * 8))) {
                    validSerial = false;
                }
            }

            serial = validSerial ? serialData : new int[0];
            Element wasteElement = ProfileUtils.findChildElement(ProfileUtils.findChildElement(element, "waste", true), "query", true);
            // A waste query containing an EVA child rejects the profile.
            if (ProfileUtils.findChildElement(wasteElement, "EVA", false) != null) {
                throw new IOException("Ten profil wymaga nieobsługiwanej metody obliczeń");
            }

            ArrayList counterElements = ProfileUtils.getChildElements(wasteElement);
            int counterElementsSize = counterElements.size();

            for (int i = 0; i < counterElementsSize; i++) {
                Element counterElement = (Element)counterElements.get(i);
                if (!counterElement.getTagName().equals("counter")) {
                    throw ProfileUtils.invalidProfileData();
                }

                counters.add(new CounterSpec(counterElement));
            }

            // Limits: 1 to 32 counters and at most 64 serial addresses.
            if (counters.isEmpty() || counters.size() > 32 || serial.length > 64) {
                throw ProfileUtils.invalidProfileData();
            }

            // usedAddresses gathers every counter address. ServiceCommand refuses to write to any
            // of them.
            for (CounterSpec counterSpec : counters) {
                for (CounterEntry entry : counterSpec.entries) {
                    for (int address : entry.addresses) {
                        checkAddress(address, readLength);
                        usedAddresses.add(address);
                    }
                }
            }

            for (int address : serial) {
                checkAddress(address, readLength);
            }

        }
    }

    /**
     * Rebuilds the element with tags only, dropping attributes. Whitespace-only text nodes are
     * skipped. Text and CDATA nodes (types 3 and 4) are emitted with &, < and > escaped.
     */
    public static String toXmlString(Element element) {
        String pText;
        StringBuilder sbText = new StringBuilder();
        sbText.append("<").append(element.getTagName()).append(">");
        Node node = element.getFirstChild();

        while (node != null) {
            if (!(node instanceof Element)) {
                if (node.getNodeType() == 3 || node.getNodeType() == 4) {
                    pText = node.getNodeValue();
                    if (pText.trim().isEmpty()) {
                        node = node.getNextSibling();
                        continue;
                    }

                    pText = pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                    sbText.append(pText);
                }
            } else {
                pText = PrinterProfile.toXmlString((Element)node);
                sbText.append(pText);
            }

            node = node.getNextSibling();
        }

        sbText.append("</").append(element.getTagName()).append(">");
        return sbText.toString();
    }

    /**
     * The address must lie within lowerAddress..upperAddress and fit in width bytes: at most 255
     * for width 1, 65535 for width 2.
     */
    public final void checkAddress(int address, int width) throws IOException {
        if (address < lowerAddress || address > upperAddress || address >= (1L << (width * 8))) {
            throw new IOException("Adres poza zakresem profilu");
        }
    }

    /**
     * One total per counter, in counters order. A sum that overflows is reported as invalid
     * profile data.
     */
    public final long[] counterValues(AbstractMap registers) throws IOException {
        ArrayList counterSpecs = counters;
        int counterSpecsLen = counterSpecs.size();
        long[] counterValues = new long[counterSpecsLen];

        for (int j = 0; j < counterSpecsLen; ++j) {
            CounterSpec counter = (CounterSpec)counterSpecs.get(j);
            long total;
            try {
                total = 0L;
                for (CounterEntry entry : counter.entries) {
                    total = Math.addExact(total, entry.readValue(registers));
                }
            } catch (ArithmeticException ex) {
                throw ProfileUtils.invalidProfileData();
            }
            counterValues[j] = total;
        }

        return counterValues;
    }

    /**
     * Text form of the parsed limits and counter layout. Tag and server-profile are not included.
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append(readLength).append('/').append(lowerAddress).append('/');
        sb.append(upperAddress).append(Arrays.toString(factory)).append(Arrays.toString(serial));

        for (CounterSpec counter : counters) {
            sb.append('/').append(counter.min).append(':').append(counter.max);

            for (CounterEntry entry : counter.entries) {
                sb.append(Arrays.toString(entry.addresses)).append(Arrays.toString(entry.filter));
            }
        }

        return sb.toString();
    }
}
