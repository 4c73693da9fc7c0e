package fr.drasaria.android.prixing.database;

import android.database.Cursor;

public final class CursorAdditions {
    private CursorAdditions() {

    }

    public static boolean getBoolean(Cursor cursor, int columnIndex) {
        // NULL reads as false, and only exactly 1 is true, so 2 is false.
        return !cursor.isNull(columnIndex) && cursor.getInt(columnIndex) == 1;
    }
}
