/*
 * Lists products whose ids arrive as a comma-separated string, reading them from the local content
 * provider through a cursor loader. Each load checks which requested ids have no row and posts
 * those ids to the sync endpoint. When the reply brings products, they are stored and the loader
 * is recreated so the query runs again. The state view shows Loading until rows exist and Error
 * when a sync fails; its retry action restarts the loader.
 */
package fr.drasaria.android.prixing;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import fr.drasaria.android.prixing.adapter.ProductsAssociationAdapter;
import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.http.PrixingHttpClient;
import fr.drasaria.android.prixing.model.Association;
import fr.drasaria.android.prixing.provider.DatabaseHandler;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.util.ArraysUtils;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.beamy.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductsListFragment extends PrixingFragment<ProductsListFragment.OnProductClickListener> implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	public interface OnProductClickListener {
		void onProductClick(long productId);
	}

	private static final int LOADER_PRODUCTS = 100;
	private static final String ARGS_PRODUCT_IDS = "args:productIds";

	private ListView mListView;
	private StatefulView mStatefulView;

	public static ProductsListFragment newInstance(String productIds) {
		ProductsListFragment f = new ProductsListFragment();
		Bundle extras = new Bundle();
		extras.putString(ARGS_PRODUCT_IDS, productIds);
		f.setArguments(extras);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.products_list_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mListView = (ListView)view.findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);

		mStatefulView = (StatefulView)view.findViewById(R.id.state);
		mStatefulView.setErrorSpecs(R.string.products_connection_error_tile, R.string.products_connection_error_subtitles, R.drawable.ic_empty_no_connection);
		mStatefulView.setErrorAction(getString(R.string.retry));
		mStatefulView.setOnActionClickListener(new StatefulView.OnActionClickListener() {
			@Override
			public void onErrorActionClicked(StatefulView statefulView) {
				// Retry runs the local query again, which repeats the missing-id check and the
				// sync.
				getLoaderManager().restartLoader(LOADER_PRODUCTS, getArguments(), ProductsListFragment.this);
			}
			@Override
			public void onEmptyActionClicked(StatefulView statefulView) {}
		});

		getLoaderManager().initLoader(LOADER_PRODUCTS, getArguments(), this);
		mStatefulView.setState(StatefulView.State.Loading);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The ids are spliced into the selection as text, so buildIdList parses each one as a
		// number first.
		return new CursorLoader(getActivity(), PrixingContract.Products.CONTENT_URI,
				Association.Query.PROJECTION, String.format("Products._id IN (%s)", buildIdList(args.getString(ARGS_PRODUCT_IDS))), null, null);
	}

	/**
	 * Trims each entry, parses it as a long and joins them again, so " 12, 7" becomes "12,7" and a
	 * non-numeric entry throws. A null string gives an empty string.
	 */
	private static String buildIdList(String productIds) {
		StringBuilder builder = new StringBuilder();
		if (productIds == null) {
			return builder.toString();
		}
		for (String id : TextUtils.split(productIds, ",")) {
			if (builder.length() > 0) {
				builder.append(',');
			}
			builder.append(Long.parseLong(id.trim()));
		}
		return builder.toString();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Runs before the adapter takes the cursor, and leaves the cursor back on its first row.
		retrieveMissingProducts(cursor);	
		if (cursor.getCount() > 0) {
			ProductsAssociationAdapter adapter = new ProductsAssociationAdapter(getActivity(), cursor);
			mListView.setAdapter(adapter);
			mStatefulView.setState(StatefulView.State.Data);
		} else {
			// With no rows the view stays in Loading; a successful sync is what reloads it.
			mStatefulView.setState(StatefulView.State.Loading);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The loader closes its cursor, so the list lets go of the adapter that holds it.
		mListView.setAdapter(null);
	}

	private void retrieveMissingProducts(Cursor cursor) {
		// Parses the same id string again, as Long objects, to compare with the cursor rows.
		Long[] productIds = ArraysUtils.convertArray(TextUtils.split(getArguments().getString(ARGS_PRODUCT_IDS), ","), new ArraysUtils.Converter<String, Long>() {
			@Override
			public Long convert(String src) {
				return Long.valueOf(src.trim());
			}
			@Override
			public Long[] newArray(int size) {
				return new Long[size];
			}
		});
		String productsNotFound = null;
		for (Long productId: productIds) {
			boolean found = false;
			// Each requested id scans the cursor again from the start, comparing column 0 of the
			// projection. For ids "3,5" and a cursor holding only 3, the result is "5".
			for (cursor.moveToPosition(-1); !found && cursor.moveToNext();) {
				found = cursor.getLong(0) == productId.longValue();
			}
			if (!found) {
				// The first miss starts from an empty string, and each later one adds a comma
				// before its id.
				productsNotFound = productsNotFound == null ? new String() : productsNotFound + ",";
				productsNotFound += String.valueOf(productId.longValue());
			}
		}
		// Nothing is sent when every requested id already has a row.
		if (!TextUtils.isEmpty(productsNotFound)) {
			ParameterMap params = PrixingHttpClient.obtainDefaultParameterMap(getActivity());
			params.add("ids", productsNotFound);
			PrixingHttpClient prixingHttpClient = new PrixingHttpClient(getActivity());
			prixingHttpClient.post("v4/sync/products", params, mAsyncCallback);
			
			// The title bar spinner is used only when the full Loading state is not already
			// showing.
			if (mStatefulView.getState() != StatefulView.State.Loading) {
				getPrixingActivity().getTitleBar().setLoading(true);
			}
		}
		cursor.moveToFirst();
	}

	private AsyncCallback mAsyncCallback = new AsyncCallback() {
		@Override
		public void onComplete(HttpResponse httpResponse) {
			try {
				final JSONObject object = new JSONObject(httpResponse.getBodyAsString());
				DatabaseHandler.run(getActivity(), new DatabaseHandler.QueryRunnable<Boolean>() {

					@Override
					public Boolean run(Context context, ContentResolver resolver) {
						try {
							PrixingContract.Products.saveJSONArrayFromApi(object.optJSONArray("products"), resolver);
							// Counts as success only when the reply has a non-empty products
							// array; otherwise nothing reloads.
							return object.optJSONArray("products") != null && object.optJSONArray("products").length() > 0;
						} catch (JSONException e1) {
							e1.printStackTrace();
							return Boolean.FALSE;
						}
					}

					@Override
					public void onPostQuery(Boolean success) {
						getPrixingActivity().getTitleBar().setLoading(false);
						if (success) {
							// Destroying and then initialising gives a new loader, so the query
							// runs again against the newly saved rows.
							getLoaderManager().destroyLoader(LOADER_PRODUCTS);
							getLoaderManager().initLoader(LOADER_PRODUCTS, ProductsListFragment.this.getArguments(), ProductsListFragment.this);
						}
					}					
				});
			} catch (JSONException e) {
				e.printStackTrace();
				// A body that is not JSON is reported like a network failure.
				onError(e);
			}
		}

		@Override
		public void onError(Exception e) {
			// An error switches the view when the list is showing data or still loading.
			getPrixingActivity().getTitleBar().setLoading(false);
			if (mStatefulView.getState() == StatefulView.State.Data || mStatefulView.getState() == StatefulView.State.Loading) {
				mStatefulView.setState(StatefulView.State.Error);				
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row id that the list reports for the tapped item is passed to the host.
		getContract().onProductClick(id);
	}
}
