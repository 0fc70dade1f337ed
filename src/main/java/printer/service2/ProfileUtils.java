package printer.service2;

import android.os.Build;

import app.collections.Pair;
import app.printer.reset.CounterReader;
import app.printer.reset.PrintJob;
import app.printer.reset.PrinterResetController;
import app.reset.MainActionTask;
import ui.UiContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import pro.wicreset.android.MainActivity;

public abstract class ProfileUtils {
    public static final String[] counterOids = new String[]{
            "1.3.6.1.2.1.25.3.2.1.3.1",
            "1.3.6.1.2.1.1.1.0",
            "1.3.6.1.2.1.43.5.1.1.16.1",
            "1.3.6.1.4.1.1248.1.2.2.1.1.1.4.1",
            "1.3.6.1.4.1.1248.1.2.2.44.1.1.2.1.115.116.1.0.1"
    };

    public static IOException invalidProfileData() {
        return new IOException("Nieobsługiwane lub nieprawidłowe dane profilu");
    }
    public static String normalizeModelName(String model) {
        model = model.trim();
        model = model.replaceFirst("(?i)^EPSON\\s+", "");
        model = model.replaceFirst("(?i)^STYLUS\\s+", "");
        model = model.replaceFirst("(?i)\\s+SERIES$", "");
        return normalizeKey(model);
    }

