/*
 * A cart of offers with coupons, in which the user selects offers to refund. Tapping an offer that
 * has no coupon asks the API for one, then saves it and selects it. Tapping an offer that has a
 * coupon toggles its is_selected flag. Each change ends in queryCoupons, which rebuilds the list.
 * It then calls updateUi, which counts the selected coupons and sets the label and the confirm
 * button. The cursor opens in queryCoupons, closes in onStop and reopens in onStart. The caller
 * supplies the confirm action through setOnclickLisener.
 */
package fr.drasaria.android.prixing.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasaria.android.prixing.CouponsListFragment;
import fr.drasaria.android.prixing.api.HandlerHelper;
import fr.drasaria.android.prixing.app.PrixingActivity;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.util.FormatUtils;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;

import org.json.JSONException;
import org.json.JSONObject;

public class OffersCartDialog extends Dialog implements AdapterView.OnItemClickListener {

    private Activity mActivity;
    private Cursor mCursor;
    private TextView mLabel;
    private Button mConfirm;
    private ListView mListView;
    private PrixingActivity mPrixingActivity;

    public OffersCartDialog(Activity activity, PrixingActivity bestPriceActivity) {
        super(activity, R.style.PopupDialog);
        mActivity = activity;
        mPrixingActivity = bestPriceActivity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.offers_cart_dialog);

