package fr.drasaria.android.prixing.database;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Bundle;

/**
 * Wraps a cursor together with a Bundle of extra values. getExtras never returns null.
 */
public class MetaCursor extends CursorWrapper {
    private Bundle mExtras;

    public MetaCursor(Cursor cursor) {
        super(cursor);

        mExtras = Bundle.EMPTY;
    }

    public void setExtras(Bundle extras) {
        if (extras == null) {
            // Shared empty Bundle. Callers should not write into it.
            mExtras = Bundle.EMPTY;
        } else {
            mExtras = extras;
        }
    }

    public Bundle getExtras() {
        return mExtras;
    }
}
