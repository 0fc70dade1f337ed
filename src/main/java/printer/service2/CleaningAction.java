/*
 * Holds one cleaning choice read from JSON; the constructor rejects the entry through require
 * unless both id and label fit the fixed patterns.
 */
package printer.service2;

import static printer.service2.ServiceProfile.require;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class CleaningAction {
    public final String actionId;
    public final String label;

    public CleaningAction(JSONObject value) throws IOException, JSONException {
        actionId = value.getString("id");
        label = value.getString("label");
        // For example "clean:3" and "cleaning:12" pass, while "clean:123" fails.
        require(actionId.matches("(?:clean|cleaning):[0-9]{1,2}")
                && Arrays.asList("gentle", "normal", "medium", "strong", "level").contains(label));
    }
}
