// Stands in for a network printer: an SNMPv1 agent on UDP <address>:161 answering GetRequest with
// its identity, its status packet and its EEPROM commands, plus a raw TCP <address>:9100 print
// port that keeps every byte it receives. The device itself is described by stubs/data/printer.json
// and by its model's entry in the catalogue (factory bytes, keyword, serial addresses, status codes).
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

public final class PrinterAgent {
    public static final String DEFAULT_ADDRESS = "127.0.0.2";
    public static final String OID_MODEL = "1.3.6.1.2.1.25.3.2.1.3.1";
    public static final String OID_SYSTEM = "1.3.6.1.2.1.1.1.0";
    public static final String OID_NAME = "1.3.6.1.2.1.43.5.1.1.16.1";
    public static final String OID_SERIAL = "1.3.6.1.2.1.43.5.1.1.17.1";
    public static final String OID_STATUS = "1.3.6.1.4.1.1248.1.2.2.1.1.1.4.1";
    public static final String OID_STATUS_ALT = "1.3.6.1.4.1.1248.1.2.2.44.1.1.2.1.115.116.1.0.1";
    private static final String OID_EEPROM = "1.3.6.1.4.1.1248.1.2.2.44.1.1.2.1.124.124.";
    private static final String KEEPER = "stubs.PrinterAgent";

    private static Thread keeper;
    private static String address;
    private static final Object lock = new Object();
    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private static final Map<Integer, Integer> eeprom = new TreeMap<>();
    private static volatile boolean busy;

    // The device, loaded from printer.json and the catalogue.
    private static String model;
    private static String firmware;
    private static String serial;
    private static String community;
    private static int errorValue;
    private static int[][] inks;
    private static int[] factory;
    private static int[] keyword;
    private static int stateGroup;
    private static int errorGroup;
    private static int levelGroup;
    private static int idleState;
    private static int busyState;

    private PrinterAgent() {
    }

    /** Starts the agent on 127.0.0.2 once; later calls do nothing while it runs. */
    public static void start() {
        start(DEFAULT_ADDRESS);
    }

