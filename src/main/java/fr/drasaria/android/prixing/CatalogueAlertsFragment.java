/*
 * Shows the user's saved alerts as a list grouped under type headers, and lets them add or delete
 * alerts. Rows come from the alerts content provider through a CursorLoader. The loader restarts
 * on every resume, after the add screen returns OK, and when onDataChanged is called. Each
 * finished load swaps the cursor into the adapter, restores a saved scroll position once, and
 * switches the stateful view between empty and data. Tapping a row asks for confirmation and then
 * sends a DELETE to the server; the local row is removed and a data-changed broadcast sent only
 * when that request reports success.
 */
package fr.drasaria.android.prixing;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasaria.android.prixing.api.HandlerHelper;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.service.Synchronizer;
import fr.drasaria.android.prixing.widget.BannerView;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.HeaderChecker;
import fr.drasaria.android.prixing.widget.HoloDialogBuilder;
import fr.drasaria.android.prixing.widget.SectionedCursorAdapter;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.R;

import java.util.Locale;

public class CatalogueAlertsFragment extends PrixingFragment<Void> implements
		AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Sentinel meaning no scroll position is waiting to be restored.
	 */
	private static final int INVALID_POSITION = -1;

	private ListView mListView;
	private StatefulView mStatefulView;
	private AlertAdapter mAdapter;
	/**
	 * First visible row to restore after the next load; with no saved state it stays 0, so the
	 * first load selects row 0 and then clears it.
	 */
	private int mPosition;

	/**
	 * Request code for the alert editor, so onActivityResult can tell its result apart from
	 * others.
	 */
	private static final int FROM_ADD_ALERT = 101;

	private static final String POSITION = "position";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasTitleBarItems(true);
		if (savedInstanceState != null) {
			// A missing key falls back to the sentinel, so no selection is forced.
			mPosition = savedInstanceState.getInt(POSITION, INVALID_POSITION);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// mListView is only assigned in onViewCreated, so state saved before that stores no
		// position.
		if (mListView != null) {
			outState.putInt(POSITION, mListView.getFirstVisiblePosition());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.catalogue_alerts_fragment,
				container, false);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mAdapter = new AlertAdapter(getActivity());

		mListView = (ListView) view.findViewById(R.id.listview);
		mListView.setOnItemClickListener(this);
		mListView.setFastScrollEnabled(true);
		mListView.setAdapter(mAdapter);

		mStatefulView = (StatefulView) view.findViewById(R.id.state);
		mStatefulView.setDataView(mListView);

		BannerView bannerView = (BannerView) view.findViewById(R.id.banner);
		// Initialization and the scroll hook happen together, only for a banner not yet
		// initialized.
		if (!bannerView.isInitialized()) {
			bannerView.init(null, getActivity(),
					getString(R.string.banner_ad_catalogue_alertes));
			bannerView.autoHideOnListViewScroll(mListView);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Restarting rather than just initializing runs a fresh query on each resume, so changes
		// made elsewhere show up.
		restartLoader();

		((BaseActivity) getActivity()).sendView("Catalogues - Alertes");
	}

	@Override
	public boolean onCreateTitleBarItems(TitleBar titleBar) {
		titleBar.add(R.id.tb_add, TitleBarItem.Type.Add);
		return true;
	}

	@Override
	public boolean onTitleBarItemSelected(TitleBarItem titleBarItem) {
		switch (titleBarItem.getId()) {
		case R.id.tb_add:
			addAlert();
			return true;
		}

		return super.onTitleBarItemSelected(titleBarItem);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case FROM_ADD_ALERT:
			// A cancelled editor leaves the list as it is.
			if (resultCode == Activity.RESULT_OK) {
				restartLoader();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The adapter row id is passed to deleteAlert, which uses it both in the server path and in
	 * the local alert URI.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			final int position, final long id) {
		HoloDialogBuilder builder = new HoloDialogBuilder(getActivity());

		builder.setTitle(R.string.attention);
		builder.setMessage(R.string.alert_delete_confirmation);

		builder.setPositiveButton(getString(R.string.oui),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteAlert(id);
					}
				});

		builder.setNegativeButton(getString(R.string.non),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.show();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		switch (id) {
		// No selection, so every alert is loaded; ordering by type then keyword keeps rows of one
		// type next to each other under their header.
		case AlertsQuery._TOKEN:
			return new CursorLoader(getActivity(), PrixingContract.Alerts.CONTENT_URI,
					AlertsQuery.PROJECTION, null, null, AlertsQuery.ORDER);
		default:
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case AlertsQuery._TOKEN:
			mAdapter.swapCursor(cursor);
			// The position is applied once and then cleared, so later reloads do not make the list
			// jump back.
			if (mPosition != INVALID_POSITION) {
				mListView.setSelection(mPosition);
				mPosition = INVALID_POSITION;
			}
			// A null cursor or zero rows shows the empty state instead of the list.
			mStatefulView
					.setState((cursor == null || cursor.getCount() == 0) ? StatefulView.State.Empty
							: StatefulView.State.Data);
			break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case AlertsQuery._TOKEN:
			// Drops the adapter's cursor so it stops reading data the loader is releasing.
			mAdapter.swapCursor(null);
			break;

		default:
			break;
		}
	}

	/**
	 * Public hook for outside callers to force a reload of the alert list.
	 */
	public void onDataChanged() {
		restartLoader();
	}

	private void restartLoader() {
		// Uses the activity's loader manager with the query token; restarting discards any earlier
		// result for that token.
		getActivity().getSupportLoaderManager().restartLoader(
				AlertsQuery._TOKEN, null, this);
	}

	private void addAlert() {
		// Only a confirmed user reaches the editor; otherwise nothing is started here.
		if (UserManager.get(getActivity()).checkForConfirmedUser(
				(BaseActivity) getActivity())) {
			Intent i = new Intent(getActivity(), AlertEditActivity.class);
			// Asks the editor to present itself as a modal.
			i.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
			startActivityForResult(i, FROM_ADD_ALERT);
		}
	}

	private void deleteAlert(final long serverId) {
		// The server is asked first; the handler deletes the local row only on api_result_ok, so a
		// failed request leaves the list unchanged.
		getBeamy().getApiRunner().requestRails("DELETE",
				"v3/alerts/" + serverId,
				new HandlerHelper.ProgressHandler(getPrixingActivity(),
						getActivity()) {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);

						if (msg.what == R.id.api_result_ok) {
							CatalogueAlertsFragment.this.getActivity().getContentResolver().delete(
									PrixingContract.Alerts.buildAlertUri(serverId), null, null);
							// Notify that the alert data changed
							Synchronizer.sendDataChangedBroadcast(
									CatalogueAlertsFragment.this.getActivity(), 17);
						}
					}
				});
	}

	/**
	 * Column constants are indexes into PROJECTION and must follow its order: index 0 is _id, TYPE
	 * 1, KEYWORD 2, CITY 3, RADIUS 4.
	 */
	private interface AlertsQuery {
		int _TOKEN = 0x1;

		String[] PROJECTION = { "_id", "type", "keyword", "city", "radius", };

		int TYPE = 1;
		int KEYWORD = 2;
		int CITY = 3;
		int RADIUS = 4;

		String ORDER = "type, keyword";
	}

	/**
	 * Binds alert rows and, through a checker rebuilt for each cursor, decides which rows open a
	 * new type section.
	 */
	private class AlertAdapter extends SectionedCursorAdapter {
		private static final int DIVIDER_HEIGHT = 1;
		private HeaderChecker<String> mTypeHeaderChecker;
		private int mScaledDividerHeight;
		private Context mContext;

		public AlertAdapter(Context context) {
			super(context);
			mContext = context;
			// Converts the 1 dp divider to pixels with rounding: density 1.5 gives 1.5 + 0.5 =
			// 2.0, so 2 px; density 2.0 gives 2.5, so 2 px.
			mScaledDividerHeight = (int) (DIVIDER_HEIGHT * mContext.getResources()
					.getDisplayMetrics().density + 0.5f);
		}

		@Override
		public void bindRegularView(View view, Context context, Cursor cursor) {
			ViewHolder vh = (ViewHolder) view.getTag();

			vh.keyword.setText(cursor.getString(AlertsQuery.KEYWORD));

			// Builds text like the city followed by the formatted radius string in parentheses,
			// using the radius column as the format argument.
			vh.city.setText(cursor.getString(AlertsQuery.CITY) + " ("
					+ getString(R.string.alert_km, cursor.getInt(AlertsQuery.RADIUS))
					+ ")");

			// If first item, it's a top item.
			if (view.getParent() instanceof HeadedItemView) {
				((HeadedItemView) view.getParent())
						.setDividerHeight(cursor.getPosition() != 0 ? mScaledDividerHeight
								: 0);
			}
		}

		@Override
		public View newRegularView(Context context, Cursor cursor,
				HeadedItemView parent) {
			// Inflated without attaching; the holder caches both text views so each bind skips the
			// lookups.
			View view = LayoutInflater.from(mContext).inflate(
					R.layout.alert_item_view, parent, false);
			ViewHolder vh = new ViewHolder();
			vh.keyword = (TextView) view.findViewById(R.id.keyword);
			vh.city = (TextView) view.findViewById(R.id.city);
			view.setTag(vh);
			return view;
		}

		@Override
		public boolean isHeaderNecessary(Cursor cursor) {
			// The cursor argument is unused; the answer comes from the checker built in swapCursor
			// for the current cursor.
			return mTypeHeaderChecker.isHeaderNecessary();
		}

		@Override
		public Cursor swapCursor(Cursor c) {
			// The checker is built before super.swapCursor, so header decisions use the incoming
			// cursor, including a null one.
			mTypeHeaderChecker = new HeaderChecker<String>(c,
					new HeaderChecker.HeaderCheckerCallback<String>() {

						@Override
						public String getValue(Cursor cursor) {
							return cursor.getString(AlertsQuery.TYPE);
						}

						@Override
						public boolean areValuesEquals(String value1,
								String value2) {
							// TextUtils.equals also treats two null types as equal.
							return TextUtils.equals(value1, value2);
						}
					});
			return super.swapCursor(c);
		}

		@Override
		public void bindHeader(HeadedItemView view, Cursor cursor) {
			// The type value is upper-cased with the default locale to form the section title.
			view.setHeader(cursor.getString(AlertsQuery.TYPE).toUpperCase(Locale.getDefault()));
		}
	}

	/**
	 * Per-row holder stored as the view tag by newRegularView and read back in bindRegularView.
	 */
	private static class ViewHolder {
		public TextView keyword;
		public TextView city;
	}
}
