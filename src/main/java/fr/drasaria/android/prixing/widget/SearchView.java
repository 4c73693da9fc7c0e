package fr.drasaria.android.prixing.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.drasaria.beamy.R;

/**
 * Search view
 */
public class SearchView extends LinearLayout {
	
	private final Handler mHandler = new Handler();
	
	private boolean mIsClearingFocus;
	private boolean mIsSubmitButtonEnabled;
	private boolean mIsImeOnFocusEnabled = true;
	private boolean mIsLoadingIndicatorEnabled;
	private boolean mIsLoading;
	
	private EditText mEditText;
	private ImageButton mClearButton;
	private ImageButton mSubmitButton;
	private View mProgressBar;
	
	private OnQueryListener mOnQueryListener;
	
	private String mQuery;
	
	public interface OnQueryListener {

		public boolean onQueryTextSubmit(SearchView searchView, String query);
		public void onQueryTextChange(SearchView searchView, String newQuery);
	}
	
	public SearchView(Context context) {
		this(context, null);
	}
	
	public SearchView(Context context, final AttributeSet attrs) {
		super(context, attrs);

		setOrientation(LinearLayout.HORIZONTAL);
		
		initSearchView(context);
	
		LayoutInflater.from(context).inflate(R.layout.pi_search_view_merge, this, true);

		mEditText = (EditText) findViewById(R.id.pi_edit_text);
		mClearButton = (ImageButton) findViewById(R.id.pi_clear_button);
		mSubmitButton = (ImageButton) findViewById(R.id.pi_submit_button);
		mProgressBar = findViewById(R.id.pi_progress);
		
		mEditText.setOnFocusChangeListener(mOnFocusChangeListener);
		mEditText.addTextChangedListener(mTextWatcher);
		mEditText.setOnEditorActionListener(mOnEditorActionListener);
		mEditText.setOnClickListener(mOnClickListener);
		// The search view must be inflated and its children found before these listeners are
		// attached. The no-fullscreen flag is added only when SDK_INT is strictly above HONEYCOMB,
		// so HONEYCOMB itself gets just the base action.
		mEditText.setImeOptions(0x03 | (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB ? IME_FLAG_NO_FULLSCREEN : 0));
		
		mClearButton.setOnClickListener(mOnClickListener);
		mSubmitButton.setOnClickListener(mOnClickListener);
	}
	
	/**
	 * 33554432 is 1 << 25. It is ORed into the edit text's imeOptions in the constructor.
	 */
	private static final int IME_FLAG_NO_FULLSCREEN = 33554432;
	
	/**
	 * Initialize search view
	 * @param context View's context
	 */
	private void initSearchView(final Context context) {
		setBackgroundResource(R.drawable.search_view_edit_text);
		
		setOrientation(LinearLayout.HORIZONTAL);
	}
	
	/**
	 * Sets the submit button to use or not
	 * @param isEnabled Submit button will be used or not
	 */
	public void setSubmitButtonEnabled(final boolean isEnabled) {
		if (mIsSubmitButtonEnabled != isEnabled) {
			mIsSubmitButtonEnabled = isEnabled;
			updateButtons();
		}
	}
	
	/**
	 * Returns true if submit button is used
	 * @return True if submit button is used
	 */
	public boolean isSubmitButtonEnabled() {
		return mIsSubmitButtonEnabled;
	}
	
	/**
	 * Sets the OnQueryListener to use
	 * @param onQueryListener OnQueryListener implementation
	 */
	public void setOnQueryListener(final OnQueryListener onQueryListener) {
		mOnQueryListener = onQueryListener;
	}
	
	/**
	 * Sets the edit text on click listener
	 * @param onClickListener OnClickListener implementation
	 */
	public void setEditTextOnClickListener(final OnClickListener onClickListener) {
		// TYPE_NULL stops the keyboard from editing the text. The given listener replaces
		// mOnClickListener, so edit text clicks are no longer forwarded through performClick().
		mEditText.setInputType(InputType.TYPE_NULL);
		mEditText.setOnClickListener(onClickListener);
	}
	
	/**
	 * Returns the query to use
	 * @return The query to use
	 */
	public CharSequence getQuery() {
		return mEditText.getText();
	}
	
	/**
	 * Sets the query to use
	 * @param query The query to use
	 */
	public void setQuery(final CharSequence query) {
		mEditText.setText(query);
	}
	
	/**
	 * Returns true if a non-empty query is used
	 * @return True if a non-empty query is used
	 */
	public boolean hasQuery() {
		return !TextUtils.isEmpty(mEditText.getText());
	}
	
