/*
 * Lists products fetched from the API with without_category=1 and lets the user either open a
 * product or pick a category for it. requestProducts sends a GET whose progress arrives on
 * mApiHandler as a sequence of messages. Init clears the list and shows loading, each ok result
 * appends products, either error code sets a flag, and eof chooses the normal, empty or failure
 * view. Picking a category goes through CategoriesListActivity for a result, and the chosen id is
 * posted as a crowd action; on success that product is removed from the list. mContent is shared
 * by the adapter and both handlers.
 */
package fr.drasaria.android.prixing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import fr.drasaria.android.prixing.adapter.ProductsArrayAdapter;
import fr.drasaria.android.prixing.app.BaseListActivity;
import fr.drasaria.android.prixing.model.Product;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParticipateProductActivity extends BaseListActivity
								implements AdapterView.OnItemClickListener {
	// Private const
	private static final int FROM_CATEGORY = 548;

	// Private
	private ArrayList<Product> mContent        = new ArrayList<Product>();
	private ProductsArrayAdapter mAdapter;
	private ProgressDialog mDialog;
	/**
	 * Product waiting for a category choice; it is set just before the picker starts and read when
	 * the result comes back.
	 */
	private Product mProduct;
	/**
	 * Set only when the title bar creates its items, so it may still be null when API messages
	 * arrive; hence the null checks.
	 */
	private TitleBarItem mRefreshItem;

	private Handler mApiHandler = new Handler() {
		// Error state for one request: reset on init, set by either error code and read on eof.
		boolean mHasError;
		@Override
		public void handleMessage(Message msg) {
			JSONObject json = new JSONObject();
			try {
				Bundle data = msg.getData();
				// A message without a json payload leaves an empty object, so the result case
				// finds no products in it.
				if (data!=null && data.containsKey("json"))
					json = new JSONObject(data.getString("json"));
				switch (msg.what) {
				case R.id.api_init:
					mHasError = false;
					// Clearing on init makes a refresh replace the list rather than append to it;
					// the adapter is only notified once products arrive.
					mContent.clear();
					setLoadingMode();
					if (mRefreshItem != null) mRefreshItem.setLoading(true);
					break;
				case R.id.api_result_ok:
					try {
						if (json.has("products")) {
							JSONArray ja = json.getJSONArray("products");
							for (int i=0; i<ja.length(); ++i)
								mContent.add(new Product(ja.getJSONObject(i)));
							// The adapter is notified only when the response carried a products
							// array.
							mAdapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						getBeamy().reportExceptionToCapptain(e);
					}
					break;
				case R.id.api_error_internal:
				case R.id.api_error_io_exception:
					mHasError = true;
					break;
				case R.id.api_eof:
					// Example: no error and 0 products gives the empty view, and no error with 3
					// products gives the list. Any error gives the failure view, even if some
					// products were added.
					if (!mHasError) {
						if (mContent.size() > 0)
							setNormalMode();
						else
							setEmptyMode();
					} else
						setFailMode();
					if (mRefreshItem != null) mRefreshItem.setLoading(false);
					break;
				}
			} catch (JSONException e) {
				getBeamy().reportExceptionToCapptain(e);
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHostContentView(R.layout.listview_loader_layout);

		ListView lv = (ListView)findViewById(R.id.listview);
		lv.setOnItemClickListener(this);

		initListComponents(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The retry action from the empty or failure view runs the same request as the
				// refresh button.
				requestProducts();
			}
		}, getString(R.string.participate_produits_vide), lv);
		mAdapter = new ProductsArrayAdapter(this, mContent);
		lv.setAdapter(mAdapter);
		requestProducts();
	}

	@Override
	public boolean onCreateTitleBarItems(TitleBar titleBar) {
		mRefreshItem = titleBar.add(R.id.tb_refresh, TitleBarItem.Type.Refresh);
		return true;
	}

	@Override
	public boolean onTitleBarItemSelected(TitleBarItem item) {
		switch (item.getId()) {
		case R.id.tb_refresh:
			requestProducts();
			return true;
		default:
			return super.onTitleBarItemSelected(item);
		}
	}

	private void requestProducts() {
		Bundle params = new Bundle();
		params.putString("without_category", "1");
		// Responses go to mApiHandler, which starts again from an empty list on init.
		getApiRunner().requestRails("GET", "products", params, mApiHandler);
	}

	public void showIndeterminateProgressDialog(int resourceId)
	{
		// Any dialog already showing is dismissed first, so only one is on screen.
		// BadTokenException, thrown when the window can no longer host a dialog, is swallowed and
		// the dialog is simply not shown.
		dismissIndeterminateProgressDialog();
		try
		{
			mDialog = new ProgressDialog(this);
			mDialog.setMessage(getString(resourceId));
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(false);
			mDialog.show();
		}
		catch (WindowManager.BadTokenException e)
		{
		}
	}

	public void dismissIndeterminateProgressDialog()
	{
		try
		{
			// Exceptions from dismissing are swallowed, so a dialog whose window is gone does not
			// crash the caller.
			if (mDialog != null && mDialog.isShowing())
				mDialog.dismiss();
		}
		catch (Exception e)
		{
		}
	}

	public void postCategory(final Product product, long catId) {
		Bundle params = new Bundle();
		params.putString("resource_type", "Product");
		params.putString("resource_id", String.valueOf(product.id));
		params.putString("action_type", "Category");
		params.putString("action_id", String.valueOf(catId));
		// Each post gets its own handler that captures the product. The only thing posts share is
		// mDialog, which is replaced when a second post starts.
		getApiRunner().requestRails("POST", "crowd_actions", params, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case R.id.api_init:
					showIndeterminateProgressDialog(R.string.patientez);
					break;
				case R.id.api_result_ok:
					// Products are matched by id, not by reference. The loop breaks right after
					// the removal, because continuing to iterate over the changed list would throw
					// ConcurrentModificationException.
					for (Product p : mContent) {
						if (p.id == product.id) {
							mContent.remove(p);
							break;
						}
					}
					mAdapter.notifyDataSetChanged();
					break;
				case R.id.api_eof:
					dismissIndeterminateProgressDialog();
					break;
				default:
					// Every other message, including the error codes, goes to the shared error
					// notifier.
					getBeamy().notifyError(ParticipateProductActivity.this, msg);
					break;
				}
			}});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Product product = (Product)parent.getItemAtPosition(position);
		final String[] arr = getResources().getStringArray(R.array.action_participate_produit);
		AlertDialog.Builder dlgbuilder = new AlertDialog.Builder(this);
		dlgbuilder.setTitle(R.string.choisissez);
		dlgbuilder.setItems(arr, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Index 0 opens the product screen and index 1 starts the category picker; this
				// only holds while the string array keeps that order.
				switch (which) {
				case 0:
					Intent intent = new Intent(ParticipateProductActivity.this, ProductActivity.class);
					intent.putExtra("fr.drasaria.beamy.extra.FROM_SEARCH", true);
					intent.putExtra("fr.drasaria.beamy.extra.PRODUCT_ID", product.id);
					startActivity(intent);
					break;
				case 1:
					mProduct = product;
					Intent i = new Intent(ParticipateProductActivity.this, CategoriesListActivity.class);
					i.setAction("fr.drasaria.beamy.action.PICK_CATEGORY");
					startActivityForResult(i, FROM_CATEGORY);
					break;
				}
			}});
		AlertDialog dlg = dlgbuilder.create();
		dlg.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FROM_CATEGORY && resultCode == RESULT_OK) {
			// A missing extra reads as 1 and only ids above 1 are posted, so a result without a
			// category, or a null mProduct, posts nothing.
			int catId = data.getIntExtra("fr.drasaria.beamy.extra.CATEGORY_ID", 1);
			if (catId > 1 && mProduct!=null)
				postCategory(mProduct, catId);
		}
	}

}
