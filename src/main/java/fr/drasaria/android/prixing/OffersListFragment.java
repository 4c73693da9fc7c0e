/*
 * Shows the offers that are currently valid in a grid, loaded by a CursorLoader from the content
 * provider, while a state view switches between loading, empty and data. Every resume and every
 * data-change notice reruns the query. The first run inits the loader and shows Loading; later
 * runs restart it and keep the current adapter. When results arrive, the adapter is created on
 * first use, the cursor is swapped in and a notification is cancelled. Tapping an offer opens
 * OfferActivity with that offer's id.
 */
package fr.drasaria.android.prixing;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import fr.drasaria.android.prixing.adapter.OffersAdapter;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.model.Offer;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.widget.BannerView;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.beamy.R;

public class OffersListFragment extends PrixingFragment<OffersListFragment.OnCouponsListFragmentListener>
								implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	// Private
	private LoaderManager mLoaderManager;
	private OffersAdapter mAdapter;
	private GridView mListView;
	private StatefulView mStatefulView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is the activity's loader manager rather than the fragment's, so the loader id is
		// shared with the host activity and its other fragments.
		mLoaderManager = getActivity().getSupportLoaderManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.offers_list_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mListView = (GridView)view.findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);
		mStatefulView = (StatefulView)view.findViewById(R.id.state);

		BannerView banner = (BannerView)view.findViewById(R.id.banner);
		// The banner is set up only once; when it already reports itself initialised, both its
		// init and the scroll hook are skipped.
		if (!banner.isInitialized()) {
			banner.init(null, getActivity(), getString(R.string.banner_ad_liste_offres));
			banner.autoHideOnListViewScroll(mListView);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on each resume makes the list reflect the data every time the fragment comes
		// back to the front.
		restartLoader();
		((BaseActivity)getActivity()).sendView("Bons de réduction - Liste offres");
	}

	public void onDataChanged() {
		restartLoader();
	}

	private void restartLoader() {
		// mAdapter stays null until the first onLoadFinished, so it serves as the first-load flag.
		// Only then is the Loading state shown, and initLoader reuses an existing loader with this
		// id. Later calls restart the loader so the query runs again while the old rows stay
		// visible.
		if (mAdapter==null) {
			mStatefulView.setState(StatefulView.State.Loading);
			mLoaderManager.initLoader(OffersActivity.LOADER_OFFERS, null, this);
		} else
			mLoaderManager.restartLoader(OffersActivity.LOADER_OFFERS, null, this);
	}

	private void cancelNotifications() {
		NotificationManager notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification with this id is cancelled after each finished load.
		notificationManager.cancel(-1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		OffersAdapter ad = (OffersAdapter)parent.getAdapter();
		Cursor cursor = (Cursor)ad.getCursor();
		// The adapter's cursor is shared, so it is moved to the clicked row before column 0 of the
		// projection is read as the offer id.
		cursor.moveToPosition(position);
		long offer_id = cursor.getLong(0);
		Intent intent = new Intent(getActivity(), OfferActivity.class);
		intent.putExtra("fr.drasaria.beamy.extra.OFFER_ID", offer_id);
		intent.putExtra("fr.drasaria.beamy.extra.OFFER_SHOW_PROMO", true);
		startActivity(intent);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Times are compared in seconds. The selection keeps offers that have started and whose
		// end date plus grace days is still ahead, and drops any offer that already has an
		// accepted coupon. For example, an offer that ended an hour ago with grace 1 passes,
		// because now minus 86400 is earlier than date_end. Rows are sorted by status_order and
		// then by newest start.
		return new CursorLoader(getActivity(),
				PrixingContract.Offers.CONTENT_WITH_COUPONS_AND_CATEGORIES_URI,
				Offer.Query.PROJECTION_WITH_CATEGORY,
				"(date_start< strftime('%s','now') AND date_end > strftime('%s','now') - grace*86400) AND " +
				"NOT EXISTS (SELECT * FROM Coupons WHERE offer_id=Offers._id AND status='accepted')",
				null,
				"status_order DESC,date_start DESC"
				);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (mAdapter == null) {
			mAdapter = new OffersAdapter(getActivity());
			mListView.setAdapter(mAdapter);
		}
		// A null cursor is treated as an empty result.
		if (cursor==null || cursor.getCount()==0)
			mStatefulView.setState(StatefulView.State.Empty);
		else
			mStatefulView.setState(StatefulView.State.Data);
		// With swapCursor, the adapter does not close the old cursor; the loader that produced it
		// keeps ownership.
		mAdapter.swapCursor(cursor);
		cancelNotifications();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursor) {
	}

	public interface OnCouponsListFragmentListener {
		void onCouponClicked(long couponId);
	}

}
