package fr.drasaria.android.prixing.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import fr.drasaria.beamy.R;

/**
 * A complex view that can display one of three views:
 * <ol>
 * <li>The data view (default view);</li>
 * <li>An {@link EmptyView} to display optional title, subtitle, image and action button;</li>
 * <li>A {@link ProgressLabel} with an optional text.</li>
 * </ol>
 *
 */
public class StatefulView extends FrameLayout {

	/**
	 * Represents the state of this stateful view.
	 */
	public enum State {
		/** Data is displayed: no empty nor loading views are displayed. */
		Data,
		/** Display of an empty view. */
		Empty,
		/** Display of an error view. */
		Error,
		/** Display of a progress bar and its optional text. */
		Loading;
	}

	/**
	 * Listener for empty and error view's action clicks.
	 */
	public interface OnActionClickListener {
		/**
		 * Callback method that is called when the action button of the empty view is clicked.
		 * 
		 * @param statefulView the owner of this listener
		 */
		void onEmptyActionClicked(StatefulView statefulView);
		
		/**
		 * Callback method that is called when the action button of the error view is clicked.
		 * 
		 * @param statefulView the owner of this listener
		 */
		void onErrorActionClicked(StatefulView statefulView);
	}
	
	/**
	 * Adapter of {@link OnActionClickListener}.
	 */
	public static class OnActionClickedListenerAdapter implements OnActionClickListener {
		@Override
		public void onEmptyActionClicked(StatefulView statefulView) {
			/* Implementation left to subclass */
		}
		
		@Override
		public void onErrorActionClicked(StatefulView statefulView) {
			/* Implementation left to subclass */
		}
	}
	
	/* Optional listener */
	private OnActionClickListener mOnActionClickListener;
	/* Views */
	private View mDataView;
	private EmptyView mEmptyErrorView;
	private ProgressLabel mProgressLabel;
	/* Current state */
	private State mState = State.Data;
	/* Empty and error view listener */
	private EmptyView.OnEmptyViewListener mOnEmptyViewListener = new EmptyView.OnEmptyViewListener() {
		@Override
		public void onActionClicked(EmptyView emptyView) {
			// Only the owned view counts. In Data or Loading state no callback fires, even if a
			// click arrives.
			if (emptyView == mEmptyErrorView && mOnActionClickListener != null) {
				switch (mState) {
				case Empty:
					mOnActionClickListener.onEmptyActionClicked(StatefulView.this);
					break;
				case Error:
					mOnActionClickListener.onErrorActionClicked(StatefulView.this);
					break;
				}
			}
		}
	};
	/* Loading text */
	private CharSequence mLoadingText;
	/* Empty data */
	private CharSequence mEmptyTitle;
	private CharSequence mEmptySubtitle;
	private int mEmptyImageResource;
	private CharSequence mEmptyAction;
	/* Error data */
	private CharSequence mErrorTitle;
	private CharSequence mErrorSubtitle;
	private int mErrorImageResource;
	private CharSequence mErrorAction;
	
	public StatefulView(Context context) {
		this(context, null);
	}
	
