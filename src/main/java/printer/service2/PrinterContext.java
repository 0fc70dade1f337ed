/*
 * Parses and checks a JSON context that ties a printer model and serial to a profile id and its
 * SHA-256 hash, and toJson writes the same keys back. The constructor compares the context with
 * the detected printer, and each failed check or parse error becomes an IOException with a fixed
 * code as its message. The token pair is not parsed or serialized. It is set through setTokens, or
 * copied from an earlier context with copyFrom. requirePrinterMatch compares a refreshed context
 * with this one, first by printer and then by profile.
 */
package printer.service2;

import java.io.IOException;
import java.time.DateTimeException;
import java.time.Instant;

import org.json.JSONException;
import org.json.JSONObject;

public final class PrinterContext {
    public final String printerModel;
    public final String printerSerial;
    public final String profileId;
    public final long expiresAt;
    /**
     * Every check in the constructor goes through here, so all of them report the same generic
     * invalid-context message.
     */
    public static void require(boolean valid) throws IOException {
        if (!valid) {
            throw new IOException("printer_context_invalid");
        }
    }
    
    public final String profileSha256;
    public final String contextId;
    public String token;
    public String tokenSecret;
    public PrinterContext(JSONObject source, String detectedModel, String detectedSerial, boolean enforceExpiry) throws IOException {
        try {
            // Schema and manufacturer must match exactly. A missing key makes getString throw
            // JSONException, which the catch below wraps.
            require("wicreset.printer-context.v1"
                    .equals(source.getString("schema"))
                    && "Epson".equals(source.getString("manufacturer")));

            contextId = source.getString("context_id");
            printerModel = source.getString("printer_model");
            printerSerial = source.getString("printer_serial");
            profileId = source.getString("profile_id");
            profileSha256 = source.getString("profile_sha256");
            // The id must be 1 to 8192 characters and must not contain control characters, space
            // or DEL. (?s) lets .* cross line breaks, so matches() tests the whole string.
            require(!contextId.isEmpty() && contextId.length() <= 8192
                    && !contextId.matches("(?s).*[\\x00-\\x20\\x7f].*"));
            // Model and serial must equal the detected values exactly. Model must be 1 to 128
            // characters, and serial at most 128.
            require(printerModel.equals(detectedModel)
                    && printerSerial.equals(detectedSerial)
                    && !printerModel.isEmpty() && printerModel.length() <= 128
                    && printerSerial.length() <= 128);
            // The profile id starts with a letter and is at most 64 characters long. The hash must
            // be exactly 64 lowercase hex digits.
            require(profileId.matches("[A-Za-z][A-Za-z0-9_]{0,63}")
                    && profileSha256.matches("[a-f0-9]{64}"));
            expiresAt = Instant.parse(source.getString("expires_at")).getEpochSecond();
            // Expiry may be at most 1860 seconds past the current time. For example, at now = 1000
            // the largest accepted value is 2860. A past expiry passes here and is rejected only
            // when enforceExpiry is set.
            require(expiresAt <= Instant.now().getEpochSecond() + 1860L);
            if (enforceExpiry) {
                requireNotExpired();
            }
        }
        catch (JSONException | DateTimeException exception) {
            // Malformed JSON and unparseable timestamps report the same message as failed checks,
            // with the original exception kept as the cause.
            throw new IOException("printer_context_invalid", exception);
        }
    }

    public final JSONObject toJson() throws JSONException {
        // Writes the fixed schema and manufacturer values the constructor demands, so the output
        // passes those checks again. expires_at is written at whole-second precision.
        return new JSONObject()
                .put("schema", "wicreset.printer-context.v1")
                .put("context_id", this.contextId)
                .put("expires_at", Instant.ofEpochSecond(this.expiresAt).toString())
                .put("manufacturer", "Epson")
                .put("printer_model", this.printerModel)
                .put("printer_serial", this.printerSerial)
                .put("profile_id", this.profileId)
                .put("profile_sha256", this.profileSha256);
    }

    public final void requirePrinterMatch(PrinterContext refreshedContext) throws IOException {
        // A null refreshed context counts as a mismatch.
        if (refreshedContext == null
                || !this.printerModel.equals(refreshedContext.printerModel)
                || !this.printerSerial.equals(refreshedContext.printerSerial)) {
            throw new IOException("printer_context_printer_mismatch");
        }
        // The profile is compared only after model and serial have matched.
        this.requireProfileMatch(refreshedContext.profileId, refreshedContext.profileSha256);
    }

    public final void requireNotExpired() throws IOException {
        long now = Instant.now().getEpochSecond();
        // A context whose expiry second equals the current second already counts as expired.
        if (this.expiresAt <= now) {
            throw new IOException("printer_context_expired");
        }
    }

    public final void setTokens(String token, String tokenSecret) {
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    // A renewed or re-read context takes over the tokens of the one it replaces.
    public final void copyFrom(PrinterContext other) {
        setTokens(other.token, other.tokenSecret);
    }

    /**
     * Id and hash are compared exactly, and a null argument fails the check.
     */
    public final void requireProfileMatch(String activeProfileId, String activeProfileSha256) throws IOException {
        if (!this.profileId.equals(activeProfileId)
                || !this.profileSha256.equals(activeProfileSha256)) {
            throw new IOException("printer_context_profile_mismatch");
        }
    }

}
