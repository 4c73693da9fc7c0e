/*
 * Static helpers that style a TextView tab as selected (white background, black text) or
 * unselected (title_button drawable, white text). Each helper can also apply 8 dp of top and
 * bottom padding, converted to pixels with the screen density.
 */
package fr.drasaria.beamy.widget;

import android.widget.TextView;

import fr.drasaria.beamy.R;

public class TabLayout {

	private final static int PADDING = 8;
	
	public static void select(TextView tab, boolean needDpi) {
		float scale = tab.getResources().getDisplayMetrics().density;
		// Converts dp to pixels, rounding to the nearest pixel; at a density of 1.5, 8*1.5+0.5 =
		// 12.5, which truncates to 12.
		int padding = (int) (PADDING * scale + 0.5f);
		tab.setBackgroundColor(tab.getResources().getColor(R.color.white));
		tab.setTextColor(tab.getResources().getColor(R.color.black));
		if (needDpi) {
			tab.setPadding(0, padding, 0, padding);
		}
	}
	
	public static void unselect(TextView tab, boolean needDpi) {
		float scale = tab.getResources().getDisplayMetrics().density;
		int padding = (int) (PADDING * scale + 0.5f);
		tab.setBackgroundDrawable(tab.getResources().getDrawable(R.drawable.title_button));
		tab.setTextColor(tab.getResources().getColor(R.color.white));
		if (needDpi) {
			tab.setPadding(0, padding, 0, padding);
		}
	}
	
	/**
	 * Both one-argument forms always apply the padding.
	 */
	public static void select(TextView tab) {
		select(tab, true);
	}
	
	public static void unselect(TextView tab) {
		unselect(tab, true);
	}

}
