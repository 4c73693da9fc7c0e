/*
 * Shows a bar pinned to the bottom of its parent that holds either a banner image or, when no
 * banner is given, a smart-size ad. init builds the content and leaves the view GONE. The
 * content's load callback calls show, which slides the bar in. The state machine in mState makes
 * show and hide no-ops while uninitialized or already in or heading to that state. The scroll
 * helpers call hide or show on every scroll event, so the bar slides away once content scrolls and
 * returns at the top. destroy releases the ad view and returns to the uninitialized state, after
 * which init must be called again before show or hide have any effect.
 */
package fr.drasaria.android.prixing.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.type.Banner;

public class BannerView extends FrameLayout {

    public static final String LOG_TAG = "BannerView";

    private Animation mAnimation;

    private Context mContext;
    /**
     * NONE means not initialized, and both show and hide ignore it. SHOWING and HIDING last only
     * while their animation runs. INIT means content may still be loading and the view is GONE.
     */
    private enum States {NONE, INIT, HIDDEN, SHOWN, HIDING, SHOWING}

    private States mState = States.NONE;

    private PublisherAdView mPublisherAdView;
    private Activity mActivity;
    private Banner mBanner;

    // CONSTRUCTOR
    // ---------------------------------------------------------------------------------------------------------

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    // INIT
    // --------------------------------------------------------------------------------------------------

    public void init(Banner banner, Activity activity, String nameAdvert) {

        int transparent = mContext.getResources().getColor(R.color.transparent);

        init(banner, activity, nameAdvert, transparent);
    }

    public void init(final Banner banner, Activity activity, String nameAdvert, int backgroundColor) {

        mBanner = banner;
        mActivity = activity;

        mState = States.INIT;

        // Screen width in pixels rather than this view's width, because the view has not been laid
        // out yet when the image arrives.
        final int width = this.getResources().getDisplayMetrics().widthPixels;

        // Stays GONE until show runs from a load callback, so nothing appears if loading fails.
        setVisibility(GONE);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setBackgroundColor(backgroundColor);

        setClickable(true);
        setFocusable(true);

        if (mBanner != null) {

            // IMAGE
            final ImageView image = new ImageView(mContext);
            image.setScaleType(ImageView.ScaleType.FIT_START);

            // The loader delivers the bitmap in msg.obj. A null bitmap adds nothing and never
            // calls show, and any exception in the handler is swallowed, leaving the bar hidden.
            PrixingApplication.getInstance().getImageLoader().load(image, null, mBanner.getUrlImage(mActivity), true, new Handler() {

                public void handleMessage(Message msg) {

                    try {

                        Bitmap bitmap = (Bitmap) msg.obj;

                        if (bitmap != null) {

                            // Scales the bitmap to the full screen width while keeping its aspect
                            // ratio. Example: a 1080 px wide screen and a 540×100 bitmap give
                            // ratio 2.0 and height 200.
                            float ratio = (float) width / (float) bitmap.getWidth();

                            int height = (int) (bitmap.getHeight() * ratio);

                            LayoutParams lp = new LayoutParams(width, height);

                            image.setLayoutParams(lp);

                            // The params passed to addView are the ones used for the child,
                            // replacing those set just above.
                            addView(image, new LayoutParams(width, height));

                            show();
                        }

                    } catch (Exception e) {

                    }
                }
            });

            setOnClickListener(new OnClickListener() {

                public void onClick(View view) {

                    mBanner.onClick(mActivity);
                }
            });

            // The trace is posted as soon as init runs, before and regardless of whether the image
            // loads.
            PrixingApplication.getInstance().getApiRunner().postTrace("Display", mBanner.getId(), "view");

        } else if (nameAdvert != null) {

            mPublisherAdView = new PublisherAdView(getContext());

            mPublisherAdView.setAdSizes(AdSize.SMART_BANNER);
            mPublisherAdView.setAdUnitId(nameAdvert);

            mPublisherAdView.setAdListener(new AdListener() {

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    try {

                        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

                        mPublisherAdView.setLayoutParams(lp);

                        // addView throws if the child already has a parent, and onAdLoaded can
                        // fire again when the ad refreshes, so the ad view is removed first to
                        // make re-adding repeatable.
                        removeView(mPublisherAdView);
                        addView(mPublisherAdView);

                        show();

                    }
                    catch (Exception e) {

                    }
                }
            });

            // The ad request lists a device id taken from string resources as a test device.
            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().addTestDevice(mContext.getResources().getString(R.string.test_device_id_2)).build();

            mPublisherAdView.loadAd(adRequest);
        }
    }

    /**
     * True for every state except NONE, including INIT while content is still loading.
     */
    public boolean isInitialized() {

        return mState != States.NONE;
    }


    // DESTROY
    // ---------------------------------------------------------------------------------------------------------

    public void destroy() {

        if (mPublisherAdView != null)
            mPublisherAdView.destroy();

        removeAllViews();

        setVisibility(GONE);

        mState = States.NONE;
    }

    // SHOW
    // ---------------------------------------------------------------------------------------------------------

    public void show() {

        // Allowed from INIT, HIDDEN and HIDING. Starting from HIDING switches to SHOWING, and the
        // hide animation's end handler then leaves the view visible.
        if (mState == States.SHOWING || mState == States.SHOWN || mState == States.NONE)
            return;

        mState = States.SHOWING;

        mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.in_from_bottom);

        mAnimation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {

            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {

                mState = States.SHOWN;
            }
        });

        // Becoming VISIBLE here is what first reveals the bar after init, since init left it GONE.
        startAnimation(mAnimation);

        setVisibility(VISIBLE);
    }

    // HIDE
    // ---------------------------------------------------------------------------------------------------------

    public void hide() {

        // Also runs from INIT, animating a GONE view out, so the state becomes HIDDEN and a later
        // show still works.
        if (mState == States.HIDING || mState == States.HIDDEN || mState == States.NONE)
            return;

        mState = States.HIDING;

        mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.out_to_bottom);

        mAnimation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {

            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {

                // If show was called during the hide animation, the state is SHOWING by the time
                // this runs, and the view must not be set GONE under the new show animation.
                if (mState != States.SHOWING) {
                    setVisibility(GONE);

                    mState = States.HIDDEN;
                }
            }
        });

        startAnimation(mAnimation);
    }

    // LIST VIEW ON SCROLL
    // -------------------------------------------------------------------------------------------------

    public void autoHideOnListViewScroll(AbsListView listView) {
        final BannerView self = this;

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Hides when the first visible row is not the first item, or when the first item's
                // top has scrolled above -20 px. Example: a top of -25 hides, while a top of -10
                // with firstVisibleItem 0 shows.
                View v = view.getChildAt(0);

                int top = (v == null) ? 0 : v.getTop();

                boolean hide = false;

                if (firstVisibleItem != 0) {

                    hide = true;

                } else {

                    if (top < -20) {

                        hide = true;
                    }
                }

                if (hide) {

                    self.hide();

                } else {

                    self.show();
                }
            }
        });
    }

    // SCROLL VIEW ON SCROLL
    // -------------------------------------------------------------------------------------------------

    public void autoHideOnScrollViewScroll(final ScrollView scrollview) {
        final BannerView self = this;

        scrollview.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            public void onScrollChanged() {

                // Any vertical offset from the top hides the bar, and scrolling back to exactly 0
                // shows it again.
                boolean hide = (scrollview.getScrollY() != 0);

                if (hide) {

                    self.hide();

                } else {

                    self.show();
                }
            }
        });
    }
}
