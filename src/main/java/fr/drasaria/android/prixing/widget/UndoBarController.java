package fr.drasaria.android.prixing.widget;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import fr.drasaria.android.prixing.view.ViewAdditions;
import fr.drasaria.android.prixing.view.animation.AnimationListenerAdapter;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarHost;
import fr.drasaria.beamy.R;

/**
 * Manages an {@link UndoBar} instance providing a convenient way to handle different states of
 * this view:
 * <ul>
 * <li>Display of the view along with consistent animation</li>
 * <li>Hiding after a timeout</li>
 * <li>Hiding if another view is touched</li>
 * </ul>
 * 
 * <p>
 * <b>Usage of this object</b>
 * </p>
 * Create an instance of this controller by calling {@link #UndoBarController(UndoBar, TitleBarHost, UndoListener)}. Then
 * <ul>
 * <li>Display an undo bar calling {@link #showUndoBar(CharSequence, long)}</li>
 * <li>Hide an existing undo bar calling {@link #hideUndoBar()}</li>
 * <li>Enabled/disable the click action on the message of the underlying undo bar calling {@link #setClickEnabled(boolean)}</li>
 * </ul>
 */
public class UndoBarController {

	/**
	 * Listener to be notified when events are occurring.
	 */
	public static interface UndoListener {
		/**
		 * Notification the user clicked on the undo bar's undo button.
		 * 
		 * @param undoToken token passed to {@link UndoBarController#showUndoBar(CharSequence, long)}
		 */
		void onUndo(long undoToken);

		/**
		 * Notification the user clicked on the undo bar's message.
		 */
		void onClick();
	}

