/*
 * Shows an image banner pinned to the bottom of its parent and reports a "view" and a "click"
 * action for it to the ad server. init stores the banner, activity and meta, starts an
 * asynchronous image load and reports the view right away. When the bitmap arrives, the handler
 * sizes it to the screen width, adds it and calls show(), which slides the view in. The state
 * field guards show() and hide() so a repeated call does not restart a running animation, and in
 * NONE both do nothing. That means init must run first, and destroy() brings the view back to
 * NONE.
 */
package fr.drasaria.beamy.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import fr.drasaria.beamy.Beamy;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.type.Banner;

public class BannerView extends FrameLayout {

    private Context mContext;
    /**
     * Starts as NONE, so show() and hide() are no-ops until init has run.
     */
    private States mState = States.NONE;
    private Animation mAnimation;

    private Activity mActivity;
    private String   mMeta;
    private Banner   mBanner;

    private enum States {
        NONE,
        INIT,
        HIDDEN,
        SHOWN,
        HIDING,
        SHOWING
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public void init(Banner banner, Activity activity, String meta) {
        mBanner = banner;
        mActivity = activity;
        mMeta     = meta;
        // Moving out of NONE lets the show() call made after the image loads go ahead.
        mState    = States.INIT;

        final int width = getResources().getDisplayMetrics().widthPixels;

        // Kept GONE until the image is ready, so the black background is not shown as an empty
        // strip.
        setVisibility(View.GONE);
        this.setLayoutParams(new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        this.setBackgroundColor(mContext.getResources().getColor(R.color.black));
        this.setClickable(true);
        this.setFocusable(true);

        final ImageView image = new ImageView(mContext);
        image.setScaleType(ImageView.ScaleType.FIT_START);

        // The image arrives as msg.obj in this Handler, which is bound to the looper of the thread
        // that called init.
        Beamy.getInstance().getImageLoader().load(image, null, mBanner.getUrlImage(), true, new Handler() {
            public void handleMessage(android.os.Message msg) {
                try {
                    // If msg.obj is null or not a Bitmap, the exception is swallowed below and the
                    // banner stays hidden.
                    Bitmap bitmap = (Bitmap) msg.obj;
                    // Scale the banner to the screen width, keeping its aspect ratio
                    int  height = (int) (((float) width / (float) bitmap.getWidth()) * (float) bitmap.getHeight());
                    // Example: a screen 480 pixels wide and a 320x50 bitmap give a height of
                    // 480/320*50 = 75.
                    image.setLayoutParams(new FrameLayout.LayoutParams(width, height));
                    addView(image, new FrameLayout.LayoutParams(width, height));
                    // If destroy() ran before the image arrived, the state is NONE and show() does
                    // nothing.
                    show();
                } catch (Exception e) {
                    // Just catch
                }
            }
        });

        this.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
				// The click is reported before the banner's own action runs.
				apiCall("click");
				mBanner.onClick(mActivity);
            }
        });

		// Reported once for each init call, before the image has loaded.
		apiCall("view");
    }

	/**
	 * Sends one GET to the "adserver" endpoint with the banner id, the action name, the meta
	 * string and the activity's local class name.
	 */
	private void apiCall(String action) {
		Bundle parameters = new Bundle();
		parameters.putString("banner_id", String.valueOf(mBanner.getId()));
		parameters.putString("action"   , action);
		parameters.putString("meta"     , mMeta);
		parameters.putString("activity" , mActivity.getLocalClassName());
		Beamy.getInstance().getApiRunner().request("GET", "adserver", parameters, null);
	}

    public boolean isInitialized() {
        // True from init until destroy, whatever the animation state.
        return mState != States.NONE;
    }

    public void destroy() {
        removeAllViews();
        setVisibility(View.GONE);
        // Back in NONE, show() and hide() ignore calls until init runs again.
        mState = States.NONE;
    }

    public void show() {
        // Skips the call if the view is already showing or shown, or not initialized; a call
        // during HIDING starts the slide-in again.
        if (mState != States.SHOWING && mState != States.SHOWN && mState != States.NONE ) {
            mState = States.SHOWING;
            mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.in_from_bottom);
            mAnimation.setAnimationListener(new Animation.AnimationListener()
            {
                public void onAnimationStart(Animation animation) {}
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationEnd(Animation animation) {
                    mState = States.SHOWN;
                }
            });
            startAnimation(mAnimation);
            // Made visible as the slide-in starts, since the view may still be GONE from init or
            // from an earlier hide.
            setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (mState != States.HIDING && mState != States.HIDDEN && mState != States.NONE) {
            mState = States.HIDING;
            mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.out_to_bottom);
            mAnimation.setAnimationListener(new Animation.AnimationListener()
            {
                public void onAnimationStart(Animation animation) {}
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationEnd(Animation animation) {
                    // If show() was called while hiding, the state is SHOWING, so the view is left
                    // visible.
                    if (mState != States.SHOWING) {
                        setVisibility(View.GONE);
                    }
                    mState = States.HIDDEN;
                }
            });
            startAnimation(mAnimation);
        }
    }
}
