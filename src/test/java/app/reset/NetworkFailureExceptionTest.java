package app.reset;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import org.junit.Test;
import printer.service2.*;

public class NetworkFailureExceptionTest {
    @Test
    public void wifiCodeComesFromAWifiExceptionCause() {
        NetworkFailureException e = new NetworkFailureException("WIFI", new WifiException("WIFI_BIND", null));
        assertEquals("WIFI_BIND", e.code);
        assertEquals("WIFI", e.getMessage());
        assertEquals("WIFI", new NetworkFailureException("WIFI", new IOException()).code);
        assertEquals("IO", new NetworkFailureException("IO", new WifiException("WIFI_BIND", null)).code);
    }

    private static String classify(Exception cause) {
        return new NetworkFailureException("X", cause).classify();
    }

    private static Exception socket(String causeMessage) {
        Exception e = new SocketException();
        e.initCause(new IOException(causeMessage));
        return e;
    }

    @Test
    public void classifyWalksTheCauseChain() {
        assertEquals("INVALID_RESPONSE", classify(null));
        assertEquals("EE_31", classify(new IOException("x", new ErrorCodeException(31))));
        assertEquals("SNMP_REJECTED", classify(new SnmpRejectedException("2")));
        assertEquals("TIMEOUT", classify(new IOException("x", new SocketTimeoutException())));
        assertEquals("NETWORK_CHANGED", classify(new IOException("network_changed")));
        assertEquals("IO", classify(new IOException("x")));
        // A deeper recognised message wins over SOCKET, a deeper plain IOException does not.
        assertEquals("WIFI_UNAVAILABLE", classify(socket("wifi_required")));
        assertEquals("SOCKET", classify(socket("x")));
    }
}
