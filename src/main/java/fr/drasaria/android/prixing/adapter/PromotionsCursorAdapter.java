/*
 * Binds promotion rows from a cursor into a sectioned list. newRegularView inflates each row once
 * and keeps its child views in a view holder; bindRegularView fills in the date, price, title,
 * image and refund text from fixed column indexes. When a brand is given, isHeaderNecessary puts a
 * header on the first row and where titles stop containing the brand, and every header shows the
 * same fixed text. The divider height in pixels is computed once, from screen density.
 */
package fr.drasaria.android.prixing.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import fr.drasaria.android.prixing.util.FormatUtils;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.SectionedCursorAdapter;
import fr.drasaria.beamy.R;

import java.text.MessageFormat;

public class PromotionsCursorAdapter extends SectionedCursorAdapter {

	/**
	 * Divider height in density-independent pixels, converted to pixels in the constructor.
	 */
	private static final int DIVIDER_HEIGHT = 1;
	private int mScaledDividerHeight;
	private Activity mActivity;
	private String mBrand;
	private int mPadding;

	/**
	 * Caches the row's child views on the item's tag so that binding skips findViewById.
	 */
	private static class PromotionsViewHolder{
		TextView date;
		TextView price;
		TextView value;
		TextView title;
		TextView desc;
		AsyncImageView image;		
	}
	
	public PromotionsCursorAdapter(Activity activity) {
		super(activity);
		mActivity = activity;
		final float scale = mActivity.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: at density 1.5, 1 * 1.5 + 0.5 = 2.0 gives 2 px; at density
		// 0.75, 1.25 truncates to 1 px.
		mScaledDividerHeight = (int) (DIVIDER_HEIGHT * scale + 0.5f);
		mPadding = mActivity.getResources().getDimensionPixelSize(R.dimen.margin_large);
	}

	/**
	 * The brand turns on sectioning; with the one-argument constructor mBrand stays null and
	 * isHeaderNecessary always returns false.
	 */
	public PromotionsCursorAdapter(Activity activity, String brand) {
		this(activity);
		mBrand = brand;
	}
	
	@Override
	public void bindHeader(HeadedItemView view, Cursor cursor) {
		view.setHeaderDefault();
		view.setHeader("Test de header");
	}
	
	@Override
	public boolean isHeaderNecessary(Cursor cursor) {
		if (TextUtils.isEmpty(mBrand))
		{
			return false;
		}
		// The check may move the cursor back one row, so the position is saved here and restored
		// before returning, leaving the caller's cursor where it was.
		int currentRow = cursor.getPosition();
		boolean headerNecessary = false;
		if (cursor.isFirst())
		{
			headerNecessary = true;
		}
		else if (!cursor.getString(1).contains(mBrand))
		{
			// A header marks the point where the previous title contains the brand and this one
			// does not; with brand "X", the titles "X a" then "b" put a header on "b". The match
			// is case-sensitive.
			if (cursor.moveToPrevious() && cursor.getString(1).contains(mBrand))
			{
				headerNecessary = true;
			}
		}
		cursor.moveToPosition(currentRow);
		return headerNecessary;
	}
	
	@Override
	public void bindRegularView(View view, Context context, Cursor cursor) {
		PromotionsViewHolder viewHolder = (PromotionsViewHolder) view.getTag();
		
		final HeadedItemView headedItemView = (HeadedItemView) (view.getParent() instanceof HeadedItemView ? view.getParent() : null);
		
		if (headedItemView != null)
		{
			// The first row gets no divider, and the other rows get the density-scaled height.
			headedItemView.setDividerHeight(cursor.getPosition() == 0 ? 0 : mScaledDividerHeight);
		}
		// Columns 6 and 7 become day counts; a positive count from column 6 uses the dans_x_jours
		// plural, and otherwise the column 7 count fills the encore_valable_x_jours message.
		int days = FormatUtils.getDaysToTimestamp(cursor.getLong(6));
		int daysEnd = FormatUtils.getDaysToTimestamp(cursor.getLong(7));
		if (days>0)
			viewHolder.date.setText(mActivity.getResources().getQuantityString(R.plurals.dans_x_jours, days, days));
		else
			viewHolder.date.setText(MessageFormat.format(mContext.getResources().getString(R.string.encore_valable_x_jours), daysEnd));
			
		int price = cursor.getInt(5);
		int oldPrice = cursor.getInt(4);
		viewHolder.price.setText(FormatUtils.getValueFormat(price));
		viewHolder.title.setText(cursor.getString(1));
		
		viewHolder.image.setUrl(cursor.getString(3));
		
		// Difference between column 4 and column 5, e.g. 1500 - 1000 = 500. Only a positive
		// difference is shown, and above 100 the rembourses string is used, so exactly 100 takes
		// rembourse.
		int refund = oldPrice-price;
		if (refund>0)
			viewHolder.value.setText(FormatUtils.getValueFormatWithoutCents(refund)+" "+mContext.getString(refund>100?R.string.rembourses:R.string.rembourse));
		else
			viewHolder.value.setText("");
				
	}

	@Override
	public View newRegularView(Context context, Cursor cursor, HeadedItemView parent) {
		// attachToRoot is false, so parent only supplies layout parameters and the view is
		// returned unattached.
		View item = mActivity.getLayoutInflater().inflate(R.layout.promotion_item_view, parent, false);
		PromotionsViewHolder viewHolder = new PromotionsViewHolder();
		viewHolder.value = (TextView)   item.findViewById(R.id.value);
		viewHolder.title = (TextView) item.findViewById(com.hcnx.hello.R.id.title);
		viewHolder.desc = (TextView)  item.findViewById(R.id.desc);
		viewHolder.date = (TextView)  item.findViewById(R.id.date);
		viewHolder.price =(TextView)  item.findViewById(R.id.price);
		viewHolder.image = (AsyncImageView) item.findViewById(com.hcnx.hello.R.id.image);
		// Set once at inflation, because binding only changes the image URL.
		viewHolder.image.setDefaultImageResource(R.drawable.ic_default_product);
		
		item.setTag(viewHolder);
		
		return item;
	}

}
