package fr.drasaria.android.prixing.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import fr.drasaria.beamy.R;

/**
 * The view used to display an item of the app menu, with the texts ellipsized according to the width
 * available. An item is composed of an icon on the left, title and subtitle stacked in the middle, a note
 * on the right and an optional divider at the bottom.
 */
@SuppressWarnings("unused")
public class AppMenuItemView extends View {
  /**
   * The spacing between the icon and the text, in dips.
   */
  private static final int ICON_AND_TEXTS_SPACING = 10;

  /**
   * The spacing between the texts and the note, in dips.
   */
  private static final int NOTE_SPACING = 8;

  /**
   * The Paint-like used to measure and draw the title.
   */
  private final TextPaint mTitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

  /**
   * The Paint-like used to measure and draw the subtitle.
   */
  private final TextPaint mSubtitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

  /**
   * The Paint-like used to measure and draw the note.
   */
  private final TextPaint mNotePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

  /**
   * The Paint used to draw the divider at the bottom of the view.
   */
  private final Paint mDividerPaint = new Paint();

  /**
   * This view's icon.
   */
  private Drawable mIconDrawable;

  /**
   * This view's title text.
   */
  private String mTitle;

  /**
   * The ellipsized title of this view.
   */
  private CharSequence mEllipsizedTitle;

  /**
   * This view's subtitle text.
   */
  private String mSubtitle;

  /**
   * The ellipsized subtitle of this view.
   */
  private CharSequence mEllipsizedSubtitle;

  /**
   * This view's note text.
   */
  private String mNote;

  /**
   * The width of this view's note text.
   */
  private int mNoteWidth;

  /**
   * The height of this view's note text.
   */
  private int mNoteHeight;

  /**
   * The total height of the lines of text, including the spacing between the lines.
   */
  private int mTextsHeight;

  /**
   * The height of the divider line at the bottom of this view, in pixels.
   */
  private int mDividerHeight;

  /**
   * The spacing between the icon and the text, in pixels.
   */
  private int mIconAndTextsSpacing;

  /**
   * The spacing between the texts and the note, in pixels.
   */
  private int mNoteSpacing;

  /**
   * Temporary rectangle for general use in the methods.
   */
  private final Rect mRect = new Rect();

  public AppMenuItemView(Context context) {
    this(context, null);
  }

  public AppMenuItemView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AppMenuItemView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    init();

