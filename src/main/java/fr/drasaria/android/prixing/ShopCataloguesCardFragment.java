/*
 * Shows a gallery of a shop's catalogues that have not yet ended, and hides the whole card when
 * there are none. onViewCreated hides the view and restarts loader 0. onCreateLoader reads the
 * shop id from the host activity's intent and queries catalogues joined with shops and chains.
 * onLoadFinished wraps the cursor in GalleryAdapter and sets a pluralised section title from the
 * row count. Tapping an item opens CatalogueActivity with that catalogue's row id.
 */
package fr.drasaria.android.prixing;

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
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.util.FormatUtils;
import fr.drasaria.android.prixing.view.ViewAdditions;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.android.prixing.widget.ProductItemWrapperView;
import fr.drasaria.android.prixing.widget.ProportionalLayout;
import fr.drasaria.beamy.R;

import java.text.MessageFormat;

public class ShopCataloguesCardFragment extends PrixingFragment<Void> implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Passed to each item's ProportionalLayout to fix the cover's proportions.
	 */
	private static final float CATALOGUE_PAGES_RATIO = 1.43f;
	private Gallery mGallery;
	private GalleryAdapter mAdapter;

	/**
	 * id comes from GalleryAdapter.getItemId, which is column 0 (Catalogues._id).
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v,
				int position, long id) {
			Intent intent = new Intent(getActivity(), CatalogueActivity.class);
			intent.putExtra("fr.drasaria.beamy.extra.CATALOGUE_ID", id);

			startActivity(intent);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.shop_card_catalogues, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The card stays hidden until a load returns at least one row.
		getView().setVisibility(View.GONE);

		mGallery = (Gallery) view.findViewById(R.id.gallery);
		mGallery.setOnItemClickListener(mOnItemClickListener);

		// restartLoader, unlike initLoader, queries again each time the view is created instead of
		// reusing an earlier result.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		long shopId = getActivity().getIntent().getLongExtra("fr.drasaria.beamy.extra.SHOP_ID", -1L);
		// When the intent lacks the extra, the default -1 fails this check and no loader is
		// returned.
		if(shopId<0) return null;

		return new CursorLoader(getActivity(),
				PrixingContract.Catalogues.CONTENT_WITH_SHOPS_AND_CHAINS_URI,
				CataloguesQuery.PROJECTION,
				CataloguesQuery.SELECTION,
				new String[]{String.valueOf(shopId)}, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The card is shown only when the cursor has a first row; otherwise it is hidden again.
		if(CursorUtils.moveToFirst(data)) {
			getView().setVisibility(View.VISIBLE);

			mAdapter = new GalleryAdapter(getActivity(), data, CATALOGUE_PAGES_RATIO);

			final ProductItemWrapperView wrapper = (ProductItemWrapperView) getView().findViewById(R.id.wrapper);
			if(wrapper!=null) {
				// The count both selects the plural form and fills the number into the string.
				wrapper.setSectionTitle(getResources().getQuantityString(R.plurals.shop_d_section_catalogues, data.getCount(), data.getCount()));
			}

			mGallery.setAdapter(mAdapter);
		} else {
			getView().setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Detaches the adapter so the gallery stops reading the cursor the loader is releasing.
		mGallery.setAdapter(null);
	}

	private interface CataloguesQuery {
		String[] PROJECTION = new String[]{
				"Catalogues._id",
				"cover_small",
				"title",
				"date_start",
				"date_end",
		};

		/**
		 * strftime('%s','now') is SQLite's current Unix time in seconds, so date_end is compared
		 * as epoch seconds. For example, a catalogue ending one second ago is excluded.
		 */
		String SELECTION = "Shops._id = ? AND date_end > strftime('%s','now')";

		/**
		 * These indices must match the order of PROJECTION.
		 */
		int _ID = 0;
		int COVER_SMALL = 1;
		int TITLE = 2;
		int DATE_START = 3;
		int DATE_END = 4;
	}

	public static interface OnShopCataloguesListener {
		public void onCatalogueClicked(long catalogueId);
	}

	/**
	 * Reads straight from the loader's cursor. getItem moves that shared cursor and returns it, so
	 * each value must be read right after its own getItem call.
	 */
	private static class GalleryAdapter extends BaseAdapter {
		private final Cursor mCursor;
		private final float mRatio;
		private final Context mContext;
		private final LayoutInflater mInflater;

		public GalleryAdapter(Context context, Cursor cursor, float ratio) {
			mInflater = LayoutInflater.from(context);


			mCursor = cursor;
			mRatio = ratio;
			mContext = context;
		}

		@Override
		public int getCount() {
			return mCursor.getCount();
		}

		@Override
		public long getItemId(int position) {
			mCursor.moveToPosition(position);
			return mCursor.getLong(0);
		}

		@Override
		public Cursor getItem(int position) {
			mCursor.moveToPosition(position);
			return mCursor;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Ratio and background are set only on a fresh inflate and are kept by recycled views.
			if(convertView==null) {
				convertView = mInflater.inflate(R.layout.catalogue_gallery_item_view, parent, false);
				((ProportionalLayout) convertView).setRatio(mRatio);
				ViewAdditions.setBackground(convertView.findViewById(com.hcnx.hello.R.id.image), null);
			}

			AsyncImageView imageView = (AsyncImageView) convertView.findViewById(com.hcnx.hello.R.id.image);
			String url = getItem(position).getString(CataloguesQuery.COVER_SMALL);
			imageView.setUrl(url);

			TextView date = (TextView) convertView.findViewById(R.id.date);
			long dateStart = getItem(position).getLong(CataloguesQuery.DATE_START);
			int nbDaysBeforeStart = FormatUtils.getDaysToTimestamp(dateStart);
			int nbDaysBeforeEnd = FormatUtils.getDaysToTimestamp(getItem(position).getLong(CataloguesQuery.DATE_END));

			// A positive day count until the start selects the dans_x_jours plural. Otherwise
			// encore_valable_x_jours is formatted by MessageFormat with nbDaysBeforeEnd as
			// argument 0.
			if(nbDaysBeforeStart>0) date.setText(mContext.getResources().getQuantityString(R.plurals.dans_x_jours, nbDaysBeforeStart,nbDaysBeforeStart));
			else date.setText(MessageFormat.format(mContext.getResources().getString(R.string.encore_valable_x_jours), nbDaysBeforeEnd));

			TextView title = (TextView) convertView.findViewById(com.hcnx.hello.R.id.title);
			title.setText(getItem(position).getString(CataloguesQuery.TITLE));

			return convertView;
		}
	}
}
