package app.reset;

import printer.service2.ErrorCodeException;

import java.util.Arrays;

/**
 * Reads BER type-length-value items in order from one buffer. Any item that is cut short, has
 * another tag or an unsupported length form throws ErrorCodeException.
 */
public final class PayloadReader {
    public final byte[] data;
    public int position;

    public PayloadReader(byte[] data) {
        this.data = data;
    }

    public byte[] readBytes(int tag) throws ErrorCodeException {
        if (data.length - position < 2 || (data[position] & 255) != tag) {
            throw new ErrorCodeException(2);
        }
        position++;
        int length = data[position++] & 255;
        // Short form below 0x80; 0x81 and 0x82 give one or two length bytes.
        if (length >= 0x80) {
            int count = length & 0x7F;
            if (count < 1 || count > 2 || data.length - position < count) {
                throw new ErrorCodeException(2);
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = length << 8 | data[position++] & 255;
            }
        }
        if (data.length - position < length) {
            throw new ErrorCodeException(2);
        }
        byte[] value = Arrays.copyOfRange(data, position, position + length);
        position += length;
        return value;
    }

    // A signed INTEGER of one to four bytes.
    public int readInt() throws ErrorCodeException {
        byte[] value = readBytes(0x02);
        if (value.length < 1 || value.length > 4) {
            throw new ErrorCodeException(2);
        }
        int result = value[0];
        for (int i = 1; i < value.length; i++) {
            result = result << 8 | value[i] & 255;
        }
        return result;
    }

    public void assertConsumed() throws ErrorCodeException {
        if (position != data.length) {
            throw new ErrorCodeException(2);
        }
    }
}