    public static Element parseXmlDocument(String value) throws IOException {
        if(value.length() > 4_000_000
                || value.toUpperCase(Locale.ROOT).contains("<!DOCTYPE")
                || value.toUpperCase(Locale.ROOT).contains("<!ENTITY")
                || value.indexOf('\u0000') >= 0)
            throw invalidProfileData();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setExpandEntityReferences(false);
            DocumentBuilder parser = factory.newDocumentBuilder();
            parser.setEntityResolver(new NoExternalEntityResolver());
            return parser.parse(new InputSource(new StringReader(value))).getDocumentElement();
        } catch(Exception e) {
            throw new IOException("Nieprawidłowy XML profilu", e);
        }
    }

    public static Element findChildElement(Element parent, String name, boolean required) throws IOException {
        Element result = null;
        for(Element child : getChildElements(parent)) {
            if(child.getTagName().equals(name)) {
                if(result != null) throw invalidProfileData();
                result = child;
            }
        }
        if(required && result == null) throw invalidProfileData();
        return result;
    }

    public static ArrayList<Element> getChildElements(Element parent) {
        ArrayList<Element> list = new ArrayList<>();
        for(Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
            if(child instanceof Element) list.add((Element)child);
        return list;
    }

    public static long[] parseNumberList(String value) throws IOException {
        if(value.trim().isEmpty()) return new long[0];
        String[] tokens = value.trim().split("\\s+");
        long[] numbers = new long[tokens.length];
        for(int i = 0; i < tokens.length; i++) {
            try {
                if(!tokens[i].matches("[+-]?(?:0[xX][0-9a-fA-F]+|[0-9]+)")) throw invalidProfileData();
                numbers[i] = tokens[i].matches("[+-]?0[xX].*") ? Long.decode(tokens[i]) : Long.parseLong(tokens[i]);
            } catch(NumberFormatException e) {
                throw invalidProfileData();
            }
        }
        return numbers;
    }

    public static int[] parseIntList(String value) throws IOException {
        long[] parsed = parseNumberList(value);
        int[] result = new int[parsed.length];
        for(int i = 0; i < parsed.length; i++) {
            if(parsed[i] < 0 || parsed[i] > 65_535L) throw invalidProfileData();
            result[i] = (int)parsed[i];
        }
        return result;
    }

    public static long getLongChild(Element parent, String name, long defaultValue) throws IOException {
        Element child = findChildElement(parent, name, false);
        if(child == null) return defaultValue;
        long[] value = parseNumberList(child.getTextContent());
        if(value.length != 1) throw invalidProfileData();
        return value[0];
    }

    public static String getElementText(Element element) {
        StringBuilder builder = new StringBuilder();
        for(Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
            if(child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
                builder.append(child.getNodeValue()).append(' ');
        return builder.toString().trim();
    }

    public static String buildRequestOid(PrinterProfile profile, int addrLen, int addr, Integer value, int[] command) throws IOException {
        profile.checkAddress(addr, addrLen);
        ArrayList<Integer> data = new ArrayList<>();
        for(int part : profile.factory) data.add(part);
        for(int part : (value != null ? new int[]{66, 189, 33} : new int[]{65, 190, 160})) data.add(part);
        for(int shift = 0; shift < addrLen; shift++) data.add(addr >>> (shift * 8) & 255);
        if(value != null) {
            if(value < 0 || value > 255) throw invalidProfileData();
            data.add(value);
            for(int arg : command) {
                if(arg < 0 || arg > 255) throw invalidProfileData();
                data.add(arg);
            }
        }
        StringBuilder oid = new StringBuilder("1.3.6.1.4.1.1248.1.2.2.44.1.1.2.1.124.124.");
        oid.append(data.size() & 255).append('.').append(data.size() >> 8);
        for(int part : data) oid.append('.').append(part);
        return oid.toString();
    }

    public static String readSerialNumber(DataFetcher manager, PrinterProfile profile) throws IOException {
        if(profile.serial.length == 0) {
            try {
                String serial = new String(manager.fetch("1.3.6.1.2.1.43.5.1.1.17.1", true), StandardCharsets.US_ASCII)
                        .replace("\u0000", "").trim().toUpperCase(Locale.ROOT);
                return isValidSerial(serial) ? serial : "";
            } catch(IOException e) {
                return "";
            }
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for(int addr : profile.serial) buffer.write(readCounter(manager, profile, addr));
        String serial = new String(buffer.toByteArray(), StandardCharsets.US_ASCII).replaceAll("\\x00+$", "").trim();
        if(!isValidSerial(serial)) throw new IOException("printer_serial_invalid");
        return serial.toUpperCase(Locale.ROOT);
    }

    public static boolean isValidSerial(String serial) {
        return serial.matches("[A-Za-z0-9][A-Za-z0-9._-]{2,63}")
                && !Arrays.asList("UNKNOWN", "NONE", "NULL", "00000000").contains(serial.toUpperCase(Locale.ROOT))
                && !serial.matches("(?i)(?:[0-9A-F]{2}[:-]){5}[0-9A-F]{2}");
    }

    public static int readCounter(DataFetcher manager, PrinterProfile profile, int addr) {
        try {
            profile.checkAddress(addr, profile.readLength);
            byte[] response = manager.fetch(buildRequestOid(profile, profile.readLength, addr, null, new int[0]), true);
            Pattern pattern = StatusParser.eePattern;
            if(profile.readLength < 1 || profile.readLength > 2 || addr < 0 || addr >= (1 << (profile.readLength * 8))) throw new ErrorCodeException(1);
            if(response == null || response.length > 512) throw new ErrorCodeException(2);
            String text = StatusParser.decodeResponse(response);
            Matcher busy = StatusParser.busyPattern.matcher(text);
            if(busy.matches()) throw new ErrorCodeException(busy.group(1).equals("NA") ? 5 : 6);
            Matcher pstatus = StatusParser.eePattern.matcher(text);
            if(!pstatus.matches()) throw new ErrorCodeException(2);
            text = pstatus.group(1);
            if(text.length() != 2 && text.length() != (profile.readLength + 1) * 2) throw new ErrorCodeException(3);
            if(text.length() > 2 && Integer.parseInt(text.substring(0, text.length() - 2), 16) != addr) throw new ErrorCodeException(4);
            return Integer.parseInt(text.substring(text.length() - 2), 16);
        } catch(Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static ValueSnapshot readPrinterCounters(DataFetcher manager, PrintJob name, UiContext context) throws IOException {
        if(!((PrinterProfile)name.profile).readable) throw new IOException("Profil tego modelu nie ma definicji odczytu liczników.");
        String message = "Odczytywanie: " + (String)name.name;
        MainActivity ui = (MainActivity)context;
        ui.showStatusMessage(message);
        String serial = readSerialNumber(manager, (PrinterProfile)name.profile);
        LinkedHashMap<Integer, Integer> values = new LinkedHashMap<>();
        for(Integer addr : (LinkedHashSet<Integer>)((PrinterProfile)name.profile).usedAddresses)
            values.put(addr, readCounter(manager, (PrinterProfile)name.profile, addr));
        if(!serial.equals(readSerialNumber(manager, (PrinterProfile)name.profile))) throw new IOException("printer_serial_changed");
        ValueSnapshot snapshot = new ValueSnapshot(name, serial, values);
        if(!ui.destroyed) {
            ui.selectedPrinter = snapshot;
            ui.printerCache = new PrinterResetController(snapshot);
            ui.runOnUiThread(new MainActionTask(ui, 16));
        }
        try {
            ui.sessionState.detectedModel = (String)snapshot.owner.modelName;
            ui.pendingTasks.a(snapshot, String.valueOf(29),
                    Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "unknown");
            ui.pollServices();
        } catch(Exception e) {}
        return snapshot;
    }

    public static long[] readAllCounters(DataFetcher manager, ServiceProfile profile) {
        LinkedHashMap values = new LinkedHashMap();
        for(int addr : (Set<Integer>)profile.registerSet) values.put(addr, readCounter(manager, profile.profile, addr));
        long[] inkCounts = new long[profile.history.size()];
        for(int i = 0; i < inkCounts.length; i++)
            for(int addr : ((HistoryEntry)profile.history.get(i)).registers) inkCounts[i] = inkCounts[i] << 8 | ((Integer)values.get(addr)).intValue();
        return inkCounts;
    }

    public static List readCounterList(CounterReader manager, Pair layout, PrinterProfile profile) {
        HashMap cache = new HashMap();
        try {
            for(int addr : (LinkedHashSet<Integer>)layout.second) cache.put(addr, readCounter(manager, profile, addr));
            ArrayList result = new ArrayList();
            for(ServiceCounter counter : (ArrayList<ServiceCounter>)layout.first)
                result.add(new CounterInfo(counter, counter.formatValue(cache)));
            return Collections.unmodifiableList(result);
        } finally {
            cache.clear();
        }
    }

    public static void writeCounterVerified(DataFetcher manager, PrinterProfile profile, int addrLen, int addr, int value, int[] command) throws IOException {
        byte[] response;
        String req = buildRequestOid(profile, addrLen, addr, value, command);
        try { response = manager.fetch(req, false); }
        catch(IOException e) {
            for(Throwable error = e; error != null; error = error.getCause())
                if(error instanceof SnmpRejectedException) throw new IOException("service_write_unconfirmed", e);
            if(readCounter(manager, profile, addr) != value) throw new IOException("service_write_unconfirmed", e);
            return;
        }
        Pattern status = StatusParser.eePattern;
        int kind = 5;
        if(response != null && response.length <= 512) {
            String text = StatusParser.decodeResponse(response);
            String data = text.startsWith("@BDC PS\r\n42:") || text.startsWith("@BDC PS\r\nEE:") ? text.substring(12) : text.startsWith("||:42:") ? text.substring(6) : text;
            data = data.replaceFirst("[;\\r\\n\\x00\\x0c]+\\z", "");
            if(data.equals("OK")) kind = 1;
            else if(data.equals("NA")) kind = 3;
            else if(data.equals("BUSY")) kind = 4;
            else {
                Matcher pstatus = StatusParser.statusPattern.matcher(text);
                if(pstatus.matches()) kind = pstatus.group(1).equals("NA") ? 3 : pstatus.group(1).equals("BUSY") ? 4 : 2;
            }
        }
        if(kind == 3 || kind == 4) throw new IOException("service_write_unconfirmed");
        if(readCounter(manager, profile, addr) != value) throw new IOException("service_write_unconfirmed");
    }

    public static StatusReply parseStatusPacket(byte[] response, PrinterStatus hint) throws IOException {
        if(response.length > 1 && (response[0] == 0 || response[0] == 1) && response[1] == 64)
            response = Arrays.copyOfRange(response, 1, response.length);
        ServiceProfile.require(response.length <= 16_384);
        HashMap map = new HashMap();
        String text = new String(response, StandardCharsets.ISO_8859_1);
        if(text.startsWith("@BDC ST\r\n")) {
            for(String line : text.substring(9).split(";")) {
                int pos = line.indexOf(':');
                if(pos < 1) continue;
                String key = line.substring(0, pos).trim();
                String value = line.substring(pos + 1).trim();
                if(!key.equals(hint.stateName) && !key.equals(hint.errorName) && !key.equals(hint.levelName)) continue;
                if(key.equals(hint.levelName) && !value.matches("(?:[0-9A-Fa-f]{2})+")) continue;
                ServiceProfile.require(!map.containsKey(key) && value.matches("(?:[0-9A-Fa-f]{2})+"));
                byte[] data = new byte[value.length() / 2];
                for(int i = 0; i < data.length; i++) data[i] = (byte)Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
                map.put(key, data);
            }
        } else if(text.startsWith("@BDC ST2\r\n")) {
            ServiceProfile.require(response.length >= 12 && (response[10] & 255 | (response[11] & 255) << 8) == response.length - 12);
            for(int position = 12; position < response.length;) {
                ServiceProfile.require(response.length - position >= 2);
                int code = response[position++] & 255;
                int length = response[position++] & 255;
                ServiceProfile.require(length <= response.length - position);
                String key = code == hint.stateCode ? hint.stateName : code == hint.errorCode ? hint.errorName : code == hint.levelCode ? hint.levelName : null;
                if(key != null && length > 0) {
                    ServiceProfile.require(!map.containsKey(key));
                    map.put(key, Arrays.copyOfRange(response, position, position + length));
                }
                position += length;
            }
        } else throw new IOException("service_status_unknown");
        byte[] raw = (byte[])map.get(hint.stateName);
        byte[] errorValue = (byte[])map.get(hint.errorName);
        ServiceProfile.require(raw != null && raw.length > 0);
        StatusReply result = new StatusReply(raw[0] & 255,
                errorValue == null ? -1 : errorValue[0] & 255,
                (String)hint.stateNames.getOrDefault(raw[0] & 255, "U"));
        byte[] history = (byte[])map.get(hint.levelName);
        boolean st2 = text.startsWith("@BDC ST2\r\n");
        ArrayList levels = new ArrayList();
        List resultLevels = levels;
        if(history != null && history.length != 0) {
            int stride = st2 ? history[0] & 255 : 1;
            if((!st2 || stride >= 3 && stride <= 16 && (history.length - 1) % stride == 0) && history.length > (st2 ? 1 : 0) && (history.length - (st2 ? 1 : 0)) / stride <= 32) {
                for(int i = st2 ? 1 : 0, channel = 1; i < history.length; i += stride, channel++) {
                    int id = st2 ? history[i + 1] & 255 : channel - 1;
                    int value = history[i + (st2 ? 2 : 0)] & 255;
                    String name = (String)(st2 ? hint.newColorNames : hint.oldColorNames).getOrDefault(id, "");
                    levels.add(new IndexedValue(channel, value, name));
                }
                resultLevels = Collections.unmodifiableList(levels);
            }
        }
        result.inkLevels = resultLevels;
        return result;
    }

    public static byte[] readLimitedResponse(InputStream input, int max) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while(true) {
            int count = input.read(buffer);
            if(count == -1) break;
            if(output.size() + count > max) throw new IOException("Zbyt duża odpowiedź");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    public static String normalizeKey(String value) {
        value = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFKC);
        value = value.toUpperCase(Locale.ROOT);
        return value.replaceAll("[^A-Z0-9+]", "");
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
