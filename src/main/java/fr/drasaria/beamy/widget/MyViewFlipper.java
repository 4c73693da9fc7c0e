package fr.drasaria.beamy.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * ViewFlipper that survives being detached after its receiver is gone. On some Android versions
 * ViewFlipper.onDetachedFromWindow throws IllegalArgumentException ("Receiver not registered")
 * when the window goes away, e.g. on rotation; the flipping is then just stopped.
 */
public class MyViewFlipper extends ViewFlipper {

	public MyViewFlipper(Context context) {
		super(context);
	}

	public MyViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			stopFlipping();
		}
	}
}
