package app.reset;

import java.util.function.Function;

 public final class LongArrayMapper implements Function {
    // value placed in the first slot of every produced array
    public final long timestamp;

    @Override
    public final Object apply(Object input) {
        String key = (String) input;
        // result: [ timestamp, 0, 0, -1, -1 ]
        return new long[] { this.timestamp, 0L, 0L, -1L, -1L };
    }

    public LongArrayMapper(long timestamp) {
        this.timestamp = timestamp;
    }
}
