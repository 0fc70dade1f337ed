package printer.service2;

import java.io.IOException;

/**
 * Carries the parsed status that reported the printer as not ready.
 */
public final class ServiceNotReadyException extends IOException {

    public final StatusReply response;

    public ServiceNotReadyException(StatusReply response) {
        super("service_not_ready");
        this.response = response;
    }
}
