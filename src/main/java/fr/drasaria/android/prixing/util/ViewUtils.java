package fr.drasaria.android.prixing.util;

import android.view.ViewGroup;
import android.view.ViewParent;

public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Sets clipChildren on group and on each ancestor up to and including the first that is, or
     * holds, the view whose id is untilId (or up to the root when none does). A child can draw
     * outside its parent's bounds only if no group on the way clips it.
     */
    public static void setChildClipping(ViewGroup group, boolean clip, int untilId) {
        ViewGroup current = group;
        while (true) {
            current.setClipChildren(clip);
            if (current.findViewById(untilId) != null) {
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
