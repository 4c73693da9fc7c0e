package fr.drasaria.android.prixing.widget;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * SectionedCursorAdapter class definition 
 */
public abstract class SectionedCursorAdapter extends CursorAdapter {
	
	/**
	 * A cached header decision per cursor row. 0 is the default array value and means not yet
	 * computed.
	 */
	private static final int STATE_UNKNOWN = 0;
	private static final int STATE_HEADED_ITEM_VIEW = 1;
	private static final int STATE_REGULAR_ITEM_VIEW = 2;
	
	private int[] mItemViewStates;
	
	
	
	public SectionedCursorAdapter(Context context) {
		// mItemViewStates stays null here. It is allocated by swapCursor once a non-null cursor is
		// given.
		super(context, null, 0);
	}
	
	public SectionedCursorAdapter(Context context, Cursor cursor, int flags) {
		super(context, cursor, flags);
		
		// The cache is sized to the cursor's row count, with one slot per position.
		mItemViewStates = cursor != null ? new int[cursor.getCount()] : null;
	}
	
	/**
	 * Returns true if header necessary, false otherwise
	 * @param cursor The current cursor
	 * @return True if header necessary, false otherwise
	 */
	public abstract boolean isHeaderNecessary(Cursor cursor);
	
	/**
	 * Creates and returns a new regular view
	 * @param context The current context
	 * @param cursor The current cursor
	 * @param parent The parent view
	 * @return The new regular view
	 */
	public abstract View newRegularView(Context context, Cursor cursor, HeadedItemView parent);
	
	/**
	 * Binds data to header
	 * @param headedItemView Headed item view
	 * @param cursor The current cursor
	 */
	public abstract void bindHeader(HeadedItemView headedItemView, Cursor cursor);
	
	/**
	 * Binds data to regular view
	 * @param view Regular view
	 * @param context The current context
	 * @param cursor The current cursor
	 */
	public abstract void bindRegularView(View view, Context context, Cursor cursor);
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		int state = mItemViewStates[cursor.getPosition()];
		if (state == STATE_UNKNOWN && cursor.getPosition() >= 0) {
			if (isHeaderNecessary(cursor)) {
				state = STATE_HEADED_ITEM_VIEW;
			} else {
				state = STATE_REGULAR_ITEM_VIEW;
			}
			// isHeaderNecessary is asked once per row until swapCursor replaces the cache.
			mItemViewStates[cursor.getPosition()] = state;
		}
		
		HeadedItemView itemView = (HeadedItemView) view;
		
		if (state == STATE_HEADED_ITEM_VIEW) {
			bindHeader(itemView, cursor);
		} else {
			// Recycled rows may carry a header and indicator from another row, so both are
			// cleared.
			itemView.setHeader(null);
			itemView.setHeaderIndicator(null);
		}
		
		bindRegularView(itemView.getContentView(), context, cursor);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		HeadedItemView itemView = new HeadedItemView(context);
		itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		
		itemView.setContentView(newRegularView(context, cursor, itemView));
		
		return itemView;
	}
	
	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// The cache is resized before super.swapCursor, so any rebinding it triggers already
		// indexes an array that matches the new cursor.
		mItemViewStates = newCursor != null ? new int[newCursor.getCount()] : null;
		return super.swapCursor(newCursor);
	}
}
