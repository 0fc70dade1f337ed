/*
 * Runnable whose kind selects a branch in run, with constructors that pack their inputs into
 * shared fields: code carries a discovery generation or a token, and payload carries an
 * NsdServiceInfo, a key, a status profile or a read result. Kind 1 calls the server and posts
 * PrinterResultTask kind 0 to the UI handler whether or not the call succeeded. Kinds 3 and 4
 * forward to static MainActivity methods. Any other kind handles one resolved NSD service and then
 * calls resolveNextService, so resolutions run one after another.
 */
package app.printer.reset;

import android.net.Network;
import android.net.nsd.NsdServiceInfo;
import android.widget.RadioButton;

import java.net.Inet4Address;
import java.net.InetAddress;

import org.json.JSONObject;

import app.reset.PrinterResultTask;
import app.reset.MainActionTask;
import app.reset.NsdResolveListener;
import app.reset.PurchaseSnapshot;
import printer.service2.ServiceProfile;
import printer.service2.ValueSnapshot;
import pro.wicreset.android.MainActivity;

/**
 * Kind 1 (worker) probes a typed key with the server and hands the outcome to PrinterResultTask kind
 * 0. Kind 3 ends a status poll that failed with a throwable. Kind 4 applies a counter read result.
 * Kind 6 adds a resolved printer as a selectable row.
 */
public final class ProbeCallback implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final NsdResolveListener listener;
    public final int code;
    public final ValueSnapshot printer;
    public final Object payload;
    public final Network network;

    /**
     * The NSD constructor leaves printer null, so only the default branch may use an object built
     * here.
     */
    public ProbeCallback(NsdResolveListener listener, int generation, NsdServiceInfo info, Network network, int kind) {
        this.kind = kind;
        this.activity = listener.activity;
        this.listener = listener;
        this.code = generation;
        this.printer = null;
        this.payload = info;
        this.network = network;
    }

    public ProbeCallback(MainActivity activity, int token, ValueSnapshot printer, PurchaseSnapshot result, int kind) {
        // The Object cast selects the private constructor; without it the call would resolve back
        // to this same overload.
        this(activity, token, printer, (Object) result, kind);
    }

    public ProbeCallback(MainActivity activity, int token, ValueSnapshot printer, ServiceProfile profile, int kind) {
        this(activity, token, printer, (Object) profile, kind);
    }

    public ProbeCallback(MainActivity activity, String key, int pauseToken, ValueSnapshot printer, int kind) {
        // The pause token becomes code, and PrinterResultTask compares it with the activity's
        // current pause token.
        this(activity, pauseToken, printer, (Object) key, kind);
    }

    private ProbeCallback(MainActivity activity, int code, ValueSnapshot printer, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.listener = null;
        this.code = code;
        this.printer = printer;
        this.payload = payload;
        this.network = null;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                String key = (String) payload;
                JSONObject options = null;
                try {
                    // The probe body pairs the key with the printer's model name and its name as
                    // the serial.
                    options = activity.apiClient.request("resets/keys/probe", new JSONObject()
                            .put("key", key)
                            .put("printer_model", printer.owner.modelName)
                            .put("printer_serial", printer.name));
                } catch (Exception error) {
                    // On failure options stays null and the error is shown, but the result is
                    // still posted below with the null options.
                    activity.showError(error);
                }
                activity.uiHandler.post(new PrinterResultTask(activity, code, printer, key, options, 0));
                return;
            }
            case 3:
                MainActivity.applyProStatus(activity, code, printer, (ServiceProfile) payload, null, "INTERNAL");
                return;
            case 4:
                MainActivity.applyCounterResult(activity, code, printer, true, payload);
                return;
            default: {
                // A stale generation returns before clearing nsdResolving or resolving the next
                // service, so an older discovery round stops here.
                if (code != activity.discoveryGeneration) {
                    return;
                }
                activity.nsdResolving = false;
                NsdServiceInfo info = (NsdServiceInfo) payload;
                InetAddress address = info.getHost();
                // Only IPv4 printers are listed, each host once whichever service type found it.
                if (address instanceof Inet4Address && !activity.destroyed) {
                    String host = address.getHostAddress();
                    // add returns false for a host already listed, so a duplicate skips the row
                    // but still reaches resolveNextService.
                    if (activity.discoveredNames.add(host)) {
                        activity.resolvedServices.add(info);
                        RadioButton row = new RadioButton(activity);
                        row.setText(info.getServiceName() + " (" + host + ")");
                        // The tag holds the host; ResultTask kind 1 looks up reported model names
                        // by it.
                        row.setTag(host);
                        row.setOnClickListener(view -> activity.selectPrinter(host, network, info));
                        activity.keyRowContainer.addView(row);
                        activity.radioButtons.add(row);
                        activity.singleWorker.execute(new MainActionTask(activity, 4));
                    }
                }
                // Runs for rejected addresses too, so the resolve queue keeps draining.
                MainActivity.resolveNextService(activity);
            }
        }
    }
}
