/*
 * Converts org.json arrays into Java lists and string arrays, and copies arrays element by
 * element. A null input array gives an empty list or array instead of an error. The variants
 * differ in how they treat a failing element: skipped, rethrown, or left as null.
 */
package fr.drasaria.android.prixing.util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class JSONArrayUtils {

    private JSONArrayUtils() {
    }

    /**
     * Elements whose get fails are logged and skipped, so the list can be shorter than the array.
     */
    public static List<Object> toList(JSONArray array) {
        if (array == null) return new LinkedList<Object>();
        int length = array.length();
        List<Object> list = new ArrayList<Object>(length);
        for (int i = 0; i < length; i++) {
            try {
                list.add(array.get(i));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * The cast is unchecked, so a wrong element type only surfaces as a ClassCastException where
     * the caller reads the element.
     */
    public static <T> ArrayList<T> toArrayList(JSONArray array) {
        if (array == null) return new ArrayList<T>();
        int length = array.length();
        ArrayList<T> list = new ArrayList<T>(length);
        for (int i = 0; i < length; i++) {
            try {
                list.add((T) array.get(i));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * The first element that cannot be read as a string aborts the call with its JSONException,
     * and no partial array is returned.
     */
    public static String[] toStringArray(JSONArray array) throws JSONException {
        if (array == null) return new String[0];
        int length = array.length();
        String[] values = new String[length];
        for (int i = 0; i < length; i++) {
            try {
                values[i] = array.getString(i);
            }
             catch (JSONException e) {
                throw e;
            }
        }
        return values;
    }

    /**
     * Failed elements are logged and their slots stay null.
     */
    public static String[] toStringArrayNoException(JSONArray array) {
        if (array == null) return new String[0];
        int length = array.length();
        String[] values = new String[length];
        for (int i = 0; i < length; i++) {
            try {
                values[i] = array.getString(i);
            }
             catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return values;
    }

    public static boolean isEmpty(JSONArray array) {
        return array == null || array.length() == 0;
    }

    public static JSONArray copy(JSONArray source) {
        return copy(new JSONArray(), source);
    }

    /**
     * Appends the source's elements after any the target already holds; nested arrays and objects
     * are shared, not duplicated. A null target returns null, and a null source leaves the target
     * unchanged.
     */
    public static JSONArray copy(JSONArray target, JSONArray source) {
        if (target != null && source != null) {
            int length = source.length();
            for (int i = 0; i<length; i++ ) {
               target.put(source.opt(i));
            }
        }
        return target;
    }

}
