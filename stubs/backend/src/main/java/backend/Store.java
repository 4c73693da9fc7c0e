/*
 * Part of the stand-in back end (see BackEnd): what the server holds, by kind ("products",
 * "shops", "users", ...), each a list of JSON objects with a numeric "id". It starts from the data
 * file and keeps what the app posts for as long as the server runs.
 */
package backend;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store {
    private final JSONObject mData;
    /** The folder of the data file, against which the files that it names are found. */
    public final File folder;

    /** "${api}" in the file stands for the server's own address, so that image URLs reach it. */
    public Store(File file, String baseUrl) throws IOException, JSONException {
        FileInputStream in = new FileInputStream(file);
        try {
            mData = new JSONObject(new String(BackEnd.read(in), StandardCharsets.UTF_8).replace("${api}", baseUrl));
        } finally {
            in.close();
        }
        folder = file.getAbsoluteFile().getParentFile();
    }

    /** Seconds since the epoch, the app's unit of time. */
    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    public synchronized List<JSONObject> all(String kind) {
        List<JSONObject> objects = new ArrayList<JSONObject>();
        JSONArray array = mData.optJSONArray(kind);
        for (int i = 0; array != null && i < array.length(); i++) {
            objects.add(array.optJSONObject(i));
        }
        return objects;
    }

    /** The objects whose key holds the value, compared as text. */
    public synchronized List<JSONObject> where(String kind, String key, Object value) {
        List<JSONObject> objects = new ArrayList<JSONObject>();
        for (JSONObject object : all(kind)) {
            if (object.has(key) && object.opt(key).toString().equals(String.valueOf(value))) {
                objects.add(object);
            }
        }
        return objects;
    }

    public synchronized JSONObject first(String kind, String key, Object value) {
        List<JSONObject> objects = where(kind, key, value);
        return objects.isEmpty() ? null : objects.get(0);
    }

    public synchronized JSONObject find(String kind, long id) {
        return first(kind, "id", id);
    }

    /** Keeps the object, giving it the next free id when it has none. */
    public synchronized JSONObject add(String kind, JSONObject object) throws JSONException {
        if (!object.has("id")) {
            long id = 0;
            for (JSONObject other : all(kind)) {
                id = Math.max(id, other.optLong("id"));
            }
            object.put("id", id + 1);
        }
        JSONArray array = mData.optJSONArray(kind);
        if (array == null) {
            array = new JSONArray();
            mData.put(kind, array);
        }
        array.put(object);
        return object;
    }

    /** Removes the objects whose key holds the value; tells whether there was one. */
    public synchronized boolean remove(String kind, String key, Object value) throws JSONException {
        List<JSONObject> kept = all(kind);
        boolean removed = kept.removeAll(where(kind, key, value));
        mData.put(kind, BackEnd.array(kept));
        return removed;
    }
}
