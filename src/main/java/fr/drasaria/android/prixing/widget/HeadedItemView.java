/*
 * A vertical container that stacks an optional header, an optional indicator placed over the
 * header's right side, and one content child. Measuring and layout walk the same order: top
 * padding, then a divider band, then the header, then the content. The divider band is used only
 * when the header is not visible and the divider height is positive, and dispatchDraw paints it.
 * The header and indicator are created on first use by their getters and added as children.
 * onFinishInflate takes the first other child as content. Style ids must be set before those
 * getters first run, because they are only read when a view is created.
 */
package fr.drasaria.android.prixing.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.drasaria.android.prixing.view.ViewAdditions;
import fr.drasaria.beamy.R;

/**
 * View made of a header view and a content. The header can also have an
 * indicator.
 */
public class HeadedItemView extends ViewGroup {
	/**
	 * Kept so the header and indicator can be built lazily long after construction.
	 */
	private Context mContext;
	private final Paint mDividerPaint = new Paint();
	/**
	 * Shared by the text-header and hint-header paths: whichever getter runs first decides what
	 * kind of view this is, and later calls to either getter return that same view.
	 */
	private View mHeaderView;
	private TextView mHeaderIndicatorView;
	private View mContentView;

	/**
	 * Style resource ids are read only when the header or indicator is created, so changing them
	 * later does not restyle an existing view.
	 */
	private int mHeaderStyle;
	private int mHeaderIndicatorStyle;
	/**
	 * Divider height in pixels; zero or less turns the divider off.
	 */
	private int mDividerHeight;
	
	/**
	 * Text colours loaded once; each setHeaderX method pairs one of them with a matching
	 * background drawable.
	 */
	private int mColorRed;
	private int mColorBlue;
	private int mColorGreen;
	private int mColorBlack;
	private int mColorGray;
	private int mColorWhite;
	
	private Drawable mDrawableHeaderBackgroundRed;
	private Drawable mDrawableHeaderBackgroundGray;
	private Drawable mDrawableHeaderBackgroundGreen;
	private Drawable mDrawableHeaderBackgroundBlack;
	private Drawable mDrawableHeaderBackgroundBlue;
	private Drawable mDrawableHeaderBackgroundDefault;

	public HeadedItemView(Context context) {
		this(context, null);
	}

