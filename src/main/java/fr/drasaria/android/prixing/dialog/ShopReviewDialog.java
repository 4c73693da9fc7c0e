/*
 * Shows a dialog with three rating bars for a shop (quality, cleanness, accessibility) and posts,
 * deletes or cancels the user's review through the API runner. Existing ratings come in as one
 * comma-separated string such as "4,3,5" and go back out in the same format through
 * OnShopReviewDialogListener.onReviewUpdated, where null means the review was deleted. The three
 * bars share one change listener, which enables OK only while every bar is above zero. After a
 * successful call, each handler updates the local shop data through the content resolver and sends
 * a data-changed broadcast, and the dialog closes when the request's end message follows.
 */
package fr.drasaria.android.prixing.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.RatingBar;

import fr.drasaria.android.prixing.api.Command;
import fr.drasaria.android.prixing.api.HandlerHelper;
import fr.drasaria.android.prixing.app.PrixingActivity;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.service.Synchronizer;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopReviewDialog extends Dialog {

	/**
	 * Shop whose reviews endpoint both requests target, and the row id removed locally after a
	 * delete.
	 */
	private final long mShopId;
	private View mValidateButton;
	private View mCancelButton;
	private RatingBar mQualityRatingBar;
	private RatingBar mCleannessRatingBar;
	private RatingBar mAccessibilityRatingBar;
	private OnShopReviewDialogListener mOnShopReviewDialogListener;
	private final PrixingActivity mActivity;
	private View mDeleteButton;

	private RatingBar.OnRatingBarChangeListener mOnRatingBarChangeListener = new RatingBar.OnRatingBarChangeListener() {

		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
			updateValidateButton();
		}
	};

	public ShopReviewDialog(final PrixingActivity activity, String ratings, long shopId) {
		// The cast requires the PrixingActivity passed in to be an Activity; any other
		// implementation throws ClassCastException here.
		super((Activity) activity, R.style.Theme_Prixing_Dialog_Custom);
		mShopId = shopId;
		mActivity = activity;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shop_review_dialog);

		mValidateButton = findViewById(R.id.btn_ok);
		mValidateButton.setOnClickListener(mOnClickListener);
		mValidateButton.setEnabled(false);
		mDeleteButton = findViewById(R.id.btn_delete);
		mDeleteButton.setOnClickListener(mOnClickListener);
		mCancelButton = findViewById(R.id.btn_cancel);
		mCancelButton.setOnClickListener(mOnClickListener);
		mQualityRatingBar = (RatingBar) findViewById(R.id.rating_quality);
		mCleannessRatingBar = (RatingBar) findViewById(R.id.rating_cleanness);
		mAccessibilityRatingBar = (RatingBar) findViewById(R.id.rating_accessibility);
		mQualityRatingBar.setOnRatingBarChangeListener(mOnRatingBarChangeListener);
		mCleannessRatingBar.setOnRatingBarChangeListener(mOnRatingBarChangeListener);
		mAccessibilityRatingBar.setOnRatingBarChangeListener(mOnRatingBarChangeListener);
		
		// "4,3,5" sets the bars to 4, 3 and 5; "4,3" splits into two parts, so all three bars get
		// 0 while the delete button stays visible because the string was not empty.
		if (!TextUtils.isEmpty(ratings)) {
			int quality = 0;
			int cleanness = 0;
			int access = 0;
			String[] split = ratings.split(",");
			if (split.length == 3) {
				// Integer.valueOf throws NumberFormatException for a part that is not a plain
				// integer, which aborts the constructor.
				quality = Integer.valueOf(split[0]);
				cleanness = Integer.valueOf(split[1]);
				access = Integer.valueOf(split[2]);
			}
	
			mQualityRatingBar.setRating(quality);
			mCleannessRatingBar.setRating(cleanness);
			mAccessibilityRatingBar.setRating(access);
		} else {
			mDeleteButton.setVisibility(View.GONE);
			findViewById(R.id.divider_delete).setVisibility(View.GONE);
		}
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == mValidateButton) {
				// Each rating is truncated to an int, so 2.5 is sent as 2.
				postReview((int) mQualityRatingBar.getRating(), (int) mCleannessRatingBar.getRating(), (int) mAccessibilityRatingBar.getRating());
			} else if (v == mCancelButton) {
				dismiss();
			} else if (v == mDeleteButton) {
				deleteReview();
			}
		}
	};

	public void setOnShopReviewDialogListener(OnShopReviewDialogListener listener) {
		mOnShopReviewDialogListener = listener;
	}

	private void postReview(int qualityRating, int cleannessRating, int accessibilityRating) {
		Bundle params = new Bundle();
		params.putString("quality_rating", String.valueOf(qualityRating));
		params.putString("clean_rating", String.valueOf(cleannessRating));
		params.putString("access_rating", String.valueOf(accessibilityRating));
		PrixingApplication.getInstance().getApiRunner().requestRails("POST", Command.V4.Shops.Reviews(mShopId), params, new ApiSaveReviewHandler());
	}
	
	private void deleteReview() {
		PrixingApplication.getInstance().getApiRunner().requestRails("DELETE", Command.V4.Shops.Reviews(mShopId), (Bundle) null, new ApiDeleteReviewHandler());
	}

	private void updateValidateButton() {
		// Ratings of 5, 0 and 3 give false, because every bar must be above zero.
		boolean enabled = mQualityRatingBar.getRating() > 0 && mCleannessRatingBar.getRating() > 0 && mAccessibilityRatingBar.getRating() > 0;

		if (enabled) {
			mValidateButton.setEnabled(true);
		} else {
			mValidateButton.setEnabled(false);
		}
	}

	private class ApiSaveReviewHandler extends HandlerHelper.ProgressHandler {

		private boolean mSuccess;

		public ApiSaveReviewHandler() {
			super(mActivity, getContext());
		}

		@Override
		public void handleMessage(final Message message) {
			super.handleMessage(message);
			JSONObject json = new JSONObject();
			try {
				Bundle data = message.getData();
				// Parsed before the switch for every message, so a parse error stops both branches
				// and is reported below.
				if (data != null && data.containsKey("json")) json = new JSONObject(data.getString("json"));
				
				switch (message.what) {
				case R.id.api_result_ok:
					// A result-ok reply without "shop" stores nothing and leaves mSuccess false,
					// so the dialog stays open.
					if (json.has("shop")) {
						// The returned shop is stored locally before the broadcast, so receivers
						// of the broadcast read the updated row; getJSONObject throws
						// JSONException if "shop" is not an object.
						PrixingContract.Shops.saveJSONObjectFromApi(json.getJSONObject("shop"), getContext().getContentResolver());
						Synchronizer.sendDataChangedBroadcast(getContext(), 7);
						
						mSuccess = true;
						// Rebuilds the "quality,cleanness,accessibility" string from the current
						// bar values, the same format the constructor parses.
						if (mOnShopReviewDialogListener != null) mOnShopReviewDialogListener.onReviewUpdated((int) mQualityRatingBar.getRating() + "," + (int) mCleannessRatingBar.getRating() + ","
								+ (int) mAccessibilityRatingBar.getRating());
					}
					break;
				case R.id.api_eof:
					// Only the end message closes the dialog, and only after a stored success.
					if (mSuccess)
						dismiss();
				
				}
			} catch (JSONException e) {
				PrixingApplication.getInstance().reportExceptionToCapptain(e);
				
			}
		}

	}

	private class ApiDeleteReviewHandler extends HandlerHelper.ProgressHandler {

		private boolean mSuccess;

		public ApiDeleteReviewHandler() {
			super(mActivity, getContext());
		}

		@Override
		public void handleMessage(final Message message) {
			super.handleMessage(message);
			switch (message.what) {
			case R.id.api_result_ok:
				((Context) mActivity).getContentResolver().delete(PrixingContract.Shops.CONTENT_URI, BaseColumns._ID + " = ?", new String[] {Long.toString(mShopId)});
				Synchronizer.sendDataChangedBroadcast(getContext(), 7);
				
				mSuccess = true;
				// null tells the listener that the shop no longer has a review from this user.
				if (mOnShopReviewDialogListener != null) mOnShopReviewDialogListener.onReviewUpdated(null);
				break;
			case R.id.api_eof:
				if (mSuccess) {
					dismiss();
				}
			}
		}

	}

	public interface OnShopReviewDialogListener {

		public void onReviewUpdated(String ratings);
	}
}
