/*
 * Shows a dialog where the user rates a product and writes a comment, then posts, deletes or
 * cancels that review through the application's API runner. The rating bar, editor-action and
 * text-change listeners all call updateValidateButton, which enables OK only while the rating is
 * positive and the comment is not blank. A click goes to postReview or deleteReview, and each
 * sends a request with its own new handler. That handler reads the JSON reply, passes the returned
 * product to the registered OnProductReviewDialogListener, and closes the dialog once the request
 * has succeeded and its end message arrives.
 */
package fr.drasaria.android.prixing.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import fr.drasaria.android.prixing.api.Command;
import fr.drasaria.android.prixing.api.HandlerHelper;
import fr.drasaria.android.prixing.app.PrixingActivity;
import fr.drasaria.android.prixing.text.TextWatcherAdapter;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class ProductReviewDialog extends Dialog {

	/**
	 * Product whose reviews endpoint both the POST and the DELETE request target.
	 */
	private final long mProductId;
	private View mValidateButton;
	private View mCancelButton;
	private View mDeleteButton;
	private EditText mEditText;
	private RatingBar mRatingBar;
	/**
	 * May stay null; every handler checks it before calling it.
	 */
	private OnProductReviewDialogListener mOnProductReviewDialogListener;
	private final PrixingActivity mActivity;

	private RatingBar.OnRatingBarChangeListener mOnRatingBarChangeListener = new RatingBar.OnRatingBarChangeListener() {

		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
			updateValidateButton();
		}
	};

	/**
	 * Returning false leaves the editor action to its default handling; the button state is only
	 * refreshed first.
	 */
	private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			updateValidateButton();
			return false;
		}
	};

	private TextWatcher mTextWatcher = new TextWatcherAdapter() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			updateValidateButton();
		}
	};

	/**
	 * rating and comment describe the user's existing review; a rating of 0 or an empty comment
	 * opens the dialog for a new review.
	 */
	public ProductReviewDialog(final PrixingActivity activity, int rating, String comment, long productId) {
		super(activity.getProxy().getActivity(), R.style.Theme_Prixing_Dialog_Custom);
		mProductId = productId;
		mActivity = activity;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.product_review_dialog);

		mValidateButton = findViewById(R.id.btn_ok);
		mValidateButton.setOnClickListener(mOnClickListener);
		// Starts disabled; the call at the end of the constructor recomputes it once the fields
		// are filled.
		mValidateButton.setEnabled(false);
		mDeleteButton = findViewById(R.id.btn_delete);
		mDeleteButton.setOnClickListener(mOnClickListener);
		mCancelButton = findViewById(R.id.btn_cancel);
		mCancelButton.setOnClickListener(mOnClickListener);
		mEditText = (EditText) findViewById(R.id.comment);
		mEditText.setOnEditorActionListener(mOnEditorActionListener);
		mEditText.addTextChangedListener(mTextWatcher);
		mRatingBar = (RatingBar) findViewById(R.id.rating);
		mRatingBar.setOnRatingBarChangeListener(mOnRatingBarChangeListener);

		// An existing review is recognised only when both parts are present: rating 3 with an
		// empty comment is treated as new, so the fields stay blank and the delete button and its
		// divider are hidden.
		if (rating > 0 && !TextUtils.isEmpty(comment)) {
			mEditText.setText(comment);
			mRatingBar.setRating(rating);
		} else {
			mDeleteButton.setVisibility(View.GONE);
			findViewById(R.id.divider_delete).setVisibility(View.GONE);
		}

		// Running this after the prefill lets an existing review open with OK already enabled.
		updateValidateButton();
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == mValidateButton) {
				// The cast truncates a fractional rating, so 3.5 is sent as 3.
				postReview((int) mRatingBar.getRating(), mEditText.getText().toString());
			} else if (v == mCancelButton) {
				dismiss();
			} else if (v == mDeleteButton) {
				deleteReview();
			}
		}
	};

	public void setOnProductReviewDialogListener(OnProductReviewDialogListener listener) {
		mOnProductReviewDialogListener = listener;
	}

	private void postReview(int rating, String comment) {
		Bundle params = new Bundle();
		// The server gets the trimmed text, while the listener later receives the untrimmed text
		// read from the field.
		String content = comment.trim();
		params.putString("rating", String.valueOf(rating));
		params.putString("content", content);
		PrixingApplication.getInstance().getApiRunner().requestRails("POST", Command.V4.Products.Reviews(mProductId), params, new ApiSaveReviewHandler());
	}
	
	private void deleteReview() {
		PrixingApplication.getInstance().getApiRunner().requestRails("DELETE", Command.V4.Products.Reviews(mProductId), (Bundle) null, new ApiDeleteReviewHandler());
	}

	private void updateValidateButton() {
		// Guards calls made before both views have been looked up in the constructor.
		if (mRatingBar == null || mEditText == null) return;
		// Rating 4 with a comment of three spaces gives false, because the trimmed text is empty.
		boolean enabled = mRatingBar.getRating() > 0 && !TextUtils.isEmpty(mEditText.getText()) && !TextUtils.isEmpty(mEditText.getText().toString().trim());

		if (enabled) {
			mValidateButton.setEnabled(true);
		} else {
			mValidateButton.setEnabled(false);
		}
	}

	/**
	 * Handles the replies to the DELETE request; mSuccess carries the result-ok state over to the
	 * later end message.
	 */
	private class ApiDeleteReviewHandler extends HandlerHelper.ProgressHandler {

		private boolean mSuccess;

		public ApiDeleteReviewHandler() {
			super(mActivity, getContext());
		}

		@Override
		public void handleMessage(final Message message) {
			super.handleMessage(message);
			// Starts as an empty object so the listener is still called when parsing fails;
			// optJSONObject then returns null for the product.
			JSONObject json = new JSONObject();
			switch (message.what) {
			case R.id.api_result_ok:
				mSuccess = true;
				if (mOnProductReviewDialogListener != null) {
					try {
						Bundle data = message.getData();
						json = new JSONObject(data.getString("json"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mOnProductReviewDialogListener.onReviewDeleted(json.optJSONObject("product"));
				}
				break;
			// The dialog closes only on the end message after a success, so after a failure it
			// stays open.
			case R.id.api_eof:
				if (mSuccess) {
					dismiss();
				}
			}
		}

	}

	/**
	 * Handles the replies to the POST request, setting mSuccess only when the reply contains a
	 * product.
	 */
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
				// The reply is parsed for every message type, before the switch, so a parse error
				// stops both branches.
				if (data != null && data.containsKey("json")) json = new JSONObject(data.getString("json"));
				
				switch (message.what) {
				case R.id.api_result_ok:
					// A result-ok reply without "product" neither notifies the listener nor sets
					// success, so the dialog stays open.
					if (json.has("product")) {
						mSuccess = true;
						JSONObject product = json.optJSONObject("product");
						// Rating and comment are read from the views when the reply arrives, not
						// taken from the values that were posted.
						if (mOnProductReviewDialogListener != null) mOnProductReviewDialogListener.onReviewUpdated((int) mRatingBar.getRating(), mEditText.getText().toString(), product);
						// Closes as soon as the save succeeds; the end message that follows calls
						// dismiss again.
						dismiss();
					}
					break;
				case R.id.api_eof:
					if (mSuccess)
						dismiss();
				
				}
			} catch (JSONException e) {
				// A malformed reply is reported and otherwise ignored, which leaves the dialog
				// open.
				PrixingApplication.getInstance().reportExceptionToCapptain(e);
				
			}
		}
	}

	public interface OnProductReviewDialogListener {

		public void onReviewUpdated(int rating, String comment, JSONObject product);

		public void onReviewDeleted(JSONObject product);
	}
}
