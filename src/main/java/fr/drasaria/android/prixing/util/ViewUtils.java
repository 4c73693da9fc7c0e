package fr.drasaria.android.prixing.util;

import android.view.ViewGroup;
import android.view.ViewParent;

public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Sets clipChildren on group and on each ancestor up to and including the one whose id is
     * untilId (or up to the root when none has it). A child can draw outside its parent's
     * bounds only if no group on the way clips it.
     */
    public static void setChildClipping(ViewGroup group, boolean clip, int untilId) {
        ViewGroup current = group;
        while (true) {
            current.setClipChildren(clip);
            if (current.getId() == untilId) {
                return;
            }
            ViewParent parent = current.getParent();
            if (!(parent instanceof ViewGroup)) {
                return;
            }
            current = (ViewGroup) parent;
        }
    }
}