	/**
	 * The inflation constructor falls back to the theme's headedItemViewStyle attribute for
	 * defaults.
	 */
	public HeadedItemView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.headedItemViewStyle);
	}
	
	private Drawable mDrawableHeaderBackgroundListHint;

	@SuppressWarnings("deprecation")
	public HeadedItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		mColorRed = mContext.getResources().getColor(R.color.red);
		mColorBlue = mContext.getResources().getColor(R.color.prixing_blue);
		mColorGreen = mContext.getResources().getColor(R.color.green);
		mColorBlack = mContext.getResources().getColor(R.color.gram_primary_light);
		mColorGray = mContext.getResources().getColor(R.color.gram_secondary_dark);
		mColorWhite = mContext.getResources().getColor(R.color.white);
		
		mDrawableHeaderBackgroundRed = mContext.getResources().getDrawable(R.drawable.header_background_red);
		mDrawableHeaderBackgroundGray = mContext.getResources().getDrawable(R.drawable.header_background_gray);
		mDrawableHeaderBackgroundGreen = mContext.getResources().getDrawable(R.drawable.header_background_green);
		mDrawableHeaderBackgroundBlack = mContext.getResources().getDrawable(R.drawable.header_background_black);
		mDrawableHeaderBackgroundBlue = mContext.getResources().getDrawable(R.drawable.header_background);
		mDrawableHeaderBackgroundDefault = mContext.getResources().getDrawable(R.drawable.header_background_default);
		
		mDrawableHeaderBackgroundListHint = mContext.getResources().getDrawable(R.drawable.hint_header);
		
		initHeadedItemView();

		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.HeadedItemView, defStyle, 0);

		setHeaderStyle(attributes.getResourceId(4, mHeaderStyle));
		setHeaderIndicatorStyle(attributes.getResourceId(2, mHeaderIndicatorStyle));

		// Only attributes actually given are visited, so without a header text no header view is
		// created and the divider height stays 0.
		int n = attributes.getIndexCount();
		for (int i = 0; i < n; i++) {
			int attr = attributes.getIndex(i);
			switch (attr) {
			case 0: // divider color
				mDividerPaint.setColor(attributes.getColor(attr, mDividerPaint.getColor()));
				break;
			case 1: // divider height
				mDividerHeight = attributes.getDimensionPixelSize(attr, 0);
				break;
			case 5: // header text
				setHeader(attributes.getString(attr));
				break;
			case 3: // header indicator text
				setHeaderIndicator(attributes.getString(attr));
				break;
			}
		}
	}

	private void initHeadedItemView() {
		mDividerPaint.setStyle(Paint.Style.FILL);
		mHeaderStyle = R.attr.headedItemView_HeaderStyle;
		mHeaderIndicatorStyle = R.attr.headedItemView_HeaderIndicatorStyle;
	}
	
	/**
	 * The setHeaderX methods below create a plain TextView header if none exists; a header
	 * inflated by getHintHeaderView is not a TextView, so they leave it untouched.
	 */
	@SuppressWarnings("deprecation")
	public void setHeaderRed() {
		if(getHeaderView() instanceof TextView) {
			((TextView)mHeaderView).setTextColor(mColorRed);
			ViewAdditions.setBackground(mHeaderView, mDrawableHeaderBackgroundRed);
		}
	}
	@SuppressWarnings("deprecation")
	public void setHeaderDefault() {
		if(getHeaderView() instanceof TextView) {
			((TextView)mHeaderView).setTextColor(mColorBlack);
			ViewAdditions.setBackground(mHeaderView, mDrawableHeaderBackgroundDefault);
		}
	}
	@SuppressWarnings("deprecation")
	public void setHeaderBlue() {
		if(getHeaderView() instanceof TextView) {
			((TextView)mHeaderView).setTextColor(mColorBlue);
			ViewAdditions.setBackground(mHeaderView, mDrawableHeaderBackgroundBlue);
		}
	}
	@SuppressWarnings("deprecation")
	public void setHeaderGreen() {
		if(getHeaderView() instanceof TextView) {
			((TextView)mHeaderView).setTextColor(mColorGreen);
			ViewAdditions.setBackground(mHeaderView, mDrawableHeaderBackgroundGreen);
		}
	}
	@SuppressWarnings("deprecation")
	public void setHeaderBlack() {
		if(getHeaderView() instanceof TextView) {
			((TextView)mHeaderView).setTextColor(mColorBlack);
			ViewAdditions.setBackground(mHeaderView, mDrawableHeaderBackgroundBlack);
		}
	}
	@SuppressWarnings("deprecation")
	public void setHeaderGray() {
		if(getHeaderView() instanceof TextView) {
			((TextView)mHeaderView).setTextColor(mColorGray);
			ViewAdditions.setBackground(mHeaderView, mDrawableHeaderBackgroundGray);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The header and indicator may already be children, added in the constructor, by the time
		// the XML children arrive, so they are skipped; if no other child exists, the content
		// stays null.
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child != mHeaderView && child != mHeaderIndicatorView) {
				mContentView = child;
				break;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// resolveSize(0, spec) yields the spec size only for an EXACTLY spec, so the view takes
		// exactly the width its parent fixes, else 0; e.g. 400 wide with 16 padding each side
		// gives contentWidth 368.
		final int width = resolveSize(0, widthMeasureSpec);
		final int contentWidth = width - getPaddingLeft() - getPaddingRight();
		int contentHeight = getPaddingTop() + getPaddingBottom();

		if (canDrawDivider()) {
			contentHeight += mDividerHeight;
		}
		if (isVisible(mHeaderView)) {
			// Header gets the full content width and an unbounded height.
			mHeaderView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			contentHeight += mHeaderView.getMeasuredHeight();

			if (isVisible(mHeaderIndicatorView)) {
				// Bounded by the header's measured height so the indicator fits inside the header
				// band.
				mHeaderIndicatorView.measure(
						MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(mHeaderView.getMeasuredHeight(), MeasureSpec.AT_MOST));
			}
		}

		if (isVisible(mContentView)) {
			// With a zero UNSPECIFIED parent spec, a fixed layout height becomes an exact height,
			// while match or wrap leave the height unbounded.
			mContentView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
					getChildMeasureSpec(0, 0, mContentView.getLayoutParams().height));
			contentHeight += mContentView.getMeasuredHeight();
		}
		// e.g. padding 8+8, header 48, content 200 gives 264 unless the minimum height is larger.
		setMeasuredDimension(width, Math.max(contentHeight, getSuggestedMinimumHeight()));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Mirrors onMeasure so each child lands at the offset its height was counted at.
		final int width = r - l - getPaddingRight() - getPaddingLeft();
		int curHeight = getPaddingTop();
		int left = getPaddingLeft();

		if (canDrawDivider()) {
			curHeight += mDividerHeight;
		}

		if (isVisible(mHeaderView)) {
			final int headerHeight = mHeaderView.getMeasuredHeight();
			mHeaderView.layout(left, curHeight, left + width, curHeight + headerHeight);

			if (isVisible(mHeaderIndicatorView)) {
				// vertically centered in the header
				final int indicatorTop = curHeight + (headerHeight - mHeaderIndicatorView.getMeasuredHeight()) / 2;
				// Left edge is width minus indicator width minus margin_normal, right edge is
				// width; e.g. 368, 60 and 16 give 292 to 368.
				mHeaderIndicatorView.layout(width - mHeaderIndicatorView.getMeasuredWidth()-(int)getResources().getDimension(R.dimen.margin_normal), indicatorTop, width,
						indicatorTop + mHeaderIndicatorView.getMeasuredHeight());
			}
			curHeight += headerHeight;
		}

		if (isVisible(mContentView)) {
			mContentView.layout(left, curHeight, left + width, curHeight + mContentView.getMeasuredHeight());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children draw first, so the divider band paints over them, from y 0 across the
		// horizontal padding.
		super.dispatchDraw(canvas);

		if (canDrawDivider()) {
			canvas.drawRect(getPaddingLeft(), 0, getWidth() - getPaddingRight(), mDividerHeight, mDividerPaint);
		}
	}

	private static boolean isVisible(View view) {
		// INVISIBLE counts as not visible too, so such a child takes no space in measure or
		// layout.
		return view != null && view.getVisibility() == VISIBLE;
	}

	public View getHeaderView() {
		if (mHeaderView == null) {
			// mHeaderStyle is passed as the default style attribute; addView appends, so the
			// header is not necessarily the first child.
			mHeaderView = new TextView(mContext, null, mHeaderStyle);
			mHeaderView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			addView(mHeaderView);
		}
		return mHeaderView;
	}

	public void setHeader(CharSequence header) {
		// Empty text hides the header (GONE) without creating one, which lets the divider show if
		// it has a height.
		if (TextUtils.isEmpty(header)) {
			if (mHeaderView != null) {
				mHeaderView.setVisibility(GONE);
			}
			return;
		}

		getHeaderView(); // make sure we have a header view

		// A hint-layout header gets no text here but is still made visible.
		if (mHeaderView instanceof TextView) {
			((TextView) mHeaderView).setText(header);
		}
		mHeaderView.setVisibility(VISIBLE);
	}

	public View getHintHeaderView() {
		// Inflates the hint layout only when no header exists; if a text header already exists it
		// is returned instead.
		if (mHeaderView == null) {
			final LayoutInflater inflater = LayoutInflater.from(mContext);
			mHeaderView = inflater.inflate(R.layout.list_create_activity_header, null, false);
			addView(mHeaderView);
		}
		return mHeaderView;
	}
	
	public void setHintHeader(CharSequence header) {
		if (TextUtils.isEmpty(header)) {
			if (mHeaderView != null) {
				mHeaderView.setVisibility(GONE);
			}
			return;
		}

		getHintHeaderView(); // make sure we have a header view

		// Text is set only when a view with that id is found inside the header.
		if (mHeaderView != null && mHeaderView.findViewById(com.hcnx.hello.R.id.text) != null) {
			((TextView)mHeaderView.findViewById(com.hcnx.hello.R.id.text)).setText(header);
		}
		mHeaderView.setVisibility(VISIBLE);
	}

	
	public void setHeader(char[] text, int start, int len) {
		// Zero length hides the header; start and len go straight to TextView.setText, which
		// checks them against the array.
		if (text == null || len == 0) {
			if (mHeaderView != null) {
				mHeaderView.setVisibility(GONE);
			}
			return;
		}

		getHeaderView(); // make sure we have a header view

		if (mHeaderView instanceof TextView) {
			((TextView) mHeaderView).setText(text, start, len);
		}
		mHeaderView.setVisibility(VISIBLE);
	}

	public void setHeaderStyle(int themeResId) {
		mHeaderStyle = themeResId;
	}

	public TextView getHeaderIndicatorView() {
		// Ensures the header exists first, since the indicator is measured and laid out only
		// inside a visible header.
		getHeaderView();
		if (mHeaderIndicatorView == null) {
			mHeaderIndicatorView = new TextView(mContext, null, mHeaderIndicatorStyle);
			addView(mHeaderIndicatorView);
		}
		return mHeaderIndicatorView;
	}

	public void setHeaderIndicator(CharSequence indicator) {
		if (TextUtils.isEmpty(indicator)) {
			if (mHeaderIndicatorView != null) {
				mHeaderIndicatorView.setVisibility(GONE);
			}
			return;
		}
		getHeaderIndicatorView();
		mHeaderIndicatorView.setText(indicator);
		mHeaderIndicatorView.setVisibility(VISIBLE);
	}

	public void setHeaderIndicator(char[] text, int start, int len) {
		if (text == null || len == 0) {
			if (mHeaderIndicatorView != null) {
				mHeaderIndicatorView.setVisibility(GONE);
			}
			return;
		}

		getHeaderIndicatorView();
		mHeaderIndicatorView.setText(text, start, len);
		mHeaderIndicatorView.setVisibility(VISIBLE);
	}

	public void setHeaderIndicatorStyle(int themeResId) {
		mHeaderIndicatorStyle = themeResId;
	}

	public View getContentView() {
		return mContentView;
	}

	public void setContentView(View contentView) {
		// A view that already has a parent is ignored; otherwise the previous content is removed
		// before the new one is added.
		if (contentView.getParent() != null) {
			return;
		}
		if (mContentView != null) {
			removeView(mContentView);
		}
		mContentView = contentView;
		if (contentView != null) {
			addView(contentView);
		}
	}

	public void setDividerHeight(int height) {
		if (mDividerHeight != height) {
			mDividerHeight = height;
			// Height changes both the total height and child offsets, so layout is requested as
			// well as a redraw.
			requestLayout();
			invalidate();
		}
	}

	public void setDividerColor(int color) {
		if (mDividerPaint.getColor() != color) {
			mDividerPaint.setColor(color);
			// Colour does not affect layout, and a redraw is needed only while the divider is
			// shown.
			if (canDrawDivider()) {
				invalidate();
			}
		}
	}

	private boolean canDrawDivider() {
		// Hiding the header, e.g. setHeader(null), is what reveals the divider.
		return !isVisible(mHeaderView) && mDividerHeight > 0;
	}
}
