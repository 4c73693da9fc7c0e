package fr.drasaria.beamy.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A box holding a tip, shown as a row of the product page's menu.
 */
public class TipBox extends LinearLayout {

	public TipBox(Context context) {
		super(context);
	}

	public TipBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
