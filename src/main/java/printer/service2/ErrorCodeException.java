package printer.service2;

import java.io.IOException;

public final class ErrorCodeException extends IOException {
    public final int code;

    public ErrorCodeException(int code) {
        // The message is EE_ followed by the code in decimal.
        super("EE_" + code);
        this.code = code;
    }
}
