/*
 * Models a catalogue product and maps it from server JSON and from product rows of the content
 * provider, and builds provider operations from it. Products created on the device get ids from
 * MIN_UNSYNCHRONIZED_ID upward, computed from the current largest id. Once the server's product is
 * known, update moves list items from the local product to the true id and deletes the local row.
 * Each cursor reader depends on fixed column positions: fromCursor uses Query's, and
 * fromAssociationCursor uses an order of its own.
 */
package fr.drasaria.android.prixing.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.beamy.PrixingApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product extends BaseModel {

	public static final String TYPE_NAME = "Product";
	public static final long MIN_UNSYNCHRONIZED_ID = 100000000000L;

	public long id = 0;
	public String title;
	public String brand;
	public String imageUrl;
	public float ratingsAverage;
	public int ratingsCount;
	public long categoryId;
	public String eans;
	/**
	 * fromCursor fills rawJson and leaves json null, while the JSON constructor fills json and
	 * leaves rawJson null.
	 */
	public String rawJson;
	public JSONObject json;

	public Product() {
		super();
	}

	/**
	 * id and title are required, and a missing one throws a JSONException that is reported. The
	 * remaining fields then keep their defaults and json stays unset, because it is assigned last.
	 */
	public Product(JSONObject json) {
		super();
		try {
			id = json.getLong("id");
			title = json.getString("title");
			if (json.has("brand"))
				brand = json.getString("brand");
			// When both keys are present, best_image is used over url_image_small, and
			// reviews_average over rating.
			if (json.has("best_image"))
				imageUrl = json.getString("best_image");
			else if (json.has("url_image_small"))
				imageUrl = json.getString("url_image_small");
			if (json.has("reviews_average"))
				ratingsAverage = (float) json.getDouble("reviews_average");
			else if (json.has("rating"))
				ratingsAverage = (float) json.getDouble("rating");
			if (json.has("reviews_count"))
				ratingsCount = json.getInt("reviews_count");
			// Without category_id, the product gets the same fallback category that getCategoryId
			// returns.
			if (json.has("category_id"))
				categoryId = json.getLong("category_id");
			else
				categoryId = 195266L; // default category
			this.json = json;
		}
		catch (JSONException e) {
			PrixingApplication.getInstance().reportExceptionToCapptain(e);
		}
	}

	public interface Query {
		int ID = 0;
		int TITLE = 1;
		int ICON = 2;
		int CATEGORY_ID = 3;
		int JSON = 4;
		String SELECTION_ID = "_id=?";
		String SELECTION_IDS_FORMAT = "Products._id IN (%s)";
		
		String[] PROJECTION = new String[] { "_id", "title",
				"url_img_small", "category_id",
				"json", };
	}

	/**
	 * Reads positions 0 to 6 as id, title, brand, image url, category, ratings count and ratings
	 * average. This order is unrelated to Query.PROJECTION, so the caller's cursor must follow it.
	 */
	public static Product fromAssociationCursor(Cursor cursor) {
		Product product = new Product();
		product.id = cursor.getLong(0);
		product.title = cursor.getString(1);
		product.brand = cursor.getString(2);
		product.imageUrl = cursor.getString(3);
		product.categoryId = cursor.getLong(4);
		product.ratingsCount = cursor.getInt(5);
		product.ratingsAverage = (float) cursor.getDouble(6);
		return product;
	}

	/**
	 * Reads only id, title and the stored JSON text. Image and category stay at their defaults
	 * even though PROJECTION also fetches those columns.
	 */
	private static Product fromCursor(Cursor cursor) {
		Product product = new Product();
		product.id = cursor.getLong(Query.ID);
		product.title = cursor.getString(Query.TITLE);
		product.rawJson = cursor.getString(Query.JSON);
		return product;
	}

	/**
	 * getJSONObject throws for an element that is not an object, which ends the whole conversion.
	 * An element lacking id or title still yields a partly filled Product.
	 */
	public static ArrayList<Product> fromJSONArray(JSONArray list) throws JSONException {
		ArrayList<Product> products = new ArrayList<Product>();
		for (int i = 0; i < list.length(); i++) {
			products.add(new Product(list.getJSONObject(i)));
		}
		return products;
	}

	/**
	 * The pattern matches when the stored ean text holds the code anywhere, alone or among others.
	 * When nothing matches, an empty Product with id 0 is returned, not null.
	 */
	public static Product findByEan(String ean, Context context) {
		Product product = new Product();

		Cursor productCursor = context.getContentResolver().query(PrixingContract.Products.CONTENT_URI,
				Query.PROJECTION, "ean LIKE ?", new String[] {
					"%" + ean + "%" }, null);
		if (CursorUtils.moveToFirst(productCursor)) {
			product = fromCursor(productCursor);
		}
		CursorUtils.closeQuietly(productCursor);

		return product;
	}

	/**
	 * Unlike findByEan, this returns null when no row has the id.
	 */
	public static Product findById(long id, Context context) {
		Product product = null;

		Cursor productCursor = context.getContentResolver().query(PrixingContract.Products.CONTENT_URI,
				Query.PROJECTION, Query.SELECTION_ID, new String[] { String.valueOf(id) }, null);
		if (CursorUtils.moveToFirst(productCursor)) {
			product = fromCursor(productCursor);
		}
		CursorUtils.closeQuietly(productCursor);

		return product;
	}
	
	/**
	 * The ean text is also used as the title. If the insert returns no Uri, id stays 0.
	 */
	public static Product create(String eans, Context context) {
		Product product = new Product();
		product.eans = eans;
		product.title = eans;

		ContentValues values = new ContentValues();
		// Takes the id from getNextAvailableUnsynchronizedId, which places the row in the local
		// range that update later searches.
		values.put("_id", getNextAvailableUnsynchronizedId(context.getContentResolver()));
		values.put("ean", product.eans);
		values.put("title", product.title);
		Uri result = context.getContentResolver().insert(PrixingContract.Products.CONTENT_URI, values);
		if(result != null) {
			product.id = ContentUris.parseId(result);
		}
		
		return product;
	}

	/**
	 * Deleting by id first makes the insert replace any existing row for this product.
	 * product.json must be set, as the JSON constructor does, because it is dereferenced to build
	 * the insert values.
	 */
	public static void addCreateOperation(ArrayList<ContentProviderOperation> operations, Product product,
			Context context) throws JSONException {
		// delete Product
		operations.add(ContentProviderOperation.newDelete(PrixingContract.Products.buildProductUri(product.id)).build());
		operations.add(ContentProviderOperation.newInsert(PrixingContract.Products.CONTENT_URI).withValues(
				PrixingContract.Products.buildDataFromApi(product.json, product.json.toString(), context.getContentResolver())).build());
	}

	/**
	 * Replaces a locally created product by the true one in list items, then deletes the local product.
	 * @param trueEans the eans list of the true product
	 * @param trueId the id of the true product
	 * @param resolver the resolver
	 */
	public static void update(String trueEans, long trueId, ContentResolver resolver) {
		// Matches only local products, with ids at or above MIN_UNSYNCHRONIZED_ID, whose ean text
		// contains trueEans; only the first match is moved.
		Cursor cursor =
				resolver.query(PrixingContract.Products.CONTENT_URI, new String[] { "_id" },
						"_id>=? AND ean LIKE ?", new String[] {
							String.valueOf(MIN_UNSYNCHRONIZED_ID),
							"%" + trueEans + "%"}, null);
		if(CursorUtils.moveToFirst(cursor)) {
			long id = cursor.getLong(0);

			// Update associations
			ContentValues values = new ContentValues();
			values.put("item_id", trueId);
			// List items of type Product are repointed before the delete, so no list item refers
			// to the removed row.
			resolver.update(PrixingContract.ListItems.CONTENT_URI, values, "type=? AND item_id=?", new String[] {
					TYPE_NAME, String.valueOf(id) });
	
			// Delete previous product
			resolver.delete(PrixingContract.Products.buildProductUri(id), null, null);
		}
		CursorUtils.closeQuietly(cursor);
	}

	/**
	 * Generates an ID for product creation.
	 * Created products have a value in Products._id field >= MIN_UNSYNCHRONIZED_ID.
	 * 
	 * @param resolver the resolver
	 * @return an next ID for a product creation
	 */
	private static long getNextAvailableUnsynchronizedId(ContentResolver resolver) {
		long id = 0;
		// On an empty table max(_id) is null, which getLong reads as 0, so the first local id is
		// MIN_UNSYNCHRONIZED_ID. A largest id of 5000 also gives MIN_UNSYNCHRONIZED_ID, while a
		// largest id of 100000000003 gives 100000000004.
		Cursor cursor = resolver.query(PrixingContract.Products.CONTENT_URI, new String[] { "max(_id)" }, null, null, null);
		if(CursorUtils.moveToFirst(cursor)) {
			id = cursor.getLong(0);
		}
		CursorUtils.closeQuietly(cursor);
		if(id < MIN_UNSYNCHRONIZED_ID) {
			id = MIN_UNSYNCHRONIZED_ID;
		}
		else {
			id++;
		}
		return id;
	}

	/**
	 * Returns the default category when no row exists for the product.
	 */
	public static long getCategoryId(long product, ContentResolver resolver) {
		long categoryId = 195266L;
		Cursor cursor = resolver.query(PrixingContract.Products.buildProductUri(product), Query.PROJECTION, null, null, null);
		if (CursorUtils.moveToFirst(cursor)) {
			categoryId = cursor.getLong(Query.CATEGORY_ID);
		}
		CursorUtils.closeQuietly(cursor);
		return categoryId;
	}
}
