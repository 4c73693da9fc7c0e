/*
 * Shows one list mixing coupons and payment transactions from a single cursor. Rows with type 10
 * in column 8 are transactions, and all other rows are coupons. Every row view holds both layouts,
 * and binding shows one and hides the other. The HeaderChecker keys each row as "payments" for
 * type 10 or by its status in column 1, so a header starts wherever that key changes, and
 * bindHeader turns the key into a title. The checker is made with no cursor and gets each new one
 * in swapCursor. Only rows with status "rejected" are enabled.
 */
package fr.drasaria.android.prixing.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.drasaria.android.prixing.util.FormatUtils;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.HeaderChecker;
import fr.drasaria.android.prixing.widget.SectionedCursorAdapter;
import fr.drasaria.beamy.R;
import fr.drasaria.util.Helper;

import java.util.Date;

public class CouponsAdapter extends SectionedCursorAdapter {

	/**
	 * Holds both the coupon views and the transaction views, since a recycled row may be rebound
	 * to either kind.
	 */
	private static class ViewHolder {
		public AsyncImageView image;
		public TextView reason;
		public TextView date;
		public TextView title;
		public TextView value;
		
		public TextView transactionTitle;
		public TextView transactionComment;
		public TextView transactionReason;
		public TextView transactionCreatedAt;
		public TextView transactionUpdatedAt;
		public TextView transactionValue;
		public ImageView transactionAlert;
		
		public LinearLayout couponLayout;
		public LinearLayout transactionLayout;
	}
	
	private Context mContext;
	/**
	 * The header key is "payments" for every type-10 row and the column-1 status otherwise; for
	 * example, statuses pending, pending, accepted give headers at rows 0 and 2.
	 */
	private HeaderChecker<String> mTypeHeaderChecker = new HeaderChecker<String>(null, new HeaderChecker.HeaderCheckerCallback<String>() {
		@Override
		public String getValue(Cursor cursor) {
			int couponType = mCursor.getInt(8);

			if (couponType == 10) {
				return "payments";
			} else {
				return cursor.getString(1);
			}
		}

		@Override
		public boolean areValuesEquals(String value1, String value2) {
			return TextUtils.equals(value1, value2);
		}
	});
	private static final int DIVIDER_HEIGHT = 1;
	private int mScaledDividerHeight;
	
	/**
	 * Status colours are read from resources once, in the constructor.
	 */
	private int mColorRejected;
	private int mColorPending;
	private int mColorAccepted;

	public CouponsAdapter(Context context) {
		super(context);
		
		mContext = context;
		
		final float scale = mContext.getResources().getDisplayMetrics().density;
		mScaledDividerHeight = (int) (DIVIDER_HEIGHT * scale + 0.5f);

		mColorRejected = mContext.getResources().getColor(R.color.red);
		mColorPending = mContext.getResources().getColor(R.color.pending_grey); 
		mColorAccepted = mContext.getResources().getColor(R.color.green);
	}
	
	/**
	 * Moves the adapter's cursor to the position and leaves it there; only a "rejected" status
	 * makes the row enabled.
	 */
	@Override
	public boolean isEnabled(int position) {
		getCursor().moveToPosition(position);
		
		if (!"rejected".equals(getCursor().getString(1))) {
		    return false;
		} else {
		    return true;
		}
	}

