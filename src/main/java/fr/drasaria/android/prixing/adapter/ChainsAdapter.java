/*
 * Extends the chain list with one-letter section headers, a result-count indicator on the first
 * header, and fast-scroll indexing handed to an optional SectionIndexer. swapCursor builds a
 * HeaderChecker per cursor that compares the uppercased first letters of column 1, so a header
 * marks each change of letter. With sections off, only position 0 can have a header, and it shows
 * mTitle instead of a letter. Whether a query is set picks which plural resource counts the
 * results.
 */
package fr.drasaria.android.prixing.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.SectionIndexer;

import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.HeaderChecker;
import fr.drasaria.beamy.R;

public class ChainsAdapter extends BaseChainsAdapter implements SectionIndexer {
    
	private boolean mShowSections;
	private String mQuery;
	private SectionIndexer mIndexer;
	private HeaderChecker<String> mTypeHeaderChecker;
	private String mTitle;
	
	public void setQuery(String query) {
		mQuery = query;
	}
	
	public ChainsAdapter(Context context, String query) {
		// Sections are shown by default when only a query is given.
		this(context, query, true);
	}

	/**
	 * A titled list has no query, so the first header's indicator, if shown, uses the plain chain
	 * plural.
	 */
	public ChainsAdapter(Context context, boolean showSections, String title) {
		this(context, null, showSections);
		mTitle = title;
	}
	
	public ChainsAdapter(Context context, String query, boolean showSections) {
		super(context);

		mQuery = query;
		mShowSections = showSections;
	}

	@Override
	public void bindHeader(HeadedItemView v, Cursor cursor) {
		// The letter is set first, and position 0 may then replace it with mTitle.
		v.setHeader(firstUpperLetter(cursor.getString(1)));
		
		if (cursor.getPosition() == 0) {
			if (mShowSections) {
				int resultCount = cursor.getCount();
				int id = TextUtils.isEmpty(mQuery) ? R.plurals.chain : R.plurals.chain_found;
				
				// resultCount is passed twice: once to choose the plural form and once as the
				// format argument, e.g. 3 gives the "3 …" form of the plural.
				v.setHeaderIndicator(mContext.getResources().getQuantityString(id, resultCount, resultCount));
			} else {
				v.setHeader(mTitle);
			}
		} else {
			// Clears any indicator left on a recycled header view.
			v.setHeaderIndicator(null);
		}
	}

	@Override
	public boolean isHeaderNecessary(Cursor cursor) {
		// Sections on: a header at each letter change. Sections off: only position 0 can qualify,
		// and the checker still has to report a change there.
		return (mShowSections || cursor.getPosition() == 0) && mTypeHeaderChecker.isHeaderNecessary();
	}
	
	
	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// The checker is rebuilt for each new cursor, keyed on the uppercase first letter of the
		// name.
		mTypeHeaderChecker = new HeaderChecker<String>(newCursor, new HeaderChecker.HeaderCheckerCallback<String>() {
			@Override
			public String getValue(Cursor cursor) {
				return firstUpperLetter(cursor.getString(1));
			}

			@Override
			public boolean areValuesEquals(String value1, String value2) {
				return TextUtils.equals(value1, value2);
			}
		});
		
		return super.swapCursor(newCursor);
	}

	public void setIndexer(SectionIndexer indexer) {
		mIndexer = indexer;
	}
	
	@Override
	public int getPositionForSection(int sectionIndex) {
		// Without an indexer every position and section lookup gives -1, and getSections gives
		// null.
		return mIndexer != null ? mIndexer.getPositionForSection(sectionIndex) : -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		return mIndexer != null ? mIndexer.getSectionForPosition(position) : -1;
	}

	@Override
	public Object[] getSections() {
		return mIndexer != null ? mIndexer.getSections() : null;
	}
}
