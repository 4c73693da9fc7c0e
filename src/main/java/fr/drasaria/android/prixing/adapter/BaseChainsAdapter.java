/*
 * Binds chain rows from a cursor into list items that show a name, a category and a remote image,
 * and serves as a base for sectioned chain lists. newRegularView inflates a row and stores a
 * holder of its child views as the view's tag. bindRegularView reads that tag back, so it only
 * works on views made by newRegularView. The name comes from column 1, the image URL from column 2
 * and the category from column 3. firstUpperLetter gives subclasses a one-letter key for grouping
 * rows.
 */
package fr.drasaria.android.prixing.adapter;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import fr.drasaria.android.prixing.database.CharArrayBufferAdditions;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.SectionedCursorAdapter;
import fr.drasaria.beamy.R;

import java.util.Locale;

public abstract class BaseChainsAdapter extends SectionedCursorAdapter {

	/**
	 * Each holder owns two 128-char buffers that every later bind of the same row view reuses for
	 * the name and category text.
	 */
	private static class ChainsViewHolder {
		TextView name;
		CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
		TextView category;
		CharArrayBuffer categoryBuffer = new CharArrayBuffer(128);
		AsyncImageView image;
	}
	
	protected Context mContext;

	public BaseChainsAdapter(Context context) {
		super(context);
		mContext = context;
	}
	
	@Override
	public void bindRegularView(View v, Context context, Cursor cursor) {
		ChainsViewHolder vh = (ChainsViewHolder) v.getTag();
		
		// Column 1 holds the name and column 3 the category, each copied through that row's own
		// buffer.
		CharArrayBufferAdditions.copyToTextView(vh.nameBuffer, cursor, 1, vh.name);
		CharArrayBufferAdditions.copyToTextView(vh.categoryBuffer, cursor, 3, vh.category);
		vh.image.setUrl(cursor.getString(2));
	}

	@Override
	public View newRegularView(Context context, Cursor cursor, HeadedItemView parent) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.chain_item_view, parent, false);
		ChainsViewHolder vh = new ChainsViewHolder();
	    vh.name = (TextView) v.findViewById(com.hcnx.hello.R.id.title);
	    vh.category = (TextView) v.findViewById(R.id.subtitle);
	    vh.image = (AsyncImageView) v.findViewById(com.hcnx.hello.R.id.image);
	    
	    v.setTag(vh);
	    
	    return v;
	}
	
	/**
	 * Returns the first character uppercased with the device locale, so "apple" gives "A"; null or
	 * "" gives null.
	 */
	protected String firstUpperLetter(String word) {
		String upperLetter = null;
		
		if (!TextUtils.isEmpty(word)) {
			upperLetter = word.substring(0, 1).toUpperCase(Locale.getDefault());
		}
		
		return upperLetter;
	}
}
