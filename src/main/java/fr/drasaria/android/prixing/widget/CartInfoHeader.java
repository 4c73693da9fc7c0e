/*
 * Shows a horizontal header with a position text and a seek bar. show() slides it in from the top,
 * and the header slides back out one second after that slide-in ends. A four-value state records
 * whether the header is hidden, shown or animating. The shared Handler holds the pending
 * auto-hide, so a new show() can cancel it and restart the sequence. update() changes only the
 * text and the bar, never the header's visibility.
 */
package fr.drasaria.android.prixing.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import fr.drasaria.beamy.R;

public class CartInfoHeader extends LinearLayout {

	private static final long DISPLAY_DELAY = 1000; // 1s

	/**
	 * The two transitional states mark a running animation. hide() acts only from SHOWN, and the
	 * end of the slide-out checks for SHOWING to tell that a show() began meanwhile.
	 */
	private enum States {
		HIDDEN, SHOWN, HIDING, SHOWING
	};

	private TextView mInfo;
	private SeekBar mSeekBar;
	private States mState;

	private Context mContext;

	private final Handler mHandler = new Handler();

	public CartInfoHeader(Context context) {
		super(context, null);
		mContext = context;
		init();
	}

	public CartInfoHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	private void init() {
		mState = States.SHOWN;
		setOrientation(HORIZONTAL);
		setBackgroundColor(mContext.getResources().getColor(R.color.white));
		LayoutInflater.from(getContext()).inflate(R.layout.cart_info_header_merge, this);
		mInfo = (TextView) findViewById(R.id.info);
		mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
	}

	/**
	 * Position 0 means there is no current item: the text gives the plural item count and the bar
	 * turns INVISIBLE, so it keeps its space. For example, position 3 of 10 shows "3 / 10" with
	 * progress 3, while the secondary progress fills all 10. A count of 0 clears the text and
	 * removes the bar with GONE.
	 */
	public void update(int position, int count) {
		if (count == 0) {
			mSeekBar.setVisibility(View.GONE);
			mInfo.setText(null);
		} else {
			if (position == 0) {
				mInfo.setText(mContext.getResources().getQuantityString(R.plurals.items_count, count, count));
			} else {
				mInfo.setText(position + " / " + count);
			}
			mSeekBar.setMax(count);
			mSeekBar.setSecondaryProgress(count);
			mSeekBar.setProgress(position);
			mSeekBar.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
		}
	}

	public void hideImmediately() {
		setVisibility(View.GONE);
		mState = States.HIDDEN;
	}

	public void show() {
		// Drops any pending auto-hide so that an earlier show() cannot hide this one early. A
		// header that is already visible is reset to GONE so the slide-in plays again from the
		// top.
		mHandler.removeCallbacksAndMessages(null);
		if (mState == States.SHOWING || mState == States.SHOWN) {
			hideImmediately();
		}
		mState = States.SHOWING;
		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.in_from_top);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				CartInfoHeader.this.mState = States.SHOWN;
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						hide();
					}
				}, DISPLAY_DELAY);
			}
		});
		startAnimation(animation);
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		if (mState != States.SHOWN) {
			return;
		}
		mState = States.HIDING;
		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.out_to_top);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Leaves the header visible when a show() has set SHOWING during this slide-out.
				if (mState != States.SHOWING) {
					setVisibility(View.GONE);
				}
				mState = States.HIDDEN;
			}
		});
		startAnimation(animation);
	}
}
