package printer.service2;

import java.io.IOException;

/**
 * Carries the parsed status that reported the printer as not ready.
 */
public final class ServiceNotReadyException extends IOException {

    public final com.google.android.gms.internal.play_billing.v_2 response;

    public ServiceNotReadyException(com.google.android.gms.internal.play_billing.v_2 response) {
        super("service_not_ready");
        this.response = response;
    }
}
