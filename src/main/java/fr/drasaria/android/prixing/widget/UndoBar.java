package fr.drasaria.android.prixing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import fr.drasaria.android.prixing.text.method.AllCapsTransformationMethod;
import fr.drasaria.beamy.R;

/**
 * Displays an Undo bar with a message and a undo button.
 * 
 * <p>
 * Default Undo Bar appearance is defined in <code>layout/pi_undo_bar_merge.xml</code>.
 * </p>
 */
public class UndoBar extends LinearLayout {

	/** A listener to be notified when user selects Undo action */
	public interface OnUndoBarListener {
		/**
		 * Notifies user's selection of UNDO.
		 * 
		 * @param undoBar the undo bar view
		 */
		void onUndo(UndoBar undoBar);

		/**
		 * Notifies user's click on the undo bar.
		 * 
		 * @param undoBar the undo bar view
		 */
		void onMessageClick(UndoBar undoBar);
	}

	private boolean mIsLocked;
	private Button mMessageButton;
	private Button mButton;
	private OnUndoBarListener mOnUndoBarListener;
	private OnDispatchTouchListener mOnDispatchTouchListener;

	public UndoBar(Context context) {
		// Passing null attrs makes this equivalent to the one-argument LinearLayout constructor.
		super(context, null);
		init();
	}

	public UndoBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(LinearLayout.HORIZONTAL);
		setBackgroundResource(R.drawable.undo_bar);
		// Being clickable, the bar consumes touches on its own background, so they do not fall
		// through to views behind it.
		setClickable(true);

		/* Add the message and undo buttons */
		LayoutInflater.from(getContext()).inflate(R.layout.pi_undo_bar_merge, this);
		mMessageButton = (Button) findViewById(R.id.pi_undo_bar_message);
		mMessageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mOnUndoBarListener != null) {
					mOnUndoBarListener.onMessageClick(UndoBar.this);
				}
			}
		});
		mButton = (Button) findViewById(R.id.pi_undo_bar_button);
		mButton.setTransformationMethod(new AllCapsTransformationMethod());
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mOnUndoBarListener != null) {
					mOnUndoBarListener.onUndo(UndoBar.this);
				}
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When false is returned, neither button sees the gesture and views under the bar may
		// receive it.
		if (mIsLocked) {
			/* Don't dispatch as events are ignored when locked */
			return false;
		}
		/* Callback of event dispatching */
		if (mOnDispatchTouchListener != null) {
			// The listener sees every event before the children do, whether or not they consume
			// it.
			mOnDispatchTouchListener.onDispatchTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Sets the listener to be notified when Undo is selected.
	 * 
	 * @param onUndoBarListener the listener to notifier
	 */
	public void setOnUndoBarListener(OnUndoBarListener onUndoBarListener) {
		this.mOnUndoBarListener = onUndoBarListener;
	}

	/**
	 * Sets the listener to be notified when dispatchTouch event is being made by this bar.
	 * 
	 * @param onDispatchTouchListener the listener to notify
	 */
	void setOnDispatchTouchListener(OnDispatchTouchListener onDispatchTouchListener) {
		// Package-private, so only classes in this package can install it.
		this.mOnDispatchTouchListener = onDispatchTouchListener;
	}

	/**
	 * Sets the message to display with resource.
	 * 
	 * @param messageResource the string resource of the message
	 */
	public void setMessage(int messageResource) {
		mMessageButton.setText(messageResource);
	}

	/**
	 * Sets the message to display.
	 * 
	 * @param message the message to use.
	 */
	public void setMessage(CharSequence message) {
		mMessageButton.setText(message);
	}

	/**
	 * Sets the locked state, when locked the bar will not dispatch any event.
	 * 
	 * @param isLocked <code>true</code> if should not dispatch anything, <code>false</code> otherwise
	 */
	public void setLocked(boolean isLocked) {
		this.mIsLocked = isLocked;
	}

	/**
	 * Enables/disables the message button (effect of clicks).
	 * 
	 * @param enabled whether this button is enabled.
	 */
	public void setMessageClickEnabled(boolean enabled) {
		mMessageButton.setEnabled(enabled);
	}

}
