package app.reset;

import printer.service2.PrinterController;
import printer.service2.ServiceProfile;
import pro.wicreset.android.MainActivity;

/**
 * What ServiceCommand.execute needs besides the printer: the fresh service session, the action,
 * the profile it was checked against, and the flag it sets once the printer may have acted.
 */
public final class ServiceRequest {
    public final MainActivity activity;
    public final PrinterController session;
    public final String action;
    public final ServiceProfile profile;
    public final boolean[] started;

    public ServiceRequest(MainActivity activity, PrinterController session, String action, ServiceProfile profile, boolean[] started) {
        this.activity = activity;
        this.session = session;
        this.action = action;
        this.profile = profile;
        this.started = started;
    }
}