	private long mUndoToken;
	private UndoBar mUndoBarView;
	private UndoListener mUndoListener;
	/* Activity's title bar */
	private TitleBarHost mTitleBarHost;
	/**
	 * Handler() binds to the Looper of the constructing thread, so the controller must be created
	 * on the UI thread.
	 */
	private final Handler mHideHandler = new Handler();
	/* Hides the undo bar after auto-dismiss timeout */
	private Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			hideUndoBar(true);
		}
	};
	/* Determines gesture's target : UndoBar or TitleBarHost */
	private Boolean mIsUndoBarConsumingGesture;
	private boolean mIsInGesture;
	/* Undo bar's touch event listener */
	private OnDispatchTouchListener mUndoBarDispatchTouchListener = new OnDispatchTouchListener() {
		
		@Override
		public void onDispatchTouchEvent(MotionEvent ev) {
			// The bar's ACTION_DOWN only claims the gesture if the host's pre listener has already
			// marked a gesture in progress.
			if ((ev.getAction() == MotionEvent.ACTION_DOWN) && mIsInGesture) {
				mIsUndoBarConsumingGesture = true;
			}
			/* Else let pass through UndoBarController, target view should handle events */
		}
	};
	/* Host's pre-touch event listener (tracks the current gesture) */
	private OnDispatchTouchListener mPreHostDispatchTouchListener = new OnDispatchTouchListener() {
		
		@Override
		public void onDispatchTouchEvent(MotionEvent ev) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mIsInGesture = true;
				/* New gesture : gesture consumer unknown */
				mIsUndoBarConsumingGesture = null;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mIsInGesture = false;
				break;
			}
		}
	};
	/* Host's post-touch listener (hide bar on touch) */
	private OnDispatchTouchListener mPostHostDispatchTouchListener = new OnDispatchTouchListener() {
		
		@Override
		public void onDispatchTouchEvent(MotionEvent ev) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				// Still null means the bar did not claim this ACTION_DOWN.
				if (mIsUndoBarConsumingGesture == null) {
					/* Default consumer : title bar host */
					mIsUndoBarConsumingGesture = false;
				}
				if (!mIsUndoBarConsumingGesture) {
					hideUndoBar();
				}
			}
		}
	};

	/**
	 * Creates a controller.
	 * 
	 * @param undoBarView the undo bar view to control
	 * @param titleBarHost the title bar that can be touched by the user, hidding undo bars
	 * @param undoListener the user interaction callback
	 */
	public UndoBarController(UndoBar undoBarView, TitleBarHost titleBarHost, UndoListener undoListener) {
		mUndoBarView = undoBarView;
		mUndoBarView.setOnUndoBarListener(new UndoBar.OnUndoBarListener() {
			@Override
			public void onUndo(UndoBar undoBar) {
				// The bar is hidden before the callback, so a callback that shows a new bar is not
				// undone by this hide.
				hideUndoBar(true);
				mUndoListener.onUndo(mUndoToken);
			}

			@Override
			public void onMessageClick(UndoBar undoBar) {
				hideUndoBar(true);
				mUndoListener.onClick();
			}
		});
		mTitleBarHost = titleBarHost;
		mUndoListener = undoListener;
		/* Hide the views */
		hideUndoBar(false);
	}

	/**
	 * Show the undo bar.
	 * 
	 * @param message message to display.
	 * @param undoToken value passed to the callback of the listener.
	 */
	public void showUndoBar(CharSequence message, long undoToken) {
		showUndoBar(true, message, undoToken);
	}
	
	/**
	 * Show the undo bar.
	 * 
	 * @param animation if <code>true</code> will animate the bar in.
	 * @param message message to display.
	 * @param undoToken value passed to the callback of the listener.
	 */
	private void showUndoBar(boolean animation, CharSequence message, long undoToken) {
		mUndoToken = undoToken;
		mUndoBarView.setMessage(message);
		// Cancels the pending timeout so every show gets a full delay. Showing again also replaces
		// mUndoToken, so the previous undo can no longer be reported.
		mHideHandler.removeCallbacks(mHideRunnable);
		// postDelayed takes milliseconds, so the integer resource is read as a delay in ms.
		mHideHandler.postDelayed(mHideRunnable, mUndoBarView.getResources().getInteger(R.integer.anim_delay_normal));
		mUndoBarView.setVisibility(View.VISIBLE);
		// Touch tracking and unlocking happen only when the fade-in ends, so touches during the
		// fade-in are dropped.
		if (animation) {
			ViewAdditions.startAnimation(mUndoBarView, R.anim.fade_in_short, new AnimationListenerAdapter() {
				@Override
				public void onAnimationEnd(Animation animation) {
					mUndoBarView.setOnDispatchTouchListener(mUndoBarDispatchTouchListener);
					mTitleBarHost.setOnPreDispatchTouchListener(mPreHostDispatchTouchListener);
					mTitleBarHost.setOnPostDispatchTouchListener(mPostHostDispatchTouchListener);
					/* Enable undo bar */
					mUndoBarView.setLocked(false);
				}
			});
		}
	}
	
	/**
	 * Hides the undo bar.
	 */
	public void hideUndoBar() {
		hideUndoBar(true);
	}
	
	/**
	 * Enables or disables clicks on the message of the underlying bar.
	 * 
	 * @param enable whether the message of this undo bar can be clicked
	 */
	public void setClickEnabled(boolean enable) {
		mUndoBarView.setMessageClickEnabled(enable);
	}
	
	/**
	 * Hides the undo bar, animated or not depending on the given param.
	 * 
	 * @param animation if <code>true</code> hides animating the view
	 */
	private void hideUndoBar(boolean animation) {
		// Cancels the timeout so a pending hide cannot fire after this one.
		mHideHandler.removeCallbacks(mHideRunnable);
		if (animation) {
			ViewAdditions.startAnimation(mUndoBarView, R.anim.fade_out_short);
		}
		// Detaching listeners stops later host touches from hiding a bar that is already hidden.
		mUndoBarView.setOnDispatchTouchListener(null);
		mTitleBarHost.setOnPreDispatchTouchListener(null);
		mTitleBarHost.setOnPostDispatchTouchListener(null);
		mUndoBarView.setVisibility(View.GONE);
		/* Disable bar */
		mUndoBarView.setLocked(true);
	}

}
