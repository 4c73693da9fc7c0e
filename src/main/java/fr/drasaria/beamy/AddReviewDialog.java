/*
 * Dialog for writing a star rating and text review for the product with the given EAN, or for
 * editing an existing review when a non-negative position is passed. The submit button follows
 * isReviewValid, and submitting by button or keyboard action updates the stored product through
 * the data helper. It then records a session event and posts an "add_review" request whose
 * response goes to the caller's handler.
 */
package fr.drasaria.beamy;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import fr.drasaria.beamy.type.Product;
import fr.drasaria.beamy.type.Review;
import fr.drasaria.beamy.type.User;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AddReviewDialog extends Dialog implements TextView.OnEditorActionListener, View.OnClickListener {

    private RatingBar mRatingBar;

    private EditText mInput;
    
    private String mEan;
        
    private Button mSubmit;
    private Button mCancel;
    
    private Handler mApiHandler;
    
    private Product mProduct;
    
    /**
     * Index into the product's stored reviews, or -1 from the short constructor for a new review;
     * decides between addReview and updateReview.
     */
    private int mPosition;

    public AddReviewDialog(Context context, Handler apiHandler, String ean) {
        this(context, apiHandler, ean, -1);
    }
    
    public AddReviewDialog(Context context, Handler apiHandler, String ean, int position) {
        super(context);

        mApiHandler = apiHandler;
        mPosition = position;

        mEan = ean;
        
        if (mEan  == null)
        	this.dismiss();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_review_dialog);
       
        mRatingBar = (RatingBar)findViewById(R.id.add_review_rating);
        
        mInput = (EditText)findViewById(R.id.add_review_text);
        
        mInput.requestFocus();
        mInput.setOnEditorActionListener(this);

        mSubmit = (Button)findViewById(R.id.add_review_submit);
        mSubmit.setOnClickListener(this);
        mSubmit.setEnabled(false);
        
        mCancel = (Button)findViewById(R.id.add_review_cancel);
        mCancel.setOnClickListener(this);
        
        // Editing loads the product once into mProduct, which updateReview later changes and
        // saves. The text is set before the watcher is attached, so submit stays disabled until
        // the user changes the text or rating.
        if (mPosition >= 0) {
        	mProduct = Beamy.getInstance().getDataHelper().loadProduct(mEan);
        	Review review = mProduct.getReviews().get(mPosition);
        	mInput.setText(review.getContent());
        	mRatingBar.setRating(review.getRating());
        }
        
        mInput.addTextChangedListener(new TextWatcher() { 
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {}
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            	mSubmit.setEnabled(isReviewValid());
            }
        });
        
        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            	mSubmit.setEnabled(isReviewValid());
			}
		});
        
        // Asks for the soft keyboard to stay shown while the dialog is open.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
    
    /**
     * Requires at least 5 characters, counted after trimming, and a rating above zero.
     */
    private boolean isReviewValid() {
    	return mInput.getText().toString().trim().length() >= 5 && 
		       mRatingBar.getRating() > 0;
    }

    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

        boolean handled = false;        
        
        // Done or Go on the keyboard submits like the button, but only when valid. This path then
        // dismisses the dialog.
        if(view == mInput && isReviewValid() &&
           (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO))
        {
            if (mPosition < 0)
                addReview();
            else
            	updateReview();
            dismiss();
            
            handled = true;
        }
        
        return handled;
    }

    public void onClick(View v) {
    	
        if(v == mSubmit) {
        	// The window is hidden before the save and request run, then dismissed once they
        	// return.
        	hide();
        	if (mPosition < 0)
        		addReview();
        	else
        		updateReview();
        	dismiss();
        } else if(v == mCancel) {
        	dismiss();
        }
    }
    
    private void updateReview() {
    	String content = mInput.getText().toString().trim();
        // The rating bar's value is truncated to an int, e.g. 3.5 stars becomes 3, and that same
        // value is both stored locally and sent.
        int rating = (int)mRatingBar.getRating();

        Review review = mProduct.getReviews().get(mPosition);
        review.setRating(Float.valueOf(rating));
        review.setContent(content);
        review.setDate(new Date());
        // The local copy is saved before the request, so it holds the new text even if the request
        // fails.
        Beamy.getInstance().getDataHelper().saveProduct(mProduct);
        
        try {    	
            JSONObject postData = new JSONObject();
            postData.put("ean", mEan);
            postData.put("content", content);
            postData.put("rating", rating);
            // Unlike a new review, the edit request carries the existing review's id.
            postData.put("id", review.getId());
            
            Beamy.getInstance().getCapptainAgent().sendSessionEvent("edit_review", null);
            Beamy.getInstance().getApiRunner().request("POST", "add_review", postData, mApiHandler);
        } catch (JSONException e) {
        	Beamy.getInstance().reportExceptionToCapptain(e);
        }    	
    }
    
    private void addReview() {
    	String content = mInput.getText().toString().trim();
        int rating = (int)mRatingBar.getRating();

        // A signed-in user supplies the author and nickname; otherwise the anonymous user and an
        // empty nickname are used.
        Review review = new Review();
        
        if (Beamy.getInstance().getUser_2() != null)
            review.setUser(Beamy.getInstance().getUser_2());
        else
            review.setUser(User.getAnonymousUser());

        review.setRating(Float.valueOf(rating));
        review.setContent(content);
        review.setDate(new Date());
        
        if (Beamy.getInstance().getUser_2() != null)
            review.setNickname(Beamy.getInstance().getUser_2().getUserName());
        else
            review.setNickname("");
        
        review.setSite("Prixing");
        
        // If no product is stored for this EAN, the review is not kept locally but the request is
        // still sent.
        Product product = Beamy.getInstance().getDataHelper().loadProduct(mEan);
        if(product != null) {
            product.addReview(review);
            Beamy.getInstance().getDataHelper().saveProduct(product);
        }

        try {    	
            JSONObject postData = new JSONObject();
            postData.put("ean", mEan);
            postData.put("content", content);
            postData.put("rating", rating);
            
            Beamy.getInstance().getCapptainAgent().sendSessionEvent("add_review", null);
            Beamy.getInstance().getApiRunner().request("POST", "add_review", postData, mApiHandler);
        } catch (JSONException e) {
        	Beamy.getInstance().reportExceptionToCapptain(e);
        }        
    }
}