	@Override
	public View newRegularView(Context context, Cursor cursor, HeadedItemView parent) {
		// Looks up both layouts' children, so binding never needs findViewById.
		ViewHolder vh = new ViewHolder();
		
		View v = LayoutInflater.from(mContext).inflate(R.layout.coupon_item_view, parent, false);
		
	    vh.title = (TextView) v.findViewById(com.hcnx.hello.R.id.title);
	    vh.reason = (TextView) v.findViewById(R.id.reason);
	    vh.date = (TextView) v.findViewById(R.id.date);
	    vh.image = (AsyncImageView) v.findViewById(com.hcnx.hello.R.id.image);
	    vh.value = (TextView) v.findViewById(R.id.value);
	    
	    vh.transactionTitle = (TextView) v.findViewById(R.id.transaction_title);
	    vh.transactionComment = (TextView) v.findViewById(R.id.transaction_comment);
	    vh.transactionReason = (TextView) v.findViewById(R.id.transaction_reason);
	    vh.transactionCreatedAt = (TextView) v.findViewById(R.id.transaction_created_at);
	    vh.transactionUpdatedAt = (TextView) v.findViewById(R.id.transaction_updated_at);
	    vh.transactionValue = (TextView) v.findViewById(R.id.transaction_value);
	    
	    vh.couponLayout = (LinearLayout) v.findViewById(R.id.coupon_layout);
	    vh.transactionLayout = (LinearLayout) v.findViewById(R.id.transaction_layout);
	    
	    v.setTag(vh);
	    return v;
	}

