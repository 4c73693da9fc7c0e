package fr.drasaria.android.prixing.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.text.TextUtils;

import fr.drasaria.android.prixing.util.FormatUtils;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.HeaderChecker;

import java.util.Locale;

/**
 * Adapter for the list items.<br/>
 * Display the items of list and section them by relative day.
 */
public class ListItemsTimeAdapter extends ListItemsAdapter {

    /** The header checker to know if the header is necessary or not for the current item. */
    private HeaderChecker<String> mTypeHeaderChecker;

    /**
     * Constructor
     * 
     * @param activity Activity
     * @param formatLongestString String passed to the parent adapter
     */
    public ListItemsTimeAdapter(Activity activity, String formatLongestString) {
        // Passes true as the parent's third argument; the other constructor hands every flag
        // through unchanged.
        super(activity, formatLongestString, true);
    }

    /**
     * Constructor
     * 
     * @param activity Activity
     * @param formatLongestString String passed to the parent adapter
     * @param useProductImages flag passed to the parent adapter
     * @param useTime flag passed to the parent adapter
     */
    public ListItemsTimeAdapter(Activity activity, String formatLongestString, boolean useProductImages, boolean useTime) {
        super(activity, formatLongestString, useProductImages, useTime);
    }

    @Override
    public void bindHeader(HeadedItemView view, Cursor cursor) {
        // Header is the relative day of the item time
        String header = FormatUtils.buildRelativeTimeTextInDays(cursor.getLong(5));
        // The relative-day text may be null or empty, and is then passed to setHeader without
        // upper-casing.
        if (!TextUtils.isEmpty(header)) {
            // Set the whole header to upper case
            header = header.toUpperCase(Locale.getDefault());
        }
        view.setHeader(header);
    }

    @Override
    public boolean isHeaderNecessary(Cursor cursor) {
        // Sections are shown only if the parent enables them. When they are, swapCursor must
        // already have run, because the checker is only created there.
        return shouldShowSections() && mTypeHeaderChecker.isHeaderNecessary();
    }

    /**
     * The checker is rebuilt before the parent swaps the cursor, so grouping always follows the
     * new rows.
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Create a new type header checker
        mTypeHeaderChecker = new HeaderChecker<String>(cursor, new HeaderChecker.HeaderCheckerCallback<String>() {
            @Override
            public String getValue(Cursor cursor) {
                // Section by the relative day of the item time
                return FormatUtils.buildRelativeTimeTextInDays(cursor.getLong(5));
            }

            @Override
            public boolean areValuesEquals(String previousValue, String newValue) {
                // TextUtils.equals treats two nulls as equal, so neighbouring items with no day
                // text stay in one section.
                return TextUtils.equals(previousValue, newValue);
            }
        });

        return super.swapCursor(cursor);
    }
}