    // These indices are positions in R.styleable.AppMenuItemView, not the order of the calls
    // below; the title is at 9 and the subtitle at 6.
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AppMenuItemView, 0, 0);

    setDividerColor(a.getColor(0, Color.WHITE));
    setDividerHeight(a.getDimensionPixelSize(1, 0));

    setIcon(a.getDrawable(2));

    setNote(a.getString(3));
    setNoteTextColor(a.getColor(4, Color.WHITE));
    setNoteTextSize(a.getDimensionPixelSize(5, 0));

    setTitle(a.getString(9));
    setTitleTextColor(a.getColor(10, Color.WHITE));
    setTitleTextSize(a.getDimensionPixelSize(11, 0));

    setSubtitle(a.getString(6));
    setSubtitleTextColor(a.getColor(7, Color.WHITE));
    setSubtitleTextSize(a.getDimensionPixelSize(8, 0));

    a.recycle();
  }

  private void init() {
    float density = getResources().getDisplayMetrics().density;

    // Convert dips to pixels, rounding to the nearest pixel. For example, 10 dips at density 0.75
    // gives 7.5 + 0.5, truncated to 8.
    mIconAndTextsSpacing = (int) (ICON_AND_TEXTS_SPACING * density + 0.5f);
    mNoteSpacing = (int) (NOTE_SPACING * density + 0.5f);

    mDividerPaint.setStyle(Paint.Style.FILL);
  }

  public Drawable getIcon() {
    return mIconDrawable;
  }

  /**
   * A drawable without a positive intrinsic size, such as a color drawable reporting -1, is
   * treated as no icon. Bounds are set here because onMeasure() and onDraw() read the icon size
   * from getBounds().
   */
  public void setIcon(Drawable icon) {
    if (icon != null) {
      int width = icon.getIntrinsicWidth();
      int height = icon.getIntrinsicHeight();

      if (width > 0 && height > 0) {
        icon.setBounds(0, 0, width, height);
      } else {
        icon = null;
      }
    }

    mIconDrawable = icon;

    requestLayout();
    invalidate();
  }

  public String getTitle() {
    return mTitle;
  }

  public void setTitle(int titleId) {
    this.setTitle(getResources().getString(titleId));
  }

  public void setTitle(String title) {
    mTitle = title;

    requestLayout();
    invalidate();
  }

  @SuppressWarnings("unused")
  public void setTitleTextSize(float scalePixelsSize) {
    if (mTitlePaint.getTextSize() != scalePixelsSize) {
      mTitlePaint.setTextSize(scalePixelsSize);

      requestLayout();
      invalidate();
    }
  }

  public void setTitleTextColor(int titleColor) {
    if (mTitlePaint.getColor() != titleColor) {
      mTitlePaint.setColor(titleColor);

      requestLayout();
      invalidate();
    }
  }

  public String getSubtitle() {
    return mSubtitle;
  }

  public void setSubtitle(int subtitleId) {
    this.setSubtitle(getResources().getString(subtitleId));
  }

  public void setSubtitle(String subtitle) {
    mSubtitle = subtitle;

    requestLayout();
    invalidate();
  }

  public void setSubtitleTextSize(float scalePixelsSize) {
    if (mSubtitlePaint.getTextSize() != scalePixelsSize) {
      mSubtitlePaint.setTextSize(scalePixelsSize);

      requestLayout();
      invalidate();
    }
  }

  public void setSubtitleTextColor(int subtitleColor) {
    if (mSubtitlePaint.getColor() != subtitleColor) {
      mSubtitlePaint.setColor(subtitleColor);

      requestLayout();
      invalidate();
    }
  }

  public String getNote() {
    return mNote;
  }

  public void setNote(String note) {
    mNote = note;

    requestLayout();
    invalidate();
  }

  public void setNoteTextSize(float scalePixelsSize) {
    if (mNotePaint.getTextSize() != scalePixelsSize) {
      mNotePaint.setTextSize(scalePixelsSize);

      requestLayout();
      invalidate();
    }
  }

  public void setNoteTextColor(int noteTextColor) {
    if (mNotePaint.getColor() != noteTextColor) {
      mNotePaint.setColor(noteTextColor);

      requestLayout();
      invalidate();
    }
  }

  public void setDividerHeight(int dividerHeight) {
    // Negative heights are clamped to 0, which means no divider is measured or drawn.
    dividerHeight = (dividerHeight >= 0 ? dividerHeight : 0);

    if (mDividerHeight != dividerHeight) {
      mDividerHeight = dividerHeight;

      requestLayout();
      invalidate();
    }
  }

  public void setDividerColor(int dividerColor) {
    if (mDividerPaint.getColor() != dividerColor) {
      mDividerPaint.setColor(dividerColor);

      invalidate();
    }
  }

  /**
   * Set the measured size of the view and compute the ellipized title and subtitle.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);

    int minimumWidth = getPaddingLeft() + getPaddingRight();
    int minimumHeight = getPaddingTop() + getPaddingBottom();

    if (mIconDrawable != null) {
      minimumWidth += mIconDrawable.getBounds().width() + mIconAndTextsSpacing;
      minimumHeight = Math.max(minimumHeight, mIconDrawable.getBounds().height());
    }

    // Reset on every pass so that a note cleared since the last measure adds no width.
    mNoteWidth = 0;
    mNoteHeight = 0;
    if (!TextUtils.isEmpty(mNote)) {
      // getTextBounds() gives the tight ink bounds of the note, not its advance width. onDraw()
      // aligns the note using the same bounds.
      mNotePaint.getTextBounds(mNote, 0, mNote.length(), mRect);

      mNoteWidth += mRect.width();
      mNoteHeight += mRect.height();

      minimumWidth += mNoteWidth + mNoteSpacing;
      minimumHeight = Math.max(minimumHeight, mNoteHeight);
    }

    int maximumTextWidth;
    // When the width is unbounded (UNSPECIFIED), the texts are never ellipsized.
    if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) {
      maximumTextWidth = widthSize - minimumWidth;
    } else {
      maximumTextWidth = Integer.MAX_VALUE;
    }

    int titleWidth = 0;
    mTextsHeight = 0;
    if (!TextUtils.isEmpty(mTitle)) {
      mEllipsizedTitle = TextUtils.ellipsize(mTitle, mTitlePaint, maximumTextWidth, TextUtils.TruncateAt.END);

      // Round up so a fractional advance width still fits in the reserved pixels.
      titleWidth = (int) Math.ceil(mTitlePaint.measureText(mEllipsizedTitle, 0, mEllipsizedTitle.length()));

      if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) {
        titleWidth = Math.min(titleWidth, maximumTextWidth);
      }

      // getFontSpacing() is a float and the compound assignment truncates it. For example, two
      // lines of 18.6 give 18, then (int) 36.6 = 36.
      mTextsHeight += mTitlePaint.getFontSpacing();
    } else {
      mEllipsizedTitle = null;
    }

    int subtitleWidth = 0;
    if (!TextUtils.isEmpty(mSubtitle)) {
      mEllipsizedSubtitle = TextUtils.ellipsize(mSubtitle, mSubtitlePaint, maximumTextWidth, TextUtils.TruncateAt.END);

      subtitleWidth = (int) Math.ceil(mSubtitlePaint.measureText(mEllipsizedSubtitle, 0, mEllipsizedSubtitle.length()));

      if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) {
        subtitleWidth = Math.min(subtitleWidth, maximumTextWidth);
      }

      mTextsHeight += mSubtitlePaint.getFontSpacing();
    } else {
      mEllipsizedSubtitle = null;
    }

    minimumWidth += Math.max(titleWidth, subtitleWidth);
    minimumHeight = Math.max(minimumHeight, mTextsHeight);

    // The divider height is added below the content height rather than taken from it.
    minimumHeight += mDividerHeight;

    // resolveSize() uses the spec size for EXACTLY, the smaller of the two for AT_MOST, and the
    // computed minimum for UNSPECIFIED.
    setMeasuredDimension(resolveSize(minimumWidth, widthMeasureSpec),
                         resolveSize(minimumHeight, heightMeasureSpec));
  }

  /**
   * Draw the icon, the texts and the divider.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    int alignedHeight = getHeight() - getPaddingTop() - getPaddingBottom() - mDividerHeight;

    int x = getPaddingLeft();
    int y = getPaddingTop();

    if (mIconDrawable != null) {
      canvas.save();

      // Center the icon in the padded height. For example, a padded height of 48 with a 32-pixel
      // icon gives an offset of 8.
      canvas.translate(x, y + (alignedHeight - mIconDrawable.getBounds().height()) / 2);
      mIconDrawable.draw(canvas);

      canvas.restore();

      x += mIconDrawable.getBounds().width() + mIconAndTextsSpacing;
    }

    if (!TextUtils.isEmpty(mNote)) {
      int textX = getWidth() - getPaddingRight() - mNoteWidth;

      mNotePaint.getTextBounds(mNote, 0, mNote.length(), mRect);
      // mRect.top is negative, measured above the baseline, so subtracting it turns the top of the
      // ink into a baseline. For example, a height of 40 with bounds top -14 and height 18 gives
      // 11 + 14 = 25.
      int textY = y + (alignedHeight - mRect.height()) / 2 - mRect.top;

      // Subtracting mRect.left makes the ink, not the glyph origin, start at textX, so the note
      // ends at the right padding.
      canvas.drawText(mNote, textX - mRect.left, textY, mNotePaint);
    }

    int alignedTextsHeight = (alignedHeight - mTextsHeight) / 2;

    // The texts block is centered vertically; the subtitle is drawn one font spacing below the title.

    int baseline = y + alignedTextsHeight;

    // These are the ellipsized copies made in onMeasure(), so drawing shows the texts as of the
    // last measure pass.
    if (!TextUtils.isEmpty(mEllipsizedTitle)) {
      // ascent() is negative, so subtracting it moves from the top of the line down to the
      // baseline.
      canvas.drawText(mEllipsizedTitle, 0, mEllipsizedTitle.length(), x, baseline - mTitlePaint.ascent(), mTitlePaint);

      baseline += mTitlePaint.getFontSpacing();
    }

    if (!TextUtils.isEmpty(mEllipsizedSubtitle)) {
      canvas.drawText(
          mEllipsizedSubtitle, 0, mEllipsizedSubtitle.length(), x, baseline - mSubtitlePaint.ascent(), mSubtitlePaint);
    }

    if (mDividerHeight > 0) {
      canvas.drawRect(0, getHeight() - mDividerHeight, getWidth(), getHeight(), mDividerPaint);
    }
  }

}