        mLabel = (TextView) findViewById(R.id.label);
        mConfirm = (Button) findViewById(R.id.confirm);
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);

        queryCoupons();

    }

    /**
     * The confirm button gets no listener unless the owner calls this.
     */
    public void setOnclickLisener(View.OnClickListener onclick) {
        mConfirm.setOnClickListener(onclick);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // After onStop has closed the cursor, showing the dialog again runs a fresh query.
        if (mCursor == null || mCursor.isClosed()) queryCoupons();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mCursor != null) mCursor.close();
    }

    private void queryCoupons() {
        // The previous cursor is kept until the new adapter is installed and closed only
        // afterwards, so the list is never bound to a closed cursor. The identity check at the
        // close avoids closing the cursor now in use.
        Cursor oldCursor = mCursor;
        // Two groups of offers are shown. Offers with coupons appear from their start until grace
        // days after their end, where grace*86400 converts days to seconds, so with grace 2 an
        // offer that ended yesterday still appears. Offers without coupons appear only while
        // current. Rows with either excluded status or with virtual_coupons set are dropped.
        mCursor = mActivity.getContentResolver().query(PrixingContract.Offers.CONTENT_WITH_COUPONS_URI,
                CouponsListFragment.CouponsQuery.PROJECTION,
                "((date_start< strftime('%s','now') AND date_end > strftime('%s','now') - grace*86400) AND  EXISTS (SELECT * FROM Coupons WHERE offer_id=Offers._id) OR ((date_start< strftime('%s','now') AND date_end > strftime('%s','now')) AND NOT EXISTS (SELECT * FROM Coupons WHERE offer_id=Offers._id))) AND (status IS NULL OR (status<>? AND status<>?)) AND virtual_coupons IS NULL",
                CouponsListFragment.CouponsQuery.SELECTION_ARGS_ACCEPTED_AND_PENDING,
                "status_order, Coupons.updated_at DESC, date_end DESC");

        mListView.setAdapter(new CouponsAdapter(mActivity, mCursor, true));
        if (oldCursor != null && oldCursor != mCursor) oldCursor.close();

        updateUi();
    }

    private void updateUi() {
        // The totals cover every row with is_selected=1, not only the rows shown in the list.
        Cursor cursor = mActivity.getContentResolver().query(PrixingContract.Offers.CONTENT_WITH_COUPONS_URI, new String[] { "COUNT(*)", "SUM(value)" }, "is_selected=1", null, null);
        int totalCoupons = 0;
        int totalValue = 0;
        if ((cursor != null) && cursor.moveToFirst()) {
            totalCoupons = cursor.getInt(0);
            totalValue = cursor.getInt(1);
            cursor.close();
        }
        boolean enableBtn = true;
        // No selected coupon disables confirming. One coupon and several coupons each get their
        // own label.
        switch (totalCoupons) {
            case 0:
                mLabel.setText(mActivity.getResources().getString(R.string.info_remboursement0));
                enableBtn = false;
                break;
            case 1:
                mLabel.setText(mActivity.getResources().getString(R.string.info_remboursement1));
                break;
            default:
                mLabel.setText(mActivity.getResources().getString(R.string.info_remboursement2));
                break;
        }

        // The plural form follows the coupon count. Its two arguments are the count and the
        // formatted summed value.
        if (enableBtn) mConfirm.setText(mActivity
                .getResources()
                .getQuantityString(R.plurals.rembourser_offre, totalCoupons, String.valueOf(totalCoupons),
                        FormatUtils.getValueFormat(totalValue)));
        else
            mConfirm.setText(mActivity.getResources().getString(R.string.aucune_offre));

        // The button animates only when its enabled state changes. It fades from 0.2 to full alpha
        // when enabled and the reverse when disabled, and fillAfter keeps the final alpha.
        if (enableBtn && !mConfirm.isEnabled()) {
            mConfirm.setEnabled(true);

            AlphaAnimation animation = new AlphaAnimation(0.2f, 1.0f);
            animation.setDuration(400);
            animation.setFillAfter(true);
            mConfirm.startAnimation(animation);
        } else if (!enableBtn && mConfirm.isEnabled()) {
            mConfirm.setEnabled(false);

            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.2f);
            animation.setDuration(400);
            animation.setFillAfter(true);
            mConfirm.startAnimation(animation);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mCursor.moveToPosition(position);
        // A null column 4 sends the row to coupon generation, with column 0 as the offer id.
        // Otherwise column 13 is flipped between 1 and 0 on the coupon whose id is in column 1.
        if (mCursor.getString(4) == null)
            generateCoupon(mCursor.getLong(0));
        else {
            ContentValues values = new ContentValues();
            values.put("is_selected", mCursor.getInt(13) == 1 ? 0 : 1);
            mActivity.getContentResolver().update(PrixingContract.Coupons.buildCouponUri(mCursor.getLong(1)), values, null, null);
            // Requerying rebuilds the list and the totals so the new selection shows at once.
            queryCoupons();
        }
    }

    private void generateCoupon(long publishedOfferId) {
        // A view trace for the offer is posted before the coupon request.
        PrixingApplication.getInstance().getApiRunner().postTrace("Offer", publishedOfferId, "view");
        Bundle bundle = new Bundle();
        bundle.putString("offer_id", String.valueOf(publishedOfferId));
        PrixingApplication.getInstance().getApiRunner()
                .requestRails("POST", "v3/coupons", bundle, new HandlerHelper.ProgressHandler(mPrixingActivity, mActivity,
                        mActivity.getResources().getString(R.string.generation_coupon)) {

                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        try {
                            // Only an OK result carrying a "coupon" object changes data. Other
                            // results just pass through the base handler.
                            if (msg.what == R.id.api_result_ok) {
                                JSONObject json = new JSONObject(msg.getData().getString("json"));
                                if (json.has("coupon")) {
                                    // The saved coupon is marked selected right away, so it joins
                                    // the cart's totals after the requery.
                                    long couponId = PrixingContract.Coupons.saveJSONObjectFromApi(json.getJSONObject("coupon"), mActivity.getContentResolver());

                                    ContentValues values = new ContentValues();
                                    values.put("is_selected", 1);
                                    mActivity.getContentResolver().update(PrixingContract.Coupons.buildCouponUri(couponId), values, null, null);
                                    queryCoupons();
                                }
                            }
                        } catch (JSONException e) {
                            // A malformed response is reported and swallowed, leaving the list as
                            // it was.
                            PrixingApplication.getInstance().reportExceptionToCapptain(e);
                        }
                    }
                });
    }

    private class CouponsAdapter extends CursorAdapter {

        public CouponsAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            OfferViewHolder holder = (OfferViewHolder) view.getTag();
            holder.title.setText(cursor.getString(5));
            holder.check.setChecked(mCursor.getInt(13) == 1);

            // A value above 100 picks the plural label: 150 uses rembourses, while exactly 100
            // uses rembourse.
            int value = cursor.getInt(6);
            holder.value.setText(FormatUtils.getValueFormatWithoutCents(value) + " "
                    + mContext.getString(value > 100 ? R.string.rembourses : R.string.rembourse));
            PrixingApplication.getInstance().getImageLoader().load(holder.image, cursor.getString(8));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Each row's child views are looked up once and cached in a holder set as the view's
            // tag, which bindView reads back on every bind.
            View view = LayoutInflater.from(context).inflate(R.layout.coupon_cart_item_view, parent, false);

            OfferViewHolder holder = new OfferViewHolder();
            holder.title = (TextView) view.findViewById(com.hcnx.hello.R.id.title);
            holder.value = (TextView) view.findViewById(R.id.value);
            holder.check = (CheckBox) view.findViewById(com.hcnx.hello.R.id.checkbox);
            holder.image = (ImageView) view.findViewById(com.hcnx.hello.R.id.image);

            view.setTag(holder);
            return view;
        }

    }

    private class OfferViewHolder {
        CheckBox check;
        ImageView image;
        TextView title;
        TextView value;
    }
}
