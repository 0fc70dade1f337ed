package printer.service2;

import android.content.SharedPreferences;
import android.net.Network;
import android.os.SystemClock;

import app.collections.Pair;
import app.printer.reset.CounterReader;
import app.printer.reset.NetworkTarget;
import app.printer.reset.TimeoutTask;
import app.reset.ServiceRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-use service action checked against one ServiceProfile. close() zeroes the keyword, the
 * addresses and the packet bytes. The constructor also calls close() itself when validation fails.
 */
public final class ServiceCommand implements AutoCloseable {

    public final String action;
    public final ServiceProfile profile;
    public final ArrayList<byte[]> packets = new ArrayList<>();
    public int writeWidth;
    public int[] keyword = new int[0];
    public int[] addresses = new int[0];
    public boolean executed;
    public boolean closed;

    /**
     * Every field of root must match the profile and the expected action, or
     * ServiceProfile.require rejects it. clear_errors carries write_width, keyword and addresses,
     * but no packets or port. Every other action carries port 9100 and packets, but none of the
     * clear_errors fields.
     */
    public ServiceCommand(JSONObject root, ServiceProfile profile, String expectedAction) throws IOException, JSONException {
        this.profile = profile;
        action = root.getString("action");
        try {
            ServiceProfile.require("wicreset.android-service.action.v1".equals(root.getString("schema")));
            ServiceProfile.require(action.equals(expectedAction) && profile.hasAction(action));
            ServiceProfile.require(root.getString("revision").equals(profile.revision));
            ServiceProfile.require(root.getString("profile_id").equals(profile.profileId));
            ServiceProfile.require(ProfileUtils.normalizeModelName(root.getString("printer_model")).equals(ProfileUtils.normalizeModelName(profile.printerModel)));
            ServiceProfile.require(root.getString("printer_serial").equals(profile.printerSerial));
            PrinterProfile printerProfile = profile.profile;
            ServiceProfile.checkProfileMatch(root, printerProfile);
            if (action.equals("clear_errors")) {
                ServiceProfile.require(!root.has("packets") && !root.has("port"));
                writeWidth = root.getInt("write_width");
                ServiceProfile.require(writeWidth == 1 || writeWidth == 2);
                keyword = ServiceProfile.readIntArray(root.getJSONArray("keyword"), 0, 8, 255);
                // keyword is either empty or exactly eight bytes.
                ServiceProfile.require(keyword.length == 0 || keyword.length == 8);
                addresses = ServiceProfile.readIntArray(root.getJSONArray("addresses"), 1, 256, 65535);

                // Each address must be distinct, lie within the profile range for writeWidth, and
                // be neither a counter address nor a serial address. Together the addresses must
                // equal profile.registerSet exactly. Insertion order is kept.
                LinkedHashSet<Integer> addressSet = new LinkedHashSet();
                for (int address : addresses) {
                    printerProfile.checkAddress(address, writeWidth);
                    ServiceProfile.require(addressSet.add(address) && !printerProfile.usedAddresses.contains(address));
                    for (int serialAddress : printerProfile.serial) {
                        ServiceProfile.require(address != serialAddress);
                    }
                }
                ServiceProfile.require(addressSet.equals(profile.registerSet));
                return;
            }

            ServiceProfile.require(root.getInt("port") == 9100 && !root.has("keyword") && !root.has("addresses") && !root.has("write_width"));
            JSONArray packetArray = root.getJSONArray("packets");
            // One to eight packets, each non-empty, totalling at most 65536 bytes.
            ServiceProfile.require(packetArray.length() > 0 && packetArray.length() <= 8);
            int totalSize = 0;
            for (int i = 0; i < packetArray.length(); ++i) {
                JSONObject packetObject = packetArray.getJSONObject(i);
                String encoded = packetObject.getString("base64");
                byte[] packet = Base64.getDecoder().decode(encoded);
                totalSize += packet.length;
                // Re-encoding must reproduce the input string exactly, so any other spelling of
                // the same bytes is rejected. The SHA-256 of the decoded bytes must also match the
                // declared hash.
                ServiceProfile.require(packet.length > 0 && totalSize <= 65536 && Base64.getEncoder().encodeToString(packet).equals(encoded) && Hashes.sha256Hex(packet).equals(packetObject.getString("sha256")));
                packets.add(packet);
            }
        }
        catch (Exception ex) {
            // Zeroes whatever was already decoded before the exception propagates.
            close();
            throw ex;
        }
    }

