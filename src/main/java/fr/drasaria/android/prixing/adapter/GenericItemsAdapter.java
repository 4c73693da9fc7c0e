/*
 * Feeds a popup suggestion list of generic items, where each row is a PopupMenuItemView titled
 * from column 2. With no filter text, runQueryOnBackgroundThread returns the current cursor
 * unchanged. With text, it returns a merge of a one-row cursor that offers "+ text" and the
 * matching non-deleted items from the content provider, ordered by rank. The match lowercases
 * names and folds accented letters in SQL.
 */
package fr.drasaria.android.prixing.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.drasaria.android.prixing.model.GenericItem;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.widget.PopupMenuItemView;
import fr.drasaria.beamy.R;

import java.util.Locale;

public class GenericItemsAdapter extends CursorAdapter {

	private Activity mActivity;
	
	public GenericItemsAdapter(Activity activity) {
		super(activity, null, 0);
		mActivity = activity;
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		PopupMenuItemView item = (PopupMenuItemView) v;
		
		// Column 2 is "name", so the synthetic first row shows "+ " and the typed text.
		item.setTitle(cursor.getString(2));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.popup_menu_item_view, parent, false);
	}
	
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		Cursor cursor = null;
		
		if (TextUtils.isEmpty(constraint)) {
			cursor = getCursor();
		} else {
			// First row offers to create a new item from the typed text
			MatrixCursor newLineCursor = new MatrixCursor(new String[] { "_id", "uuid", "name" });
			// The row uses id "0" and a fixed uuid text, and its name is the typed text after "+
			// ".
			newLineCursor.addRow(new String[] { "0", "uuid", "+ " + constraint});
			
			// Accent-insensitive match on the item name
			Cursor refCursor = mActivity.getContentResolver().query(PrixingContract.GenericItems.CONTENT_URI,
					GenericItem.Query.PROJECTION_SIMPLE,
					"replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace( lower(name), '\u00e0','a'), '\u00e9','e'), '\u00e2','a'), '\u00e8','e'), '\u00ea','e'), '\u00ee','i'),'\u00ef','i') ,'\u00f4','o') ,'\u00f4','o'),'\u00f9','u'), '\u00e7','c') LIKE ? AND deleted = 0",
					new String[] { "%" + constraint.toString().toLowerCase(Locale.FRENCH).replaceAll("[^a-z0-9]", "_") + "%" },
					"rank");

			// The synthetic row comes first and the provider matches follow. The LIKE pattern
			// lowercases the text with French rules and turns every character outside a-z0-9 into
			// "_", a single-character wildcard: "Crème" becomes "%cr_me%", which matches "creme"
			// after the SQL folds è to e.
			Cursor[] cursors = { newLineCursor, refCursor };
			cursor = new MergeCursor(cursors);
		}
		
		return cursor;
	}
}
