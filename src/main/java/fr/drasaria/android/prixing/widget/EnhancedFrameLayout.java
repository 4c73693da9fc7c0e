/*
 * A FrameLayout that, after positioning its children, passes its own bounds to the listeners
 * registered through the add and remove methods, and lets one optional listener see each touch
 * event before normal dispatch.
 */
package fr.drasaria.android.prixing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class EnhancedFrameLayout extends FrameLayout {
    /**
     * Created along with the view, so adding, removing and notifying never meet a null registry.
     */
    private OnLayoutListenerable mOnLayoutListenerable = new OnLayoutListenerable();

    public EnhancedFrameLayout(Context context) {
        super(context);
    }
    public EnhancedFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public EnhancedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addOnLayoutListener(OnLayoutListenerable.OnLayoutListener listener){
        mOnLayoutListenerable.addOnLayoutListener(listener);
    }

    public void removeOnLayoutListener(OnLayoutListenerable.OnLayoutListener listener){
        mOnLayoutListenerable.removeOnLayoutListener(listener);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs after super.onLayout, so listeners see the children already placed; the bounds
        // passed are relative to the parent.
        mOnLayoutListenerable.notifyLayoutChanged(this, l, t, r, b);
    }

    private OnDispatchTouchListener mOnDispatchTouchListener;
    public void setOnDispatchTouchListener(OnDispatchTouchListener onDispatchTouchListener){
        mOnDispatchTouchListener = onDispatchTouchListener;
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(mOnDispatchTouchListener != null){
            // The listener only observes; super.dispatchTouchEvent still runs for every event and
            // alone decides the returned value.
            mOnDispatchTouchListener.onDispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
