/*
 * Shows product rows with a title, a brand, an image, and either a rating bar with a count or an
 * empty-rating label. Subclasses turn the current cursor row into a Product, and bindRegularView
 * passes that to the static bindViewHolder. prepareViewHolder and bindViewHolder are static and
 * take the view or context as arguments, so they depend on no adapter state. Headers are never
 * shown, and every row but the first gets a one-dp divider.
 */
package fr.drasaria.android.prixing.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import fr.drasaria.android.prixing.model.Product;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.SectionedCursorAdapter;
import fr.drasaria.beamy.R;

public abstract class BaseProductsAdapter extends SectionedCursorAdapter {
	
	public static class ViewHolder {
		TextView title;
		TextView brand;
		TextView ratingsCount;
		AsyncImageView image;
		RatingBar rating;
		TextView ratingEmpty;
	}
	
	private static final int DIVIDER_HEIGHT = 1;
	
	private Context mContext;
	private int mScaledDividerHeight;
	
	/**
	 * Must build the Product for the cursor's current row, because binding reads only the returned
	 * object.
	 */
	public abstract Product getProductFromCursor(Cursor cursor);

	public BaseProductsAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		
		mContext = context;

	    final float scale = mContext.getResources().getDisplayMetrics().density;
	    // Converts DIVIDER_HEIGHT from dp to pixels, rounding to the nearest integer: a density of
	    // 1.5 gives 1*1.5+0.5 = 2.0, so 2 px, and 2.625 gives 3.125, so 3 px.
	    mScaledDividerHeight = (int) (DIVIDER_HEIGHT * scale + 0.5f);
	}
	
	@Override
	public void bindRegularView(View v, Context context, Cursor cursor) {
	    ViewHolder vh = (ViewHolder) v.getTag();
		Product product = getProductFromCursor(cursor);
		
		bindViewHolder(mContext, vh, product);
		
		// The divider is set only when the row sits in a HeadedItemView, and position 0 gets
		// height 0 so no line appears above the first row.
		if (v.getParent() instanceof HeadedItemView) {
			((HeadedItemView) v.getParent()).setDividerHeight(cursor.getPosition() == 0 ? 0 : mScaledDividerHeight);
		}
	}

	@Override
	public View newRegularView(Context context, Cursor cursor, HeadedItemView parent) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.product_item_view, parent, false);
	    v.setTag(prepareViewHolder(v));
	    
	    return v;
	}
	
	public static void bindViewHolder(Context context, ViewHolder vh, Product product) {
		vh.title.setText(product.title);
	    vh.brand.setText(product.brand);
	    vh.image.setUrl(product.imageUrl);
	    
	    // Both branches set all three visibilities, because a recycled view may still show the
	    // other state.
	    if (product.ratingsCount > 0) {
			vh.ratingEmpty.setVisibility(View.GONE);
			vh.rating.setVisibility(View.VISIBLE);
			vh.ratingsCount.setVisibility(View.VISIBLE);
			
			vh.rating.setRating(product.ratingsAverage);
	    	// The count fills the format argument of products_ratings_count.
	    	vh.ratingsCount.setText(context.getString(R.string.products_ratings_count, product.ratingsCount));
	    } else {
			vh.ratingEmpty.setVisibility(View.VISIBLE);
			vh.rating.setVisibility(View.GONE);
			vh.ratingsCount.setVisibility(View.GONE);
	    }
	}
	
	/**
	 * Finds each child view once, so binds need no lookups.
	 */
	public static ViewHolder prepareViewHolder(View v) {
		ViewHolder vh = new ViewHolder();
	    vh.title = (TextView) v.findViewById(com.hcnx.hello.R.id.title);
	    vh.brand = (TextView) v.findViewById(R.id.subtitle);
	    vh.ratingEmpty = (TextView) v.findViewById(R.id.rating_empty);
	    vh.ratingsCount = (TextView) v.findViewById(R.id.ratings_count);
	    vh.image = (AsyncImageView) v.findViewById(com.hcnx.hello.R.id.image);
	    vh.rating = (RatingBar) v.findViewById(R.id.rating);
	    
	    return vh;
	}

	@Override
	public boolean isHeaderNecessary(Cursor cursor) {
		// No row ever gets a header, so bindHeader can stay empty.
		return false;
	}

	@Override
	public void bindHeader(HeadedItemView v, Cursor cursor) {
	}
}
