package printer.service2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import app.printer.reset.CounterReader;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import pro.wicreset.android.MainActivity;

/**
 * One-shot reset plan built from a downloaded profile. It holds keyword bytes and address/value
 * steps; once started or closed, it cannot run again, and close wipes the data.
 */
public final class Hashes implements AutoCloseable {
    public final PrinterProfile device;
    public final int sendLength;
    public int[] keywordBytes;
    public final ArrayList<int[]> steps = new ArrayList<>();
    public final boolean hasClose;
    public final HashSet<String> aliases = new HashSet<>();
    public boolean started;
    public boolean closed;

    public Hashes(String xml,
                  String installedSource,
                  String installedSha256,
                  PrinterProfile installedDevice) throws IOException {
        // Assigned first so close() in the failure path can always fill it.
        keywordBytes = new int[0];
        try {
            // The hash covers the UTF-8 bytes of the exact downloaded text.
            if (!sha256Hex(xml.getBytes(StandardCharsets.UTF_8)).equals(installedSha256)) {
                throw new IOException("Niezgodny skrót pobranego profilu");
            }
            Element root = ProfileUtils.parseXmlDocument(xml);
            ArrayList<Element> devices = ProfileUtils.getChildElements(root);
            if (!"printers".equals(root.getTagName())
                    || !"1".equals(root.getAttribute("version"))
                    || devices.size() != 1
                    || !devices.get(0).getTagName().equals(installedSource)) {
                throw ProfileUtils.invalidProfileData();
            }
            Element item = devices.get(0);
            try {
                if (!PrinterController.PROFILE_BUILTIN.equals(ProfileUtils.findChildElement(ProfileUtils.findChildElement(item, "information", true), "source_class", true).getTextContent().trim())) {
                    throw new IOException("Profil nie obsługuje standardowej komunikacji DD4");
                }
                // Later reads and writes use the installed profile. The downloaded one must only
                // describe identically.
                device = installedDevice;
                if (!new PrinterProfile(item).describe().equals(installedDevice.describe())) {
                    throw new IOException("Profil na serwerze różni się od profilu odczytu. Potrzebna aktualizacja aplikacji.");
                }
                Element service = ProfileUtils.findChildElement(item, "service", true);
                if (ProfileUtils.findChildElement(service, "readcmd", false) != null
                        || ProfileUtils.findChildElement(service, "sendcmd", false) != null) {
                    throw ProfileUtils.invalidProfileData();
                }
                Element serviceDefault = ProfileUtils.findChildElement(service, "default", false);
                if (serviceDefault != null && !serviceDefault.getTextContent().trim()
                        .equalsIgnoreCase("DD4")) {
                    throw ProfileUtils.invalidProfileData();
                }
                sendLength = (int) ProfileUtils.getLongChild(service, "sendlen", -1);
                // sendlen must equal the installed profile's value.
                if (sendLength != ProfileUtils.getLongChild(ProfileUtils.findChildElement(installedDevice.element, "service", true), "sendlen", -1)) {
                    throw ProfileUtils.invalidProfileData();
                }
                Element keyword = ProfileUtils.findChildElement(service, "keyword", false);
                keywordBytes = keyword == null ? new int[0]
                        : ProfileUtils.parseIntList(keyword.getTextContent());
                // The keyword is either absent or exactly 8 byte values.
                if ((sendLength != 1 && sendLength != 2)
                        || (keywordBytes.length != 0 && keywordBytes.length != 8)) {
                    throw ProfileUtils.invalidProfileData();
                }
                for (int value : keywordBytes) {
                    if (value > 255) {
                        throw ProfileUtils.invalidProfileData();
                    }
                }
                Element waste = ProfileUtils.findChildElement(item, "waste", true);
                Element reset = ProfileUtils.findChildElement(waste, "reset", true);
                int[] commands = ProfileUtils.parseIntList(ProfileUtils.getElementText(reset));
                // A non-empty, even count of at most 4096 values, so at most 2048 steps.
                if (commands.length == 0 || (commands.length & 1) != 0 || commands.length > 4096) {
                    throw ProfileUtils.invalidProfileData();
                }
                // The reset data is a list of address/value pairs.
                for (int index = 0; index < commands.length; index += 2) {
                    // Each address must fit both the send width and the device's read width.
                    this.device.checkAddress(commands[index], sendLength);
                    this.device.checkAddress(commands[index], this.device.readLength);
                    if (commands[index + 1] > 255) {
                        throw ProfileUtils.invalidProfileData();
                    }
                    steps.add(new int[]{commands[index], commands[index + 1]});
                }
                Element close = ProfileUtils.findChildElement(reset, "close", false);
                hasClose = close != null;
                if (hasClose) {
                    String[] resetChildren = {"query", "var", "write"};
                    // close must have exactly these three children, with text compared after
                    // collapsing whitespace.
                    String[] resetInstructions = {"0x100 $byte", "$byte : $byte 0xFE &", "0x100 $byte"};
                    if (ProfileUtils.getChildElements(close).size() != 3) {
                        throw ProfileUtils.invalidProfileData();
                    }
                    for (int index = 0; index < resetChildren.length; index++) {
                        if (!ProfileUtils.findChildElement(close, resetChildren[index], true)
                                .getTextContent()
                                .trim()
                                .replaceAll("\\s+", " ")
                                .equals(resetInstructions[index])) {
                            throw new IOException("Nieobsługiwane zakończenie resetu");
                        }
                    }
                    // The close step writes address 256, so that address must fit the send width.
                    this.device.checkAddress(256, sendLength);
                }
                // Apart from close, reset may carry data only as its own text.
                for (Element child : ProfileUtils.getChildElements(reset)) {
                    if (!child.getTagName().equals("close")) {
                        throw ProfileUtils.invalidProfileData();
                    }
                }
                Element aliasElement = ProfileUtils.findChildElement(item, "aliases", true);
                for (Element alias : ProfileUtils.getChildElements(aliasElement)) {
                    aliases.add(ProfileUtils.normalizeModelName(alias.getTextContent()));
                }
            } catch (IOException | RuntimeException failure) {
                // The steps and keyword are wiped before the failure is rethrown.
                close();
                throw failure;
            } finally {
                // Wipe the keyword and reset data from the parsed document.
                for (String tag : new String[]{"keyword", "reset"}) {
                    // The list is queried again each pass because removing a node changes it. This
                    // also runs when parsing succeeds.
                    while (item.getElementsByTagName(tag).getLength() > 0) {
                        Node node = item.getElementsByTagName(tag).item(0);
                        node.setTextContent("");
                        node.getParentNode().removeChild(node);
                    }
                }
            }
        } catch (Throwable failure) {
            // Rethrows IOException, runtime errors and any other throwable unchanged.
            throw sneakyThrow(failure);
        }
    }