	public StatefulView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The view asks to fill its parent unless the parent is given other layout params when it
		// is added.
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		/* Parse the attributes (indices within R.styleable.StatefulView) */
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StatefulView, 0, 0);
		/* Empty attributes */
		setEmptyTitle(a.getString(3));
		setEmptySubtitle(a.getString(2));
		// Defaults to 0 when the attribute is absent. A 0 image is passed on as is, while 0 text
		// resources become null in getSafeString().
		setEmptyImageResource(a.getResourceId(1, 0));
		setEmptyAction(a.getString(0));
		/* Error attributes */
		setErrorTitle(a.getString(7));
		setErrorSubtitle(a.getString(6));
		setErrorImageResource(a.getResourceId(5, 0));
		setErrorAction(a.getString(4));
		/* Loading attributes */
		setLoadingText(a.getString(8));
		// Recycle only after the last read, since the TypedArray may not be used once recycled.
		a.recycle();
		/* Add the empty and loading views */
		LayoutInflater.from(getContext()).inflate(R.layout.pi_stateful_view_merge, this);
		// Empty and Error share this single view and it is refilled on each switch between them,
		// so its content always belongs to the current state.
		mEmptyErrorView = (EmptyView) findViewById(R.id.pi_empty_view);
		mProgressLabel = (ProgressLabel) findViewById(R.id.pi_progress_label);
		/* Hide this custom view (only data view is then displayed) */
		setVisibility(View.GONE);
	}
	
	/**
	 * Sets the data view, which is the default displayed view.
	 * 
	 * @param dataView the data view
	 */
	public void setDataView(View dataView) {
		this.mDataView = dataView;
		// In Data state the given view keeps whatever visibility it already has; it is only forced
		// to GONE when another state is showing.
		if (dataView != null && (State.Data != mState)) {
			dataView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets the empty view title.
	 * 
	 * @param title the title
	 */
	public void setEmptyTitle(CharSequence title) {
		mEmptyTitle = title;
		// The null check covers the constructor, which calls this before the empty view is
		// inflated.
		if (State.Empty == mState && mEmptyErrorView != null) {
			mEmptyErrorView.setTitle(title);
		}
	}
	
	/**
	 * Sets the empty view subtitle.
	 * 
	 * @param subtitle the subtitle
	 */
	public void setEmptySubtitle(CharSequence subtitle) {
		mEmptySubtitle = subtitle;
		if (State.Empty == mState && mEmptyErrorView != null) {
			mEmptyErrorView.setSubtitle(subtitle);
		}
	}
	
	/**
	 * Sets the empty view image.
	 * 
	 * @param imageResource a resource id to represent an image to display on the empty view
	 */
	public void setEmptyImageResource(int imageResource) {
		mEmptyImageResource = imageResource;
		// There is no null check here; this relies on mState being Data during construction, so
		// the view is only touched once it has been inflated.
		if (State.Empty == mState) {
			mEmptyErrorView.setImageResource(imageResource);
		}
	}
	
	/**
	 * Sets the empty view action text.
	 * 
	 * @param action the action text
	 */
	public void setEmptyAction(CharSequence action) {
		mEmptyAction  = action;
		if (State.Empty == mState) {
			mEmptyErrorView.setAction(action);
		}
	}
	
	/**
	 * Sets the empty view's specifications: a title, a subtitle and centered image.
	 * 
	 * @param titleResource the title resource
	 * @param subtitleResource the subtitle resource
	 */
	public void setEmptySpecs(int titleResource, int subtitleResource) {
		setEmptySpecs(titleResource, subtitleResource, 0);
	}
	
	/**
	 * Sets the empty view's specifications: a title, a subtitle and centered image.
	 * 
	 * @param titleResource the title resource
	 * @param subtitleResource the subtitle resource
	 * @param imageResource the image resource
	 */
	public void setEmptySpecs(int titleResource, int subtitleResource, int imageResource) {
		// A 0 resource id yields a null title or subtitle instead of a lookup failure.
		setEmptySpecs(getSafeString(titleResource), getSafeString(subtitleResource), imageResource);
	}
	
	/**
	 * Sets the empty view's specifications: a title, a subtitle, centered image and an action's text.
	 * 
	 * @param titleResource the title resource
	 * @param subtitleResource the subtitle resource
	 * @param imageResource the image resource
	 * @param actionResource the action resource
	 */
	public void setEmptySpecs(int titleResource, int subtitleResource, int imageResource, int actionResource) {
		setEmptySpecs(getSafeString(titleResource), getSafeString(subtitleResource), imageResource, getSafeString(actionResource));
	}
	
	/**
	 * Sets the empty view's specifications: a title, a subtitle and centered image.
	 * 
	 * @param title the title
	 * @param subtitle the subtitle
	 * @param imageResource the image resource
	 */
	public void setEmptySpecs(CharSequence title, CharSequence subtitle, int imageResource) {
		setEmptySpecs(title, subtitle, imageResource, null);
	}
	
	/**
	 * Sets the empty view's specifications: a title, a subtitle, centered image and an action's text.
	 * 
	 * @param title the title
	 * @param subtitle the subtitle
	 * @param imageResource the image resource
	 * @param action the action's text
	 */
	public void setEmptySpecs(CharSequence title, CharSequence subtitle, int imageResource, CharSequence action) {
		// Each setter refreshes the visible view only when the current state is Empty; in any
		// other state the values are just stored.
		setEmptyTitle(title);
		setEmptySubtitle(subtitle);
		setEmptyImageResource(imageResource);
		setEmptyAction(action);
	}

	/**
	 * Sets the error view title.
	 * 
	 * @param errorTitle the title
	 */
	public void setErrorTitle(CharSequence errorTitle) {
		mErrorTitle = errorTitle;
		if (State.Error == mState && mEmptyErrorView != null) {
			mEmptyErrorView.setTitle(errorTitle);
		}
	}
	
	/**
	 * Sets the error view subtitle.
	 * 
	 * @param errorSubtitle the subtitle
	 */
	public void setErrorSubtitle(CharSequence errorSubtitle) {
		mErrorSubtitle = errorSubtitle;
		if (State.Error == mState && mEmptyErrorView != null) {
			mEmptyErrorView.setSubtitle(errorSubtitle);
		}
	}
	
	/**
	 * Sets the error view image.
	 * 
	 * @param imageResource a resource id to represent an image to display on the error view
	 */
	public void setErrorImageResource(int imageResource) {
		mErrorImageResource = imageResource;
		if (State.Error == mState) {
			mEmptyErrorView.setImageResource(imageResource);
		}
	}
	
	/**
	 * Sets the error view action text.
	 * 
	 * @param errorAction the action text
	 */
	public void setErrorAction(CharSequence errorAction) {
		mErrorAction = errorAction;
		if (State.Error == mState) {
			mEmptyErrorView.setAction(errorAction);
		}
	}

	/**
	 * Sets the error view's specifications: a title, a subtitle and centered image.
	 * 
	 * @param titleResource the title resource
	 * @param subtitleResource the subtitle resource
	 */
	public void setErrorSpecs(int titleResource, int subtitleResource) {
		setErrorSpecs(titleResource, subtitleResource, 0);
	}
	
	/**
	 * Sets the error view's specifications: a title, a subtitle and centered image.
	 * 
	 * @param titleResource the title resource
	 * @param subtitleResource the subtitle resource
	 * @param imageResource the image resource
	 */
	public void setErrorSpecs(int titleResource, int subtitleResource, int imageResource) {
		// A 0 action resource becomes a null action.
		setErrorSpecs(titleResource, subtitleResource, imageResource, 0);
	}
	
	/**
	 * Sets the error view's specifications: a title, a subtitle, centered image and an action's text.
	 * 
	 * @param titleResource the title resource
	 * @param subtitleResource the subtitle resource
	 * @param imageResource the image resource
	 * @param actionResource the action resource
	 */
	public void setErrorSpecs(int titleResource, int subtitleResource, int imageResource, int actionResource) {
		setErrorSpecs(getSafeString(titleResource), getSafeString(subtitleResource), imageResource, getSafeString(actionResource));
	}
	
	/**
	 * Sets the error view's specifications: a title, a subtitle and centered image.
	 * 
	 * @param title the title
	 * @param subtitle the subtitle
	 * @param imageResource the image resource
	 */
	public void setErrorSpecs(CharSequence title, CharSequence subtitle, int imageResource) {
		setErrorSpecs(title, subtitle, imageResource, null);
	}
	
	/**
	 * Sets the error view's specifications: a title, a subtitle, centered image and an action's text.
	 * 
	 * @param title the title
	 * @param subtitle the subtitle
	 * @param imageResource the image resource
	 * @param action the action's text
	 */
	public void setErrorSpecs(CharSequence title, CharSequence subtitle, int imageResource, CharSequence action) {
		setErrorTitle(title);
		setErrorSubtitle(subtitle);
		setErrorImageResource(imageResource);
		setErrorAction(action);
	}
	
	/**
	 * Sets the loading view text.
	 * 
	 * @param textResource the text resource
	 */
	public void setLoadingText(int textResource) {
		setLoadingText(getSafeString(textResource));
	}
	
	/**
	 * Sets the loading view text.
	 * 
	 * @param loadingText the text
	 */
	public void setLoadingText(CharSequence loadingText) {
		mLoadingText = loadingText;
		// The text is pushed even when not loading; the label is only visible in Loading state, so
		// this is harmless.
		if (mProgressLabel != null) {
			mProgressLabel.setText(loadingText);
		}
	}
	
	/**
	 * Sets the current state.
	 * 
	 * @param state a state
	 * @throws NullPointerException {@code state == null}
	 */
	public void setState(State state) {
		if (state == null) {
			throw new NullPointerException("The given state is null");
		}
		// Setting the same state again does nothing. Content changes while a state is shown go
		// through the individual setters instead.
		if (mState != state) {
			/* Set the current state before anything else */
			mState = state;
			/* Set the state of the views */
			switch (state) {
			case Data:
				// In Data state this whole view is GONE. The data view is shown through its own
				// visibility, so it must not be a child of this view.
				setVisibility(View.GONE);
				setupProgressLabel(false, null);
				// Hiding does not clear the stored empty or error fields, so showing the state
				// again reuses them.
				setupEmptyView(false, null, null, 0, null);
				setupDataView(true);
				break;
			case Empty:
				setVisibility(View.VISIBLE);
				setupProgressLabel(false, null);
				setupEmptyView(true, mEmptyTitle, mEmptySubtitle, mEmptyImageResource, mEmptyAction);
				setupDataView(false);
				break;
			case Error:
				setVisibility(View.VISIBLE);
				setupProgressLabel(false, null);
				// The view used for Empty is refilled with the error fields. The click listener
				// reads mState to choose the error callback.
				setupEmptyView(true, mErrorTitle, mErrorSubtitle, mErrorImageResource, mErrorAction);
				setupDataView(false);
				break;
			case Loading:
				setVisibility(View.VISIBLE);
				setupProgressLabel(true, mLoadingText);
				setupEmptyView(false, null, null, 0, null);
				setupDataView(false);
				break;
			}
		}
	}
	
	/**
	 * Returns the current state.
	 */
	public State getState() {
		return mState;
	}
	
	/**
	 * Sets an optional listener to listen to empty and error view's action clicks.
	 * 
	 * @param onActionClickListener the listener to set
	 */
	public void setOnActionClickListener(OnActionClickListener onActionClickListener) {
		this.mOnActionClickListener = onActionClickListener;
	}
	
	/**
	 * Sets the proper state of the progress label.
	 * 
	 * @param visible whether the underlying view should be displayed at the end of this process
	 * @param text the text that the underlying progress label should display
	 */
	private void setupProgressLabel(boolean visible, CharSequence text) {
		// The visible branch has no null check; it is only reached from setState(), after
		// construction.
		if (visible) {
			mProgressLabel.setVisibility(View.VISIBLE);
			mProgressLabel.setText(text);
		} else if (mProgressLabel != null) {
			mProgressLabel.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets the proper state of the empty view.
	 * 
	 * @param visible whether the underlying view should be displayed at the end of this process
	 * @param title the empty's view title
	 * @param subtitle the empty's view subtitle
	 * @param imageResource the empty's view image
	 * @param action the empty's view action text
	 */
	private void setupEmptyView(boolean visible, CharSequence title, CharSequence subtitle, int imageResource, CharSequence action) {
		if (visible) {
			mEmptyErrorView.setVisibility(View.VISIBLE);
			mEmptyErrorView.setTitle(title);
			mEmptyErrorView.setSubtitle(subtitle);
			mEmptyErrorView.setImageResource(imageResource);
			mEmptyErrorView.setAction(action);
			// The listener is reattached each time the view is shown and is never removed on hide.
			// Clicks are still filtered by mState in the listener.
			mEmptyErrorView.setOnEmptyViewListener(mOnEmptyViewListener);
		} else if (mEmptyErrorView != null) {
			mEmptyErrorView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets the proper state of the data view.
	 * 
	 * @param visible whether the underlying view should be displayed at the end of this process
	 */
	private void setupDataView(boolean visible) {
		if (mDataView != null) {
			mDataView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Returns the string bound to the given resource id safely.
	 * 
	 * @param resId a string resource id
	 * @throws NotFoundException
	 */
	private CharSequence getSafeString(int resId) {
		// Only 0 maps to null. Any other unknown id throws Resources.NotFoundException.
		return resId == 0 ? null : getContext().getString(resId);
	}
	
}
