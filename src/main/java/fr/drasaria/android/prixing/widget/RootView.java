package fr.drasaria.android.prixing.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.Scroller;

import fr.drasaria.android.prixing.widget.titlebar.TitleBarHost;
import fr.drasaria.beamy.R;

/**
 * The layout root of every PrixingActivity screen. It holds the application menu (an
 * {@link AppMenuScrollView}) behind the {@link TitleBarHost}, and slides the host to the right to
 * reveal the menu. When opened, a strip of the host stays visible on the right; a tap on it closes
 * the menu. The host can also be dragged, from its left edge when closed or from anywhere on it
 * when opened.
 *
 * <p>The layout declares both children, with the ids R.id.pi_app_menu and R.id.pi_title_bar_host.
 * The menu gets the width left of the visible strip, the host the whole size of this view.</p>
 */
public class RootView extends ViewGroup {

    /**
     * Computes the vertical range in which the active view arrow may be drawn.
     */
    public interface ActiveViewArrowRangeComputer {

        /**
         * @return The distance, in pixels, between the top of the root view and the highest arrow
         *         position
         */
        int getOffsetTop();

        /**
         * @return The distance, in pixels, between the bottom of the root view and the lowest
         *         arrow position
         */
        int getOffsetBottom();
    }

    /**
     * Callbacks on the menu movements. A drag gives onMenuTrackingStarted, then
     * onMenuTrackingEnded on release; an animation gives onMenuAnimateOpen or onMenuAnimateClose
     * when it starts, then onMenuOpened or onMenuClosed when it ends.
     */
    public interface OnRootViewMenuListener {

        void onMenuTrackingStarted();

        void onMenuTrackingEnded();

        void onMenuOpened();

        void onMenuClosed();

        void onMenuAnimateOpen();

        void onMenuAnimateClose();
    }

    /**
     * Width of the host strip that stays visible when the menu is opened, in dp.
     */
    private static final int HOST_VISIBLE_WIDTH = 60;

    /**
     * How far the host is moved aside while the menu hint is enabled, in dp.
     */
    private static final int MENU_HINT_WIDTH = 20;

    /**
     * Width of the band along the left edge of the closed host from which a drag opens the menu,
     * in dp.
     */
    private static final int BEZEL_WIDTH = 24;

    /**
     * Size of the active view arrow, in dp.
     */
    private static final int ARROW_WIDTH = 8;
    private static final int ARROW_HEIGHT = 16;

    private static final int ANIMATION_DURATION = 250;

    private static final int VELOCITY_UNITS = 1000;

    private AppMenuScrollView mMenu;
    private TitleBarHost mHost;

    private final OnLayoutListenerable mOnLayoutListenerable = new OnLayoutListenerable();
    private OnRootViewMenuListener mOnRootViewMenuListener;

    private final int mScaledHostVisibleWidth;
    private final int mScaledMenuHintWidth;
    private final int mScaledBezelWidth;
    private final int mScaledArrowWidth;
    private final int mScaledArrowHeight;
    private final int mTouchSlop;
    private final int mMinimumFlingVelocity;

    /**
     * Target state: true once the menu is opened or opening.
     */
    private boolean mIsOpened;
    private boolean mIsLocked;
    private boolean mIsMenuHintEnabled;

    /**
     * Current left position of the host.
     */
    private int mHostOffset;

    private final Scroller mScroller;
    private boolean mIsAnimating;

    private boolean mIsTracking;
    private boolean mIsDownOnHost;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private VelocityTracker mVelocityTracker;

    private View mActiveView;
    private ActiveViewArrowRangeComputer mActiveViewArrowRangeComputer;
    private final Paint mArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mArrowPath = new Path();
    private final Rect mActiveViewRect = new Rect();

