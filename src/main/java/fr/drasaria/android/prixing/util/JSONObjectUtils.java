/*
 * Copies every name-value pair of one JSON object into another, overwriting names the target
 * already has and sharing nested values rather than duplicating them.
 */
package fr.drasaria.android.prixing.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONObjectUtils {

    private JSONObjectUtils() {
    }

    public static JSONObject copy(JSONObject source) {
        return copy(source, new JSONObject());
    }

    public static JSONObject copy(JSONObject source, JSONObject target) {
        if (source != null && target != null) {
            JSONArray names = source.names();
            // names() is null for an empty object
            int length = names == null ? 0 : names.length();
            for (int i = 0; i<length; i++ ) {
                try {
                    String name = names.getString(i);
                    // A pair that fails to read or store is skipped without stopping the copy.
                    target.put(name, source.get(name));
                }
                catch (Exception e) {
                    // do nothing
                }
            }
        }
        return target;
    }

}
