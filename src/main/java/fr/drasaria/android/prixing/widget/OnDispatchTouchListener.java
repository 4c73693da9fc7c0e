package fr.drasaria.android.prixing.widget;

import android.view.MotionEvent;

/**
 * Watches the touch events a view dispatches. The listener only observes: it cannot consume or
 * change the event, and the view goes on with its normal dispatch.
 */
public interface OnDispatchTouchListener {

    /**
     * Called with each touch event the view dispatches.
     *
     * @param ev The motion event being dispatched
     */
    void onDispatchTouchEvent(MotionEvent ev);
}
