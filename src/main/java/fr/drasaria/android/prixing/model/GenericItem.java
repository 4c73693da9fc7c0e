/*
 * Keeps generic item rows in the content provider in step with local edits and with the sync
 * server. Local edits write a field, set its *_changed column to 1 and set synchronized to 0.
 * prepareSyncJsonFromRow then builds the JSON for one row and marks each field it sends with 2.
 * processServerResponse writes the server's copy back, keeping any field that hasChanged still
 * reports as changed. Lookups go through get, which returns an item with id 0 when no row matches;
 * the findOrCreate methods test that id to decide whether to insert.
 */
package fr.drasaria.android.prixing.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import fr.drasaria.android.prixing.app.ListsSynchronizationManager;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.database.NotifyingAsyncQueryHandler;
import fr.drasaria.android.prixing.image.ImageLoader;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.service.Synchronizer;
import fr.drasaria.beamy.PrixingApplication;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericItem extends SyncableModel {

	public static final String TYPE_NAME = "GenericItem";
	public static final int MINIMUM_NAME_LENGTH = 2;

	public long id = 0;
	public String uuid;
	public String name;
	public String icon;
	public long categoryId = 0;
	public boolean isSynchronized;
	public boolean isEditable;

	/**
	 * Column indexes here follow the order of PROJECTION, so adding or moving a column there means
	 * renumbering them. COUNT reads the single column of PROJECTION_COUNT, which is why it shares
	 * 0 with ID.
	 */
	public interface Query {
		static int COUNT = 0;
		static int ID = 0;
		static int UUID = 1;
		static int NAME = 2;
		static int ICON = 3;
		static int CATEGORY_ID = 4;
		static int NAME_CHANGED = 5;
		static int ICON_CHANGED = 6;
		static int DELETED = 7;
		static int DELETED_CHANGED = 8;
		static int SYNCHRONIZED = 9;
		static int CATEGORY_CHANGED = 10;
		static int EDITABLE = 11;
		static int SHORT_NAME = 12;

		static String ORDER = "rank";

		static String SELECTION_CATEGORY_ID = "category_id=? AND deleted=0";
		static String SELECTION_FULL_SYNC = "editable=1 AND deleted=0";
		static String SELECTION_NOT_SYNCHRONIZED = "synchronized=0";

		static String[] PROJECTION = { "_id", "uuid", "name", "icon", "category_id", "name_changed", "icon_changed",
				"deleted", "deleted_changed", "synchronized", "category_changed", "editable", "short_name" };

		static String[] PROJECTION_COUNT = { "COUNT(*)" };
		static String[] PROJECTION_SIMPLE = { "_id", "uuid", "name" };
	}

	/**
	 * These fixed id and icon pairs are set by hand with negative ids rather than taken from an
	 * insert.
	 */
	public interface History {
		public static final String ICON = "icons://my_products.png";
		public static final long ID = -1;
	}

	public interface Promotions {
		public static final String ICON = "icons://promotions.png";
		public static final long ID = -2;
	}

	/**
	 * Expects a cursor row read with PROJECTION. uuid and category_id are always present. name,
	 * icon and category are added when hasChanged reports a pending change or fullSync is true.
	 * Each field sent has its flag set to 2 in a single provider update, whereas local edits write
	 * 1.
	 */
	public static JSONObject prepareSyncJsonFromRow(Cursor c, boolean fullSync, Context context) {
		JSONObject json = new JSONObject();
		try {
			ContentValues values = new ContentValues();
			String uuid = c.getString(Query.UUID);
			json.put("uuid", uuid);
			json.put("category_id", c.getLong(Query.CATEGORY_ID));

			if (hasChanged(c, Query.NAME_CHANGED) || fullSync) {
				json.put("name", c.getString(Query.NAME));
				values.put("name_changed", 2);
			}
			if (hasChanged(c, Query.ICON_CHANGED) || fullSync) {
				json.put("icon", c.getString(Query.ICON));
				values.put("icon_changed", 2);
			}
			if (hasChanged(c, Query.CATEGORY_CHANGED) || fullSync) {
				json.put("category_id", c.getLong(Query.CATEGORY_ID));
				values.put("category_changed", 2);
			}
			// deleted is sent only for a pending deletion of a row whose deleted column is 1;
			// fullSync alone never adds it.
			if (hasChanged(c, Query.DELETED_CHANGED)) {
				if (c.getLong(Query.DELETED) == 1) {
					json.put("deleted", 1);
					values.put("deleted_changed", 2);
				}
			}
			// Skips the provider write when nothing beyond uuid and category_id was sent, as for
			// an unchanged row on a partial sync.
			if (values.size() > 0) {
				context.getContentResolver().update(PrixingContract.GenericItems.buildGenericItemUri(uuid), values, null, null);
			}
		} catch (JSONException e) {
			PrixingApplication.getInstance().reportExceptionToCapptain(e);
		}
		return json;
	}

	/**
	 * A server object with deleted equal to 1 removes the local row. Otherwise an existing row
	 * takes the server's values only for fields that hasChanged reports as unchanged, and an
	 * unknown uuid is inserted as synchronized and editable. tempGenericItemId ends up holding the
	 * local id on either path, so a legacy_uuid can be resolved afterwards.
	 */
	public static void processServerResponse(JSONObject json, Context context) {
		Cursor c = null;
		try {
			long tempGenericItemId = 0;
			String uuid = json.getString("uuid");
			boolean deleted = json.has("deleted") ? json.getLong("deleted") == 1 : false;
			if (deleted) {
				context.getContentResolver().delete(PrixingContract.GenericItems.buildGenericItemUri(uuid), null, null);
			} else {
				ContentValues values = new ContentValues();
				c = context.getContentResolver().query(PrixingContract.GenericItems.buildGenericItemUri(uuid), Query.PROJECTION, null, null, null);
				if (CursorUtils.moveToFirst(c)) {
					tempGenericItemId = c.getLong(Query.ID);
					// The row stays synchronized only if no local change is pending
					boolean synced = true;
					if (!hasChanged(c, Query.NAME_CHANGED)) {
						values.put("name", json.getString("name"));
						values.put("name_changed", 0);
					} else {
						synced = false;
					}
					if (!hasChanged(c, Query.ICON_CHANGED)) {
						// The icon is rebuilt from the uuid; the JSON's icon is not read.
						values.put("icon", buildIconPathFromUuid(uuid));
						values.put("icon_changed", 0);
					} else {
						synced = false;
					}
					if (!hasChanged(c, Query.CATEGORY_CHANGED)) {
						values.put("category_id", json.getLong("category_id"));
						values.put("category_changed", 0);
					} else {
						synced = false;
					}
					if (hasChanged(c, Query.DELETED_CHANGED)) {
						synced = false;
					}
					values.put("updated_at", new Date().getTime());
					values.put("synchronized", synced ? 1 : 0);
					context.getContentResolver().update(PrixingContract.GenericItems.buildGenericItemUri(uuid), values, null, null);
				} else {
					values.put("uuid", uuid);
					values.put("synchronized", 1);
					values.put("editable", 1);
					values.put("name", json.getString("name"));
					values.put("icon", buildIconPathFromUuid(uuid));
					values.put("category_id", json.getLong("category_id"));
					Uri newGenericItemUri = context.getContentResolver().insert(PrixingContract.GenericItems.CONTENT_URI, values);
					// A null insert URI leaves the id at 0.
					tempGenericItemId = newGenericItemUri != null ? ContentUris.parseId(newGenericItemUri) : 0;
				}
				CursorUtils.closeQuietly(c);
				// legacy_uuid names an older local row for the same item. List items pointing at
				// its id are moved to this row's id, and then the old row is deleted. For example,
				// with legacy row id 7 and new row id 12, ListItems of type GenericItem with
				// item_id 7 get item_id 12.
				if (json.has("legacy_uuid")) {
					String legacyUuid = json.getString("legacy_uuid");
					GenericItem legacyGenericItem = GenericItem.get(PrixingContract.GenericItems.buildGenericItemUri(legacyUuid), context.getContentResolver());
					ContentValues updatedValues = new ContentValues();
					updatedValues.put("item_id", tempGenericItemId);
					context.getContentResolver().update(PrixingContract.ListItems.CONTENT_URI, updatedValues, "type=? AND item_id=?",
							new String[] { GenericItem.TYPE_NAME, String.valueOf(legacyGenericItem.id) });
					context.getContentResolver().delete(PrixingContract.GenericItems.buildGenericItemUri(legacyUuid), null, null);
				}
			}
		} catch (JSONException e) {
			// Closes the cursor when getString or getLong throws before the normal close is
			// reached.
			CursorUtils.closeQuietly(c);
			PrixingApplication.getInstance().reportExceptionToCapptain(e);
		}
	}

	/**
	 * Both find overloads return an item with id 0 and null fields when no row matches; see get.
	 */
	public static GenericItem find(long id, ContentResolver contentResolver) {
		return get(PrixingContract.GenericItems.buildGenericItemUri(id), contentResolver);
	}

	public static GenericItem find(String uuid, ContentResolver contentResolver) {
		return get(PrixingContract.GenericItems.buildGenericItemUri(uuid), contentResolver);
	}

	/**
	 * When no row matches the name, inserts one with a fresh uuid. Its category is 0 because the
	 * unmatched item was never filled. If the insert yields no URI, the returned item keeps id 0.
	 */
	public static GenericItem findOrCreateByName(String name, ContentResolver contentResolver) {
		GenericItem genericItem = get(PrixingContract.GenericItems.buildGenericItemUriByName(name), contentResolver);
		if (!isValidId(genericItem.id)) {
			ContentValues values = new ContentValues();
			String uuid = generateUuid();
			values.put("uuid", uuid);
			values.put("name", name);
			values.put("category_id", genericItem.categoryId);
			// The first sync sends the name, as for an item that create makes.
			values.put("name_changed", 1);
			Uri newGenericItemUri = contentResolver.insert(PrixingContract.GenericItems.CONTENT_URI, values);
			if (newGenericItemUri != null) {
				genericItem.id = ContentUris.parseId(newGenericItemUri);
				genericItem.uuid = uuid;
				genericItem.name = name;
			}
		}
		return genericItem;
	}

	/**
	 * Works like findOrCreateByName, but the inserted row carries only the given uuid and category
	 * 0, with no name and no change flag set.
	 */
	public static GenericItem findOrCreateByUuid(String uuid, ContentResolver contentResolver) {
		GenericItem genericItem = get(PrixingContract.GenericItems.buildGenericItemUri(uuid), contentResolver);
		if (!isValidId(genericItem.id)) {
			ContentValues values = new ContentValues();
			values.put("uuid", uuid);
			values.put("category_id", genericItem.categoryId);
			Uri newGenericItemUri = contentResolver.insert(PrixingContract.GenericItems.CONTENT_URI, values);
			if (newGenericItemUri != null) {
				genericItem.id = ContentUris.parseId(newGenericItemUri);
				genericItem.uuid = uuid;
			}
		}
		return genericItem;
	}

	/**
	 * Returns false without inserting when the by-name URI already finds a row.
	 */
	public static boolean create(String name, String icon, long categoryId, Context context) {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(PrixingContract.GenericItems.buildGenericItemUriByName(name), Query.PROJECTION, null, null, null);
			if (CursorUtils.moveToFirst(c)) {
				return false;
			}
		} finally {
			CursorUtils.closeQuietly(c);
		}
		ContentValues values = new ContentValues();
		values.put("uuid", generateUuid());
		values.put("name", name);
		values.put("icon", icon);
		// With ORDER sorting ascending by rank, the largest int puts the new row after the others.
		values.put("rank", Integer.MAX_VALUE);
		values.put("category_id", categoryId);
		values.put("editable", 1);
		values.put("synchronized", 0);
		// Both flags are 1 so the first sync sends name and icon.
		values.put("name_changed", 1);
		values.put("icon_changed", 1);
		context.getContentResolver().insert(PrixingContract.GenericItems.CONTENT_URI, values);
		// After the insert, listeners are notified and a lists synchronization is requested so the
		// pending row can be sent.
		Synchronizer.sendDataChangedBroadcast(context, 18);
		ListsSynchronizationManager.get(context).requestListsSynchronization();
		return true;
	}

	public static boolean updateName(String uuid, String name, Context context) {
		Cursor c = null;
		try {
			// The uuid<>? clause lets an item keep its own name; only another row with the same
			// name blocks the rename.
			c = context.getContentResolver().query(PrixingContract.GenericItems.CONTENT_URI, Query.PROJECTION,
					"name=? AND uuid<>?", new String[] { name, uuid }, null);
			if (CursorUtils.moveToFirst(c)) {
				return false;
			}
		} finally {
			CursorUtils.closeQuietly(c);
		}
		NotifyingAsyncQueryHandler queryHandler = List.buildNotifyingAsyncQueryHandler(context);
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("name_changed", 1);
		values.put("synchronized", 0);
		// The update runs asynchronously through the handler, so true is returned before the row
		// changes.
		queryHandler.startUpdate(PrixingContract.GenericItems.buildGenericItemUri(uuid), values);
		return true;
	}

	public static void updateIcon(String uuid, String newIcon, Context context) {
		NotifyingAsyncQueryHandler queryHandler = List.buildNotifyingAsyncQueryHandler(context);
		ContentValues values = new ContentValues();
		values.put("icon", newIcon);
		values.put("icon_changed", 1);
		values.put("synchronized", 0);
		queryHandler.startUpdate(PrixingContract.GenericItems.buildGenericItemUri(uuid), values);
		// Drops any cached image at the uuid-derived URL, which is the URL processServerResponse
		// writes as the icon.
		ImageLoader.get(context).clearUrlFromCache(buildIconPathFromUuid(uuid));
	}

	public static void updateCategory(String citemsUuid, long newCategoryId, Context context) {
		NotifyingAsyncQueryHandler queryHandler = List.buildNotifyingAsyncQueryHandler(context);
		ContentValues values = new ContentValues();
		values.put("category_id", newCategoryId);
		values.put("category_changed", 1);
		values.put("synchronized", 0);
		queryHandler.startUpdate(PrixingContract.GenericItems.buildGenericItemUri(citemsUuid), values);
	}

	public static String buildIconPathFromUuid(String uuid) {
		return "http://www.catalog.example/images/generics/" + uuid + ".jpg";
	}

	/**
	 * Anonymous users lose the row and its list items outright. Signed-in users get a soft delete:
	 * deleted and deleted_changed are set to 1 on both, so the next sync sends deleted and the
	 * server's reply then removes the row.
	 */
	public static void delete(long genericItemId, Context context) {
		NotifyingAsyncQueryHandler queryHandler = List.buildNotifyingAsyncQueryHandler(context);
		if (UserManager.get(context).isAnonymous()) {
			queryHandler.startDelete(PrixingContract.GenericItems.buildGenericItemUri(genericItemId));
			queryHandler.startDelete(PrixingContract.ListItems.CONTENT_URI, "type=? AND item_id=?", new String[] {
					GenericItem.TYPE_NAME, String.valueOf(genericItemId) });
		} else {
			ContentValues values = new ContentValues();
			values.put("deleted", 1);
			values.put("deleted_changed", 1);
			values.put("synchronized", 0);
			queryHandler.startUpdate(PrixingContract.GenericItems.buildGenericItemUri(genericItemId), values);
			values.clear();
			values.put("deleted", 1);
			values.put("deleted_changed", 1);
			values.put("synchronized", 0);
			queryHandler.startUpdate(PrixingContract.ListItems.CONTENT_URI, values, "type=? AND item_id=?",
					new String[] { GenericItem.TYPE_NAME, String.valueOf(genericItemId) });
		}
	}

	/**
	 * Removes every row under the generic items URI in one synchronous call; list items referring
	 * to them are not touched.
	 */
	public static void destroyAll(Context context) {
		context.getContentResolver().delete(PrixingContract.GenericItems.CONTENT_URI, null, null);
	}

	/**
	 * Reads only the first row of the query into a new item. When there is no row, the item keeps
	 * its defaults: id 0, category 0, null strings and both flags false.
	 */
	private static GenericItem get(Uri uri, ContentResolver contentResolver) {
		GenericItem genericItem = new GenericItem();
		Cursor c = contentResolver.query(uri, Query.PROJECTION, null, null, null);
		if (CursorUtils.moveToFirst(c)) {
			genericItem.id = c.getLong(Query.ID);
			genericItem.uuid = c.getString(Query.UUID);
			genericItem.name = c.getString(Query.NAME);
			genericItem.icon = c.getString(Query.ICON);
			genericItem.categoryId = c.getLong(Query.CATEGORY_ID);
			genericItem.isSynchronized = c.getInt(Query.SYNCHRONIZED) == 1;
			genericItem.isEditable = c.getInt(Query.EDITABLE) == 1;
		}
		CursorUtils.closeQuietly(c);
		return genericItem;
	}
}
