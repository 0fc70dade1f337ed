package app.reset;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.net.BindException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import printer.service2.WifiException;
import printer.service2.SnmpRejectedException;

/**
 * IOException carrying a short failure code. classify() maps the cause chain to a readable
 * category.
 */
public final class NetworkFailureException extends IOException {

    // given code; for "WIFI" failures caused by a WifiException, the code carried by that cause
    public final String code;

    public NetworkFailureException(String code, Exception cause) {
        super(code, cause);

        String stored = code;

        // For "WIFI" with a WifiException cause, code takes that cause's errorCode, so it can
        // differ from the message passed to super.
        if ("WIFI".equals(code) && cause instanceof WifiException) {
            printer.service2.WifiException wifiException =
                    (printer.service2.WifiException) cause;
            stored = wifiException.errorCode;
        }

        this.code = stored;
    }

    // classify() turns the failure into a short readable code.
    public final String classify() {

        // Starts at the cause, so this exception's own code is never consulted.
        Throwable cause = getCause();
        // The 16-step cap bounds the walk even if a cause chain loops.
        int depth = 0;
        String classification = "INVALID_RESPONSE";

        // Walks the cause chain, at most 16 levels deep.
        while (cause != null && depth++ < 16) {

            // The printer itself answered with an error code.
            if (cause instanceof printer.service2.ErrorCodeException) {
                printer.service2.ErrorCodeException eccEx =
                        (printer.service2.ErrorCodeException) cause;
                return "EE_" + eccEx.code;
            }

            if (cause instanceof SnmpRejectedException) {
                return "SNMP_REJECTED";
            }

            if (cause instanceof SSLException) {
                return "TLS";
            }

            // ErrnoException: the errno code gives a readable name.
            if (cause instanceof ErrnoException) {
                String errString = OsConstants.errnoName(((ErrnoException) cause).errno);
                // Only errno-shaped names such as "ECONNREFUSED" are returned. Null or any other
                // name gives "SYSTEM_ERROR".
                if (errString != null && errString.matches("E[A-Z0-9_]{1,31}")) {
                    return errString;
                }
                return "SYSTEM_ERROR";
            }

            if (cause instanceof SocketTimeoutException) {
                return "TIMEOUT";
            }

            if (cause instanceof UnknownHostException) {
                return "DNS";
            }

            if (cause instanceof PortUnreachableException) {
                return "UDP_161";
            }

            if (cause instanceof SecurityException) {
                return "PERMISSION";
            }

            // The cases below only record a classification, and the walk goes on.
            if (cause instanceof NoRouteToHostException) {
                classification = "NO_ROUTE";

            } else if (cause instanceof BindException) {
                classification = "LOCAL_BIND";

            } else if (cause instanceof SocketException) {
                classification = "SOCKET";

            } else if (cause instanceof NullPointerException) {
                classification = "INTERNAL_NULL";

            } else if (cause instanceof IllegalArgumentException) {
                classification = "ARGUMENT";

            } else if (cause instanceof RuntimeException) {
                classification = "INTERNAL";

            // Generic IO only while no other classification has been recorded.
            } else if (cause instanceof IOException
                    && classification.equals("INVALID_RESPONSE")) {

                classification = "IO";

            }

            // Message checks run after the type checks at each level. They override a recorded
            // category but not an earlier return.
            if("network_changed".equals(cause.getMessage())) {
		 return "NETWORK_CHANGED";
            }
            if("wifi_required".equals(cause.getMessage())) {
		 return "WIFI_UNAVAILABLE";
            }
            if("printer_serial_invalid".equals(cause.getMessage())) {
		 return "SERIAL_INVALID";
            }
            if("printer_serial_changed".equals(cause.getMessage())) {
		 return "SERIAL_CHANGED";
            }

            cause = cause.getCause(); // one level deeper
        }

        // With no cause, or no recognised type, the result stays "INVALID_RESPONSE".
        return classification;
    }
}
