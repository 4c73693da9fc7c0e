package fr.drasaria.android.prixing.widget;

import android.view.View;

import java.util.ArrayList;

/**
 * Keeps the layout listeners of a view and the bounds of its last layout pass, so a view that
 * only knows its new bounds can report both the new and the old ones.
 */
public class OnLayoutListenerable {

    /**
     * Callback for layout passes of a view.
     */
    public interface OnLayoutListener {

        /**
         * Called after each layout pass of the view, whether its bounds changed or not. Compare
         * the new and old values to react to real changes only.
         */
        void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                int oldBottom);
    }

    private final ArrayList<OnLayoutListener> mListeners = new ArrayList<OnLayoutListener>();

    /**
     * Bounds of the last notified layout pass. They start at 0, so the first pass is always seen
     * as a change of size.
     */
    private int mLeft;
    private int mTop;
    private int mRight;
    private int mBottom;

    public void addOnLayoutListener(OnLayoutListener listener) {
        mListeners.add(listener);
    }

    public void removeOnLayoutListener(OnLayoutListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Records the new bounds and hands them, with the previous ones, to every listener.
     */
    public void notifyLayoutChanged(View view, int left, int top, int right, int bottom) {
        final int oldLeft = mLeft;
        final int oldTop = mTop;
        final int oldRight = mRight;
        final int oldBottom = mBottom;
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;

        // A copy is walked, so a listener may remove itself from its own callback.
        final ArrayList<OnLayoutListener> listeners = new ArrayList<OnLayoutListener>(mListeners);
        for (OnLayoutListener listener : listeners) {
            listener.onLayoutChange(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        }
    }
}