    /**
     * Steps the slide animation one frame at a time, then settles the host and reports the end.
     */
    private final Runnable mAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                setHostOffset(mScroller.getCurrX());
                ViewCompat.postOnAnimation(RootView.this, this);
            } else {
                mIsAnimating = false;
                setHostOffset(mScroller.getFinalX());
                dispatchMenuStateChanged();
            }
        }
    };

    /**
     * The menu scrolls on its own, moving the active view: the arrow is redrawn to follow it.
     */
    private final ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            if (mActiveView != null && mHostOffset > 0) {
                invalidate();
            }
        }
    };

    public RootView(Context context) {
        this(context, null);
    }

    public RootView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RootView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Sizes in dp are converted to pixels, rounding to the nearest pixel.
        final float density = getResources().getDisplayMetrics().density;
        mScaledHostVisibleWidth = (int) (HOST_VISIBLE_WIDTH * density + 0.5f);
        mScaledMenuHintWidth = (int) (MENU_HINT_WIDTH * density + 0.5f);
        mScaledBezelWidth = (int) (BEZEL_WIDTH * density + 0.5f);
        mScaledArrowWidth = (int) (ARROW_WIDTH * density + 0.5f);
        mScaledArrowHeight = (int) (ARROW_HEIGHT * density + 0.5f);

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();

        mScroller = new Scroller(context);

        // The arrow has the colour of the default content background, so the host seems to point
        // at the active menu entry.
        mArrowPaint.setStyle(Paint.Style.FILL);
        mArrowPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        View v = findViewById(R.id.pi_app_menu);
        if (!(v instanceof AppMenuScrollView)) {
            throw new IllegalArgumentException(
                    "No AppMenuScrollView with the id R.id.pi_app_menu found in the layout.");
        }
        mMenu = (AppMenuScrollView) v;

        v = findViewById(R.id.pi_title_bar_host);
        if (!(v instanceof TitleBarHost)) {
            throw new IllegalArgumentException(
                    "No TitleBarHost with the id R.id.pi_title_bar_host found in the layout.");
        }
        mHost = (TitleBarHost) v;

        // The host is drawn over the menu, whatever the order in the layout.
        mHost.bringToFront();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener);
        if (mIsAnimating) {
            ViewCompat.postOnAnimation(this, mAnimationRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
        removeCallbacks(mAnimationRunnable);
        super.onDetachedFromWindow();
    }

    /**
     * Returns the application menu.
     */
    public AppMenuScrollView getMenu() {
        return mMenu;
    }

    /**
     * Returns the host of the title bar and the content.
     */
    public TitleBarHost getHost() {
        return mHost;
    }

    public void setOnRootViewMenuListener(OnRootViewMenuListener listener) {
        mOnRootViewMenuListener = listener;
    }

    public void addOnLayoutListener(OnLayoutListenerable.OnLayoutListener listener) {
        mOnLayoutListenerable.addOnLayoutListener(listener);
    }

    /**
     * Sets the menu entry the arrow points at. Null removes the arrow.
     */
    public void setActiveView(View activeView) {
        mActiveView = activeView;
        invalidate();
    }

    public void setActiveViewArrowRangeComputer(ActiveViewArrowRangeComputer computer) {
        mActiveViewArrowRangeComputer = computer;
        invalidate();
    }

    /**
     * While enabled, the closed host stays moved aside a little, showing the edge of the menu.
     */
    public void setMenuHintEnabled(boolean enabled) {
        if (mIsMenuHintEnabled != enabled) {
            mIsMenuHintEnabled = enabled;
            // A menu opened or moving is left alone; the new closed position is used on the next
            // close.
            if (!mIsOpened && !isMoving() && getWidth() > 0) {
                setHostOffset(getClosedOffset());
            }
        }
    }

    /**
     * Closes the menu for good: it can no longer be opened, by call or by touch.
     */
    public void lock() {
        mIsLocked = true;
        close();
    }

    /**
     * @return True if the menu is opened or opening
     */
    public boolean isOpened() {
        return mIsOpened;
    }

    /**
     * @return True while the host is dragged or animated
     */
    public boolean isMoving() {
        return mIsTracking || mIsAnimating;
    }

    /**
     * Opens the menu at once, with no animation. Does nothing when locked.
     */
    public void open() {
        if (mIsLocked) {
            return;
        }
        jumpTo(true);
    }

    /**
     * Closes the menu at once, with no animation.
     */
    public void close() {
        jumpTo(false);
    }

    /**
     * Slides the menu closed. Does nothing if it is already closed and still.
     */
    public void animateClose() {
        if (!mIsOpened && !isMoving()) {
            return;
        }
        startAnimation(false);
    }

    /**
     * Slides the menu open if it is closed or closing, and closed otherwise. Does nothing when
     * locked.
     */
    public void animateToggle() {
        if (mIsLocked) {
            return;
        }
        startAnimation(!mIsOpened);
    }

    private int getOpenedOffset() {
        return Math.max(0, getWidth() - mScaledHostVisibleWidth);
    }

    private int getClosedOffset() {
        return mIsMenuHintEnabled ? mScaledMenuHintWidth : 0;
    }

    private void jumpTo(boolean open) {
        final boolean wasMoving = isMoving();
        stopAnimation();
        mIsTracking = false;
        final boolean changed = mIsOpened != open || wasMoving;
        mIsOpened = open;
        // Before the first layout there is nothing to move: onLayout places the host.
        if (getWidth() > 0) {
            setHostOffset(open ? getOpenedOffset() : getClosedOffset());
        }
        if (changed) {
            dispatchMenuStateChanged();
        }
    }

    private void startAnimation(boolean open) {
        stopAnimation();
        mIsOpened = open;
        if (mOnRootViewMenuListener != null) {
            if (open) {
                mOnRootViewMenuListener.onMenuAnimateOpen();
            } else {
                mOnRootViewMenuListener.onMenuAnimateClose();
            }
        }

        // The target is read after the callback, which may change the menu hint.
        final int target = open ? getOpenedOffset() : getClosedOffset();
        if (getWidth() == 0 || target == mHostOffset) {
            if (getWidth() > 0) {
                setHostOffset(target);
            }
            dispatchMenuStateChanged();
            return;
        }

        mIsAnimating = true;
        mScroller.startScroll(mHostOffset, 0, target - mHostOffset, 0, ANIMATION_DURATION);
        ViewCompat.postOnAnimation(this, mAnimationRunnable);
    }

    private void stopAnimation() {
        removeCallbacks(mAnimationRunnable);
        mScroller.forceFinished(true);
        mIsAnimating = false;
    }

    private void dispatchMenuStateChanged() {
        if (mOnRootViewMenuListener != null) {
            if (mIsOpened) {
                mOnRootViewMenuListener.onMenuOpened();
            } else {
                mOnRootViewMenuListener.onMenuClosed();
            }
        }
    }

    /**
     * Moves the host so that its left edge is at the given position.
     */
    private void setHostOffset(int offset) {
        mHost.offsetLeftAndRight(offset - mHost.getLeft());
        mHostOffset = offset;
        updateMenuVisibility();
        invalidate();
    }

    /**
     * The menu is hidden while the host covers it entirely.
     */
    private void updateMenuVisibility() {
        final int visibility = mHostOffset > 0 ? View.VISIBLE : View.INVISIBLE;
        if (mMenu.getVisibility() != visibility) {
            mMenu.setVisibility(visibility);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        final int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        final int menuWidth = Math.max(0, width - mScaledHostVisibleWidth);
        mMenu.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY), heightSpec);
        mHost.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        final int height = b - t;

        mMenu.layout(0, 0, mMenu.getMeasuredWidth(), height);

        // A still host rests at the position of the current state, which depends on the width. A
        // moving host keeps its position.
        if (!isMoving()) {
            mHostOffset = mIsOpened ? Math.max(0, width - mScaledHostVisibleWidth) : getClosedOffset();
        }
        mHost.layout(mHostOffset, 0, mHostOffset + width, height);
        updateMenuVisibility();

        mOnLayoutListenerable.notifyLayoutChanged(this, l, t, r, b);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // The arrow sits on the left edge of the host, pointing at the active menu entry. It is
        // kept within the range given by the computer, for example below the title bar.
        if (mActiveView == null || mHostOffset <= 0) {
            return;
        }
        mActiveView.getDrawingRect(mActiveViewRect);
        offsetDescendantRectToMyCoords(mActiveView, mActiveViewRect);

        final int halfArrowHeight = mScaledArrowHeight / 2;
        int minCenter = halfArrowHeight;
        int maxCenter = getHeight() - halfArrowHeight;
        if (mActiveViewArrowRangeComputer != null) {
            minCenter += mActiveViewArrowRangeComputer.getOffsetTop();
            maxCenter -= mActiveViewArrowRangeComputer.getOffsetBottom();
        }
        final int center = Math.max(minCenter, Math.min(maxCenter, mActiveViewRect.centerY()));

        final int hostLeft = mHost.getLeft();
        mArrowPath.reset();
        mArrowPath.moveTo(hostLeft, center - halfArrowHeight);
        mArrowPath.lineTo(hostLeft - mScaledArrowWidth, center);
        mArrowPath.lineTo(hostLeft, center + halfArrowHeight);
        mArrowPath.close();
        canvas.drawPath(mArrowPath, mArrowPaint);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mIsLocked) {
            return false;
        }
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN) {
            onDown(ev);
            // While the host moves, a touch on it takes it over. When opened, every touch on the
            // host is kept here: the host content is not touchable until the menu closes.
            if (mIsDownOnHost && isMoving()) {
                startTracking();
                return true;
            }
            return mIsDownOnHost && mIsOpened;
        }

        addMovement(ev);
        if (action == MotionEvent.ACTION_MOVE) {
            if (!mIsTracking && canStartTracking(ev)) {
                startTracking();
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            recycleVelocityTracker();
        }
        return mIsTracking;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mIsLocked) {
            return false;
        }
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the touch, or when it was taken over above: it is kept
                // only if it can move the host.
                onDown(ev);
                return mIsTracking || (mIsDownOnHost && (mIsOpened || mDownX < mHost.getLeft() + mScaledBezelWidth));

            case MotionEvent.ACTION_MOVE:
                addMovement(ev);
                if (!mIsTracking && canStartTracking(ev)) {
                    startTracking();
                }
                if (mIsTracking) {
                    final int offset = (int) (mHostOffset + ev.getX() - mLastX);
                    setHostOffset(Math.max(0, Math.min(getOpenedOffset(), offset)));
                }
                mLastX = ev.getX();
                return true;

            case MotionEvent.ACTION_UP:
                addMovement(ev);
                if (mIsTracking) {
                    mVelocityTracker.computeCurrentVelocity(VELOCITY_UNITS);
                    endTracking(mVelocityTracker.getXVelocity());
                } else if (mIsOpened && mIsDownOnHost) {
                    // A tap on the visible strip of the host closes the menu.
                    animateClose();
                }
                recycleVelocityTracker();
                return true;

            case MotionEvent.ACTION_CANCEL:
                if (mIsTracking) {
                    endTracking(0);
                }
                recycleVelocityTracker();
                return true;
        }
        return true;
    }

    private void onDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mLastX = mDownX;
        mIsDownOnHost = mDownX >= mHost.getLeft();
        recycleVelocityTracker();
        addMovement(ev);
    }

    /**
     * A drag starts once the finger has moved horizontally more than the touch slop, and more
     * horizontally than vertically. When closed, it must also have started on the left edge of
     * the host and go to the right.
     */
    private boolean canStartTracking(MotionEvent ev) {
        if (!mIsDownOnHost) {
            return false;
        }
        final float dx = ev.getX() - mDownX;
        final float dy = ev.getY() - mDownY;
        if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        if (mIsOpened) {
            return true;
        }
        return dx > 0 && mDownX < mHost.getLeft() + mScaledBezelWidth;
    }

    private void startTracking() {
        stopAnimation();
        mIsTracking = true;
        final ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        if (mOnRootViewMenuListener != null) {
            mOnRootViewMenuListener.onMenuTrackingStarted();
        }
    }

    /**
     * On release, a fling decides the direction; otherwise the menu opens if the host was dragged
     * past the middle of its course.
     */
    private void endTracking(float velocityX) {
        mIsTracking = false;
        if (mOnRootViewMenuListener != null) {
            mOnRootViewMenuListener.onMenuTrackingEnded();
        }
        final boolean open;
        if (Math.abs(velocityX) > mMinimumFlingVelocity) {
            open = velocityX > 0;
        } else {
            open = mHostOffset > getOpenedOffset() / 2;
        }
        startAnimation(open);
    }

    private void addMovement(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
