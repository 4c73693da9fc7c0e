/*
 * Pages through the adapter while holding a single child. showPage drops the current child and
 * adds the adapter's view for the current page, passing the old child for reuse. Children keep
 * taps until a horizontal move passes the touch slop. After that the gesture is intercepted, and
 * on release a move wider than a quarter of the width goes one page over. The listener hears when
 * tracking starts and stops, and each page change made through scrollToPage.
 */
package fr.drasaria.beamy.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Shows one page of its {@link PagedAdapter} at a time; a horizontal swipe goes to the next or
 * the previous page.
 */
public class PagedView extends FrameLayout {

	public interface OnPagedViewChangeListener {
		void onStartTracking(PagedView pagedView);

		void onStopTracking(PagedView pagedView);

		void onPageChanged(PagedView pagedView, int previousPage, int newPage);
	}

	private PagedAdapter mAdapter;
	private OnPagedViewChangeListener mListener;
	private int mCurrentPage;
	private float mDownX;
	private boolean mTracking;
	private final int mTouchSlop;

	public PagedView(Context context) {
		this(context, null);
	}

	public PagedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(PagedAdapter adapter) {
		mAdapter = adapter;
		// Resets to the first page without telling the listener.
		mCurrentPage = 0;
		showPage();
	}

	public void setOnPageChangeListener(OnPagedViewChangeListener listener) {
		mListener = listener;
	}

	public int getCurrentPage() {
		return mCurrentPage;
	}

	public void scrollToPage(int page) {
		// Out-of-range, unchanged or adapter-less requests are ignored, so a swipe past either end
		// does nothing.
		if (mAdapter == null || page < 0 || page >= mAdapter.getCount() || page == mCurrentPage) return;
		int previous = mCurrentPage;
		mCurrentPage = page;
		showPage();
		if (mListener != null) mListener.onPageChanged(this, previous, page);
	}

	private void showPage() {
		// The old child is handed to getView as the view to reuse.
		View old = getChildCount() > 0 ? getChildAt(0) : null;
		removeAllViews();
		if (mAdapter != null && mAdapter.getCount() > 0) addView(mAdapter.getView(mCurrentPage, old, this));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && !mTracking
				&& Math.abs(ev.getX() - mDownX) > mTouchSlop) {
			mTracking = true;
			if (mListener != null) mListener.onStartTracking(this);
		}
		// Once tracking is true, the rest of the gesture goes to onTouchEvent instead of the
		// children.
		return mTracking;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			float dx = ev.getX() - mDownX;
			if (mTracking && mListener != null) mListener.onStopTracking(this);
			mTracking = false;
			// getWidth() / 4 is integer division. At 480 px a move must exceed 120 px: a dx of
			// -150 goes to the next page, and +150 to the previous one.
			if (Math.abs(dx) > getWidth() / 4) scrollToPage(mCurrentPage + (dx < 0 ? 1 : -1));
			return true;
		}
		return true;
	}
}
