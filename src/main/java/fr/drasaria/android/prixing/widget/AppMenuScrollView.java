package fr.drasaria.android.prixing.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * <p>A scroll view whose scroll position is saved with its instance state and restored on the next
 * layout, and which can be made to reject touch events.</p>
 *
 * @see ScrollView
 */
public class AppMenuScrollView extends ScrollView {
  /**
   * The special value to use to indicate the scroll position before it is known.
   */
  private static final int UNKNOWN_SCROLL_Y = Integer.MIN_VALUE;

  /**
   * The saved scroll position of this view, used in onLayout() only.
   */
  private int mSavedScrollY = UNKNOWN_SCROLL_Y;

  /**
   * Whether to return {@code false} in {@link #dispatchTouchEvent}. If true, the scroll view will not
   * handle the touch event normally.
   */
  private boolean mRejectMotionEvents;

  public AppMenuScrollView(Context context) {
    super(context);
  }

  public AppMenuScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AppMenuScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public Parcelable onSaveInstanceState() {
    Parcelable superState = super.onSaveInstanceState();
    SavedState myState = new SavedState(superState);
    // Only the vertical position is saved. The horizontal scroll is kept from the current state
    // when it is restored.
    myState.scrollY = getScrollY();
    return myState;
  }

  @Override
  public void onRestoreInstanceState(Parcelable state) {
    // The cast requires a state produced by onSaveInstanceState() of this class; any other
    // Parcelable throws ClassCastException.
    SavedState ss = (SavedState)state;
    super.onRestoreInstanceState(ss.getSuperState());

    // Apply the position on the next layout instead of now. ScrollView clamps scrollTo() to the
    // child's size, which may not be laid out yet.
    mSavedScrollY = ss.scrollY;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);

    if (mSavedScrollY != UNKNOWN_SCROLL_Y) {
      scrollTo(getScrollX(), mSavedScrollY);

      // Clear the position so later layouts do not jump back to it.
      mSavedScrollY = UNKNOWN_SCROLL_Y;
    }
  }

  /**
   * Allow or disallow this scroll view and its children to interpret motion events like touch and move.
   *
   * @param rejectMotionEvents If true, this scroll view won't respond to motion events.
   */
  public void setRejectMotionEvents(boolean rejectMotionEvents) {
    mRejectMotionEvents = rejectMotionEvents;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // When rejecting, the event reaches neither this view nor its children, and false is returned,
    // so the gesture is left to the parent.
    return !mRejectMotionEvents && super.dispatchTouchEvent(ev);
  }

  /**
   * Saved state for this scroll view, holding its scroll position.
   */
  static class SavedState extends BaseSavedState {
    /**
     * The saved scroll position of the associated view.
     */
    int scrollY;

    SavedState(Parcelable superState) {
      super(superState);
    }

    private SavedState(Parcel in) {
      super(in);
      // Fields must be read in the same order writeToParcel() writes them.
      scrollY = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      super.writeToParcel(out, flags);
      out.writeInt(scrollY);
    }

    public static final Parcelable.Creator<SavedState> CREATOR
              = new Parcelable.Creator<SavedState>() {
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };
  }

}
