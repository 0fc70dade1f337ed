/*
 * Signals that the printer answered with a non-zero SNMP error status.
 */
package printer.service2;

import java.io.IOException;

public final class SnmpRejectedException extends IOException {
    public SnmpRejectedException(String message) {
        super(message);
    }
}
