/*
 * Defines regexes that must match a whole response: an EE error code of 2 to 10 hex digits, an
 * OK/NA/BUSY status reply, and an NA/BUSY busy reply. Each pattern allows only separators, NUL or
 * form feed after the value. decodeResponse turns the bytes into text.
 */
package printer.service2;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public abstract class StatusParser {
    public static final Pattern eePattern = Pattern.compile("\\A(?:@BDC PS\\r\\n|@BDC[ \\r\\n]+|[ \\r\\n]*)EE:([0-9A-Fa-f]{2,10})[;\\r\\n\\x00\\x0c]*\\z");
    public static final Pattern statusPattern = Pattern.compile("\\A@BDC PS\\r\\n[A-Za-z0-9]{2}:[ \\t]*(OK|NA|BUSY)[;\\r\\n\\x00\\x0c]*\\z");
    public static final Pattern busyPattern = Pattern.compile("\\A(?:@BDC PS\\r\\n)?(?:EE:|\\|\\|:41:)[ \\t]*(NA|BUSY)[;\\r\\n\\x00\\x0c]*\\z");

    public static String decodeResponse(byte[] response) {
        // ISO-8859-1 maps each byte to exactly one char, so no byte is lost or rejected.
        String decoded = new String(response, StandardCharsets.ISO_8859_1);
        // Drop a single leading 0x00/0x01 byte in front of the "@BDC " prefix.
        if (decoded.length() > 1 && (decoded.charAt(0) == 0 || decoded.charAt(0) == 1) && decoded.startsWith("@BDC ", 1)) {
            decoded = decoded.substring(1);
        }
        return decoded;
    }
}
