/*
 * An IOException whose message and errorCode both hold the failed step's code, with the cause
 * attached.
 */
package printer.service2;

import java.io.IOException;

public final class WifiException extends IOException {
    public final String errorCode;

    public WifiException(String code, Exception error) {
        super(code, error);
        errorCode = code;
    }
}
