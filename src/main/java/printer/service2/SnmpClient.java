/*
 * Sends SNMP GET requests over UDP port 161 to a printer and returns the string value of the
 * single requested object. The constructor opens a datagram socket, binds it to the Android
 * Network held by the given CounterReader and connects it; when a step fails, it closes the socket
 * and throws a WifiException tagged with that step. query builds each request with
 * buildGetRequest, which nests TLVs from encodeTlv, concatBytes and encodeOid, and checks each
 * reply with parseResponse. The community that last got an answer is remembered for the next
 * query, and query is synchronized because that field and the socket are shared.
 */
package printer.service2;

import android.net.Network;


import app.printer.reset.CounterReader;
import app.reset.PayloadReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

public final class SnmpClient implements AutoCloseable {
    public final DatagramSocket socket;
    public final SecureRandom random = new SecureRandom();
    public String community = "public";

    public SnmpClient(InetAddress printerAddress, CounterReader network)
            throws WifiException {
        try {
            socket = new DatagramSocket();
        } catch (IOException | RuntimeException error) {
            throw new WifiException("WIFI_SOCKET", error);
        }
        try {
            ((Network) network.network).bindSocket(socket);
        } catch (IOException | RuntimeException error) {
            socket.close();
            throw new WifiException("WIFI_BIND", error);
        }
        try {
            // DatagramSocket.connect(InetAddress, int) declares no checked exception, so only
            // RuntimeException is caught here.
            socket.connect(printerAddress, 161);
        } catch (RuntimeException error) {
            socket.close();
            throw new WifiException("WIFI_CONNECT", error);
        }
    }

    public synchronized byte[] query(String oid, boolean allowRetry) throws IOException {
        IOException lastError = new IOException("Brak odpowiedzi SNMP z drukarki.");
        int attempts = allowRetry ? 2 : 1;
        for (int attempt = 0; attempt < attempts; attempt++) {
            // The retry uses an alternate community: "public" when the remembered one is empty,
            // otherwise the empty string.
            String requestCommunity = attempt == 0 ? community
                    : community.isEmpty() ? "public" : "";
            // The id runs from 1 to 0x3FFFFFFF, so it is always positive and never 0.
            int requestId = random.nextInt(0x3FFFFFFF) + 1;
            byte[] request = buildGetRequest(requestId, requestCommunity, oid);
            int timeoutMs = allowRetry ? 1800 : 3500;
            // A send failure is not caught by the try below and leaves query at once, skipping any
            // retry.
            socket.send(new DatagramPacket(request, request.length));
            long deadline = System.nanoTime() + ((long) timeoutMs) * 1_000_000L;
            try {
                while (System.nanoTime() < deadline) {
                    long remainingNs = deadline - System.nanoTime();
                    if (remainingNs <= 0) break;
                    // The socket timeout is the remaining time rounded up to whole milliseconds
                    // and at least 1, because a timeout of 0 would mean waiting forever.
                    socket.setSoTimeout((int) Math.max(1L,
                            (remainingNs + 999_999L) / 1_000_000L));
                    // The buffer is one byte larger than parseResponse accepts, so a datagram
                    // truncated to 16385 bytes is rejected rather than parsed.
                    byte[] buffer = new byte[16385];
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    byte[] raw = Arrays.copyOf(buffer, packet.getLength());
                    try {
                        byte[] value = parseResponse(raw, requestId, requestCommunity, oid);
                        // Only a fully matching reply fixes the community, so a successful retry
                        // changes what later queries send first.
                        community = requestCommunity;
                        return value;
                    } catch (SnmpRejectedException error) {
                        lastError = error;
                        // A rejection ends waiting for this attempt, and the loop moves on to the
                        // retry if one is allowed.
                        break;
                    } catch (IOException ignored) {
                        // Ignore malformed, spoofed or stale UDP packets while the
                        // same request can still receive a valid response.
                    }
                }
            } catch (IOException error) {
                // A receive timeout or a port-unreachable error ends this attempt and is kept for
                // the final message.
                lastError = error;
            }
        }
        String message;
        // The final exception wraps the last error, with a fixed Polish text for a timeout and for
        // an unreachable port.
        if (lastError instanceof SocketTimeoutException) {
            message = "Przekroczono czas odpowiedzi SNMP (UDP 161).";
        } else if (lastError instanceof PortUnreachableException) {
            message = "Port SNMP (UDP 161) jest nieosiągalny.";
        } else {
            message = lastError.getMessage();
        }
        throw new IOException("Brak poprawnej odpowiedzi drukarki przez Wi-Fi. " + message,
                lastError);
    }

