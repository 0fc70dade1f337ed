package app.reset;

import java.io.IOException;

/**
 * The server answered with a verified error reply: its HTTP status and error code.
 */
public final class ServerRejectException extends IOException {
    public final int httpStatus;
    public final String errorCode;

    public ServerRejectException(int httpStatus, String errorCode) {
        super(errorCode);
        this.httpStatus = httpStatus;
        this.errorCode = errorCode;
    }
}
