package fr.drasaria.android.prixing.database;

import android.database.Cursor;

/**
 * Null-tolerant cursor helpers: a query may return a null cursor.
 */
public final class CursorUtils {
    private CursorUtils() {

    }

    /**
     * Closes the cursor if there is one and it is still open.
     */
    public static void closeQuietly(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * True for a null cursor or one without rows. The position is left unchanged.
     */
    public static boolean isEmpty(Cursor cursor) {
        return cursor == null || cursor.getCount() == 0;
    }

    /**
     * Moves to the first row; false for a null or empty cursor.
     */
    public static boolean moveToFirst(Cursor cursor) {
        return cursor != null && cursor.moveToFirst();
    }
}
