package printer.service2;

import java.util.Collections;
import java.util.List;

/**
 * Printer status from one status reply: the state code, the error code (-1 when none was sent),
 * the state type ("I" idle, "B" busy, "E" error, "U" unknown) and the ink levels.
 */
public final class StatusReply {
    public final int state;
    public final int error;
    public final String stateType;
    public List inkLevels = Collections.EMPTY_LIST;

    public StatusReply(int state, int error, String stateType) {
        this.state = state;
        this.error = error;
        this.stateType = stateType;
    }

    // In error.
    public final boolean isError() {
        return "E".equals(stateType);
    }

    // Ready for a service command.
    public final boolean isReady() {
        return "I".equals(stateType);
    }
}
