/*
 * Lists promotions from an array; each row shows a title, shop name, promo price, image, a date
 * line and the rebate between the normal and promo prices. When a brand is given, rows are split
 * into two sections, promotions whose title contains the brand and those of the same category,
 * with a header wherever that membership changes. Without a brand, no headers appear.
 */
package fr.drasaria.android.prixing.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import fr.drasaria.android.prixing.model.Promotion;
import fr.drasaria.android.prixing.util.CharSequenceUtils;
import fr.drasaria.android.prixing.util.FormatUtils;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.SectionedArrayAdapter;
import fr.drasaria.beamy.R;

import java.text.MessageFormat;
import java.util.ArrayList;

public class PromotionsArrayAdapter extends SectionedArrayAdapter<Promotion> {

	
	/**
	 * Holds the row child views found once in newRegularView and read back from the tag when
	 * binding.
	 */
	private static class PromotionsViewHolder {
		TextView title;
		TextView desc;
		TextView price;
		TextView distance;
		AsyncImageView image;
		TextView date;
		TextView value;
	}
	private static final int DIVIDER_HEIGHT = 1;
	private Activity mActivity;
	private int mScaledDividerHeight;
	private String mBrand;
	public PromotionsArrayAdapter(Activity activity, ArrayList<Promotion> contacts){
		super(activity, contacts);
		mActivity = activity;
		mScaledDividerHeight = (int) ((DIVIDER_HEIGHT * mActivity.getResources().getDisplayMetrics().density) + 0.5f);
	}

	/**
	 * A non-null brand turns on sectioning; the two-argument constructor leaves it null.
	 */
	public PromotionsArrayAdapter(Activity activity, ArrayList<Promotion> contacts, String brand){
		this(activity, contacts);
		mBrand = brand;
	}
	
	@Override
	public void bindRegularView(View view, Context context, int position) {
		Promotion promotion = getItem(position);
		PromotionsViewHolder holder = (PromotionsViewHolder) view
		.getTag();
		// Set the dimension of the divider between items
		if (view.getParent() instanceof HeadedItemView) {
			((HeadedItemView) view.getParent())
			.setDividerHeight(position == 0 ? 0 : mScaledDividerHeight);
		}
		
		// A positive day count to the start means the promotion has not started, so the
		// days-until-start plural is shown; otherwise the days left until the end are shown.
		int days = FormatUtils.getDaysToTimestamp(promotion.dateStart);
		int daysEnd = FormatUtils.getDaysToTimestamp(promotion.dateEnd);
		if(days > 0){
		holder.date.setText(mActivity.getResources().getQuantityString(R.plurals.dans_x_jours, days, days));
		} else {
			holder.date.setText(MessageFormat.format(mActivity.getResources().getString(R.string.encore_valable_x_jours), daysEnd));

		}
		holder.price.setText(FormatUtils
				.getValueFormat(promotion.pricePromo));
		holder.title.setText(promotion.title);
		holder.distance.setText(promotion.shopName);
		holder.image.setUrl(promotion.urlImgSmall);
		
		// For example, a normal price of 500 and a promo price of 350 give 150, shown with the
		// plural string; a zero or negative difference clears the text, so a reused row shows no
		// old value.
		int rebateValue = promotion.priceNormal - promotion.pricePromo;
		if (rebateValue > 0) {
			holder.value.setText(FormatUtils.getValueFormatWithoutCents(rebateValue)+ " " 
					+ mActivity.getResources().getString(rebateValue > 100 ? R.string.rembourses : R.string.rembourse));
		}else{
			holder.value.setText("");
		}
		

	}

	@Override
	public View newRegularView(Context context, int position, HeadedItemView parent) {
		   View view = mActivity.getLayoutInflater().inflate(R.layout.promotion_item_view, parent, false);
	        PromotionsViewHolder holder = new PromotionsViewHolder();
	        holder.value = (TextView) view.findViewById(R.id.value);
	        holder.title = (TextView) view.findViewById(com.hcnx.hello.R.id.title);
	        holder.desc = (TextView) view.findViewById(R.id.desc);
	        holder.distance = (TextView) view.findViewById(R.id.distance);
	        holder.image = (AsyncImageView) view.findViewById(com.hcnx.hello.R.id.image);
	        holder.date = (TextView) view.findViewById(R.id.date);
	        holder.price = (TextView) view.findViewById(R.id.price);
	       
	        view.setTag(holder);
	        holder.image.setDefaultImageResource(R.drawable.ic_default_product);
	        return view;
	}

	@Override
	public void bindHeader(HeadedItemView view, int position) {
		// Resets the header view before one of the two texts is set.
		view.setHeaderDefault();
		Promotion promotion = getItem(position);
		
		if (CharSequenceUtils.contains(promotion.title, mBrand, false)) {
			view.setHeader(getContext().getResources()
					.getString(R.string.promotions_of_brand, mBrand.toUpperCase()));
		} else {
			view.setHeader(getContext().getResources()
					.getString(R.string.promotions_of_the_same_category));
		}
	}

	/**
	 * When a brand is set, position 0 always starts a section. A later row needs a header only
	 * where brand containment differs from the previous row; for example, contains, contains,
	 * not-contains gives headers at 0 and 2.
	 */
	@Override
	public boolean isHeaderNecessary(int position) {
		if(mBrand == null)
			return false;
		
		
		if(position == 0)
			return true;
		Promotion promotion = getItem(position);
		Promotion promotionBefore = getItem(position-1);
		
		return CharSequenceUtils.contains(promotion.title, mBrand, false) !=  CharSequenceUtils.contains(promotionBefore.title, mBrand, false);
	}

}
