package com.vallezo.upush.utils;

import android.app.Activity;
import android.view.View;

/**
 * Utilitary class helper for view component of the UI
 */
public class Views {
    /**
     * Get the View By id
     * @param v parent view
     * @param resId Id of the View
     * @param <T> Class of the View
     * @return the View if found, otherwise null
     */
    public static <T extends View> T byId(View v, int resId) {
        // T is taken from the caller's target type; a view of another class fails with
        // ClassCastException at the caller.
        return v.findViewById(resId);
    }

    /**
     * Get the View By id
     * @param a parent Activity
     * @param resId Id of the View
     * @param <T> Class of the View
     * @return the View if found, otherwise null
     */
    public static <T extends View> T byId(Activity a, int resId) {
        return a.findViewById(resId);
    }
}
