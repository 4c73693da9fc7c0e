/*
 * Draws a horizontal bar split into colored segments sized by percentage shares, along with a row
 * of captions naming each known part. Distribution.Builder collects parts, clamps their shares to
 * a total of 100, and adds a gray unknown part for any remainder. setDistribution() clears and
 * rebuilds both rows from the result, using each share as the layout weight of its segment.
 */
package fr.drasaria.android.prixing.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.drasaria.android.prixing.view.ViewAdditions;
import fr.drasaria.beamy.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DistributionBarView extends LinearLayout {

	private static final int DISTRIBUTION_CORNER_RADIUD = 4;
	private static final int MIN_DISPLAYED_SHARE = 10;

	private LayoutInflater mInflater;
	private ViewGroup mCaptions;
	private ViewGroup mDistributions;
	private float mScaledDistributionCornerRadius;

	public DistributionBarView(Context context) {
		super(context);
		init(context, null, 0);
	}

	public DistributionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public DistributionBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		setOrientation(LinearLayout.VERTICAL);
		// Converts 4 dp to pixels; for example, it is 8 px at density 2.
		mScaledDistributionCornerRadius = DISTRIBUTION_CORNER_RADIUD * getResources().getDisplayMetrics().density;
		mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.distribution_bar_view_merge, this);
		mCaptions = (ViewGroup) findViewById(R.id.pi_caption);
		mDistributions = (ViewGroup) findViewById(R.id.pi_distribution);
	}

	public void setDistribution(Distribution d) {
		// Both rows are cleared first, so a null distribution leaves an empty view.
		mCaptions.removeAllViews();
		mDistributions.removeAllViews();
		if (d == null) {
			return;
		}
		int i, n = d.mParts.size();
		for (i = 0; i < n; ++i) {
			Distribution.Part part = d.mParts.get(i);
			// The unknown remainder part gets a segment but no caption.
			if (!part.isUnknown) {
				GradientDrawable gd = ((GradientDrawable) getResources().getDrawable(
						R.drawable.distribution_bar_view_caption));
				// mutate() gives this drawable its own state, so setting the color does not change
				// other drawables loaded from the same resource.
				gd.mutate();
				gd.setColor(part.color);
				TextView caption = (TextView) mInflater.inflate(R.layout.distribution_bar_view_caption_view, mCaptions,
						false);
				caption.setText(part.caption);
				caption.setCompoundDrawablesWithIntrinsicBounds(gd, null, null, null);
				mCaptions.addView(caption);
			}

			GradientDrawable gd = ((GradientDrawable) getResources().getDrawable(
					R.drawable.distribution_bar_view_distribution));
			gd.mutate();
			gd.setColor(part.color);

			TextView distribution = (TextView) mInflater.inflate(R.layout.distribution_bar_view_distribution_view,
					mDistributions, false);
			// Percent labels appear only on known parts of at least 10, so narrow segments stay
			// blank; for example, a share of 9 gets no label.
			if (!part.isUnknown && part.share >= MIN_DISPLAYED_SHARE) {
				distribution.setText(String.format(Locale.getDefault(), "%d%%", part.share));
			}
			ViewAdditions.setBackground(distribution, gd);
			// Zero width with the share as weight makes widths proportional to shares; for
			// example, 60 and 40 split the width 3 to 2.
			mDistributions.addView(distribution, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, part.share));

			// The eight values are x and y radii for the top-left, top-right, bottom-right and
			// bottom-left corners. The first segment rounds its left corners and the last its
			// right ones, so a single segment rounds all four.
			float[] radii = new float[8];
			if (i == 0) {
				radii[0] = radii[1] = radii[6] = radii[7] = mScaledDistributionCornerRadius;
			}
			if (i == n - 1) {
				radii[2] = radii[3] = radii[4] = radii[5] = mScaledDistributionCornerRadius;
			}
			gd.setCornerRadii(radii);

			if (i != n - 1) { // don't add divider after the last view
				mInflater.inflate(R.layout.distribution_bar_view_divider_view, mDistributions);
			}
		}
	}

	public static final class Distribution {
		private List<Part> mParts;

		private Distribution(List<Part> parts) {
			mParts = parts;
		}

		static class Part {
			public String caption;
			public int share;
			public int color;
			public boolean isUnknown;

			Part(String caption, int share, int color) {
				this.caption = caption;
				this.share = share;
				this.color = color;
				isUnknown = false;
			}

			Part(int share) {
				this.share = share;
				this.color = Color.GRAY;
				isUnknown = true;
			}
		}

		public static class Builder {
			private final ArrayList<Part> mParts = new ArrayList<Part>();
			private int mShareSum;

			public Builder add(String caption, int share, int color) {
				// Non-positive shares are skipped. Once the sum reaches 100, further parts are
				// dropped, and a share that would pass 100 is cut down; for example, 60 then 50
				// gives 60 and 40.
				if (share <= 0) {
					return this;
				}
				if (mShareSum < 100) {
					if (mShareSum + share > 100) {
						share = 100 - mShareSum;
					}
					mShareSum += share;
					mParts.add(new Part(caption, share, color));
				}
				return this;
			}

			public Distribution build() {
				// Pads a total below 100 with a gray unknown part; for example, a single 30 gets a
				// remainder of 70. The builder's own list becomes the distribution's list.
				if (mShareSum < 100) {
					mParts.add(new Part(100 - mShareSum));
				}
				return new Distribution(mParts);
			}
		}
	}
}
