package printer.service2;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static printer.service2.SnmpClientTest.OID;
import static printer.service2.SnmpClientTest.reply;

import app.printer.reset.CounterReader;
import app.reset.PayloadReader;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.function.BiFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

/** Round trips against a fake SNMP agent on 127.0.0.3:161 (needs root). */
@RunWith(RobolectricTestRunner.class)
public class SnmpQueryTest {

    /** Sends answer(community, requestId) back for every GetRequest until the socket closes. */
    static void serve(DatagramSocket agent, BiFunction<String, Integer, byte[][]> answer) {
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket in = new DatagramPacket(new byte[2048], 2048);
                    agent.receive(in);
                    PayloadReader message = new PayloadReader(new PayloadReader(
                            Arrays.copyOf(in.getData(), in.getLength())).readBytes(0x30));
                    message.readInt();
                    String community = new String(message.readBytes(0x04), US_ASCII);
                    int id = new PayloadReader(message.readBytes(0xA0)).readInt();
                    for (byte[] out : answer.apply(community, id)) {
                        agent.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                    }
                }
            } catch (IOException closed) {
                // the test is over
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Returns the queried value and the community the client kept, as "value|community". */
    static String query(BiFunction<String, Integer, byte[][]> answer, boolean retry) throws IOException {
        try (DatagramSocket agent = new DatagramSocket(new InetSocketAddress("127.0.0.3", 161));
                SnmpClient client = new SnmpClient(agent.getLocalAddress(),
                        new CounterReader(5, ShadowNetwork.newInstance(1)))) {
            serve(agent, answer);
            return new String(client.query(OID, retry), US_ASCII) + "|" + client.community;
        }
    }

    @Test
    public void queryReturnsTheAgentsValue() throws IOException {
        assertEquals("P-100|public", query((c, id) -> new byte[][]{
                reply(c, 0xA2, id, 0, 0, OID, "P-100".getBytes(US_ASCII))}, false));
    }

    @Test
    public void querySkipsForeignCommunityAndRetriesWithEmptyOneAfterRejection()
            throws IOException {
        assertEquals("GOOD|", query((c, id) -> c.isEmpty()
                ? new byte[][]{reply("", 0xA2, id, 0, 0, OID, "GOOD".getBytes(US_ASCII))}
                : new byte[][]{reply("other", 0xA2, id, 0, 0, OID, "BAD".getBytes(US_ASCII)),
                        reply(c, 0xA2, id, 5, 1, OID, new byte[0])}, true));
    }
}
