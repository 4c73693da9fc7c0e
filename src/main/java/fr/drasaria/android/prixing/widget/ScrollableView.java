/*
 * Pans and pinch-zooms a virtual content area that may be larger than the view, drawing an
 * optional drawable stretched over it and placing children either fixed to the viewport
 * (MODE_VIEW) or pinned to zoomed content coordinates (MODE_SCROLL). Touches go through
 * onInterceptTouchEvent to onTouchEvent, which feeds the scale detector, turns finger movement
 * into offset changes and, on release, starts a Scroller fling advanced each animation frame by
 * mAnimationRunnable. Offsets and zoom change only through setOffsets and setZoomScale; before the
 * first onSizeChanged those calls record the request in a ScrollingViewState, which is replayed
 * once the size is known. Each change runs a protected hook and then the matching listener, if one
 * is set.
 */
package fr.drasaria.android.prixing.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import fr.drasaria.beamy.R;

/**
 * Custom layout that is scrollable in both directions.
 */
public class ScrollableView extends ViewGroup {

    /**
     * Stored in mActivePointerId after an up or cancel, when no pointer drives the drag.
     */
    private static final int INVALID_POINTER_ID = -1;
    /**
     * Units argument to computeCurrentVelocity: 1000 yields velocities in pixels per second.
     */
    private static final int VELOCITY_UNITS = 1000;

    /**
     * Pointer id whose movement drives dragging; onSecondaryPointerUp hands it to the other finger
     * when this one lifts.
     */
    private int mActivePointerId;
    /**
     * Set once movement passes the touch slop, or when a touch lands during a fling; while true,
     * onInterceptTouchEvent takes the event stream from children.
     */
    private boolean mIsBeingDragged;
    /**
     * Drives fling deceleration; only mAnimationRunnable reads its positions.
     */
    private final Scroller mScroller;
    private OnScrollListener mOnScrollListener;
    private OnScrollAnimationListener mOnScrollAnimationListener;
    private onZoomListener mOnZoomListener;
    private final ViewConfiguration mViewConfiguration;
    /**
     * Obtained lazily on the first event of a gesture and recycled and nulled on up or cancel.
     */
    private VelocityTracker mVelocityTracker;
    /**
     * Drawn in onDraw, stretched over the whole content rectangle and moved with the offsets.
     */
    private Drawable mDrawable;
    /**
     * Minimum and maximum both start at 1, so canZoom is false until one of them is changed.
     */
    private float mMinimumZoomScale;
    private float mMaximumZoomScale;
    /**
     * Current scale; content size equals the zoom-one size times this value.
     */
    private float mZoomScale;
    private boolean mIsZoomable;
    private boolean mIsScrollable;
    /**
     * When true, setContentDimension may lower the minimum zoom so the whole content fits in the
     * view.
     */
    private boolean mOverviewMode;
    /**
     * Set when the overview fit needs the view size before it is known; onLayout performs it.
     */
    private boolean mNeedComputeOverviewMode;
    /**
     * Content size in pixels at the current zoom; it sets the scroll range, scrollbar range and
     * drawable bounds.
     */
    private int mContentWidth;
    private int mContentHeight;
    /**
     * Content size divided by the zoom in effect when setContentDimension ran, rounded: 1000
     * pixels at zoom 2 stores 500, and zooming to 3 then gives 1500.
     */
    private int mContentWidthAtZoomOne;
    private int mContentHeightAtZoomOne;
    /**
     * Top-left corner of the viewport in content pixels; once measured, kept within 0 and content
     * size minus view size.
     */
    private int mOffsetX;
    private int mOffsetY;
    /**
     * Last position of the active pointer; each move scrolls by the difference from it.
     */
    private float mLastTouchX;
    private float mLastTouchY;
    /**
     * Where a single-finger touch went down, used to tell a tap from a drag.
     */
    private float mTapDownX;
    private float mTapDownY;
    /**
     * Down position seen by onInterceptTouchEvent, truncated to whole pixels, to measure distance
     * against the touch slop.
     */
    private float mDownX;
    private float mDownY;
    private final ScaleGestureDetector mScaleDetector;

    /**
     * Zoom and offset requests made before measurement; null once replayed.
     */
    private ScrollingViewState mScrollingViewState;
    /**
     * False until the first onSizeChanged; until then setOffsets and setZoomScale only record
     * their arguments.
     */
    private boolean mIsViewMeasured;

    /**
     * While true, the awakenScrollBars overrides return false without showing scrollbars; only
     * applyTo sets it, around its replay.
     */
    private boolean mInvalidateAwakenScrollBarsCalls = false;

