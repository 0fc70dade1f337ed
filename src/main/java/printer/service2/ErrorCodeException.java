package printer.service2;

import com.google.android.gms.internal.play_billing.i0_2;

import java.io.IOException;

public final class ErrorCodeException extends IOException {
    public final int code;

    public ErrorCodeException(int code) {
        // The message is EE_ followed by the code as formatted by i0_2.d.
        super("EE_".concat(i0_2.d(code)));
        this.code = code;
    }
}
