/*
 * Binds offer rows from a cursor into views that show a title, reward value, availability line,
 * image and status comment. The availability line is chosen in order: sold out, then soon sold
 * out, then the number of days still valid, each with its own color loaded once in the
 * constructor. Rows with a pending status show a relative-date comment and are disabled for
 * clicks, while rejected rows show the rejection text from the cursor. swapCursor rebuilds a
 * header checker that groups rows by column 9 before passing the cursor on; isHeaderNecessary
 * returns false.
 */
package fr.drasaria.android.prixing.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.drasaria.android.prixing.util.FormatUtils;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.HeaderChecker;
import fr.drasaria.android.prixing.widget.SectionedCursorAdapter;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;
import fr.drasaria.util.Helper;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;

public class OffersAdapter extends SectionedCursorAdapter {

	private Activity mActivity;
	private static final int DIVIDER_HEIGHT = 1;
	private final int mScaledDividerHeight ;
	private HeaderChecker<String> mTypeHeaderChecker;
	private int mColorSoldout;
	private int mColorSoonSoldout;
	private int mColorAvailable;
	private int mColorRejected;
	private int mColorPending;

	private class OfferViewHolder {
		TextView title;
		TextView value;
		TextView date;
		ImageView image;
		TextView comment;
	}

	public OffersAdapter(Activity activity) {
	    super(activity);
	    mActivity = activity;
        mScaledDividerHeight = 0;
        mColorSoldout = mActivity.getResources().getColor(R.color.red);
        mColorSoonSoldout = mActivity.getResources().getColor(R.color.yellow);
        mColorAvailable = mActivity.getResources().getColor(R.color.green);
        mColorRejected = mContext.getResources().getColor(R.color.red);
        mColorPending = mContext.getResources().getColor(R.color.gram_secondary_light);
    }


    public void bindRegularView(View view, Context context, Cursor cursor) {
		OfferViewHolder offersView = (OfferViewHolder) view.getTag();
		offersView.title.setText(cursor.getString(1));

		// A value of 1 in column 7 wins over column 8; the remaining day count is shown only when
		// neither flag is 1.
		if (cursor.getInt(7) == 1) {
 		  offersView.date.setText(mActivity.getResources().getString(R.string.offer_soldout));
		  offersView.date.setTextColor(mColorSoldout);
		} else if (cursor.getInt(8) == 1) {
 		  offersView.date.setText(mActivity.getResources().getString(R.string.offer_soon_soldout));
		  offersView.date.setTextColor(mColorSoonSoldout);
		} else {
		  int days = FormatUtils.getDaysToTimestamp(mCursor.getLong(5));
 		  offersView.date.setText(MessageFormat.format(mContext.getResources().getString(R.string.encore_valable_x_jours), days));
 		  offersView.date.setTextColor(mColorAvailable);
		}

		// A non-empty text in column 6 replaces the computed value. Otherwise the integer in
		// column 2 is formatted without cents and followed by the singular string for 100 or less
		// and the plural string above that; for example, 150 uses the plural.
		String tf1 = cursor.getString(6);
		int value = cursor.getInt(2);
		if (TextUtils.isEmpty(tf1)) {
		    offersView.value.setText(FormatUtils.getValueFormatWithoutCents(value) + " " + mActivity.getString(value > 100 ? R.string.rembourses : R.string.rembourse));
		} else {
		    offersView.value.setText(tf1);
		}

        PrixingApplication.getInstance().getImageLoader().load(offersView.image, cursor.getString(3));

        // comment stays null for any status other than pending or rejected, which hides the
        // comment view below.
        String comment = null;
        long date = mCursor.getLong(12);
        String status = mCursor.getString(11);
        if ("pending".equals(status)) {
            // Column 12 is multiplied by 1000 because Date takes milliseconds, so the column holds
            // seconds.
            comment = mContext.getString(R.string.coupons_pending_action, Helper.buildRelativeDate(new Date(date * 1000)));
            offersView.comment.setTextColor(mColorPending);

        } else if ("rejected".equals(status)) {
            comment = mCursor.getString(13);
            offersView.comment.setTextColor(mColorRejected);
        }
        offersView.comment.setText(comment);
        offersView.comment.setVisibility(TextUtils.isEmpty(comment) ? View.GONE : View.VISIBLE);

        if (view.getParent() instanceof HeadedItemView) {
            ((HeadedItemView) view.getParent()).setDividerHeight(cursor.getPosition() == 0 ? 0 : mScaledDividerHeight);
        }
    }


    /**
     * Moves the adapter's cursor to position as a side effect, so code that relies on the cursor's
     * current position sees it changed after this call.
     */
    @Override
    public boolean isEnabled(int position) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        String status = cursor.getString(11);
        return !"pending".equals(status);
    }



	public View newRegularView(Context context, Cursor cursor, HeadedItemView parent) {

		View view = mActivity.getLayoutInflater().inflate(R.layout.offer_item_view, parent, false);

        OfferViewHolder offersView = new OfferViewHolder();
        offersView.title = (TextView) view.findViewById(com.hcnx.hello.R.id.title);
        offersView.value = (TextView) view.findViewById(R.id.value);
        offersView.date = (TextView) view.findViewById(R.id.date);
        offersView.image = (ImageView) view.findViewById(com.hcnx.hello.R.id.image);
        offersView.comment = (TextView) view.findViewById(R.id.comment);
        view.setTag(offersView);

		return view;
	}

	@Override
    public void bindHeader(HeadedItemView view, Cursor cursor) {
        // A null value in column 9 leaves the header the view already had.
        String header = cursor.getString(9);
        if (header != null) {
            view.setHeader(header.toUpperCase(Locale.getDefault()));
        }
    }

    @Override
    public boolean isHeaderNecessary(Cursor cursor) {
        return false;
    }

    /**
     * The checker is rebuilt for each new cursor, so its comparison of consecutive column-9 values
     * applies to the rows being shown.
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Create a new type header checker
        mTypeHeaderChecker = new HeaderChecker<String>(cursor, new HeaderChecker.HeaderCheckerCallback<String>() {
            @Override
            public String getValue(Cursor cursor) {
                return cursor.getString(9);
            }

            @Override
            public boolean areValuesEquals(String previousValue, String newValue) {
                return TextUtils.equals(previousValue, newValue);
            }
        });

        return super.swapCursor(cursor);
    }

}
