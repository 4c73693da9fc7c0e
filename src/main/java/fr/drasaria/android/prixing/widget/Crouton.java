/*
 * Queues short styled text notifications for each activity and plays them one at a time in a text
 * view supplied by the activity's host. makeText() only builds an instance. show() either starts
 * it at once or, when the activity already has an entry in the shared map, adds it to that
 * activity's queue. Each run slides or fades in and locks the title bar, stays for a time set by
 * its style, then animates out. When it has gone, it unlocks the title bar and, after a short gap,
 * starts the oldest queued notification. All timing runs through one static Handler.
 */
package fr.drasaria.android.prixing.widget;

import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import fr.drasaria.android.prixing.app.PrixingActivity;
import fr.drasaria.android.prixing.app.PrixingActivityProxy;
import fr.drasaria.android.prixing.view.animation.AnimationListenerAdapter;
import fr.drasaria.android.prixing.view.animation.SmoothInterpolator;
import fr.drasaria.beamy.R;

import java.util.LinkedList;
import java.util.WeakHashMap;

public class Crouton {

	public static final Interpolator NOTIFICATION_ANIMATION_INTERPOLATOR = new SmoothInterpolator();
	private static final Handler sHandler = new Handler();

	/**
	 * Keys are held weakly, so the map keeps no activity alive. A present key means a notification
	 * for that activity is playing, and its list holds the ones still waiting.
	 */
	private static final WeakHashMap<PrixingActivity, LinkedList<Crouton>> sCroutons = new WeakHashMap<PrixingActivity, LinkedList<Crouton>>();

	public static final int STYLE_CONFIRM = 1;
	public static final int STYLE_ALERT = 2;
	public static final int STYLE_INFO = 3;

	/**
	 * Times are in milliseconds: the display time after the slide-in, the gap between two
	 * notifications, and the length of each in and out animation.
	 */
	public static final long DURATION_SHORT = 1300;
	public static final long DURATION_LONG = 3000;
	public static final long CROUTON_INTERVAL = 200;
	public static final long ANIMATION_DURATION = 400;
	private CharSequence mText;
	private int mStyle;
	private PrixingActivityProxy mProxy;

	private TextView mView;

	private Crouton() {
	}

	public static Crouton makeText(final PrixingActivity account, final int textResourceId, final int style) {
		return Crouton.makeText(account, account.getProxy().getActivity().getString(textResourceId), style);
	}

	public static Crouton makeText(final PrixingActivity account, final CharSequence text, final int style) {
		final Crouton notification = new Crouton();
		notification.mProxy = new PrixingActivityProxy(account);
		notification.mText = text;
		notification.mStyle = style;
		return notification;
	}

	public void show() {
		mView = mProxy.getPrixingActivity().getRootView().getHost().getCroutonView();
		final LinkedList<Crouton> croutons = Crouton.sCroutons.get(mProxy.getPrixingActivity());
		// No entry means nothing is playing, so an empty queue is registered and this notification
		// starts at once; later calls find the entry and wait.
		if (croutons == null) {
			final LinkedList<Crouton> newCroutons = new LinkedList<Crouton>();
			Crouton.sCroutons.put(mProxy.getPrixingActivity(), newCroutons); // store
																				// croutons
																				// reference
			showNow();
		} else {
			// New items go to the front and are taken from the back, so they play in the order
			// show() was called.
			croutons.addFirst(this);
		}
	}

