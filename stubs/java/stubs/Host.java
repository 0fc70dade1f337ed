// Stands in for the host device and its network under Robolectric: registers the keystore
// stand-in, installs the app's release signing certificate, makes a Wi-Fi network the active one,
// starts the printer and API stand-ins, and plays the network's part in DNS-SD discovery by calling
// the NsdManager listeners the app registered. For the start and the tests alike; every step may be
// repeated.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class Host {
    /** The DNS-SD service types the app browses, each with the port a printer offers for it. */
    public static final String[] SERVICE_TYPES = {"_ipp._tcp.", "_printer._tcp.", "_pdl-datastream._tcp."};
    private static final int[] SERVICE_PORTS = {631, 515, 9100};

    /** Services announced to the app and the address each one resolves to. */
    private static final List<NsdServiceInfo> announced = new ArrayList<>();
    private static final List<String> announcedHosts = new ArrayList<>();

    private Host() {
    }

    /**
     * Does the host's whole part: keystore, signing info, Wi-Fi, printer and API stand-ins.
     * Returns the Wi-Fi network, which is then the active one.
     */
    public static synchronized Network install(Context context) {
        installKeyStore();
        installSigningInfo(context);
        Network wifi = installWifi(context);
        PrinterAgent.start();
        ApiServer.start();
        synchronized (announced) {
            announced.clear();
            announcedHosts.clear();
        }
        return wifi;
    }

    public static void installKeyStore() {
        KeyStoreStub.install();
    }

    /** The release certificate (DER) whose bytes sign the app. */
    public static byte[] releaseCertificate() {
        try {
            return Catalogue.resource("release-cert.der");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Makes the release certificate the app's only signer. */
    public static void installSigningInfo(Context context) {
        SigningInfo signingInfo = new SigningInfo();
        shadowOf(signingInfo).setSignatures(new Signature[]{new Signature(releaseCertificate())});
        PackageInfo info = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName());
        info.signingInfo = signingInfo;
    }

    /** Adds a connected Wi-Fi network with TRANSPORT_WIFI capabilities and makes it the active one. */
    public static Network installWifi(Context context) {
        ConnectivityManager connectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(connectivity);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The shadow finds the active network by the active info's type, so the id is TYPE_WIFI.
        Network network = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI);
        shadow.setActiveNetworkInfo(info);
        shadow.addNetwork(network, info);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadow.setNetworkCapabilities(network, capabilities);
        shadow.setDefaultNetworkActive(true);
        return network;
    }

    /**
     * Announces the printer at host to every discovery listener the app registered for the
     * printer service types. Returns how many onServiceFound calls were made.
     */
    public static int announce(NsdManager nsd, String host) {
        ShadowNsdManager shadow = shadowOf(nsd);
        String name = PrinterAgent.model() != null ? PrinterAgent.model() : "Network printer";
        int calls = 0;
        for (String type : SERVICE_TYPES) {
            List<NsdManager.DiscoveryListener> listeners = new ArrayList<>();
            // The app may browse a type with or without the trailing dot.
            for (String spelling : new String[]{type, type.substring(0, type.length() - 1)}) {
                List<NsdManager.DiscoveryListener> found = shadow.getDiscoveryListeners(spelling);
                if (found != null) {
                    for (NsdManager.DiscoveryListener listener : found) {
                        if (!listeners.contains(listener)) listeners.add(listener);
                    }
                }
            }
            for (NsdManager.DiscoveryListener listener : listeners) {
                NsdServiceInfo info = new NsdServiceInfo();
                info.setServiceName(name);
                info.setServiceType(type);
                synchronized (announced) {
                    announced.add(info);
                    announcedHosts.add(host);
                }
                listener.onServiceFound(info);
                calls++;
            }
        }
        return calls;
    }

    /** Announces the printer stand-in's own address. */
    public static int announce(NsdManager nsd) {
        return announce(nsd, PrinterAgent.address());
    }

    /**
     * Answers every resolve the app has asked for on an announced service: the listener is
     * removed from the NsdManager (as a finished resolve is) and gets onServiceResolved with the
     * host and the port of the service type. Returns how many listeners were answered.
     */
    public static int resolve(NsdManager nsd) {
        ShadowNsdManager shadow = shadowOf(nsd);
        List<NsdServiceInfo> infos;
        List<String> hosts;
        synchronized (announced) {
            infos = new ArrayList<>(announced);
            hosts = new ArrayList<>(announcedHosts);
        }
        int calls = 0;
        for (int i = 0; i < infos.size(); i++) {
            NsdServiceInfo info = infos.get(i);
            List<NsdManager.ResolveListener> listeners = shadow.getResolveListeners(info);
            if (listeners == null) continue;
            for (NsdManager.ResolveListener listener : new ArrayList<>(listeners)) {
                ReflectionHelpers.callInstanceMethod(shadow, "removeResolveListener",
                        ClassParameter.from(NsdManager.ResolveListener.class, listener));
                NsdServiceInfo resolved = new NsdServiceInfo();
                resolved.setServiceName(info.getServiceName());
                resolved.setServiceType(info.getServiceType());
                try {
                    resolved.setHost(InetAddress.getByName(hosts.get(i)));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                resolved.setPort(portFor(info.getServiceType()));
                listener.onServiceResolved(resolved);
                calls++;
            }
        }
        return calls;
    }

    private static int portFor(String type) {
        for (int i = 0; i < SERVICE_TYPES.length; i++) {
            if (SERVICE_TYPES[i].startsWith(type)) return SERVICE_PORTS[i];
        }
        return 9100;
    }
}