	/**
	 * Sets the empty search view's text 
	 * @param queryHint Text to use
	 */
	public void setQueryHint(final String queryHint) {
		CharSequence hint = queryHint;
		
		// A null hint becomes empty so the decorated hint still carries the search icon.
		if (hint == null) {
			hint = "";
		}
		
		mEditText.setHint(getDecoratedHint(hint));
	}
	
	public void setQueryHintColor(final int textColor) {
		mEditText.setHintTextColor(textColor);
	}
	
	/**
	 * Returns true if the loading indicator is used
	 * @return True if the loading indicator is used
	 */
	public boolean isLoadingIndicatorEnabled() {
		return mIsLoadingIndicatorEnabled;
	}
	
	/**
	 * Enable the loading indicator if set to true
	 * @param enabled Loading indicator will be enabled or not
	 */
	public void setLoadingIndicatorEnabled(final boolean enabled) {
		if (mIsLoadingIndicatorEnabled != enabled) {
			mIsLoadingIndicatorEnabled = enabled;
			updateLoadingIndicator();
		}
	}
	
	/**
	 * Returns true if the search view is loading
	 * @param isLoding The search view loading state
	 * @return The search view loading state
	 */
	public boolean isLoading(final boolean isLoding) {
		return mIsLoading;
	}
	
	/**
	 * Sets the loading state and shows or hides the loading indicator if applicable
	 * @param isLoading New value of loading state
	 */
	public void setLoading(final boolean isLoading) {
		if (mIsLoading != isLoading) {
			mIsLoading = isLoading;
			updateLoadingIndicator();
		}
	}
	
	/**
	 * Returns true if ime is put on focus
	 * @return True if ime is put on focus
	 */
	public boolean isImeOnFocusEnabled() {
		return mIsImeOnFocusEnabled;
	}
	
	/**
	 * Puts ime on focus if enabled
	 * @param enabled Ime will be put on focus or not
	 */
	public void setImeOnFocusEnabled(final boolean enabled) {
		mIsImeOnFocusEnabled = enabled;
	}
	
