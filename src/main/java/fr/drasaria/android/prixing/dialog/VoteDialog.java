/*
 * Shows a dialog that lets the user mark an item useful, useless or flagged, and sends that vote
 * to the API. initUI inflates the radio buttons one by one into a radio group and tags each with
 * its Vote, so a click stores the tagged vote in mVote. Add and delete post mVote through the
 * activity's API runner, with delete first resetting it to none. PostVoteHandler then dismisses
 * the dialog and reports to OnVoteListener once the result is ok. In delegated mode no request is
 * sent: choosing an option dismisses the dialog and hands the vote to onDelegate.
 */
package fr.drasaria.android.prixing.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import fr.drasaria.android.prixing.api.HandlerHelper;
import fr.drasaria.android.prixing.app.PrixingActivity;
import fr.drasaria.android.prixing.util.ArraysUtils;
import fr.drasaria.beamy.R;

public class VoteDialog extends Dialog {
	/**
	 * The numeric values are what gets sent as the request parameter and passed to listeners; none
	 * (-1) means no vote.
	 */
	private enum Vote {
        none(-1),
        up(0),
        down(1),
		flag(2);

		private int mValue;

		Vote(int value) {
			mValue = value;
		}
		
        public int getValue() { 
        	return mValue; 
        }
        
        /**
         * Reverse lookup by numeric value: 1 gives down, while an unknown value such as 7 falls
         * back to none.
         */
        public static Vote valueOf(int value) {
        	Vote[] votes = values();
        	for (int i = 0; i < votes.length; i++) {
        		if (votes[i].getValue() == value) {
        			return votes[i]; 
        		}
        	}
        	return none;
        }

    }
	
	public interface OnVoteListener {
		public void onVote(long id, int value);
		public void onDelegate(long id, int value, String command, String paramName);
	};
	
	private PrixingActivity mActivity;
    private long mId;
    private Vote mVote = Vote.none;
	private RadioButton mButtonUseful;
	private RadioButton mButtonUseless;
	private RadioButton mButtonFlag;
	private Button mAddButton;
	private Button mDeleteButton;
	private Button mCancelButton;
	private OnVoteListener mListener;
	private String mCommand;
	private String mParamName;
	private Bundle mParams;
	private String mTitle;
	private boolean mDelegated;
	
	@Override
    public void setTitle(CharSequence title) {
    	super.setTitle(title);
    	// Kept because onCreate removes the window title; initUI copies it into the layout's own
    	// title view.
    	mTitle = title.toString();
    }
	
    public VoteDialog(PrixingActivity activity, long id, int value, String command, String paramName, Bundle params) {
    	super(activity.getProxy().getActivity(), R.style.Theme_Prixing_Dialog_Custom);
    	mActivity = activity;
    	mId = id;
    	mVote = Vote.valueOf(value);
    	mCommand = command;
    	mParamName = paramName;
    	// A missing bundle becomes an empty one so postVote can always copy it.
    	mParams = (params == null) ? new Bundle() : params;
    }
    
    public VoteDialog(PrixingActivity activity, long id, String command, String paramName) {
    	this(activity, id, -1, command, paramName, null);
    	// Set after the chained constructor, but views are built later in onCreate, so initUI
    	// still sees it.
    	mDelegated = true;
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

    	setContentView(R.layout.vote_review_dialog);

    	initUI();
    }

    private void initUI() {
    	if (mTitle != null) {
        	((TextView) findViewById(com.hcnx.hello.R.id.title)).setText(mTitle);
        }
        
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radiogroup);

