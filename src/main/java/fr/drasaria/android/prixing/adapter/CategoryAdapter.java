/*
 * Lists categories as names indented by tree depth and grouped under headers that name each
 * top-level parent. The depth comes from column 6, the name from column 1 and the full path, split
 * on " > ", from column 5. swapCursor builds a new HeaderChecker for each cursor that compares
 * parent names, and isHeaderNecessary asks that checker. swapCursor must run before any header
 * check, since the checker is only created there. Every row but the first gets a divider one dp
 * high, scaled to pixels.
 */
package fr.drasaria.android.prixing.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.HeaderChecker;
import fr.drasaria.android.prixing.widget.SectionedCursorAdapter;
import fr.drasaria.beamy.R;

import java.util.Locale;

public class CategoryAdapter extends SectionedCursorAdapter {

	private Context mContext;
	private HeaderChecker<String> mTypeHeaderChecker;
	
	private static final int DIVIDER_HEIGHT = 1;
	private int mScaledDividerHeight;

	public CategoryAdapter(Context context) {
		super(context);
		
		mContext = context;
		
	    final float scale = mContext.getResources().getDisplayMetrics().density;
	    // Converts one dp to pixels, rounding to nearest: a density of 2.0 gives 2.5, which
	    // truncates to 2 px.
	    mScaledDividerHeight = (int) (DIVIDER_HEIGHT * scale + 0.5f);
	}
	
	@Override
	public void bindRegularView(View v, Context context, Cursor cursor) {
		StringBuilder sb = new StringBuilder();
		int treePath = 2;
		int treePathStart = 2;

		// The indent is depth minus 2: depth 4 gives two blocks of four spaces (8 spaces), and
		// depth 2 or less gives none.
		treePath = cursor.getInt(6);
		
		// Indent the name according to its depth in the tree
		for (int i = treePathStart; i < treePath; i ++) {
			sb.append("    ");
		}

		sb.append(cursor.getString(1));
		
		TextView text = (TextView) v.findViewById(R.id.name);
		text.setText(sb.toString());
		
		// The first position gets no divider, and the others get the scaled one-dp line.
		if (v.getParent() instanceof HeadedItemView) {
			((HeadedItemView) v.getParent()).setDividerHeight(cursor.getPosition() == 0 ? 0 : mScaledDividerHeight);
		}
	}

	@Override
	public View newRegularView(Context context, Cursor cursor, HeadedItemView parent) {
		View result = LayoutInflater.from(mContext).inflate(R.layout.text_item_view, parent, false);

		return result;
	}
	
	@Override
	public boolean isHeaderNecessary(Cursor cursor) {
		return mTypeHeaderChecker.isHeaderNecessary();
	}
	
	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// A header is needed wherever the parent name differs from the previous row; equals here
		// also treats two nulls as equal.
		mTypeHeaderChecker = new HeaderChecker<String>(newCursor, new HeaderChecker.HeaderCheckerCallback<String>() {
			@Override
			public String getValue(Cursor cursor) {
				return getParentName(cursor);
			}

			@Override
			public boolean areValuesEquals(String value1, String value2) {
				return TextUtils.equals(value1, value2);
			}
		});
		
		return super.swapCursor(newCursor);
	}

	@Override
	public void bindHeader(HeadedItemView v, Cursor cursor) {
		String parentName = getParentName(cursor);
		// The header shows the parent name in uppercase.
		String headerTitle = parentName.toUpperCase(Locale.getDefault());
		
		v.setHeader(headerTitle);
	}

	/**
	 * Takes the text before the first " > ": "Food > Dairy > Milk" gives "Food", and a path with
	 * no separator is returned whole.
	 */
	private String getParentName(Cursor cursor) {
		String category = cursor.getString(5);
		String parent = category.split(" > ")[0];

		return parent;
	}
}
