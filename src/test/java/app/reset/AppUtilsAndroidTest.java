/*
 * Runs under Robolectric to test two AppUtils helpers. Logging writes under the tag made by
 * prefixing the given name with TRuntime., and only when that tag is loggable at the call's level.
 * isWifiWithoutVpn accepts a network only when the capabilities returned by the passed function
 * report Wi-Fi and no VPN.
 */
package app.reset;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsAndroidTest {
    @Test
    public void logsOnlyWhenTheTagIsLoggable() {
        String tag = "TRuntime.net";
        Exception error = new IllegalStateException();
        AppUtils.logDebug("net", "value %s", 5); // DEBUG is off by default
        // ASSERT ranks above ERROR, so even the error call is suppressed and nothing is recorded
        // for the tag.
        ShadowLog.setLoggable(tag, Log.ASSERT);
        AppUtils.logError("net", "failed", error);
        assertTrue(ShadowLog.getLogsForTag(tag).isEmpty());

        // With DEBUG loggable, both calls are recorded. The debug message is formatted from the %s
        // template and 5, and the error entry keeps the very throwable passed in.
        ShadowLog.setLoggable(tag, Log.DEBUG);
        AppUtils.logDebug("net", "value %s", 5);
        AppUtils.logError("net", "failed", error);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        assertEquals(2, logs.size());
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertEquals("value 5", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        assertEquals("failed", logs.get(1).msg);
        assertSame(error, logs.get(1).throwable);
    }

    /**
     * Builds capabilities carrying just the listed transport types through the Robolectric shadow.
     */
    private static NetworkCapabilities transports(int... types) {
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        for (int type : types) {
            shadowOf(nc).addTransportType(type);
        }
        return nc;
    }

    @Test
    public void isWifiWithoutVpnNeedsWifiAndNoVpn() {
        Network network = ShadowNetwork.newInstance(1);
        // A null network must give false without asking for capabilities; the throwing lambda
        // fails the test if it is called. Null capabilities also give false.
        assertFalse(AppUtils.isWifiWithoutVpn(null, n -> { throw new AssertionError(); }));
        assertFalse(AppUtils.isWifiWithoutVpn(network, n -> null));
        NetworkCapabilities wifi = transports(NetworkCapabilities.TRANSPORT_WIFI);
        assertTrue(AppUtils.isWifiWithoutVpn(network, n -> n == network ? wifi : null));
        // Wi-Fi alongside VPN is rejected, as is cellular alone.
        NetworkCapabilities vpn = transports(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_VPN);
        assertFalse(AppUtils.isWifiWithoutVpn(network, n -> vpn));
        NetworkCapabilities cellular = transports(NetworkCapabilities.TRANSPORT_CELLULAR);
        assertFalse(AppUtils.isWifiWithoutVpn(network, n -> cellular));
    }
}