	private void showNow() {
		switch (mStyle) {
		case STYLE_CONFIRM: {
			mView.setBackgroundResource(R.drawable.crouton_confirm);
			break;
		}

		case STYLE_ALERT: {
			mView.setBackgroundResource(R.drawable.crouton_alert);
			break;
		}

		// Unknown style values fall through to the info background.
		default:
		case STYLE_INFO: {
			mView.setBackgroundResource(R.drawable.crouton_info);
			break;
		}
		}

		int notificationHeight = mProxy.getActivity().getResources()
				.getDimensionPixelSize(R.dimen.pi_crouton_view_height);
		
		if (mProxy.getPrixingActivity().getRootView().getHost().isTitleBarAsOverlay()) {
			notificationHeight += mProxy.getPrixingActivity().getTitleBar().getHeight();
		} 
		
		// Holds the title bar in place while the notification is on screen; the out listener
		// unlocks it.
		mProxy.getPrixingActivity().lockTitleBar();
		
		Animation animation;
		// Without an overlaid title bar, the view slides down from notificationHeight pixels above
		// its place. With an overlay, it fades in instead.
		if (!mProxy.getPrixingActivity().getRootView().getHost().isTitleBarAsOverlay()) {
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.ABSOLUTE, -notificationHeight, Animation.RELATIVE_TO_SELF, 0.0f);
		} else {
			animation = new AlphaAnimation(0.0f, 1.0f);
		}

		animation.setInterpolator(NOTIFICATION_ANIMATION_INTERPOLATOR);
		animation.setDuration(ANIMATION_DURATION);
		animation.setAnimationListener(mInAnimationListener);

		mView.setVisibility(View.VISIBLE);
		mView.setText(mText);
		mView.startAnimation(animation);
	}

	/**
	 * Alerts stay 3000 ms and other styles 1300 ms, so an alert is on screen for about 400 + 3000
	 * + 400 ms in total.
	 */
	private long getDuration() {
		switch (mStyle) {
		case STYLE_ALERT:
			return DURATION_LONG;
		case STYLE_CONFIRM:
		case STYLE_INFO:
		default:
			return DURATION_SHORT;
		}
	}

	private AnimationListenerAdapter mOutAnimationListener = new AnimationListenerAdapter() {
		@Override
		public void onAnimationEnd(final Animation animation) {
			mView.setVisibility(View.GONE);
			final LinkedList<Crouton> croutons = sCroutons.get(mProxy.getPrixingActivity());
			// With nothing queued, the entry is dropped so that the next show() plays immediately
			// instead of queuing.
			if (croutons == null || croutons.isEmpty()) {
				Crouton.sCroutons.remove(mProxy.getPrixingActivity());
			} else {
				// The entry stays while the next item waits CROUTON_INTERVAL, so show() calls made
				// during that gap still queue behind it.
				sHandler.postDelayed(new Runnable() { // display next crouton
				  @Override
				  public void run() {
					final Crouton notification = croutons.removeLast();
					if (notification != null) {
						notification.showNow();
					}
				}
				}, CROUTON_INTERVAL);
			}

			mProxy.getPrixingActivity().unlockTitleBar();
		}
	};

	final private AnimationListenerAdapter mInAnimationListener = new AnimationListenerAdapter() {
		@Override
		public void onAnimationEnd(final Animation animation) {
			// Waits the style's duration after the slide-in, then plays the reverse animation,
			// whose end is handled by mOutAnimationListener.
			sHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					final int notificationHeight = mProxy.getActivity().getResources()
							.getDimensionPixelSize(R.dimen.pi_crouton_view_height);
					int animationDuration = (int) ANIMATION_DURATION;
					
					int translateHeight = notificationHeight;
					if (mProxy.getPrixingActivity().getRootView().getHost().isTitleBarAsOverlay()) {
						translateHeight += mProxy.getPrixingActivity().getTitleBar().getHeight();
					}
					
					Animation anim;
					if (!mProxy.getPrixingActivity().getRootView().getHost().isTitleBarAsOverlay()) {
						anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
								Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, -translateHeight);
					} else {
						anim = new AlphaAnimation(1.0f, 0.0f);
					}
					anim.setInterpolator(NOTIFICATION_ANIMATION_INTERPOLATOR);
					anim.setDuration(animationDuration);
					anim.setAnimationListener(mOutAnimationListener);
					mView.setText(mText);
					mView.startAnimation(anim);
				}
			}, getDuration());
		}
	};
}
