/*
 * Shows a list of ways the user can contribute and starts the matching screen or share/rate intent
 * when a row is tapped. onCreate registers each entry in ParticipateAdapter with a numeric id. The
 * adapter returns that id from getItemId, so onItemClick branches on the id rather than on the row
 * position. The order of the addFeature calls sets the display order, and an entry given a section
 * title shows it as a header above its row.
 */
package fr.drasaria.android.prixing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.beamy.R;

import java.util.ArrayList;
import java.util.List;

public class BonusListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * These ids travel through the adapter and back into onItemClick, so they must stay distinct:
	 * a duplicate would make two rows run the same branch.
	 */
	private static final long FEATURE_SHARE_APP = 1;
	private static final long FEATURE_RATE_APP = 2;
	private static final long FEATURE_AFFILIATE_APP = 3;
	private static final long FEATURE_CLASSIFY_PROMOTIONS = 4;
	private static final long FEATURE_CLASSIFY_PRODUCTS = 5;
	private static final long FEATURE_ADDITIVES = 6;

	private static final String LOG_TAG = "BonusActivity";

	private ParticipateAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHostContentView(R.layout.bonus_list_activity);

		mAdapter = new ParticipateAdapter(this);
		// Only the first two entries use the overload that takes a section; the last three pass a
		// null section title to their rows.
		mAdapter.addFeature(FEATURE_ADDITIVES, R.string.participate_additives_title, R.string.participate_additives_summary, R.string.participate_section_health);
		mAdapter.addFeature(FEATURE_SHARE_APP, R.string.participate_share_app_title, R.string.participate_share_app_summary, R.string.participate_section_develop_community);
		mAdapter.addFeature(FEATURE_RATE_APP, R.string.participate_rate_app_title, R.string.participate_rate_app_summary);
		mAdapter.addFeature(FEATURE_CLASSIFY_PROMOTIONS, R.string.participate_classify_promotions_title, R.string.participate_classify_promotions_summary);
		mAdapter.addFeature(FEATURE_CLASSIFY_PRODUCTS, R.string.participate_classify_products_title, R.string.participate_classify_products_summary);

		// The layout must contain a view with this id, otherwise findViewById returns null and the
		// next line throws.
		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.setOnItemClickListener(this);
		lv.setAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();

		sendView("Bonus");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		UserManager us = (UserManager) getPrixingService("prixing:user");
		// The id comes from getItemId. For example, tapping row 0 gives 6 (FEATURE_ADDITIVES), not
		// 0.
		if (FEATURE_SHARE_APP == id) {
			final Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.partager_email_sujet));
			i.putExtra(Intent.EXTRA_TEXT, getString(R.string.partager_email_body));
			// The chooser offers every app that accepts plain text; the subject and body are both
			// read from string resources.
			safeStartActivity(Intent.createChooser(i, "Partager Prixing"));
		} else if (FEATURE_RATE_APP == id) {
			safeStartActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=fr.drasaria.beamy")));
		} else if (FEATURE_CLASSIFY_PROMOTIONS == id) {
			// The classify screens open only when checkForConfirmedUser returns true, and they use
			// plain startActivity, so a launch failure is not caught here.
			if (us.checkForConfirmedUser(this)) {
				startActivity(new Intent(this, ParticipatePromotionsActivity.class));
			}
		} else if (FEATURE_CLASSIFY_PRODUCTS == id) {
			if (us.checkForConfirmedUser(this)) {
				startActivity(new Intent(this, ParticipateProductActivity.class));
			}
		} else if (FEATURE_ADDITIVES == id) {
			safeStartActivity(new Intent(this, AdditivesListActivity.class));
		}
	}

	// Starts the activity, silently ignoring any failure (e.g. no handler installed)
	private void safeStartActivity(Intent i) {
		try {
			startActivity(i);
		} catch (Exception e) {
		}
	}

	public static class ParticipateAdapter extends BaseAdapter {

		private final Context mContext;
		private final List<Feature> mFeatures;

		/**
		 * Holds one row's data; id is the value that getItemId hands back to the click listener.
		 */
		private static class Feature {

			long id;
			CharSequence title;
			CharSequence summary;
			CharSequence sectionTitle;
		}

		public ParticipateAdapter(Context context) {
			mContext = context;
			mFeatures = new ArrayList<Feature>();
		}

		/**
		 * The resource-id overloads resolve their strings at once through the constructor's
		 * context, so the stored text is fixed when the entry is added.
		 */
		public void addFeature(long id, int title, int summaryText) {
			addFeature(id, mContext.getString(title), mContext.getString(summaryText), null);
		}

		public void addFeature(long id, int title, int summaryText, int section) {
			addFeature(id, mContext.getString(title), mContext.getString(summaryText), mContext.getString(section));
		}

		public void addFeature(long id, CharSequence title, CharSequence summary) {
			addFeature(id, title, summary, null);
		}

		/**
		 * Duplicate ids are not rejected, and the list is not notified. Entries added after
		 * setAdapter need notifyDataSetChanged before they appear.
		 */
		public void addFeature(long id, CharSequence title, CharSequence summary, CharSequence sectionTitle) {
			Feature f = new Feature();
			f.id = id;
			f.sectionTitle = sectionTitle;
			f.title = title;
			f.summary = summary;
			mFeatures.add(f);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (null == convertView) {
				// The view is inflated only when no recycled view is offered; every field is reset
				// below, so a reused row keeps no stale content.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.participate_item_view, parent, false);
			}

			HeadedItemView itemView = (HeadedItemView) convertView;
			Feature cur = getItem(position);

			// This is called for every row, null included, so a recycled view always gets this
			// row's section title instead of keeping the previous one.
			itemView.setHeader(cur.sectionTitle);

			TextView tv = (TextView) itemView.findViewById(com.hcnx.hello.R.id.title);
			// A null or empty title hides the view with GONE, so it takes no space in the row; the
			// summary below follows the same rule.
			if (!TextUtils.isEmpty(cur.title)) {
				tv.setText(cur.title);
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}

			tv = (TextView) itemView.findViewById(R.id.summary);
			if (!TextUtils.isEmpty(cur.summary)) {
				tv.setText(cur.summary);
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}

			return convertView;
		}

		@Override
		public int getCount() {
			return mFeatures.size();
		}

		@Override
		public Feature getItem(int position) {
			return mFeatures.get(position);
		}

		@Override
		public long getItemId(int position) {
			// This returns the feature id instead of the position, which the id comparisons in
			// onItemClick depend on.
			return getItem(position).id;
		}
	}

}