    /**
     * Each frame advances the scroller, applies its position and reposts itself; once
     * computeScrollOffset reports the fling over, including after forceFinished, it reports the
     * end of deceleration instead.
     */
    private final Runnable mAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            final Scroller scroller = mScroller;
            if (scroller.computeScrollOffset()) {
                final int x = scroller.getCurrX();
                final int y = scroller.getCurrY();

                setOffsets(x, y);
                ViewCompat.postOnAnimation(ScrollableView.this, this);
            } else {
                notifyOnDecelerationAnimationEnd();
            }
        }

    };

    public ScrollableView(final Context context) {
        this(context, null);
    }

    public ScrollableView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Zoom starts at 1 with a 1..1 range, so pinch zoom does nothing until the range is widened;
     * the scale detector exists only from API 9, so every use checks it for null.
     */
    @TargetApi(9)
    public ScrollableView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mMinimumZoomScale = 1f;
        mMaximumZoomScale = 1f;
        mZoomScale = 1f;
        mIsZoomable = true;
        mIsScrollable = true;
        mOverviewMode = false;
        mIsViewMeasured = false;
        mScroller = new Scroller(context);
        mViewConfiguration = ViewConfiguration.get(context);
        mScaleDetector = Build.VERSION.SDK_INT < 9 ? null : new ScaleGestureDetector(context, new ScaleGestureListener());
    }

    public float getMinimumZoomScale() {
        return mMinimumZoomScale;
    }

    /**
     * Rejects zero or negative values; when the current zoom falls below the new minimum it zooms
     * up to it around the view center, which before measurement is only recorded.
     */
    public void setMinimumZoomScale(final float minimumZoomScale) {
        if (minimumZoomScale <= 0) {
            throw new IllegalArgumentException("minimumZoomScale must be greater to zero");
        }
        mMinimumZoomScale = minimumZoomScale;
        if (mZoomScale < mMinimumZoomScale) {
            setZoomScale(minimumZoomScale);
        }
    }

    public float getMaximumZoomScale() {
        return mMaximumZoomScale;
    }

    /**
     * Same rules as the minimum: values must be positive, and a current zoom above the new maximum
     * is lowered to it around the view center.
     */
    public void setMaximumZoomScale(final float maximumZoomScale) {
        if (maximumZoomScale <= 0) {
            throw new IllegalArgumentException("maximumZoomScale must be greater to zero");
        }
        mMaximumZoomScale = maximumZoomScale;
        if (mZoomScale > mMaximumZoomScale) {
            setZoomScale(maximumZoomScale);
        }
    }

    public void setOverviewMode(final boolean enabled) {
        mOverviewMode = enabled;
    }

    public int getContentWidth() {
        return mContentWidth;
    }

    public int getContentHeight() {
        return mContentHeight;
    }

    /**
     * Negative sizes become 0, and an unchanged size does nothing. On change the zoom-one size is
     * rederived from the current zoom (800 at zoom 2 gives 400), offsets are clamped to the new
     * range, and the overview fit runs now or, while the view has no size, is deferred to
     * onLayout.
     */
    public void setContentDimension(final int contentWidth, final int contentHeight) {
        int _contentWidth = contentWidth;
        int _contentHeight = contentHeight;
        if (_contentWidth < 0) {
            _contentWidth = 0;
        }
        if (_contentHeight < 0) {
            _contentHeight = 0;
        }
        if (mContentWidth != _contentWidth || mContentHeight != _contentHeight) {
            mContentWidthAtZoomOne = (int)(_contentWidth / mZoomScale + 0.5f);
            mContentHeightAtZoomOne = (int)(_contentHeight / mZoomScale + 0.5f);
            mContentWidth = _contentWidth;
            mContentHeight = _contentHeight;
            setOffsets(mOffsetX, mOffsetY);
            if (mOverviewMode && mContentWidth > 0 && mContentHeight > 0) {
                if (getWidth() == 0 || getHeight() == 0) {
                    mNeedComputeOverviewMode = true;
                } else {
                    computeOverviewMode();
                }
            }
        }
    }

    /**
     * Takes the smaller of the width and height ratios so the whole content fits: a 400×300 view
     * and 800×900 content give 0.5 and 0.333, so 0.333. The zoom is only ever lowered here, by
     * moving the minimum down, never raised. Callers only reach this with positive content sizes,
     * so the divisions are safe.
     */
    protected void computeOverviewMode() {
        final float scaleX = (float)getWidth() / mContentWidth;
        final float scaleY = (float)getHeight() / mContentHeight;
        final float scale = scaleX < scaleY ? scaleX : scaleY;
        if (scale < mMinimumZoomScale) {
            setMinimumZoomScale(scale);
            setZoomScale(scale);
        }
        mNeedComputeOverviewMode = false;
    }

    public int getOffsetX() {
        return mOffsetX;
    }

    public int getOffsetY() {
        return mOffsetY;
    }

    /**
     * Before measurement the request replaces any stored center. Afterwards each axis is clamped:
     * content 1000 wide in a 400 view turns x=700 into 600; content 300 wide gives an upper bound
     * of -100, and the lower bound 0 wins, so x is 0. Only a real change lays out again so
     * MODE_SCROLL children follow, notifies, and redraws.
     */
    public void setOffsets(final int x, final int y) {
        if (!mIsViewMeasured) {
            ensureScrollingViewState();
            mScrollingViewState.setOffsetXY(x, y);
        } else {
            final int offsetX = clamp(x, 0, mContentWidth - getWidth());
            final int offsetY = clamp(y, 0, mContentHeight - getHeight());
            if (mOffsetX != offsetX || mOffsetY != offsetY) {
                mOffsetX = offsetX;
                mOffsetY = offsetY;
                requestLayout();
                notifyOnScroll();
                // awakenScrollBars returns false when it shows nothing or is suppressed during
                // replay, so the view is invalidated directly instead.
                if (!awakenScrollBars()) {
                    invalidate();
                }
            }
        }
    }

    public float getZoomScale() {
        return mZoomScale;
    }

    /**
     * Zooms around the view center.
     */
    public void setZoomScale(final float zoomScale) {
        setZoomScale(zoomScale, getWidth() / 2f, getHeight() / 2f);
    }

    /**
     * Keeps the content point under the focus fixed: with offset 100, focus 200 and zoom going
     * from 1 to 2, the factor is 2, so the new offset is 2×300−200=400, and content point 300, now
     * at 600, still sits 200 pixels into the view. The content size is updated before setOffsets
     * so the clamp uses the zoomed range.
     */
    private void setZoomScale(final float zoomScale, final float focusX, final float focusY) {
        if (!mIsViewMeasured) {
            ensureScrollingViewState();
            mScrollingViewState.setZoomScale(zoomScale);
        } else {
            final float clampedZoomScale = clamp(zoomScale, mMinimumZoomScale, mMaximumZoomScale);
            final float scaleFactor = clampedZoomScale / mZoomScale;
            if (mZoomScale != clampedZoomScale) {
                mContentWidth = (int)(mContentWidthAtZoomOne * clampedZoomScale + 0.5f);
                mContentHeight = (int)(mContentHeightAtZoomOne * clampedZoomScale + 0.5f);
                final int offsetX = (int)(scaleFactor * (mOffsetX + focusX) - focusX);
                final int offsetY = (int)(scaleFactor * (mOffsetY + focusY) - focusY);
                mZoomScale = clampedZoomScale;
                requestLayout();
                setOffsets(offsetX, offsetY);
                notifyOnZoom();
                invalidate();
            }
        }
    }

    public boolean isZoomable() {
        return mIsZoomable;
    }

    public boolean canZoom() {
        // False with the default 1..1 range even when zooming is enabled.
        return mIsZoomable && mMinimumZoomScale < mMaximumZoomScale;
    }

    public void setZoomable(final boolean zoomable) {
        mIsZoomable = zoomable;
    }

    public boolean isScrollable() {
        return mIsScrollable;
    }

    public boolean canScroll() {
        // True only when the content exceeds the view along at least one axis.
        return mIsScrollable && (mContentWidth > getWidth() || mContentHeight  > getHeight());
    }

    public void setScrollable(final boolean scrollable) {
        mIsScrollable = scrollable;
    }

    /**
     * Turns scrollbar suppression on or off for applyTo's replay.
     */
    private void invalidateScrollBars(final boolean doInvalidate) {
        mInvalidateAwakenScrollBarsCalls = doInvalidate;
    }

    /**
     * Each awakenScrollBars variant defers to the framework unless suppression is on, in which
     * case it reports false so callers fall back to invalidate.
     */
    @Override
    protected boolean awakenScrollBars() {
        if (!mInvalidateAwakenScrollBarsCalls) {
            return super.awakenScrollBars();
        }
        return false;
    }

    @Override
    protected boolean awakenScrollBars(final int startDelay) {
        if (!mInvalidateAwakenScrollBarsCalls) {
            return super.awakenScrollBars(startDelay);
        }
        return false;
    }

    @Override
    protected boolean awakenScrollBars(final int startDelay, final boolean invalidate) {
        if (!mInvalidateAwakenScrollBarsCalls) {
            return super.awakenScrollBars(startDelay, invalidate);
        }
        return false;
    }

    /**
     * Scrollbar geometry comes from the custom offsets and content size, not from the View's own
     * scroll position, which this class never changes.
     */
    @Override
    protected int computeHorizontalScrollExtent() {
        return getWidth();
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return mOffsetX;
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return mContentWidth;
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return getHeight();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return mOffsetY;
    }

    @Override
    protected int computeVerticalScrollRange() {
        return mContentHeight;
    }

    public void setOnScrollListener(final OnScrollListener l) {
        mOnScrollListener = l;
    }

    public void setOnScrollAnimationListener(final OnScrollAnimationListener l) {
        mOnScrollAnimationListener = l;
    }

    public void setOnZoomListener(final onZoomListener l) {
        mOnZoomListener = l;
    }

    /**
     * Size covers every visible child's measured box placed at its raw lp.x and lp.y, without
     * zoom, plus padding, then the suggested minimums, and is resolved against the parent's specs.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int childCount = getChildCount();

        measureChildren(widthMeasureSpec, heightMeasureSpec);

        int maxWidth = 0;
        int maxHeight = 0;

        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                final LayoutParams position = (LayoutParams)child.getLayoutParams();
                final int childRight = position.x + child.getMeasuredWidth();
                final int childBottom = position.y + child.getMeasuredHeight();
                maxWidth = Math.max(maxWidth, childRight);
                maxHeight = Math.max(maxHeight, childBottom);
            }
        }
        maxWidth += getPaddingLeft() + getPaddingRight();
        maxHeight += getPaddingTop() + getPaddingBottom();
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());

        setMeasuredDimension(
                resolveSize(Math.max(maxWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(maxHeight, heightMeasureSpec)
        );
    }

    /**
     * The deferred overview fit runs first because it can change the zoom, and with it the content
     * size and offsets the children are placed from.
     */
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        final int childCount = getChildCount();
        if (mNeedComputeOverviewMode) {
            computeOverviewMode();
        }
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                final LayoutParams lp = (LayoutParams)child.getLayoutParams();
                if (lp.mode != LayoutParams.MODE_SCROLL) {
                    layoutModeView(child, l, t, r, b);
                } else {
                    layoutModeScroll(child, l, t, r, b);
                }
            }
        }
    }

    /**
     * Loads the resource and hands it to the Drawable overload.
     */
    public void setDrawable(final int resid) {
        setDrawable(getResources().getDrawable(resid));
    }

    /**
     * Setting the same drawable again does nothing. The old one is detached and its scheduled work
     * cancelled; the new one gets this view as callback so its invalidations reach the view, takes
     * the current drawable state, and turns drawing on so onDraw runs.
     */
    public void setDrawable(final Drawable drawable) {
        if (mDrawable == drawable) {
            return;
        }
        if (mDrawable != null) {
            mDrawable.setCallback(null);
            unscheduleDrawable(mDrawable);
        }
        mDrawable = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
            if (drawable.isStateful()) {
                drawable.setState(getDrawableState());
            }
            setWillNotDraw(false);
        } else {
            setWillNotDraw(true);
        }
        invalidate();
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    /**
     * Accepts the custom drawable as one of this view's own, so its invalidate and scheduling
     * calls are honoured.
     */
    @Override
    protected boolean verifyDrawable(final Drawable who) {
        return super.verifyDrawable(who) || who == mDrawable;
    }

    @TargetApi(11)
    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (mDrawable != null) {
            mDrawable.jumpToCurrentState();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        final Drawable d = mDrawable;
        if (d != null && d.isStateful()) {
            d.setState(getDrawableState());
        }
    }

    /**
     * The canvas is shifted by the offsets so the drawable scrolls. Along an axis where content is
     * smaller than the view it is centered: a 400 view with 300 content starts at 50. The offset
     * is then 0 by clamping, and the centering matches layoutModeScroll.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (mDrawable != null) {
            canvas.save();
            canvas.translate(-mOffsetX, -mOffsetY);
            int l = 0;
            int t = 0;
            if (mContentWidth < getWidth()) {
                l += (getWidth() - mContentWidth) / 2;
            }
            if (mContentHeight < getHeight()) {
                t += (getHeight() - mContentHeight) / 2;
            }
            mDrawable.setBounds(l, t, l + mContentWidth, t + mContentHeight);
            mDrawable.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Places the child against the viewport, ignoring offsets and zoom. Gravity only applies when
     * positive; the default -1 puts the child at the top-left padding with no margins. Centering
     * example: width 400, padding 10 on each side, child 100 wide: width is 390, childLeft
     * 10+(390−10−100)/2=150, so the child spans 150..250, centered in 10..390.
     */
    private void layoutModeView(final View child, final int l, final int t, final int r, final int b) {
        final LayoutParams lp = (LayoutParams)child.getLayoutParams();
        int childLeft = getPaddingLeft();
        int childTop = getPaddingTop();
        final int width = r - l - getPaddingRight();
        final int height = b - t - getPaddingBottom();
        final int childWidth = child.getMeasuredWidth();
        final int childHeight = child.getMeasuredHeight();
        final int gravity = lp.gravity;
        if (gravity > 0) {
            switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                childLeft += ((width - childLeft - childWidth) / 2) + lp.leftMargin - lp.rightMargin;
                break;
            case Gravity.RIGHT:
                // Right edge at the padded right side minus the right margin.
                childLeft = width - childWidth - lp.rightMargin;
                break;
            case Gravity.LEFT:
            default:
                childLeft += lp.leftMargin;
                break;
            }

            switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL:
                childTop += ((height - childTop - childHeight) / 2) + lp.topMargin - lp.bottomMargin;
                break;
            case Gravity.BOTTOM:
                // Bottom edge at the padded bottom minus the bottom margin.
                childTop = height - childHeight - lp.bottomMargin;
                break;
            case Gravity.TOP:
            default:
                childTop += lp.topMargin;
                break;
            }
        }
        child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
    }


    /**
     * Anchors the child at lp.x, lp.y in zoom-one content coordinates, scaled by the zoom, shifted
     * by the offsets and by any centering of small content; the child keeps its measured size.
     * Gravity decides which point of the child sits on the anchor. Example: lp.x 100, zoom 2,
     * offset 50, wide content: left is 150, or 130 for a 40-wide child centered horizontally.
     */
    private void layoutModeScroll(final View child, final int l, final int t, final int r, final int b) {
        final int width = r - l;
        final int height = b - t;
        final LayoutParams lp = (LayoutParams)child.getLayoutParams();
        final int diffX = mContentWidth < width ? (width - mContentWidth) / 2 : 0;
        final int diffY = mContentHeight < height ? (height - mContentHeight) / 2 : 0;
        float childLeft = -mOffsetX + lp.x * mZoomScale + diffX;
        float childTop = -mOffsetY + lp.y * mZoomScale + diffY;
        final int gravity = lp.gravity;

        if (gravity > 0) {
            switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                childLeft -= child.getMeasuredWidth() / 2f;
                break;
            case Gravity.RIGHT:
                childLeft -= child.getMeasuredWidth();
                break;
            case Gravity.LEFT:
            default:
                break;
            }

            switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL:
                childTop -= child.getMeasuredHeight() / 2f;
                break;
            case Gravity.BOTTOM:
                childTop -= child.getMeasuredHeight();
                break;
            case Gravity.TOP:
            default:
                break;
            }
        }
        // Each edge is rounded separately from the float position.
        child.layout(
                (int)(childLeft + 0.5f),
                (int)(childTop + 0.5f),
                (int)(childLeft + child.getMeasuredWidth() + 0.5f),
                (int)(childTop + child.getMeasuredHeight() + 0.5f)
        );
    }

    /**
     * Once dragging, further moves are taken at once without more checks.
     */
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        final int action = ev.getAction();

        if (action == MotionEvent.ACTION_MOVE && mIsBeingDragged) {
            return true;
        }
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // A touch landing while a fling still runs is taken immediately, so onTouchEvent
                // can stop the fling.
                mIsBeingDragged = !mScroller.isFinished();
                mDownX = (int)ev.getX();
                mDownY = (int)ev.getY();
                mActivePointerId = ev.getPointerId(0);
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                }
                mVelocityTracker.addMovement(ev);
                break;
            }
            case MotionEvent.ACTION_MOVE:
                final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                final float deltaX = ev.getX() - mDownX;
                final float deltaY = ev.getY() - mDownY;
                // Distance from the down point, in pixels; past the touch slop the gesture becomes
                // a drag and the last position is seeded so the first drag step starts from here.
                final int distance = (int)Math.hypot(deltaX, deltaY);
                if (distance > mViewConfiguration.getScaledTouchSlop()) {
                    mIsBeingDragged = true;
                    mLastTouchX = ev.getX(pointerIndex);
                    mLastTouchY = ev.getY(pointerIndex);
                    mVelocityTracker.addMovement(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                mActivePointerId = INVALID_POINTER_ID;
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
        }
        // Returning true sends the rest of the gesture to onTouchEvent and a cancel to the child
        // that held it.
        return mIsBeingDragged;
    }

    @TargetApi(9)
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        final boolean canZoom = canZoom();
        final boolean canScroll = canScroll();

        // Tap detection sees every event, whatever the view can do.
        handleTapGesture(ev);
        if (!canZoom && !canScroll) {
            return super.onTouchEvent(ev);
        }

        // With zoom but nothing to scroll, only the scale detector handles the gesture; below API
        // 9 the event is not consumed.
        if (canZoom && !canScroll) {
            return mScaleDetector == null ? false : mScaleDetector.onTouchEvent(ev);
        }
        if (mScaleDetector != null) {
            mScaleDetector.onTouchEvent(ev);
        }

        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // Stops any fling; the pending animation frame then reports the deceleration end.
                mScroller.forceFinished(true);
                mLastTouchX = ev.getX();
                mLastTouchY = ev.getY();
                mActivePointerId = ev.getPointerId(0);
                notifyOnScrollBegin();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);
                // Skipped during a pinch so only setZoomScale moves the offsets then; the last
                // position is still updated so the drag does not jump when the pinch ends. Moving
                // the finger 30 pixels right lowers the offset by 30.
                if (mScaleDetector == null || !mScaleDetector.isInProgress()) {
                    setOffsets(
                            (int)(mOffsetX - (x - mLastTouchX) + 0.5f),
                            (int)(mOffsetY - (y - mLastTouchY) + 0.5f)
                    );
                }
                mLastTouchX = x;
                mLastTouchY = y;
                 break;
            }
            case MotionEvent.ACTION_UP: {
                boolean decelerationStarted = false;
                mActivePointerId = INVALID_POINTER_ID;
                // Velocity in pixels per second, capped at the platform maximum; a fling starts
                // only if either axis beats the minimum fling speed.
                mVelocityTracker.computeCurrentVelocity(VELOCITY_UNITS, mViewConfiguration.getScaledMaximumFlingVelocity());
                final int minSpeed = mViewConfiguration.getScaledMinimumFlingVelocity();
                final float vx =  mVelocityTracker.getXVelocity();
                final float vy =  mVelocityTracker.getYVelocity();
                if (Math.abs(vx) > minSpeed || Math.abs(vy) > minSpeed) {
                    // Velocity is negated so the fling continues the drag at the same screen
                    // speed. The bounds match the range setOffsets clamps to.
                    mScroller.fling(
                            mOffsetX,
                            mOffsetY,
                            (int)(-vx),
                            (int)(-vy),
                            0,
                            mContentWidth - getWidth(),
                            0,
                            mContentHeight - getHeight()
                    );
                    // Advancing once lets isFinished show whether the fling is still running; only
                    // then is it announced and animated.
                    mScroller.computeScrollOffset();
                    if (!mScroller.isFinished()) {
                        decelerationStarted = true;
                    }
                }
                // Scroll end is reported before deceleration start, with a flag telling listeners
                // a fling follows.
                notifyOnScrollEnd(decelerationStarted);
                if (decelerationStarted) {
                    notifyOnDecelerationAnimationStart();
                    ViewCompat.postOnAnimation(this, mAnimationRunnable);
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                 break;
            }
            case MotionEvent.ACTION_CANCEL:
                mActivePointerId = INVALID_POINTER_ID;
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
        }
        // Consuming every event keeps the rest of the gesture coming here.
        return true;
    }

    /**
     * Pointer index comes from the action's index bits. If the lifted finger was the active one,
     * the other of indexes 0 and 1 takes over and the last position is reset to it so the offset
     * does not jump.
     */
    @TargetApi(9)
    private void onSecondaryPointerUp(final MotionEvent ev) {
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == mActivePointerId) {
            int newPointerIndex;
            if (pointerIndex == 0) {
                newPointerIndex = 1;
            } else {
                newPointerIndex = 0;
            }
            mLastTouchX = ev.getX(newPointerIndex);
            mLastTouchY = ev.getY(newPointerIndex);
            mActivePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    /**
     * Only single-pointer events count. An up within the touch slop of its down performs a click;
     * below API 9 a down also performs one. It always returns false, so it never consumes the
     * event.
     */
    private boolean handleTapGesture(final MotionEvent ev) {
        if (ev.getPointerCount() != 1) {
            return false;
        }
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                if (Build.VERSION.SDK_INT < 9) {
                    performClick();
                }
                mTapDownX = ev.getX();
                mTapDownY = ev.getY();
                break;
            }
            case MotionEvent.ACTION_UP: {
                final float x = ev.getX();
                final float y = ev.getY();
                final float distance = (float)Math.hypot(mTapDownX - x, mTapDownY - y);
                if (distance <= mViewConfiguration.getScaledTouchSlop()) {
                    performClick();
                }
                break;
            }
        }
        return false;
    }

    /**
     * The lower bound is applied last, so it wins when low exceeds high, as when content is
     * smaller than the view.
     */
    private float clamp(final float value, final float low, final float hight) {
        return Math.max(low, Math.min(value, hight));
    }

    private int clamp(final int value, final  int low, final  int hight) {
        return Math.max(low, Math.min(value, hight));
    }

    /**
     * The first size change marks the view measured and replays any zoom or offsets set before it.
     * The stored state is then dropped, so later size changes keep the user's zoom and offsets.
     */
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Flagging measurement first lets applyTo run, and makes the setters act instead of
        // recording again.
        mIsViewMeasured = true;
        if (mScrollingViewState != null) {
            mScrollingViewState.applyTo(this);
            mScrollingViewState = null;
        }
    }

    /**
     * Created on the first request made before measurement.
     */
    private void ensureScrollingViewState() {
        if (mScrollingViewState == null) {
            mScrollingViewState = new ScrollingViewState();
        }
    }

    /**
     * Defaults to wrap-content in MODE_VIEW with gravity -1, which places the child at the
     * top-left padding.
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(final AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * Keeps every child on this class's params, so the casts in measure and layout hold; other
     * params are converted by the overload below.
     */
    @Override
    protected boolean checkLayoutParams(final ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    /**
     * Only the base width and height are copied; x, y, gravity and mode keep their field defaults.
     */
    @Override
    protected LayoutParams generateLayoutParams(final ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /**
     * Per-child layout information associated with ScrollableView.
     */
    public static class LayoutParams extends MarginLayoutParams {

        public static final int MODE_VIEW = 1;
        public static final int MODE_SCROLL = 2;

        /**
         * Anchor in zoom-one content pixels, used for MODE_SCROLL placement and in onMeasure for
         * every mode.
         */
        public int x;
        public int y;
        /**
         * Layouts apply gravity only when it is positive, so -1 means none.
         */
        public int gravity = -1;
        public int mode = MODE_VIEW;

        /**
         * Reads x, y, gravity and mode by styleable index; from XML, gravity defaults to top-left
         * and mode to MODE_VIEW.
         */
        public LayoutParams(final Context context, final AttributeSet attrs) {
            super(context, attrs);
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrollableView_Layout);
            x = a.getDimensionPixelOffset(2, 0);
            y = a.getDimensionPixelOffset(3, 0);
            gravity = a.getInteger(0, Gravity.TOP | Gravity.LEFT);
            mode = a.getInteger(1, MODE_VIEW);
            a.recycle();
        }

        public LayoutParams(final int width, final int height) {
            this(width, height, 0, 0, -1, MODE_VIEW);
        }

        public LayoutParams(final int width, final int height, final int gravity) {
            this(width, height, 0, 0, gravity, MODE_VIEW);
        }

        /**
         * Supplying an anchor selects MODE_SCROLL; the shorter constructors give MODE_VIEW.
         */
        public LayoutParams(final int width, final int height, final int x, final int y, final  int gravity) {
            this(width, height, x, y, gravity, MODE_SCROLL);
        }

        private LayoutParams(final int width, final int height, final int x, final int y, final  int gravity, final int mode) {
            super(width, height);
            this.x = x;
            this.y = y;
            this.gravity = gravity;
            this.mode = mode;
        }

        public LayoutParams(final ViewGroup.LayoutParams source) {
            super(source);
        }

        /**
         * Copies the anchor, gravity and mode along with margins and size.
         */
        public LayoutParams(final LayoutParams source) {
            super(source);
            x = source.x;
            y = source.y;
            gravity = source.gravity;
            mode = source.mode;
        }
    }

    /**
     * Holds zoom and offset requests made before measurement in a Bundle. A top-left offset and a
     * center position are mutually exclusive, with the offset taking priority.
     */
    private static class ScrollingViewState {

        private static final String ZOOM_SCALE_KEY = "zoomScale";
        private static final String OFFSET_X_KEY = "offsetX";
        private static final String OFFSET_Y_KEY = "offsetY";
        private static final String CENTER_X_KEY = "centerX";
        private static final String CENTER_Y_KEY = "centerY";

        private final Bundle mState = new Bundle();

        /**
         * Zoom is replayed first because it changes the content size that offsets are clamped to;
         * its own centered offset change is then overridden by the stored offsets, or by the
         * stored center converted to a top-left corner by subtracting half the view size.
         * Scrollbars stay hidden during the replay.
         */
        public void applyTo(final ScrollableView view) {
            if (!view.mIsViewMeasured) {
                throw new IllegalStateException("Cannot apply the state to a view that has not been measured");
            }
            view.invalidateScrollBars(true);
            if (mState.containsKey(ZOOM_SCALE_KEY)) {
                view.setZoomScale(mState.getFloat(ZOOM_SCALE_KEY));
            }
            if (mState.containsKey(OFFSET_X_KEY)) {
                view.setOffsets(mState.getInt(OFFSET_X_KEY), mState.getInt(OFFSET_Y_KEY));
            } else if (mState.containsKey(CENTER_X_KEY)) {
                view.setOffsets(mState.getInt(CENTER_X_KEY) - view.getWidth() / 2, mState.getInt(CENTER_Y_KEY) - view.getHeight() / 2);
            }
            view.invalidateScrollBars(false);
        }

        public void setZoomScale(final float zoomScale) {
            mState.putFloat(ZOOM_SCALE_KEY, zoomScale);
        }

        /**
         * Clears any stored center so the offsets are the ones replayed.
         */
        public void setOffsetXY(final int offsetX, final int offsetY) {
            mState.remove(CENTER_X_KEY);
            mState.remove(CENTER_Y_KEY);
            mState.putInt(OFFSET_X_KEY, offsetX);
            mState.putInt(OFFSET_Y_KEY, offsetY);
        }
    }

    /**
     * Pinch callbacks: while a pinch runs, ancestors may not intercept the events.
     */
    @TargetApi(9)
    private class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public void onScaleEnd(final ScaleGestureDetector detector) {
            requestDisallowInterceptTouchEvent(false);
            notifyOnZoomEnd();
        }

        @Override
        public boolean onScaleBegin(final ScaleGestureDetector detector) {
            requestDisallowInterceptTouchEvent(true);
            notifyOnZoomBegin();
            return true;
        }

        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            // The detector's factor is relative to the previous event, and returning true makes
            // the next one relative to this step: zoom 1.5 with factor 1.1 requests 1.65, clamped
            // to the range, around the fingers' focus.
            setZoomScale(mZoomScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    /**
     * Each notify method runs the protected hook first and then the listener, if set.
     */
    private void notifyOnScrollBegin() {
        onScrollBegin();
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollBegin(this);
        }
    }

    /**
     * Fires from setOffsets, so drags, fling frames, zoom-driven offset changes and replays all
     * report scrolling.
     */
    private void notifyOnScroll() {
        onScroll();
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(this);
        }
    }

    private void notifyOnScrollEnd(final boolean decelerationStarted) {
        onScrollEnd(decelerationStarted);
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollEnd(this, decelerationStarted);
        }
    }

    private void notifyOnDecelerationAnimationStart() {
        onDecelerationAnimationStart();
        if (mOnScrollAnimationListener != null) {
            mOnScrollAnimationListener.onDecelerationAnimationStart(this);
        }
    }

    private void notifyOnDecelerationAnimationEnd() {
        onDecelerationAnimationEnd();
        if (mOnScrollAnimationListener != null) {
            mOnScrollAnimationListener.onDecelerationAnimationEnd(this);
        }
    }

    private void notifyOnZoomBegin() {
        onZoomBegin();
        if (mOnZoomListener != null) {
            mOnZoomListener.onZoomBegin(this);
        }
    }

    private void notifyOnZoom() {
        onZoom();
        if (mOnZoomListener != null) {
            mOnZoomListener.onZoom(this);
        }
    }

    private void notifyOnZoomEnd() {
        onZoomEnd();
        if (mOnZoomListener != null) {
            mOnZoomListener.onZoomEnd(this);
        }
    }

    /**
     * Empty hooks for subclasses; each runs before the matching listener.
     */
    protected void onScrollBegin() {}
    protected void onScroll() {}
    protected void onScrollEnd(final boolean decelerationStarted) {}
    protected void onDecelerationAnimationStart() { }
    protected void onDecelerationAnimationEnd() { }
    protected void onZoomBegin() { }
    protected void onZoom() { }
    protected void onZoomEnd() { }

    /**
     * Begin fires on touch down in the scrolling path; end fires on release, saying whether a
     * fling follows.
     */
    public interface OnScrollListener {
        public void onScrollBegin(ScrollableView view);
        public void onScroll(ScrollableView view);
        public void onScrollEnd(ScrollableView view, boolean decelerationStarted);
    }

    /**
     * Start follows onScrollEnd when a fling began; end fires when the scroller stops, whether
     * finished or forced.
     */
    public interface OnScrollAnimationListener {
        public void onDecelerationAnimationStart(ScrollableView view);
        public void onDecelerationAnimationEnd(ScrollableView view);
    }

    /**
     * Begin and end bracket a pinch; onZoom fires on every effective zoom change, including
     * changes made in code.
     */
    public interface onZoomListener {
        public void onZoomBegin(ScrollableView view);
        public void onZoom(ScrollableView view);
        public void onZoomEnd(ScrollableView view);
    }
}
