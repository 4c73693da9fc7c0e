/*
 * Keeps the local links between a generic list item and the products suggested for it, both as
 * content provider batch operations and as a background fetch from the API.
 * RetrieveAssociationsTask sends a GET for one item uuid, and its callback turns the reply's
 * "products" array into product inserts plus ranked association inserts. It applies them in a
 * single batch and sends a data-changed broadcast once the API signals end of stream.
 * applyAssociation then swaps the generic item for a chosen product on a list.
 */
package fr.drasaria.android.prixing.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import fr.drasaria.android.prixing.api.Command;
import fr.drasaria.android.prixing.app.ContentManager;
import fr.drasaria.android.prixing.provider.ContentHelper;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.service.Synchronizer;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.api.HttpApi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Association extends BaseModel {
	public static final String TYPE_NAME = "GenericItemAssociation";

	/**
	 * Class for the generic item association query
	 * 
	 */
	public interface Query {
		/**
		 * The index constants below must stay in step with the order of this array.
		 */
		String[] PROJECTION = new String[] { 
			"Products._id", 	// 0
			"Products.title", // 1
			"Products.brand", // 2
			"Products.url_img_small", // 3
			"category_id", // 4
			"ratings_count", // 5
			"ratings_average" }; // 6
		int PRODUCT_ID = 0;
		int PRODUCT_TITLE = 1;
		int PRODUCT_BRAND = 2;
		int PRODUCT_IMAGE = 3;
		int PRODUCT_CATEGORY_ID = 4;
		int PRODUCT_RATINGS_COUNT = 5;
		int PRODUCT_RATINGS_AVERAGE = 6;
		String ORDER_RANK = "rank";
		// 24H in sec : 3600 * 24
		String SELECTION_LAST_24H = "GenericItemAssociations.created_at> strftime('%s','now') - 24*3600";
	}

	/**
	 * Only appends an insert to batchOps; nothing is written until the caller applies the batch.
	 * rank is the product's position in the suggestion order.
	 */
	public static void addCreateOperation(ArrayList<ContentProviderOperation> batchOps, String uuid, long productId, int rank) {
		ContentValues values = new ContentValues();
		values.put("generic_item_uuid", uuid);
		values.put("product_id", productId);
		values.put("rank", rank);

		// Runs before the builder copies values, so anything it adds is part of the insert.
		ContentHelper.addTimestamps(values);

		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(PrixingContract.GenericItemAssociations.CONTENT_URI)
				.withValues(values);
		batchOps.add(builder.build());
	}

	/**
	 * Appends one delete on the association URI built from the item uuid.
	 */
	public static void addDeleteOperation(ArrayList<ContentProviderOperation> batchOps, String uuid) {
		Uri uri = PrixingContract.GenericItemAssociations.buildAssociationsUri(uuid);
		batchOps.add(ContentProviderOperation.newDelete(uri).build());
	}

	/**
	 * Apply the association by removing the generic item from the list and by adding the product
	 * provided as parameter.
	 * 
	 * @param uuid
	 *            uuid of the generic item to delete.
	 * @param productUuid
	 *            uuid of the product to add to the list.
	 * @param listId
	 *            id of the current list.
	 * @param associationId
	 *            id of the association
	 * @param context
	 *            context to access the content provider.
	 */
	public static void applyAssociation(String uuid, String productUuid, long listId, long associationId, Context context) {
		// Delete generic item from the list
		ListItem.delete(uuid, context);
		// Runs after the generic item is deleted, so the list holds the product in its place.
		// associationId is passed through with it.
		ContentManager.get(context).addItemToList(listId, "Product", productUuid, 1,
				null, 0, null, 0, false, true,
				associationId);
		// Post a trace
		PrixingApplication.getInstance().getApiRunner().postTrace(TYPE_NAME, listId, uuid);
	}

	public static class RetrieveAssociationsTask extends AsyncTask<Void, Void, Boolean> {
		private String mUuid;
		private Context mContext;

		public RetrieveAssociationsTask(String uuid, Context context) {
			mUuid = uuid;
			mContext = context;
		}

		/**
		 * The request reports its result through AssociationsCallback, and this method returns
		 * true whatever that result is.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			// GET the association products
			PrixingApplication.getInstance().getApi()
					.request("GET", Command.V4.GenericItemAssociations.route(mUuid), null, new AssociationsCallback());
			return true;
		}

		private class AssociationsCallback implements HttpApi.Callback {

			@Override
			public void onMessage(int what, Bundle data) {
				switch (what) {
				case R.id.api_result_ok:
					ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
					try {
						// A missing or malformed "json" string throws JSONException, which is
						// reported. Operations added before the failure stay in the batch and are
						// still applied below.
						JSONObject productsJson = new JSONObject(data.getString("json"));
						if (productsJson.has("products")) {
							JSONArray productsJsonArray = productsJson.getJSONArray("products");

							// Each product gets its own insert followed by its association insert,
							// so the product row comes first in the batch.
							for (int i = 0; i < productsJsonArray.length(); ++i) {
								Product product = new Product(productsJsonArray.getJSONObject(i));
								Product.addCreateOperation(batch, product, mContext);
								// Ranks start at 1: three products get ranks 1, 2 and 3.
								addCreateOperation(batch, mUuid, product.id, i + 1);
							}
						}
					} catch (JSONException e) {
						PrixingApplication.getInstance().reportExceptionToCapptain(e);
					}
					try {
						// All operations go through one applyBatch call on the provider authority.
						// Any exception is reported and not rethrown.
						mContext.getContentResolver().applyBatch("fr.drasaria.beamy.provider.prixing", batch);
					} catch (Exception e) {
						PrixingApplication.getInstance().reportExceptionToCapptain(e);
					}
					break;
				case R.id.api_eof:
					// End of stream triggers the data-changed broadcast, separately from the
					// result case that writes the rows.
					Synchronizer.sendDataChangedBroadcast(mContext, 21);
					break;
				}
			}
		}

	}
}