    public static byte[] buildGetRequest(int requestId, String community, String oid) {
        // Builds version 0 (SNMPv1), the community and a GetRequest PDU (0xA0) carrying the id,
        // zero error status and index, and one varbind that pairs the OID with NULL.
        return encodeTlv(0x30, concatBytes(
                encodeTlv(0x02, BigInteger.valueOf(0).toByteArray()),
                encodeTlv(0x04, community.getBytes(StandardCharsets.US_ASCII)),
                encodeTlv(0xA0, concatBytes(
                        encodeTlv(0x02, BigInteger.valueOf(requestId).toByteArray()),
                        encodeTlv(0x02, BigInteger.valueOf(0).toByteArray()),
                        encodeTlv(0x02, BigInteger.valueOf(0).toByteArray()),
                        encodeTlv(0x30, encodeTlv(0x30, concatBytes(
                                encodeTlv(0x06, encodeOid(oid)),
                                encodeTlv(0x05, new byte[0]))))))));
    }

    public static byte[] parseResponse(byte[] packet, int requestId,
            String community, String oid) throws IOException {
        if (packet == null || packet.length > 16384) {
            throw new ErrorCodeException(2);
        }
        PayloadReader message = new PayloadReader(packet);
        PayloadReader sequence = new PayloadReader(message.readBytes(0x30));
        message.assertConsumed();
        if (sequence.readInt() != 0) throw new ErrorCodeException(2);
        if (!Arrays.equals(sequence.readBytes(0x04), community.getBytes(
                StandardCharsets.US_ASCII))) {
            throw new ErrorCodeException(2);
        }
        // 0xA2 is the GetResponse PDU tag; the reply must echo the request id and carry exactly
        // one varbind for the same OID.
        PayloadReader group = new PayloadReader(sequence.readBytes(0xA2));
        sequence.assertConsumed();
        if (group.readInt() != requestId) throw new ErrorCodeException(2);
        int errorStatus = group.readInt();
        int errorIndex = group.readInt();
        PayloadReader varBinds = new PayloadReader(group.readBytes(0x30));
        group.assertConsumed();
        PayloadReader varBind = new PayloadReader(varBinds.readBytes(0x30));
        varBinds.assertConsumed();
        if (!Arrays.equals(varBind.readBytes(0x06), encodeOid(oid))) {
            throw new ErrorCodeException(2);
        }
        // Only a non-zero errorStatus becomes SnmpRejectedException. Every other mismatch throws
        // ErrorCodeException, and query keeps waiting on those.
        if (errorStatus < 0 || errorIndex < 0
                || (errorStatus == 0 && errorIndex != 0)) {
            throw new ErrorCodeException(2);
        }
        if (errorStatus != 0) {
            throw new SnmpRejectedException("Drukarka odrzuciła żądanie SNMP: "
                    + errorStatus);
        }
        // The value must be an OCTET STRING and the last element of the varbind.
        byte[] value = varBind.readBytes(0x04);
        varBind.assertConsumed();
        return value;
    }

    public static byte[] encodeTlv(int tag, byte[] value) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(tag);
        // Lengths below 128 take one byte; 128 to 255 use 0x81 plus one byte, and 256 and up use
        // 0x82 plus two bytes, so length 300 gives the header 0x82 0x01 0x2C.
        if (value.length >= 0x80) {
            output.write(value.length < 0x100 ? 0x81 : 0x82);
            if (value.length >= 0x100) output.write(value.length >> 8);
        }
        output.write(value.length);
        output.write(value, 0, value.length);
        return output.toByteArray();
    }

    public static byte[] concatBytes(byte[]... parts) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (byte[] part : parts) output.write(part, 0, part.length);
        return output.toByteArray();
    }

    public static byte[] encodeOid(String oid) {
        // The first two arcs combine as first*40+second, and each arc is written in base 128 with
        // the high bit set on every byte but the last, so "1.3.6.1.2" gives 0x2B 0x06 0x01 0x02.
        String[] parts = oid.split("\\.");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (int i = 1; i < parts.length; i++) {
            long value = Long.parseLong(parts[i]);
            if (i == 1) value += Long.parseLong(parts[0]) * 40L;
            byte[] buffer = new byte[10];
            int offset = buffer.length - 1;
            buffer[offset] = (byte) (value & 0x7FL);
            value >>= 7;
            while (value > 0) {
                buffer[--offset] = (byte) ((value & 0x7FL) | 0x80L);
                value >>= 7;
            }
            output.write(buffer, offset, buffer.length - offset);
        }
        return output.toByteArray();
    }

    @Override
    public void close() {
        socket.close();
    }
}