    public static synchronized void start(String bindAddress) {
        if (keeper != null && keeper.isAlive()) return;
        Keeper.takeOver(KEEPER);
        try {
            load();
            InetAddress host = InetAddress.getByName(bindAddress);
            DatagramSocket udp = new DatagramSocket(null);
            udp.setReuseAddress(true);
            udp.bind(new InetSocketAddress(host, 161));
            ServerSocket tcp = new ServerSocket();
            tcp.setReuseAddress(true);
            tcp.bind(new InetSocketAddress(host, 9100));
            daemon("stubs.PrinterAgent.snmp", () -> serveSnmp(udp));
            daemon("stubs.PrinterAgent.print", () -> servePrintPort(tcp));
            address = bindAddress;
            keeper = Keeper.keep(KEEPER, () -> {
                udp.close();
                try {
                    tcp.close();
                } catch (IOException ignored) {
                    // Closing anyway.
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException("printer stand-in could not start on " + bindAddress, e);
        }
    }

    public static synchronized void stop() {
        if (keeper != null) {
            Keeper.stop(keeper);
        }
        keeper = null;
    }

    /** The address the agent listens on (the printer's host for the app). */
    public static String address() {
        return address == null ? DEFAULT_ADDRESS : address;
    }

    /** Back to the state in printer.json: EEPROM bytes, idle, nothing received. */
    public static void reset() {
        try {
            load();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        busy = false;
        clearReceived();
    }

    public static void setBusy(boolean value) {
        busy = value;
    }

    public static boolean isBusy() {
        return busy;
    }

    /** Makes the printer report another model name (reset() restores it). */
    public static void setModel(String value) {
        model = value;
    }

    public static String model() {
        return model;
    }

    public static String firmware() {
        return firmware;
    }

    public static String serial() {
        return serial;
    }

    /** One EEPROM byte; unset addresses read as 0. */
    public static int eeprom(int addr) {
        synchronized (lock) {
            return eeprom.getOrDefault(addr, 0);
        }
    }

    public static void setEeprom(int addr, int value) {
        synchronized (lock) {
            eeprom.put(addr, value & 0xFF);
        }
    }

    /** A copy of the EEPROM map, address to byte. */
    public static Map<Integer, Integer> eepromSnapshot() {
        synchronized (lock) {
            return new TreeMap<>(eeprom);
        }
    }

    /** Every byte received on port 9100 since start or the last clear, connections concatenated. */
    public static byte[] received() {
        synchronized (lock) {
            return received.toByteArray();
        }
    }

    public static void clearReceived() {
        synchronized (lock) {
            received.reset();
        }
    }

    /** Waits until at least minBytes were received on port 9100, or the timeout; returns them. */
    public static byte[] awaitReceived(int minBytes, long timeoutMillis) throws InterruptedException {
        // Counted in short waits rather than by clock, since a test may run under a fake clock.
        synchronized (lock) {
            for (long waited = 0; received.size() < minBytes && waited < timeoutMillis; waited += 10) {
                lock.wait(10);
            }
            return received.toByteArray();
        }
    }

    // ---- device data ----

    private static void load() throws Exception {
        JSONObject device = new JSONObject(new String(Catalogue.resource("printer.json"), StandardCharsets.UTF_8));
        Catalogue.Model entry = Catalogue.find(device.getString("model"));
        if (entry == null) throw new IllegalStateException("printer.json names no catalogue model");
        model = device.getString("model");
        firmware = device.getString("firmware");
        serial = device.getString("serial");
        community = device.optString("community", "public");
        errorValue = device.optInt("error", 0);
        JSONArray inkList = device.getJSONArray("inks");
        inks = new int[inkList.length()][];
        for (int i = 0; i < inks.length; i++) {
            JSONObject ink = inkList.getJSONObject(i);
            inks[i] = new int[]{ink.optInt("slot", i), ink.getInt("code"), ink.getInt("level")};
        }
        factory = entry.factory();
        keyword = entry.keyword;
        Element status = entry.item("status");
        Element groups = Catalogue.child(status, "groups");
        stateGroup = code(Catalogue.child(groups, "state"));
        errorGroup = code(Catalogue.child(groups, "error"));
        levelGroup = code(Catalogue.child(groups, "level"));
        idleState = -1;
        busyState = -1;
        for (Element state : Catalogue.children(Catalogue.child(status, "states"))) {
            String type = Catalogue.child(state, "type").getTextContent().trim();
            if (type.equals("I") && idleState < 0) idleState = code(state);
            if (type.equals("B") && busyState < 0) busyState = code(state);
        }
        synchronized (lock) {
            eeprom.clear();
            JSONObject bytes = device.getJSONObject("eeprom");
            for (Iterator<String> keys = bytes.keys(); keys.hasNext(); ) {
                String key = keys.next();
                eeprom.put(Integer.decode(key), Integer.decode(bytes.getString(key)) & 0xFF);
            }
            // The serial number, in ASCII, at the model's serial addresses.
            long[] serialAddresses = Catalogue.numbers(entry.item("serial").getTextContent());
            byte[] text = serial.getBytes(StandardCharsets.US_ASCII);
            for (int i = 0; i < serialAddresses.length; i++) {
                eeprom.put((int) serialAddresses[i], i < text.length ? text[i] & 0xFF : 0);
            }
        }
    }

    private static int code(Element element) {
        return (int) Catalogue.numbers(Catalogue.child(element, "code").getTextContent())[0];
    }

    // ---- port 9100 ----

    private static void servePrintPort(ServerSocket tcp) {
        while (!tcp.isClosed()) {
            try {
                Socket client = tcp.accept();
                daemon("stubs.PrinterAgent.job", () -> readJob(client));
            } catch (IOException e) {
                // Closed, or one failed accept.
            }
        }
    }

    private static void readJob(Socket client) {
        try (Socket socket = client; InputStream input = socket.getInputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                synchronized (lock) {
                    received.write(buffer, 0, read);
                    lock.notifyAll();
                }
            }
        } catch (IOException ignored) {
            // The sender went away.
        }
    }

    // ---- SNMP ----

    private static void serveSnmp(DatagramSocket udp) {
        byte[] buffer = new byte[65535];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                byte[] reply = answer(Arrays.copyOf(packet.getData(), packet.getLength()));
                if (reply != null) {
                    udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                // Closed, or one bad datagram.
            }
        }
    }

    /** The GetResponse for one message, or null when the message gets no answer. */
    static byte[] answer(byte[] message) {
        try {
            Der.Reader sequence = new Der.Reader(message).enter(0x30);
            if (sequence.readLong() != 0) return null; // SNMPv1 only
            byte[] requestCommunity = sequence.read(0x04);
            if (!Arrays.equals(requestCommunity, community.getBytes(StandardCharsets.US_ASCII))) return null;
            // Only GetRequest (0xA0) gets a reply. GetNextRequest and SetRequest are dropped
            // silently, while an SNMPv1 agent answers both with a GetResponse, carrying an error
            // status if it cannot serve them.
            if (sequence.peekTag() != 0xA0) return null;
            Der.Reader pdu = sequence.enter(0xA0);
            byte[] requestId = pdu.read(0x02);
            pdu.readLong();
            pdu.readLong();
            Der.Reader bindings = pdu.enter(0x30);
            ByteArrayOutputStream answers = new ByteArrayOutputStream();
            ByteArrayOutputStream echoed = new ByteArrayOutputStream();
            int errorStatus = 0;
            int errorIndex = 0;
            for (int index = 1; !bindings.atEnd(); index++) {
                Der.Reader binding = bindings.enter(0x30);
                byte[] oid = binding.read(0x06);
                byte[] value = get(Der.oidString(oid));
                byte[] oidTlv = Der.tlv(0x06, oid);
                echoed.writeBytes(Der.tlv(0x30, oidTlv, Der.tlv(0x05)));
                if (value == null && errorStatus == 0) {
                    errorStatus = 2; // noSuchName
                    errorIndex = index;
                }
                if (value != null) answers.writeBytes(Der.tlv(0x30, oidTlv, Der.tlv(0x04, value)));
            }
            // On an error SNMPv1 returns the request's bindings unchanged.
            byte[] list = errorStatus == 0 ? answers.toByteArray() : echoed.toByteArray();
            return Der.tlv(0x30,
                    Der.tlv(0x02, new byte[]{0}),
                    Der.tlv(0x04, requestCommunity),
                    Der.tlv(0xA2,
                            Der.tlv(0x02, requestId),
                            Der.tlv(0x02, new byte[]{(byte) errorStatus}),
                            Der.tlv(0x02, new byte[]{(byte) errorIndex}),
                            Der.tlv(0x30, list)));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The value of one OID, or null when the printer has no such object. */
    static byte[] get(String oid) {
        switch (oid) {
            case OID_MODEL:
            case OID_NAME:
                return ascii(model);
            case OID_SYSTEM:
                return ascii(firmware);
            case OID_SERIAL:
                return ascii(serial);
            case OID_STATUS:
            case OID_STATUS_ALT:
                return statusPacket();
            default:
                return oid.startsWith(OID_EEPROM) ? eepromCommand(oid.substring(OID_EEPROM.length())) : null;
        }
    }

    /** "@BDC ST2\r\n", a little-endian length, then fields of code, length, data. */
    static byte[] statusPacket() {
        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        fields.writeBytes(new byte[]{(byte) stateGroup, 1, (byte) (busy ? busyState : idleState)});
        fields.writeBytes(new byte[]{(byte) errorGroup, 1, (byte) errorValue});
        fields.write(levelGroup);
        fields.write(1 + 3 * inks.length);
        fields.write(3); // bytes per ink entry: slot, colour code, level
        for (int[] ink : inks) {
            fields.write(ink[0]);
            fields.write(ink[1]);
            fields.write(ink[2]);
        }
        byte[] body = fields.toByteArray();
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.writeBytes(ascii("@BDC ST2\r\n"));
        packet.write(body.length & 0xFF);
        packet.write(body.length >> 8);
        packet.writeBytes(body);
        return packet.toByteArray();
    }

    /**
     * The EEPROM command carried in the OID tail: length (low, high), then factory (2), then
     * 65.190.160 + address (read) or 66.189.33 + address + value + keyword (write).
     */
    static byte[] eepromCommand(String tail) {
        String[] parts = tail.split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Integer.parseInt(parts[i]);
            if (numbers[i] > 255) return null;
        }
        if (numbers.length < 2) return null;
        int[] data = Arrays.copyOfRange(numbers, 2, numbers.length);
        if (numbers[0] + 256 * numbers[1] != data.length || data.length < 6) return null;
        boolean factoryMatches = data[0] == factory[0] && data[1] == factory[1];
        if (data[2] == 65 && data[3] == 190 && data[4] == 160) {
            int width = data.length - 5;
            if (width != 1 && width != 2) return null;
            if (!factoryMatches) return ascii("@BDC PS\r\nEE:NA;");
            int addr = littleEndian(data, 5, width);
            return ascii(String.format(Locale.ROOT, "@BDC PS\r\nEE:%0" + (width * 2) + "X%02X;", addr, eeprom(addr)));
        }
        if (data[2] == 66 && data[3] == 189 && data[4] == 33) {
            int rest = data.length - 5; // address, value, keyword
            int keywordLength = rest >= 10 ? 8 : 0;
            int width = rest - 1 - keywordLength;
            if (width != 1 && width != 2) return null;
            int[] given = Arrays.copyOfRange(data, 5 + width + 1, data.length);
            if (!factoryMatches || !Arrays.equals(given, keyword)) return ascii("@BDC PS\r\n42:NA;");
            setEeprom(littleEndian(data, 5, width), data[5 + width]);
            return ascii("@BDC PS\r\n42:OK;");
        }
        return null;
    }

    private static int littleEndian(int[] data, int offset, int width) {
        int value = 0;
        for (int i = 0; i < width; i++) value |= data[offset + i] << (8 * i);
        return value;
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void daemon(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }
}