	/**
	 * Updates the loading indicator
	 */
	private void updateLoadingIndicator() {
		// When enabled, INVISIBLE keeps the indicator's space while idle. When disabled, GONE
		// removes the space.
		if (mIsLoadingIndicatorEnabled) {
			if (mIsLoading) {
				mProgressBar.setVisibility(View.VISIBLE);
			} else {
				mProgressBar.setVisibility(View.INVISIBLE);
			}
		} else {
			mProgressBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns the decorated search view hint
	 * @param hint Original search view hint
	 * @return Decorated view hint
	 */
	private CharSequence getDecoratedHint(final CharSequence hint) {
		// The three leading spaces give the icon a slot at index 1, with one space on each side of
		// it.
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append("   ");
		ssb.append(hint);
		
		Drawable searchDrawable = getContext().getResources().getDrawable(R.drawable.ic_search_view_search);
		// The icon is scaled to 1.1 times the text size, e.g. 20px text gives a 22x22 icon. This
		// needs mEditText, so it only works after construction.
		int textSize = (int) ((double) mEditText.getTextSize() * 1.1d);
		searchDrawable.setBounds(0, 0, textSize, textSize);
		ImageSpan imageSpan = new ImageSpan(searchDrawable, ImageSpan.ALIGN_BOTTOM);
		// The span covers only the middle space [1, 2), so the hint text starts after the third
		// space.
		ssb.setSpan(imageSpan, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return ssb;
	}
	
	@Override
	public boolean requestFocus(int direction, final Rect previouslyFocusedRect) {
		// Focus requests are refused while clearFocus() runs, so focus cannot bounce back into the
		// edit text during super.clearFocus().
		if (mIsClearingFocus) return false;
		
		return mEditText.requestFocus(direction, previouslyFocusedRect);
	}
	
	@Override
	public void clearFocus() {
		// The flag must be set before super.clearFocus() and reset only after both clears.
		// Otherwise requestFocus() could hand focus straight back.
		final boolean wasClearingFocus = mIsClearingFocus;
		mIsClearingFocus = true;
		postUpdateFocusedState();
		setImeVisible(false);
        super.clearFocus();
        mEditText.clearFocus();
        mIsClearingFocus = wasClearingFocus;
	}
	
	/**
	 * Posts an update of the background's focused state
	 */
	private void postUpdateFocusedState() {
		// Any pending update is removed first, so at most one update is queued however often this
		// is called.
		mHandler.removeCallbacks(mUpdateDrawableStateRunnable);
		mHandler.post(mUpdateDrawableStateRunnable);
	}
	
	private Runnable mUpdateDrawableStateRunnable = new Runnable() {
		
		@Override
		public void run() {
			updateFocusedState();
		}
	};
	
	/**
	 * The container's background reflects the edit text's focus, because the background belongs to
	 * this layout and not to the edit text.
	 */
	private void updateFocusedState() {
		final boolean isFocused = mEditText.hasFocus();
		final Drawable background = getBackground();
		
		if (background != null) {
			background.setState(isFocused ? FOCUSED_STATE_SET : EMPTY_STATE_SET);
			invalidate();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		
		postUpdateFocusedState();
	}
	
	@Override
	public void setVisibility(final int visibility) {
		super.setVisibility(visibility);
		postUpdateFocusedState();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		mHandler.removeCallbacks(mUpdateDrawableStateRunnable);
		super.onDetachedFromWindow();
	}
	
	/**
	 * Shows the ime if visible = true, hides it if visible = false
	 * @param visible Visibility of ime
	 */
	private void setImeVisible(final boolean visible) {
		if (visible) {
			// Showing is posted so it runs after the current focus change has been handled.
			post(mShowImeRunnable);
		} else {
			// A queued show is cancelled first, so it cannot reopen the keyboard after this hide.
			removeCallbacks(mShowImeRunnable);
			
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
			}
		}
	}

	private Runnable mShowImeRunnable = new Runnable() {

		@Override
		public void run() {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(mEditText, 0);
			}
		}
	};
	
	/**
	 * Erases the text on edit text
	 */
	private void onClearQuery() {
		// Clearing triggers the text watcher, which reports the empty query and hides the buttons;
		// updateButtons() runs again after focus and the keyboard.
		mEditText.setText("");
		mEditText.requestFocus();
		setImeVisible(true);
		updateButtons();
	}
	
	/**
	 * Submits the query and pass it to the OnQueryListener if it's not null
	 */
	private void onSubmitQuery() {
		CharSequence query = mEditText.getText();
		// Empty queries are never submitted. The keyboard is hidden only if the listener returns
		// true.
		if (mOnQueryListener != null && !TextUtils.isEmpty(query)) {
			if (mOnQueryListener.onQueryTextSubmit(this, query.toString())) {
				setImeVisible(false);
			}
		}
	}
	
	/**
	 * Update the clear and submit buttons to show or hide
	 */
	private void updateButtons() {
		boolean hasQuery = hasQuery();
		mClearButton.setVisibility(hasQuery ? View.VISIBLE : View.GONE);
		// The submit button is shown only while it is enabled and a query exists.
		mSubmitButton.setVisibility(mIsSubmitButtonEnabled && hasQuery ? View.VISIBLE : View.GONE);
	}
	
	private OnClickListener mOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(final View v) {
			if (v == mClearButton) {
				onClearQuery();
			} else if (v == mSubmitButton) {
				onSubmitQuery();
			} else if (v == mEditText) {
				// A click on the edit text is reported as a click on the whole search view.
				performClick();
			}
		}
	};
	
	private TextWatcher mTextWatcher = new TextWatcher() {
		
		public void onTextChanged(final CharSequence s, int start, int before, int count) {
			String newQuery = s.toString();
			// The listener hears only real changes. mQuery starts null, so even a first change to
			// "" is reported.
			if (mOnQueryListener != null && !TextUtils.equals(mQuery, newQuery)) {
				mOnQueryListener.onQueryTextChange(SearchView.this, newQuery);
			}
			
			mQuery = newQuery;
			updateButtons();
		}
		
		public void beforeTextChanged(final CharSequence s, int start, int count, int after) {}
		
		public void afterTextChanged(final Editable s) {}
	};
	
	/**
	 * Key listener for search edit text
	 */
	private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Every editor action is treated as a submit, and returning true consumes it.
			onSubmitQuery();
			return true;
		}
	};
	
	/**
	 * Focus listener for search edit text
	 */
	private OnFocusChangeListener mOnFocusChangeListener = new OnFocusChangeListener() {
		
		public void onFocusChange(final View v, final boolean hasFocus) {
			if (!hasFocus) {
				// When the edit text loses focus, the full clearFocus() runs, which also hides the
				// keyboard.
				clearFocus();
			} else {
				if (mIsImeOnFocusEnabled) {
					setImeVisible(true);
				}
			}
			postUpdateFocusedState();
		}
	};
}