    /**
     * Runs at most once, and never after close. The two OIDs are queried in turn, and the first
     * one that answers decides the outcome: not ready throws ServiceNotReadyException, ready
     * proceeds with the action. If every query fails, the last IOException is rethrown. Checked
     * exceptions escape undeclared through sneakyThrow.
     */
    public final void execute(CounterReader reader, NetworkTarget target, ServiceRequest request) {
        try {
            ServiceProfile.require(!executed && !closed);
            // Set before anything that can throw, so a failed attempt cannot be retried on the
            // same object.
            executed = true;
            ServiceProfile printerProfile = profile;
            ServiceProfile.require(printerProfile.status != null);
            IOException lastError = null;
            for (String oid : new String[]{"1.3.6.1.4.1.1248.1.2.2.1.1.1.4.1", "1.3.6.1.4.1.1248.1.2.2.44.1.1.2.1.115.116.1.0.1"}) {
                StatusReply status;
                try {
                    status = ProfileUtils.parseStatusPacket(((SnmpClient)reader.client).query(oid, true), printerProfile.status);
                } catch (IOException cause) {
                    lastError = cause;
                    // An unanswered OID falls through to the next one.
                    continue;
                }

                if (!status.isReady()) {
                    throw new ServiceNotReadyException(status);
                }

                request.session.verifyFreshness();
                if (!request.action.equals("clear_errors")) {
                    // Records the device as pending before anything is sent to it.
                    Pair journal = request.activity.serviceJournal;
                    String model = request.profile.printerModel;
                    String serialNumber = request.profile.printerSerial;
                    synchronized (journal) {
                        String deviceKey = Pair.deviceKey(model, serialNumber);
                        HashSet<String> pending = new HashSet<>(((SharedPreferences)journal.first).getStringSet("service_pending_devices", Collections.EMPTY_SET));
                        // At most 20 devices can be pending at once. A device already listed is
                        // re-added even at the limit. commit() is synchronous, so the entry is
                        // stored before any packet is sent.
                        if (pending.size() >= 20 && !pending.contains(deviceKey)) {
                            throw new IOException("service_pending_limit");
                        }
                        pending.add(deviceKey);
                        if (!((SharedPreferences)journal.first).edit().putStringSet("service_pending_devices", pending).commit()) {
                            throw new IOException("service_journal_unavailable");
                        }
                        ((HashMap)journal.second).put(deviceKey, new long[]{SystemClock.elapsedRealtime(), 0L, 0L, -1L, -1L});
                    }
                }
                // Set only after the journal step has succeeded.
                request.started[0] = true;

                if (!action.equals("clear_errors")) {
                    List<byte[]> packetList = Collections.unmodifiableList(packets);
                    String string = target.host;
                    Network network = (Network)target.network;

                    // Proxy.NO_PROXY and bindSocket keep the connection off any proxy and on the
                    // target's network. connect waits at most 5 seconds.
                    try (Socket socket = new Socket(Proxy.NO_PROXY)) {
                        network.bindSocket(socket);
                        socket.connect(new InetSocketAddress(InetAddress.getByName(string), 9100), 5000);
                        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
                        // TimeoutTask is scheduled with the socket 30 seconds out. It is
                        // cancelled, and the executor shut down, whether writing succeeds or
                        // fails.
                        Future future = executorService.schedule(new TimeoutTask(1, socket), 30L, TimeUnit.SECONDS);

                        try {
                            OutputStream outputStream = socket.getOutputStream();

                            for (byte[] packet : packetList) {
                                outputStream.write(packet);
                            }

                            outputStream.flush();
                            // Half-closes the connection so the peer sees end of data after the
                            // last packet.
                            socket.shutdownOutput();
                        } finally {
                            future.cancel(false);
                            executorService.shutdownNow();
                        }

                        return;
                    }
                }

                // Every address is written before any is read back. A nonzero readback fails with
                // service_write_unconfirmed.
                for (int address : addresses) {
                    ProfileUtils.writeCounterVerified(reader, this.profile.profile, writeWidth, address, 0, keyword);
                }

                for (int address : addresses) {
                    if (ProfileUtils.readCounter(reader, printerProfile.profile, address) != 0) {
                        throw new IOException("service_write_unconfirmed");
                    }
                }

                return;
            }

            if (lastError == null) {
                lastError = new IOException("service_status_unknown");
            }

            throw lastError;
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public void close() {
        // Fills the arrays in place, so every holder of these references sees zeros. A second call
        // is harmless.
        closed = true;
        Arrays.fill(keyword, 0);
        Arrays.fill(addresses, 0);
        for (byte[] packet : packets) {
            Arrays.fill(packet, (byte)0);
        }
        packets.clear();
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
