// Stands in for nothing: a small BER/DER writer and reader shared by the printer stand-in (SNMP
// messages) and the keystore stand-in (self-signed certificates).
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

final class Der {
    private Der() {
    }

    /** One tag-length-value: short length below 128, else 0x81 / 0x82 / 0x83 long form. */
    static byte[] tlv(int tag, byte[]... parts) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] part : parts) value.write(part, 0, part.length);
        int length = value.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (length < 0x80) {
            out.write(length);
        } else if (length < 0x100) {
            out.write(0x81);
            out.write(length);
        } else if (length < 0x10000) {
            out.write(0x82);
            out.write(length >> 8);
            out.write(length);
        } else {
            out.write(0x83);
            out.write(length >> 16);
            out.write(length >> 8);
            out.write(length);
        }
        out.write(value.toByteArray(), 0, length);
        return out.toByteArray();
    }

    /** OBJECT IDENTIFIER contents for a dotted string. */
    static byte[] oid(String dotted) {
        String[] parts = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i < parts.length; i++) {
            long value = Long.parseLong(parts[i]);
            if (i == 1) value += 40L * Long.parseLong(parts[0]);
            int shift = 63;
            while (shift > 0 && (value >>> shift) == 0) shift -= 7;
            for (; shift > 0; shift -= 7) out.write((int) (((value >>> shift) & 0x7F) | 0x80));
            out.write((int) (value & 0x7F));
        }
        return out.toByteArray();
    }

    /** Dotted string for OBJECT IDENTIFIER contents. */
    static String oidString(byte[] contents) throws IOException {
        StringBuilder text = new StringBuilder();
        long value = 0;
        boolean first = true;
        for (int i = 0; i < contents.length; i++) {
            int b = contents[i] & 0xFF;
            if (value > (Long.MAX_VALUE >> 7)) throw new IOException("oid too long");
            value = (value << 7) | (b & 0x7F);
            if ((b & 0x80) != 0) {
                if (i == contents.length - 1) throw new IOException("oid truncated");
                continue;
            }
            if (first) {
                long head = Math.min(2, value / 40);
                text.append(head).append('.').append(value - head * 40);
                first = false;
            } else {
                text.append('.').append(value);
            }
            value = 0;
        }
        if (first) throw new IOException("empty oid");
        return text.toString();
    }

    /** Reads consecutive TLVs from a byte range. */
    static final class Reader {
        private final byte[] data;
        private int position;

        Reader(byte[] data) {
            this.data = data;
        }

        boolean atEnd() {
            return position >= data.length;
        }

        int peekTag() throws IOException {
            if (atEnd()) throw new IOException("no more data");
            return data[position] & 0xFF;
        }

        /** Contents of the next TLV, which must carry the given tag. */
        byte[] read(int tag) throws IOException {
            if (peekTag() != tag) throw new IOException("unexpected tag " + peekTag());
            position++;
            if (atEnd()) throw new IOException("truncated length");
            int length = data[position++] & 0xFF;
            // Length bytes are checked less strictly than DER, which allows only the shortest form
            // (0x81 0x05 is read as 5). Unlike BER, this reader rejects the indefinite form 0x80
            // and length fields of more than three bytes.
            if (length >= 0x80) {
                int count = length & 0x7F;
                if (count == 0 || count > 3) throw new IOException("unsupported length");
                length = 0;
                for (int i = 0; i < count; i++) {
                    if (atEnd()) throw new IOException("truncated length");
                    length = (length << 8) | (data[position++] & 0xFF);
                }
            }
            if (length > data.length - position) throw new IOException("truncated value");
            byte[] value = Arrays.copyOfRange(data, position, position + length);
            position += length;
            return value;
        }

        Reader enter(int tag) throws IOException {
            return new Reader(read(tag));
        }

        /** A small INTEGER as a long. */
        long readLong() throws IOException {
            byte[] value = read(0x02);
            if (value.length == 0 || value.length > 8) throw new IOException("bad integer");
            long result = value[0]; // sign-extended
            for (int i = 1; i < value.length; i++) result = (result << 8) | (value[i] & 0xFF);
            return result;
        }
    }
}
