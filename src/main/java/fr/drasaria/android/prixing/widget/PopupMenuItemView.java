package fr.drasaria.android.prixing.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

/**
 * Row of a popup list: a title, with a radio mark on the side for radio items. It is the root of
 * R.layout.popup_menu_item_view, also used for plain suggestion rows.
 */
public class PopupMenuItemView extends CheckedTextView {

    public PopupMenuItemView(Context context) {
        super(context);
    }

    public PopupMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PopupMenuItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTitle(String title) {
        setText(title);
    }

    /**
     * Shows the theme's single-choice mark for a radio item, checked or not. A plain item has no
     * mark.
     */
    void setRadio(boolean isRadio, boolean isChecked) {
        if (isRadio) {
            final TypedArray a = getContext().obtainStyledAttributes(
                    new int[] { android.R.attr.listChoiceIndicatorSingle });
            final int markResId = a.getResourceId(0, 0);
            a.recycle();
            setCheckMarkDrawable(markResId);
        } else {
            setCheckMarkDrawable(null);
        }
        setChecked(isRadio && isChecked);
    }
}
