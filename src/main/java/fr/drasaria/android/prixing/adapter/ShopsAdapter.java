/*
 * Binds shop rows from a cursor into a sectioned list with no headers and a divider height of
 * zero. newRegularView inflates a row and stores a view holder in its tag, and bindRegularView
 * reads name, address lines, category, distance and image from fixed column indexes. A row gets
 * the premium look only when column 13 is true and the row is first. Every other row has that
 * styling reset, which matters because rows are recycled. The enabled flag applies to every
 * position alike.
 */
package fr.drasaria.android.prixing.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.drasaria.android.prixing.database.CursorAdditions;
import fr.drasaria.android.prixing.util.FormatUtils;
import fr.drasaria.android.prixing.util.MathUtils;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.SectionedCursorAdapter;
import fr.drasaria.beamy.R;

public class ShopsAdapter extends SectionedCursorAdapter {

	private static final int DIVIDER_HEIGHT = 1;
	/**
	 * Set to 0 by the constructor, so every row's divider height is 0.
	 */
	private int mScaledDividerHeight;
	/**
	 * Returned for every position by isEnabled; the one-argument constructor passes true.
	 */
	private boolean mIsEnabled;
	private Activity mActivity;
	private int mPadding;

	private static class ShopsViewHolder{
		TextView name;
		TextView address;
		TextView address2;
		TextView category;
		TextView distance;
		AsyncImageView image;		
		LinearLayout content;
		ImageView premiumIndicator;
		
		/**
		 * Buffers owned by this holder and refilled on each bind, so copying cursor text into them
		 * avoids creating a String for these columns. 128 is the starting capacity.
		 */
		CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
		CharArrayBuffer addressBuffer = new CharArrayBuffer(128);
		CharArrayBuffer categoryBuffer = new CharArrayBuffer(128);
	}
	
	public ShopsAdapter(Activity activity) {
		this(activity, true);
	}
	public ShopsAdapter(Activity activity, boolean enabled) {
		super(activity);
		mActivity = activity;
		mIsEnabled = enabled;

		mScaledDividerHeight = 0;
		mPadding = mActivity.getResources().getDimensionPixelSize(R.dimen.margin_large);
	}
	
	@Override
	public void bindHeader(HeadedItemView view, Cursor cursor) {
		// Do nothing
	}
	
	@Override
	public boolean isHeaderNecessary(Cursor cursor) {
		// No row asks for a header, so bindHeader stays empty.
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return mIsEnabled;
	}
	
	@Override
	public void bindRegularView(View view, Context context, Cursor cursor) {
		ShopsViewHolder viewHolder = (ShopsViewHolder) view.getTag();

		final HeadedItemView headedItemView = (HeadedItemView) (view.getParent() instanceof HeadedItemView ? view.getParent() : null);
		
		if (headedItemView != null)
		{
			headedItemView.setDividerHeight(cursor.getPosition() == 0 ? 0 : mScaledDividerHeight);
		}

		CharArrayBuffer name = viewHolder.nameBuffer;
	    cursor.copyStringToBuffer(1, name);
	    // Only the first sizeCopied characters are valid; the rest of data can still hold text
	    // from an earlier, longer row.
	    viewHolder.name.setText(name.data, 0, name.sizeCopied);

	    CharArrayBuffer address = viewHolder.addressBuffer;
	    cursor.copyStringToBuffer(4, address);
	    viewHolder.address.setText(address.data, 0, address.sizeCopied);

	    // Joins columns 5 and 6 with a single space.
	    viewHolder.address2.setText(cursor.getString(5) + " " + cursor.getString(6));

	    CharArrayBuffer category = viewHolder.categoryBuffer;
	    cursor.copyStringToBuffer(7, category);
	    viewHolder.category.setText(category.data, 0, category.sizeCopied);

	    // Column 8 is converted by MathUtils.convertPartialDistanceToKm before it is formatted.
	    viewHolder.distance.setText(FormatUtils.distance(MathUtils.convertPartialDistanceToKm(cursor.getDouble(8))));

	    String imageUrl = cursor.getString(3);
	    // Falls back to column 2 only when column 3 is null; an empty string is not treated as
	    // missing.
	    if (imageUrl == null) imageUrl = cursor.getString(2);
	    viewHolder.image.setUrl(imageUrl);
	    boolean isPartOfCard = CursorAdditions.getBoolean(cursor, 13);
	    // The premium styling applies only at position 0, and only when that row's column 13 flag
	    // is true.
	    if (isPartOfCard && cursor.getPosition() == 0)
	    {
	    	view.setBackgroundResource(R.drawable.list_selector_indicator_premium);
	    	viewHolder.image.setBackgroundResource(R.drawable.list_selector_indicator_premium_normal);
	    	viewHolder.content.setBackgroundResource(R.drawable.list_selector);
	    	viewHolder.premiumIndicator.setVisibility(View.VISIBLE);
	    }
	    else
	    {
	    	// Resets the image background, the content selector and the indicator so that a
	    	// recycled premium row does not keep them.
	    	viewHolder.image.setBackgroundColor(Color.WHITE);
	    	viewHolder.content.setBackgroundResource(R.drawable.list_selector);
	    	viewHolder.premiumIndicator.setVisibility(View.GONE);
	    }
	    
	}

	@Override
	public View newRegularView(Context context, Cursor cursor, HeadedItemView parent) {
		View item = mActivity.getLayoutInflater().inflate(R.layout.shop_item_view, parent, false);
		ShopsViewHolder viewHolder = new ShopsViewHolder();
		viewHolder.name = (TextView) item.findViewById(R.id.name);
		viewHolder.address =(TextView) item.findViewById(R.id.address);
		viewHolder.address2 = (TextView) item.findViewById(R.id.address2);
		viewHolder.category = (TextView) item.findViewById(R.id.category);
		viewHolder.distance = (TextView) item.findViewById(R.id.distance);
		viewHolder.image = (AsyncImageView) item.findViewById(com.hcnx.hello.R.id.image);
		viewHolder.content = (LinearLayout) item.findViewById(com.hcnx.hello.R.id.content);
		viewHolder.premiumIndicator = (ImageView) item.findViewById(R.id.indicator_premium);
		item.setTag(viewHolder);
		// Set once at inflation, because binding only changes the URL.
		viewHolder.image.setDefaultImageResource(R.drawable.ic_empty_shop);
		
		return item;
	}

}