	    // Useful button
	    ViewGroup radioButtonLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.snippet_radio_list_item, radioGroup, true);
    	// inflate with attachToRoot true returns the radio group itself, so getView scans all of
    	// its children and needs the buttons already found excluded in order to pick the new one.
    	mButtonUseful = getView(radioButtonLayout, RadioButton.class); 
    	mButtonUseful.setText(R.string.vote_useful);
    	mButtonUseful.setTag(Vote.up);
    	mButtonUseful.setOnClickListener(mOnItemClickListener);
    	mButtonUseful.setChecked(mVote == Vote.up);
    	if (mDelegated) {
    		// Drawable id 0 removes the radio indicator, since in delegated mode a tap acts at
    		// once instead of marking a choice.
    		mButtonUseful.setButtonDrawable(0);
    	}

	    // Useless button
    	radioButtonLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.snippet_radio_list_item, radioGroup, true);
    	mButtonUseless = getView(radioButtonLayout, RadioButton.class, mButtonUseful); 
    	mButtonUseless.setText(R.string.vote_useless);
    	mButtonUseless.setTag(Vote.down);
    	mButtonUseless.setOnClickListener(mOnItemClickListener);
    	mButtonUseless.setChecked(mVote == Vote.down);
    	if (mDelegated) {
    		mButtonUseless.setButtonDrawable(0);
    	}
    	
    	// Flag button
    	if (!mDelegated) {
    		radioButtonLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.snippet_radio_list_item, radioGroup, true);
    		mButtonFlag = getView(radioButtonLayout, RadioButton.class, mButtonUseful, mButtonUseless); 
    		mButtonFlag.setText(R.string.vote_flag);
    		mButtonFlag.setTag(Vote.flag);
    		mButtonFlag.setOnClickListener(mOnItemClickListener);
    		mButtonFlag.setChecked(mVote == Vote.flag);
    	} else {
    		// Delegated mode hides the controls view because choosing an option already closes the
    		// dialog.
    		findViewById(R.id.controls).setVisibility(View.GONE);
    	}

    	mAddButton = (Button) findViewById(R.id.btn_ok);
    	mAddButton.setOnClickListener(mOnAddClickListener);
    	mDeleteButton = (Button) findViewById(R.id.btn_delete);
    	mDeleteButton.setOnClickListener(mOnDeleteClickListener);
    	// Delete is offered only when an existing vote was passed in.
    	if (mVote == Vote.none) {
    		mDeleteButton.setVisibility(View.GONE);
    		findViewById(R.id.divider_delete).setVisibility(View.GONE);
    	}
    	mCancelButton = (Button) findViewById(R.id.btn_cancel);
    	mCancelButton.setOnClickListener(mOnCancelClickListener);
    }
    
    private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mVote = (Vote) v.getTag();
			// Outside delegated mode the click only records the choice; the request waits for the
			// add button.
			if (mDelegated && mListener != null) {
				dismiss();
				mListener.onDelegate(mId, mVote.getValue(), mCommand, mParamName);
			}
		}
	};
    
	private View.OnClickListener mOnCancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	    	dismiss();
		}
	};

	private View.OnClickListener mOnDeleteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Deleting is sent as a POST of none, so the parameter carries "-1".
			mVote = Vote.none;
	    	postVote("POST", mVote);
		}
	};

	private View.OnClickListener mOnAddClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	    	// If no option was picked, mVote is still the value given to the constructor, possibly
	    	// none.
	    	postVote("POST", mVote);
		}
	};

	private class PostVoteHandler extends HandlerHelper.ProgressHandler {
		public PostVoteHandler(PrixingActivity activity, Context pw) {
			super(activity, pw);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Only a successful result closes the dialog and notifies the listener; any other
			// result leaves it open.
			if (msg.what == R.id.api_result_ok) {
		    	VoteDialog.this.dismiss();
				if (mListener != null) {
					mListener.onVote(mId, mVote.getValue());
				}
			}
		}
	}
	
	public void setOnVoteListener(OnVoteListener listener) {
		mListener = listener;
	}
	
    private void postVote(String method, Vote value) {
    	// Copying leaves the caller's bundle untouched across repeated posts; a useless vote, for
    	// example, adds mParamName = "1".
    	Bundle params = new Bundle(mParams);
    	params.putString(mParamName, String.valueOf(value.getValue()));
    	mActivity.getApiRunner().requestRails(method, mCommand, params, 
    			new PostVoteHandler(mActivity, getContext()));
    }
	
	/**
	 * Returns the first direct child of parent that is an instance of viewClass and not in
	 * exclusion, or null when no child matches.
	 */
	private static <T extends View> T getView(ViewGroup parent, Class<T> viewClass, View... exclusion) {
    	for (int i = 0, size = parent.getChildCount(); i < size; ++i) {
    		View child = parent.getChildAt(i);

    		if (!ArraysUtils.contains(exclusion, child) && viewClass.isInstance(child)) {
    			return viewClass.cast(child);
    		}
    	}

		return null;
    }
}
