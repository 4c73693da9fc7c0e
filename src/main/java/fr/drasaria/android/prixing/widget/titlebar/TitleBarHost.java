/*
 * Hosts a title bar, a crouton text view and a content frame found by id once inflation finishes,
 * and stacks them top to bottom on every layout. In the normal mode the content sits below the
 * title bar; in overlay mode it fills the whole host under the title bar. The crouton is re-sized
 * whenever the runtime configuration changes, through a broadcast receiver on old platforms.
 * Layout also stretches the home button's touch area over both the title bar and the top of the
 * content. Optional listeners see each touch event before and after normal dispatch.
 */
package fr.drasaria.android.prixing.widget.titlebar;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import fr.drasaria.android.prixing.widget.OnDispatchTouchListener;
import fr.drasaria.beamy.R;

/**
 * The root ViewGroup that contains the TitleBarView, runtime configuration
 * change rendering, and read the layout declaration.
 */
public class TitleBarHost extends ViewGroup {

    /**
     * API level 8 added View.onConfigurationChanged, so older platforms get configuration changes
     * from a broadcast receiver instead.
     */
    private static final boolean IS_PRE_FROYO = Build.VERSION.SDK_INT < 8;

    private FrameLayout mContentView;
    private TitleBarView mTitleBarView;
    private TextView mCroutonView;
    private OnDispatchTouchListener mOnPreDispatchTouchListener;
    private OnDispatchTouchListener mOnPostDispatchTouchListener;
    private boolean mIsTitleBarAsOverlay;

    /**
     * Hit areas in the title bar's and content view's own coordinates; both forward touches to the
     * home view.
     */
    private final Rect mTitleBarForwardRect = new Rect();
    private final Rect mContentViewForwardRect = new Rect();
    private static final int HOME_TOUCH_AREA_ENLARGEMENT = 30;
    private final int mScaledHomeTouchAreaEnlargement;

    /**
     * Last laid-out size, starting at -1 so the first layout always rebuilds the touch delegates.
     */
    private int mPreviousWidth = -1;
    private int mPreviousHeight = -1;

    public TitleBarHost(Context context) {
        this(context, null);
    }

    public TitleBarHost(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleBarHost(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        Resources res = getResources();
        DisplayMetrics display = res.getDisplayMetrics();
        // Converts the 30 dp enlargement to pixels, rounding to nearest: density 1.5 gives 45.5,
        // stored as 45; density 2 gives 60.
        mScaledHomeTouchAreaEnlargement = (int) (display.density * HOME_TOUCH_AREA_ENLARGEMENT + 0.5f);
    }

    @Override
    protected void onFinishInflate() {
        // The three children must exist with these ids and types before the first measure, since
        // onMeasure and onLayout use them without null checks.
        super.onFinishInflate();

        View v = findViewById(R.id.pi_title_bar);
        if (!(v instanceof TitleBarView)) {
            throw new IllegalArgumentException(
                    "No TitleBarView with the id R.id.pi_title_bar found in the layout.");
        }
        mTitleBarView = (TitleBarView) v;

        v = findViewById(R.id.pi_content_view);
        if (!(v instanceof FrameLayout)) {
            throw new IllegalArgumentException(
                    "No FrameLayout with the id R.id.pi_content_view found in the layout.");
        }
        mContentView = (FrameLayout) v;

        v = findViewById(R.id.pi_crouton_view);
        if (!(v instanceof TextView)) {
            throw new IllegalArgumentException(
                    "No TextView with the id R.id.pi_crouton_view found in the layout.");
        }
        mCroutonView = (TextView) v;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The pre listener sees the event before any child does; neither listener can consume it,
        // as only the children's dispatch result is returned.
        if (mOnPreDispatchTouchListener != null) {
            mOnPreDispatchTouchListener.onDispatchTouchEvent(ev);
        }

        boolean dispatchResult = super.dispatchTouchEvent(ev);

        if (mOnPostDispatchTouchListener != null) {
            mOnPostDispatchTouchListener.onDispatchTouchEvent(ev);
        }
        return dispatchResult;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (IS_PRE_FROYO) {
            // This registration is paired with the unregistration in onDetachedFromWindow, so it
            // lasts only while the view is attached.
            getContext().registerReceiver(mConfigurationChangedReceiver,
                    new IntentFilter("android.intent.action.CONFIGURATION_CHANGED"));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Matches the registration made on attach; the same condition guards both calls.
        if (IS_PRE_FROYO) {
            getContext().unregisterReceiver(mConfigurationChangedReceiver);
        }

        super.onDetachedFromWindow();
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Shares one code path with the receiver used on older platforms.
        onConfigurationChangedSupport(newConfig);
    }

    /*
     * PRE_FROYO: Broadcast receiver that invokes configuration change
     * operations when the runtime configuration changes.
     */

    private BroadcastReceiver mConfigurationChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Passes the receiver context's current configuration, since the broadcast itself does
            // not carry it.
            onConfigurationChangedSupport(context.getResources().getConfiguration());
        }
    };