    public static String hashParams(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        // Sorting by key makes the hash independent of map order. For example, {b=2, a=1} hashes
        // "a:1;b:2;".
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            text.append(entry.getKey()).append(':').append(entry.getValue()).append(';');
        }
        return sha256Hex(text.toString().getBytes(StandardCharsets.US_ASCII));
    }

    public static String sha256Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder result = new StringBuilder();
            for (byte value : digest) {
                // The & 0xFF makes negative bytes print as two hex digits, for example -1 as "ff".
                result.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
            }
            return result.toString();
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    public final void performReset(CounterReader handle, MainActivity host)
            throws IOException {
        // started is set before the first write, so a reset that fails midway cannot be rerun on
        // this plan.
        if (closed || started) {
            throw new IOException("reset_plan_consumed");
        }
        started = true;
        int done = 0;
        for (int[] step : steps) {
            host.showStatusMessage("Resetowanie: " + (++done) + " / " + steps.size());
            ProfileUtils.writeCounterVerified(handle, this.device, sendLength, step[0], step[1], keywordBytes);
            try {
                // Steps are spaced 200 ms apart. An interrupt keeps the flag set and ends the
                // reset.
                Thread.sleep(200L);
            } catch (InterruptedException failure) {
                Thread.currentThread().interrupt();
                throw new IOException("Przerwano reset", failure);
            }
        }
        if (hasClose) {
            host.showStatusMessage("Kończenie resetu…");
            // Clears bit 0 of the current value at 256 and keeps the other bits.
            int lockByte = ProfileUtils.readCounter(handle, device, 256) & 0xFE;
            ProfileUtils.writeCounterVerified(handle, this.device, sendLength, 256, lockByte, keywordBytes);
        }
    }

    /**
     * Simulates the final counter values from printer reads without writing anything, and does not
     * set started.
     */
    public final TreeMap<Integer, Integer> planCounters(CounterReader reader, int target)
            throws IOException {
        if (closed || started) {
            throw new IOException("reset_plan_consumed");
        }
        TreeMap<Integer, Integer> counters = new TreeMap<>();
        for (Integer address : device.usedAddresses) {
            counters.put(address, ProfileUtils.readCounter(reader, device, address));
        }
        long[] originalValues = device.counterValues(counters);
        HashMap<Integer, Integer> assignedValues = new HashMap<>();
        for (int[] step : steps) {
            // For target 80, an address listed twice must get the same value both times.
            if (target == 80 && assignedValues.containsKey(step[0])
                    && assignedValues.get(step[0]) != step[1]) {
                throw new IOException("trial_profile_invalid");
            }
            assignedValues.put(step[0], step[1]);
            counters.put(step[0], step[1]);
        }
        if (hasClose) {
            // A value already planned for 256 takes precedence over a fresh read.
            int current = counters.containsKey(256) ? counters.get(256)
                    : ProfileUtils.readCounter(reader, device, 256);
            counters.put(256, current & 0xFE);
        }
        // Only targets 0 and 80 are accepted.
        if (target != 0 && target != 80) {
            throw ProfileUtils.invalidProfileData();
        }
        long[] finalValues = device.counterValues(counters);
        boolean somethingIncreased = false;
        boolean confirmedObservedSolution = false;
        for (int index = 0; index < finalValues.length; index++) {
            CounterSpec counter = device.counters.get(index);
            // For target 0, each counter must end at its minimum. For target 80, each must end
            // within 0.5 points of 80%.
            if (target == 0 ? finalValues[index] != counter.min
                    : Math.abs(counter.percent(finalValues[index]) - 80.0) > 0.5) {
                throw new IOException("Profil nie ustawia wszystkich liczników na " + target + "%");
            }
            if (target == 80) {
                somethingIncreased |= originalValues[index] > finalValues[index];
                // For target 80, at least one counter must have been above 95% beforehand.
                confirmedObservedSolution |= counter.percent(originalValues[index]) > 95.0;
            }
        }
        if (target == 80 && !somethingIncreased) {
            throw new IOException("trial_already_at_target");
        }
        if (target == 80 && !confirmedObservedSolution) {
            throw new IOException("trial_threshold_not_met");
        }
        return counters;
    }

    @Override
    public final void close() {
        // Can run more than once; it fills buffers with zeros and empties the lists.
        closed = true;
        Arrays.fill(keywordBytes, 0);
        for (int[] step : steps) {
            Arrays.fill(step, 0);
        }
        steps.clear();
        aliases.clear();
    }

    // Bits of the address not used by any counter; bit 0 of address 256 is added when a close step exists.
    public final int maskFor(int targetAddress, boolean preserveLockBit) {
        // Without preserveLockBit, all eight bits are returned.
        if (!preserveLockBit) {
            return 0xFF;
        }
        HashMap<Integer, Integer> allowed = new HashMap<>();
        for (CounterSpec counter : device.counters) {
            for (CounterEntry entry : counter.entries) {
                // A missing filter means all four bytes belong to the counter. Byte index i takes
                // bits 8i to 8i+7, so mask 0x0000FF00 over addresses {10, 11} marks nothing at 10
                // and 0xFF at 11.
                long mask = entry.filter == null ? 0xFFFFFFFFL : entry.filter[0];
                for (int index = 0; index < entry.addresses.length; index++) {
                    allowed.merge(entry.addresses[index],
                            (int) ((mask >>> (8 * index)) & 0xFF),
                            (left, right) -> left | right);
                }
            }
        }
        // For example, if counters use 0x0F at this address, the result is 0xF0.
        int result = 0xFF & ~allowed.getOrDefault(targetAddress, 0);
        return hasClose && targetAddress == 256 ? result | 0x01 : result;
    }

    // Rethrows any throwable without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