	@Override
	public void bindRegularView(View v, Context context, Cursor cursor) {
		ViewHolder vh = (ViewHolder) v.getTag();
		// Coupon columns: 1 status, 2 reason, 3 title, 4 value text, 5 value, 7 timestamp in
		// seconds, 9 image URL, 10 valid-to, 11 fallback days. Transaction rows reuse some of
		// these indexes with other meanings.
		String status = cursor.getString(1);
		int type = cursor.getInt(8);
		String titleReason = cursor.getString(2);
		long timestamp = cursor.getLong(7);
        long validTo = cursor.getLong(10);

		// Type 10 rows are payment transactions rather than coupons
		if (type == 10) {
			vh.transactionLayout.setVisibility(View.VISIBLE);
			vh.couponLayout.setVisibility(View.GONE);

			// Column 4 "rib" shows the bank label, and any other value, null included, shows
			// PayPal.
			if("rib".equals(cursor.getString(4))) {
		    	vh.transactionTitle.setText(mContext.getString(R.string.type_bank));	
			} else {
		    	vh.transactionTitle.setText(mContext.getString(R.string.type_paypal));
			}
			
			vh.transactionComment.setText(cursor.getString(2));
			// For transactions, column 5 is the amount, column 6 the creation time and column 2
			// the comment.
			vh.transactionValue.setText(FormatUtils.getValueFormat(cursor.getInt(5)));
			vh.transactionCreatedAt.setText(mContext.getString(R.string.demande_le, FormatUtils.timestampToDateTime(cursor.getLong(6))));
			// The reason is hidden here and shown again only for a rejected transaction with a
			// usable reason.
			vh.transactionReason.setVisibility(View.GONE);
			
			if ("pending".equals(status)) {
				vh.transactionUpdatedAt.setText(mContext.getString(R.string.en_cours_traitement));
				vh.transactionUpdatedAt.setTextColor(mColorPending);
				vh.transactionValue.setBackgroundResource(R.drawable.btn_default_dark_grey);
			} else if ("executed".equals(status)) {
				long updatedAt = cursor.getLong(7);
				
				// An update time of 0 or less means no date is known, so the plain executed text
				// is shown.
				if (updatedAt > 0) {
					vh.transactionUpdatedAt.setText(mContext.getString(R.string.execute_le, FormatUtils.timestampToDateTime(updatedAt)));
				} else {
					vh.transactionUpdatedAt.setText(mContext.getString(R.string.execute));
				}
				vh.transactionUpdatedAt.setTextColor(mColorAccepted);
				vh.transactionValue.setBackgroundResource(R.drawable.btn_default_green);
			} else if ("rejected".equals(status)) {
				vh.transactionUpdatedAt.setText(mContext.getString(R.string.paiement_echoue));
				vh.transactionUpdatedAt.setTextColor(mColorRejected);
				vh.transactionValue.setBackgroundResource(R.drawable.btn_default_red);

				String reason = cursor.getString(3);
				// A reason that is null, empty or the literal text "null" in any case keeps the
				// reason view hidden.
				if (reason != null && reason.length() > 0 && !reason.equalsIgnoreCase("null")) {
					vh.transactionReason.setVisibility(View.VISIBLE);
					vh.transactionReason.setText(reason);
				} else {
					vh.transactionReason.setVisibility(View.GONE);
				}
			}
		} else {
			vh.transactionLayout.setVisibility(View.GONE);
			vh.couponLayout.setVisibility(View.VISIBLE);
			
			// Reason and date text
			
			String titleDate = null;
			
			// For any status besides pending and accepted, including rejected, the reason stays as
			// column 2 and no date line is shown.
			if ("pending".equals(status)) {
				// The timestamp is in seconds while Date takes milliseconds, hence the factor
				// 1000: 1500 s becomes 1,500,000 ms.
				titleReason = mContext.getString(R.string.coupons_pending_action, Helper.buildRelativeDate(new Date(timestamp * 1000)));
			} else if ("accepted".equals(status)) {
				// Accepted coupons keep the column-2 reason and add a date line built from the
				// timestamp.
				titleDate = mContext.getString(R.string.coupons_accepted_action, FormatUtils.timestampToDate(timestamp));
			} else if ("rejected".equals(status)) {
				int remaining = FormatUtils.getDaysToTimestamp(validTo);
				
				if (remaining < 0) {
					remaining = cursor.getInt(11);
				} else {
					remaining = FormatUtils.getDaysToTimestamp(mCursor.getLong(5));
				}
			}
			
			vh.reason.setText(titleReason);
			vh.date.setText(titleDate);
			// Empty reason or date text collapses its view, so no blank line is left.
			vh.date.setVisibility(TextUtils.isEmpty(titleDate) ? View.GONE : View.VISIBLE);
			vh.reason.setVisibility(TextUtils.isEmpty(titleReason) ? View.GONE : View.VISIBLE);
			
			// Fill views
			
		    vh.image.setUrl(cursor.getString(9));
		    // Column 3 holds the title and column 9 the image URL.
		    vh.title.setText(cursor.getString(3));
		    
		    String couponValueText = cursor.getString(4);
		    int couponValue = cursor.getInt(5);
		    
		    // Without text in column 4, the label is the integer value from column 5 plus a word:
		    // 150 picks the rembourses string, and 100 or less picks rembourse.
		    if (TextUtils.isEmpty(couponValueText)) {
				String text = mContext.getString(couponValue > 100 ? R.string.rembourses : R.string.rembourse);
		    	
		    	vh.value.setText(FormatUtils.getValueFormatWithoutCents(couponValue) + " " + text);
		    } else {
		    	vh.value.setText(couponValueText);
		    }
		}

	    
	    // A divider is drawn above every row but the first, for both coupons and transactions.
	    if (v.getParent() instanceof HeadedItemView) {
			((HeadedItemView) v.getParent()).setDividerHeight(cursor.getPosition() == 0 ? 0 : mScaledDividerHeight);
		}
	}

	@Override
	public void bindHeader(HeadedItemView v, Cursor cursor) {
		// The title comes from mCursor's current row. Type 10 wins over any status, and an unknown
		// status falls back to available_offers.
		String statut = mCursor.getString(1);
		int couponType = mCursor.getInt(8);
		int id = R.string.available_offers;	
		
		if (couponType == 10) {
			id = R.string.payments_header;
		} else if ("pending".equals(statut)) {
			id = R.string.pending_offers;
		} else if ("available".equals(statut)) {
			id = R.string.available_offers;
		} else if ("accepted".equals(statut)) {
			id = R.string.accepted_offers;
		} else if ("rejected".equals(statut)) {
			id = R.string.rejected_offers;
		}
		
		v.setHeader(mContext.getString(id));
	}

	@Override
	public boolean isHeaderNecessary(Cursor cursor) {
		return mTypeHeaderChecker.isHeaderNecessary();
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// The same checker instance is kept and only given the new cursor before the base class
		// swaps.
		mTypeHeaderChecker.setCursor(newCursor);
		return super.swapCursor(newCursor);
	}
}
