/*
 * Parses the printer status section from JSON into named codes for the state, error and optional
 * level groups, colour names split into old and new tables, and a table from status code to a
 * one-letter kind. Every check goes through require, so any bad value aborts the whole parse with
 * IOException. Group names and codes must all differ from each other, and every code is a whole
 * number from 0 to 255.
 */
package printer.service2;

import static printer.service2.ServiceProfile.parseBoundedInt;
import static printer.service2.ServiceProfile.require;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PrinterStatus {
    public final String stateName;
    public final int stateCode;
    public final String errorName;
    public final int errorCode;
    public final String levelName;
    public final int levelCode;
    public final HashMap oldColorNames = new HashMap();
    public final HashMap newColorNames = new HashMap();
    public final HashMap stateNames = new HashMap();

    public PrinterStatus(JSONObject value) throws IOException, JSONException {
        JSONObject groups = value.getJSONObject("groups");
        JSONObject state = groups.getJSONObject("state");
        JSONObject error = groups.getJSONObject("error");
        stateName = state.getString("name");
        errorName = error.getString("name");
        // parseBoundedInt accepts any JSON number with a whole value in 0..255, so 7.0 passes and
        // 7.5 fails.
        stateCode = parseBoundedInt(255, state.get("code"));
        errorCode = parseBoundedInt(255, error.get("code"));
        require(stateName.matches("[A-Z0-9_]{1,8}")
                && errorName.matches("[A-Z0-9_]{1,8}")
                && !stateName.equals(errorName) && stateCode != errorCode);
        JSONObject level = groups.optJSONObject("level");
        levelName = level == null ? "" : level.getString("name");
        // Without a level group, levelName is empty and levelCode is -1, which no parsed code can
        // equal because codes are 0..255.
        levelCode = level == null ? -1 : parseBoundedInt(255, level.get("code"));
        if (level != null) require(levelName.matches("[A-Z0-9_]{1,8}")
                && !levelName.equals(stateName) && !levelName.equals(errorName)
                && levelCode != stateCode && levelCode != errorCode);

        JSONArray colors = value.optJSONArray("colors");
        if (colors != null) {
            require(colors.length() <= 128);
            for (int i = 0; i < colors.length(); i++) {
                JSONObject color = colors.getJSONObject(i);
                int code = parseBoundedInt(255, color.get("code"));
                String name = color.getString("name");
                String type = color.getString("type");
                require(name.length() <= 64 && Arrays.asList("old", "new", "any").contains(type));
                // Type "any" puts the name into both maps, and a repeated code overwrites the
                // earlier name in each map it reaches.
                if (type.equals("old") || type.equals("any")) oldColorNames.put(code, name);
                if (type.equals("new") || type.equals("any")) newColorNames.put(code, name);
            }
        }

        JSONObject states = value.getJSONObject("states");
        require(states.length() > 0 && states.length() <= 256);
        Iterator<String> iterator = states.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String type = states.getString(key);
            // Keys are decimal strings of one to three digits, so "256" to "999" pass here and are
            // caught by the next check.
            require(key.matches("[0-9]{1,3}") && Arrays.asList("I", "B", "E", "U").contains(type));
            int code = Integer.parseInt(key);
            require(code <= 255);
            stateNames.put(code, type);
        }
    }
}
