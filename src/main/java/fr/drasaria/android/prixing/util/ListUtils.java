package fr.drasaria.android.prixing.util;

import java.util.List;

public final class ListUtils {

    private ListUtils() {
    }

    /**
     * True for a null list or one without elements.
     */
    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
