package fr.drasaria.android.prixing.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * SectionedArrayAdapter class definition 
 */
public abstract class SectionedArrayAdapter<T> extends ArrayAdapter<T>{
	
	/**
	 * A cached header decision per position. 0 is the default array value and means not yet
	 * computed.
	 */
	private static final int STATE_UNKNOWN = 0;
	private static final int STATE_HEADED_ITEM_VIEW = 1;
	private static final int STATE_REGULAR_ITEM_VIEW = 2;
	
	private ArrayList<T> mContent;
	private Context mContext;
	
	private int[] mItemViewStates;
	
	
	
	public SectionedArrayAdapter(Context context, ArrayList<T> content) {
		super(context, 0, content);
		
		mContext = context;
		mContent = content;
		
		mItemViewStates = new int[mContent.size()];
	}
	
	@Override
	public void notifyDataSetChanged() {
		// The cache is rebuilt whenever the content is reported changed. Content that changes size
		// without this call makes getView index past the array.
		mItemViewStates = new int[mContent.size()];
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HeadedItemView view;
		
		if (convertView == null) {
			// newRegularView runs only for fresh rows, with the position of their first use.
			// Recycled rows keep that content view, so bindRegularView must rebind everything.
			view = new HeadedItemView(mContext);
			view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			view.setContentView(newRegularView(mContext, position, view));
		} else {
			view = (HeadedItemView) convertView;
		}
		
		int state = mItemViewStates[position];
		if (state == STATE_UNKNOWN) {
			if (isHeaderNecessary(position)) {
				state = STATE_HEADED_ITEM_VIEW;
			} else {
				state = STATE_REGULAR_ITEM_VIEW;
			}
			// isHeaderNecessary is asked once per position until the next notifyDataSetChanged().
			mItemViewStates[position] = state;
		}
		
		if (state == STATE_HEADED_ITEM_VIEW) {
			bindHeader(view, position);
		} else {
			// A recycled row may still show an old header, so regular rows clear it.
			view.setHeader(null);
		}
		
		bindRegularView(view.getContentView(), mContext, position);
		
		return view;
	}
	
	@Override
	public T getItem(int position) {
		return mContent.get(position);
	}
	
	/**
	 * Returns true if header necessary, false otherwise
	 * @param position The current position
	 * @return True if header necessary, false otherwise
	 */
	public abstract boolean isHeaderNecessary(int position);
	
	/**
	 * Creates and returns a new regular view
	 * @param context The current context
	 * @param position The view position
	 * @param parent The parent view
	 * @return The new regular view
	 */
	public abstract View newRegularView(Context context, int position, HeadedItemView parent);
	
	/**
	 * Binds data to header
	 * @param headedItemView Headed item view
	 * @param position The view position
	 */
	public abstract void bindHeader(HeadedItemView headedItemView, int position);
	
	/**
	 * Binds data to regular view
	 * @param view Regular view
	 * @param context The current context
	 * @param position The view position
	 */
	public abstract void bindRegularView(View view, Context context, int position);
}
