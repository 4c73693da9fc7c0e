package fr.drasaria.android.prixing.database;

import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.widget.TextView;

/**
 * Helpers that read cursor text into a reused CharArrayBuffer instead of allocating a String.
 */
public final class CharArrayBufferAdditions {
    private CharArrayBufferAdditions() {

    }

    /**
     * Make the given CharArrayBuffer uppercase
     *
     * @param charArrayBuffer
     */
    public static void toUpperCase(CharArrayBuffer charArrayBuffer) {
        if (charArrayBuffer.data == null)
            return;

        // Only the first sizeCopied chars are valid. The rest of data may hold leftovers from an
        // earlier, longer value.
        for (int i = 0; i < charArrayBuffer.sizeCopied; i++) {
            charArrayBuffer.data[i] = Character.toUpperCase(charArrayBuffer.data[i]);
        }
    }

    /**
     * Add the CharArrayBuffer column content to the given TextView
     *
     * @param charArrayBuffer
     * @param cursor
     * @param columnIndex
     * @param textView
     */
    public static void copyToTextView(CharArrayBuffer charArrayBuffer, Cursor cursor,
            int columnIndex, TextView textView) {
        cursor.copyStringToBuffer(columnIndex, charArrayBuffer);
        // Limited to sizeCopied, since the reused array may be longer than the current value.
        textView.setText(charArrayBuffer.data, 0, charArrayBuffer.sizeCopied);
    }
}
