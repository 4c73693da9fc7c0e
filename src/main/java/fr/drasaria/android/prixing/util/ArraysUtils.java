/*
 * Static helpers for object arrays: resized copies, parsing strings into longs, membership tests,
 * element-wise conversion through a Converter, and an emptiness check. New arrays take their
 * runtime element type from the source array or from the converter.
 */
package fr.drasaria.android.prixing.util;

import java.lang.reflect.Array;
import java.util.ArrayList;

public class ArraysUtils {

    public static <T> T[] copyOf(T[] original) {
        if (original == null) throw new NullPointerException();
        return copyOf(original, original.length);
    }

    /**
     * Keeps the source's runtime component type, so a String[] stays a String[]. A shorter length
     * truncates and a longer one pads with nulls, e.g. [a, b] at length 3 gives [a, b, null].
     */
    public static <T> T[] copyOf(T[] original, int newLength) {
        if (newLength < 0) throw new NegativeArraySizeException();
        if (original == null) throw new NullPointerException();
        T[] copy = (T[]) Array.newInstance(original.getClass().getComponentType(), newLength);
        System.arraycopy(original, 0, copy, 0, Math.min(newLength, original.length));
        return copy;
    }

    /**
     * Null or unparsable strings are dropped silently, so ["1", "x", "3"] yields [1, 3].
     */
    public static ArrayList<Long> toArrayListLong(String[] strings) {
        if (strings == null) throw new NullPointerException();
        ArrayList<Long> arrayList = new ArrayList<Long>(strings.length);
        for (int i = 0; i < strings.length; i++) {
            try {
                arrayList.add(Long.valueOf(strings[i]));
            }
            catch (NumberFormatException e) {
                // do nothing
            }
        }
        return arrayList;
    }

    /**
     * Matches by identity first, then by equals, so a null object is found only if the array holds
     * a null.
     */
    public static <T> boolean contains(T[] array, T object) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == object) return true;
            if (object != null && array[i] != null && object.equals(array[i])) return true;
        }
        return false;
    }

    /**
     * A null converter returns null, while a null source array yields an empty array from
     * newArray(0).
     */
    public static <From, To> To[] convertArray(From[] from, Converter<From, ? extends To> converter) {
        if (converter == null) return null;
        int length = from == null ? 0 : from.length;
        To[] to = converter.newArray(length);
        for (int i = 0; i < length; i++) {
            to[i] = converter.convert(from[i]);
        }
        return to;
    }

    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    //
    // Interfaces
    //

    public static interface Converter<From, To> {
        To[] newArray(int size);
        To convert(From from);
    }

}
