package app.reset;

import org.json.JSONObject;

/**
 * Carries the server's update announcement ({"available": true, "url": ...}) to the update dialog.
 */
public final class ProfileException extends Exception {
    public final JSONObject update;

    public ProfileException(JSONObject update) {
        super("update_available");
        this.update = update;
    }
}