    /**
     * Invokes configuration change operations when the runtime configuration
     * change.
     */
    private void onConfigurationChangedSupport(Configuration newConfiguration) {
        // Reloads the crouton height from resources, whose value may differ per configuration such
        // as orientation, and relayouts to apply it.
        mCroutonView.getLayoutParams().height = getResources().getDimensionPixelSize(
                R.dimen.pi_crouton_view_height);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        // Both axes must be bounded: the host always takes the full size it is offered and hands
        // an exact height to the content.
        if (widthMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.UNSPECIFIED) {
            throw new RuntimeException(getClass().getName() + " cannot have UNSPECIFIED dimensions");
        }
        // Measure children.
        if (mTitleBarView.getVisibility() != View.GONE) {
            measureChild(mTitleBarView, widthMeasureSpec, heightMeasureSpec);
        }
        // The crouton is measured with the host's own specs, so its height comes from its layout
        // params.
        measureChild(mCroutonView, widthMeasureSpec, heightMeasureSpec);

        int contentHeight = height;
        // Only a visible, non-overlay title bar takes height from the content: an 800 px host with
        // a 56 px title bar gives the content exactly 744 px.
        if (!mIsTitleBarAsOverlay && mTitleBarView.getVisibility() != View.GONE) {
            contentHeight -= mTitleBarView.getMeasuredHeight();
        }

        final int parentWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        final int parentHeightMeasureSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY);
        measureChild(mContentView, parentWidthMeasureSpec, parentHeightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = right - left;
        final int height = bottom - top;

        // Layout tab bar.
        final int tabBarHeight = mTitleBarView.getMeasuredHeight();
        if (mTitleBarView.getVisibility() != View.GONE) {
            mTitleBarView.layout(0, 0, width, tabBarHeight);
        }

        // The crouton starts under the title bar, except in overlay mode with the title bar gone,
        // where it starts at the top.
        int tabBarOffset = tabBarHeight;
        if (mIsTitleBarAsOverlay && mTitleBarView.getVisibility() == View.GONE) {
            tabBarOffset = 0;
        }

        // Layout crouton view.
        mCroutonView.layout(0, tabBarOffset, width, tabBarOffset + mCroutonView.getMeasuredHeight());

        // Layout the content View with the previously measured dimensions.
        if (mIsTitleBarAsOverlay) {
            // In overlay mode the content starts at the top and the title bar is drawn above it.
            final int titleBarOverlayOffset = 0;
            mContentView.layout(0, titleBarOverlayOffset, width, height);
        } else {
            // Without overlay the content starts under a visible title bar, matching the height
            // taken off in onMeasure.
            final int titleBarOverlayOffset = mTitleBarView.getVisibility() != View.GONE ? tabBarHeight : 0;
            mContentView.layout(0, titleBarOverlayOffset, width, height);
        }

        // Delegates are rebuilt only when both width and height differ from the last layout.
        if (mPreviousWidth != width && mPreviousHeight != height) {
            mPreviousWidth = width;
            mPreviousHeight = height;

            // Size is stored before this check, so a hidden home view leaves the delegates unset
            // until both dimensions change again.
            View homeView = findViewById(R.id.pi_tb_home);
            if (!homeView.isShown()) {
                return;
            }
            int cachedHomeViewWidth = homeView.getWidth();
            int cachedHomeViewHeight = homeView.getHeight();

            // Title bar hit area: the home view's width plus the enlargement, over its full
            // height; with density 2 and a 48x56 home view it is 108x56 px.
            mTitleBarForwardRect.set(0, 0, cachedHomeViewWidth + mScaledHomeTouchAreaEnlargement,
                    cachedHomeViewHeight);
            // Content hit area: the same width, and the enlargement as height, at the top of the
            // content view, so touches just below the bar reach the home view.
            mContentViewForwardRect.set(0, 0, cachedHomeViewWidth + mScaledHomeTouchAreaEnlargement,
                    mScaledHomeTouchAreaEnlargement);

            mTitleBarView.setTouchDelegate(new TouchDelegate(mTitleBarForwardRect, homeView));
            mContentView.setTouchDelegate(new TouchDelegate(mContentViewForwardRect, homeView));
        }
    }

    /**
     * Returns the {@link TitleBarView} instance.
     */
    public TitleBarView getTitleBarView() {
        return mTitleBarView;
    }

    /**
     * Returns the {@link FrameLayout} that holds the content.
     */
    public FrameLayout getContentView() {
        return mContentView;
    }

    /**
     * Returns the {@link TextView} used to render croutons.
     */
    public TextView getCroutonView() {
        return mCroutonView;
    }

    /**
     * @return True if the title bar is displayed as an overlay.
     */
    public boolean isTitleBarAsOverlay() {
        return mIsTitleBarAsOverlay;
    }

    /**
     * Sets if the title bar will be displayed as an overlay.
     *
     * @param titleBarAsOverlay True if the title bar will displayed as an
     *            overlay, false otherwise.
     */
    public void setTitleBarAsOverlay(boolean titleBarAsOverlay) {
        // Layout is requested only when the mode actually changes.
        if (mIsTitleBarAsOverlay != titleBarAsOverlay) {
            mIsTitleBarAsOverlay = titleBarAsOverlay;
            requestLayout();
            invalidate();
        }
    }

    public void setOnPreDispatchTouchListener(OnDispatchTouchListener listener) {
        mOnPreDispatchTouchListener = listener;
    }

    public void setOnPostDispatchTouchListener(OnDispatchTouchListener listener) {
        mOnPostDispatchTouchListener = listener;
    }
}
