/*
 * Reads, edits and synchronizes shopping-list item rows held by the content provider. Local edits
 * write the new value, set that field's *_changed flag to 1 and set synchronized to 0.
 * prepareSyncJsonFromRow then turns such a row into a compact JSON payload and writes 2 into each
 * flag it sent. processServerResponse merges the server's copy back, keeping any field for which
 * hasChanged still reports a local edit. Cursor readers and the sync code rely on the column
 * positions declared in Query, so each projection array and its index constants must change
 * together.
 */
package fr.drasaria.android.prixing.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import fr.drasaria.android.prixing.app.ContentManager;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.util.Helper;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances only carry values read from a cursor; the static helpers do the database work.
 */
public class ListItem extends SyncableModel  {
    public String uuid;
    public String resourceType;
    public long resourceId;
    public int quantity;
    public boolean crossed;

    /**
     * Reads fixed column positions rather than Query constants, so it only works on a cursor whose
     * projection has uuid at 15, type at 2, item_id at 1, quantity at 10 and crossed at 14;
     * reordering that query would silently mix the fields up.
     */
    public static ListItem fromListsActivityCursor(Cursor cursor) {
        ListItem listItem = new ListItem();
        listItem.uuid = cursor.getString(15);
        listItem.resourceType = cursor.getString(2);
        listItem.resourceId = cursor.getLong(1);
        listItem.quantity = cursor.getInt(10);
        // Any stored value other than 1 reads as not crossed.
        listItem.crossed = cursor.getInt(14) == 1;
        return listItem;
    }

    // from Query.PROJECTION_SIMPLE
    public static ListItem fromSimpleCursor(Cursor cursor) {
        // list_uuid, quantity_text, comments and created_at are in PROJECTION_SIMPLE but are not
        // copied into the object.
        ListItem listItem = new ListItem();
        listItem.uuid = cursor.getString(Query.SIMPLE_UUID);
        listItem.resourceType = cursor.getString(Query.SIMPLE_RESOURCE_TYPE);
        listItem.resourceId = cursor.getLong(Query.SIMPLE_RESOURCE_ID);
        listItem.quantity = cursor.getInt(Query.SIMPLE_QUANTITY);
        listItem.crossed = cursor.getInt(Query.SIMPLE_CROSSED) == 1;
        return listItem;
    }

    /**
     * Queries the single row for the given id and returns a blank ListItem (null uuid, zero
     * quantity, not crossed) when there is none, so callers never get null; the cursor is closed
     * on both paths.
     */
    public static ListItem find(long catalogRowId, Context context) {
        ListItem item = new ListItem();
        Cursor cursor = context.getContentResolver().query(PrixingContract.ListItems.buildListItemUri(catalogRowId), Query.PROJECTION_SIMPLE, null, null, null);
        if(CursorUtils.moveToFirst(cursor)) {
            item = fromSimpleCursor(cursor);
        }
        CursorUtils.closeQuietly(cursor);
        return item;
    }

    /**
     * Expects a cursor over Query.PROJECTION. Returns null when the row must not be sent: a
     * Product whose id is at or above 100000000000, or a GenericItem whose generic item has no
     * uuid. Otherwise it returns the JSON, and writes 2 into every *_changed flag whose field it
     * included. With forceAll every field except deletion is sent.
     */
    public static JSONObject prepareSyncJsonFromRow(Cursor cursor, boolean forceAll, Context context) {
        ContentValues cv = new ContentValues();
        JSONObject json = new JSONObject();
        try {
            String uuid = cursor.getString(Query.UUID);
            // Rows without a uuid get no uuid key, yet that same value still keys the flag update
            // at the end.
            if(!TextUtils.isEmpty(uuid)) {
                json.put("uuid", cursor.getString(Query.UUID));
            }
            json.put("list_uuid", cursor.getString(Query.LIST_UUID));
            String resourceType = cursor.getString(Query.RESOURCE_TYPE);
            long resourceId = cursor.getLong(Query.RESOURCE_ID);

            // Each resource type goes under its own key; any type other than these four sends no
            // resource id at all.
            if(TextUtils.equals(resourceType, "Product")) {
                if(resourceId >= 100000000000L) {
                    return null;
                }
                json.put("product_id", resourceId);
            }
            else if(TextUtils.equals(resourceType, "Promotion")) {
                json.put("promotion_id", resourceId);
            }
            else if(TextUtils.equals(resourceType, Offer.TYPE_NAME)) {
                json.put("offer_id", resourceId);
            }
            else if(TextUtils.equals(resourceType, "GenericItem")) {
                // Generic items reach the server by their uuid rather than the local row id, which
                // is why one without a uuid cannot be sent.
                GenericItem genericItem = GenericItem.find(resourceId, context.getContentResolver());
                if(TextUtils.isEmpty(genericItem.uuid)) {
                    return null;
                }
                json.put("generic_uuid", genericItem.uuid);
                // Price is synced only for generic items; pr and cu are the payload keys for price
                // and currency.
                if(hasChanged(cursor, Query.PRICE_CHANGED) || forceAll) {
                    json.put("pr", cursor.getInt(Query.PRICE));
                    json.put("cu", cursor.getString(Query.CURRENCY));
                    cv.put("price_changed", 2);
                }
            }

            if(hasChanged(cursor, Query.CROSSED_CHANGED) || forceAll) {
                json.put("crs", cursor.getLong(Query.CROSSED));
                cv.put("crossed_changed", 2);
            }
            if(hasChanged(cursor, Query.QUANTITY_CHANGED) || forceAll) {
                json.put("qtt", cursor.getLong(Query.QUANTITY));
                json.put("qtxt", cursor.getString(Query.QUANTITY_TEXT));
                cv.put("quantity_changed", 2);
            }
            if(hasChanged(cursor, Query.COMMENTS_CHANGED) || forceAll) {
                json.put("cm", cursor.getString(Query.COMMENTS));
                cv.put("comments_changed", 2);
            }
            // Deletion ignores forceAll: del is sent only as a recorded change with deleted equal
            // to 1, so a live row never sends it.
            if(hasChanged(cursor, Query.DELETED_CHANGED) && cursor.getLong(Query.DELETED) == 1L) {
                json.put("del", 1);
                cv.put("deleted_changed", 2);
            }
            // The flag update runs only when at least one field was included, and it happens here
            // while the payload is built, not after the server answers.
            if(cv.size() > 0) {
                context.getContentResolver().update(PrixingContract.ListItems.buildListItemUri(uuid), cv, null, null);
            }
        } catch (JSONException e) {
            // The partly built object is still returned after the exception is reported.
            PrixingApplication.getInstance().reportExceptionToCapptain(e);
        }
        return json;
    }

    /**
     * Merges one item sent by the server. del=1 removes the local row outright. Otherwise an
     * existing row takes each server field only where no local edit is pending, resetting that
     * flag to 0. Example: local quantity edit pending, server sends crs=1 and qtt=5, so crossed
     * becomes 1, the local quantity stays and synchronized is 0 so the row is sent again. A
     * missing uuid, crs or qtt throws JSONException, which is reported after the cursor is closed.
     */
    public static void processServerResponse(JSONObject json, Context context) {
        Cursor cursor = null;
        try {
            String uuid = json.getString("uuid");
            boolean isDeleted = json.has("del") && json.getLong("del") == 1L;
            if(isDeleted) {
                context.getContentResolver().delete(PrixingContract.ListItems.buildListItemUri(uuid), null, null);
            }
            else {
                // Starts true and is cleared by every field, or pending deletion, kept from a
                // local edit.
                boolean changeFullyOverridden = true;
                ContentValues cv = new ContentValues();
                cursor = context.getContentResolver().query(PrixingContract.ListItems.buildListItemUri(uuid), Query.PROJECTION, null, null, null);
                if(CursorUtils.moveToFirst(cursor)) {
                    if(!hasChanged(cursor, Query.PRICE_CHANGED)) {
                        // Price is overwritten only when the server sent one, but the flag is
                        // cleared either way.
                        if(json.has("pr")) {
                            cv.put("price", json.getInt("pr"));
                            cv.put("currency", json.getString("cu"));
                        }
                        cv.put("price_changed", 0);
                    }
                    else {
                        changeFullyOverridden = false;
                    }

                    if(!hasChanged(cursor, Query.CROSSED_CHANGED)) {
                        cv.put("crossed", json.getInt("crs"));
                        cv.put("crossed_changed", 0);
                    }
                    else {
                        changeFullyOverridden = false;
                    }
                    if(!hasChanged(cursor, Query.QUANTITY_CHANGED)) {
                        cv.put("quantity", json.getInt("qtt"));
                        // An absent qtxt or cm clears the local value for unedited fields, so the
                        // server copy wins entirely there.
                        if(json.has("qtxt")) {
                            cv.put("quantity_text", json.getString("qtxt"));
                        }
                        else {
                            cv.putNull("quantity_text");
                        }
                        cv.put("quantity_changed", 0);
                    }
                    else {
                        changeFullyOverridden = false;
                    }
                    if(!hasChanged(cursor, Query.COMMENTS_CHANGED)) {
                        if(json.has("cm")) {
                            cv.put("comments", json.getString("cm"));
                        }
                        else {
                            cv.putNull("comments");
                        }
                        cv.put("comments_changed", 0);
                    }
                    else {
                        changeFullyOverridden = false;
                    }
                    if(hasChanged(cursor, Query.DELETED_CHANGED)) {
                        changeFullyOverridden = false;
                    }
                    cv.put("updated_at", new Date().getTime());
                    // The row counts as synchronized only when no local change survived the merge.
                    cv.put("synchronized", changeFullyOverridden ? 1 : 0);
                    context.getContentResolver().update(PrixingContract.ListItems.buildListItemUri(uuid), cv, null, null);
                }
                else { // this item doesn't exist locally, we create it
                    // For a new row, rtp gives the type and rid the resource: Product, Promotion
                    // and Offer use rid as a numeric id, while GenericItem uses it as a uuid that
                    // is looked up or created locally. Any other type is inserted without an
                    // item_id.
                    cv.put("uuid", uuid);
                    cv.put("list_uuid", json.getString("list_uuid"));
                    cv.put("crossed", json.getInt("crs"));
                    cv.put("quantity", json.getInt("qtt"));
                    if(json.has("qtxt")) {
                        cv.put("quantity_text", json.getString("qtxt"));
                    }
                    if(json.has("cm")) {
                        cv.put("comments", json.getString("cm"));
                    }
                    String type = json.getString("rtp");
                    cv.put("type", type);
                    if (TextUtils.equals(type, "Product") || TextUtils.equals(type, "Promotion") || TextUtils.equals(type, Offer.TYPE_NAME)) {
                        cv.put("item_id", json.getLong("rid"));
                    }
                    else if(TextUtils.equals(type, "GenericItem")) {
                        // A generic item without rid, or whose lookup yields an invalid id, is
                        // skipped without any insert, and the cursor is closed before each early
                        // return.
                        if(!json.has("rid")) {
                            CursorUtils.closeQuietly(cursor);
                            return;
                        }
                        GenericItem genericItem = GenericItem.findOrCreateByUuid(json.getString("rid"), context.getContentResolver());
                        if(!GenericItem.isValidId(genericItem.id)) {
                            CursorUtils.closeQuietly(cursor);
                            return;
                        }
                        cv.put("item_id", genericItem.id);
                        if(json.has("pr")) {
                            cv.put("price", json.getInt("pr"));
                            cv.put("currency", json.getString("cu"));
                        }
                    }
                    // Inserted rows hold the server's values, so nothing is pending for them.
                    cv.put("synchronized", 1);
                    context.getContentResolver().insert(PrixingContract.ListItems.CONTENT_URI, cv);
                }
                CursorUtils.closeQuietly(cursor);
            }
        } catch (JSONException e) {
            CursorUtils.closeQuietly(cursor);
            PrixingApplication.getInstance().reportExceptionToCapptain(e);
        }
    }

    /**
     * A non-empty quantity text replaces the numeric quantity with 1; for example (3, "500 g")
     * stores quantity 1 with text "500 g". A quantity of 0 also uncrosses the item, flagging both
     * changes for sync. The write is queued through List's notifying handler.
     */
    public static void updateQuantity(String uuid, int quantity, String quantityText, Context context) {
        ContentValues cv = new ContentValues();
        if(!TextUtils.isEmpty(quantityText)) {
            quantity = 1;
        }
        cv.put("quantity", quantity);
        cv.put("quantity_text", quantityText);
        cv.put("quantity_changed", 1);
        cv.put("synchronized", 0);
        if(quantity == 0) {
            cv.put("crossed", 0);
            cv.put("crossed_changed", 1);
        }
        List.buildNotifyingAsyncQueryHandler(context).startUpdate(PrixingContract.ListItems.buildListItemUri(uuid), cv);
    }

    /**
     * Stores the value, sets price_changed to 1 and synchronized to 0 so prepareSyncJsonFromRow
     * sends it, and stamps updated_at with the current time in milliseconds.
     */
    public static void updatePrice(String listItemUuid, int price, String currency, Context context) {
        ContentValues cv = new ContentValues();
        cv.put("price", price);
        cv.put("currency", currency);
        cv.put("price_changed", 1);
        cv.put("synchronized", 0);
        cv.put("updated_at", new Date().getTime());
        List.buildNotifyingAsyncQueryHandler(context).startUpdate(PrixingContract.ListItems.buildListItemUri(listItemUuid), cv);
    }

    /**
     * Same flagging as updatePrice, for the comments field.
     */
    public static void updateComments(String uuid, String comments, Context context) {
        ContentValues cv = new ContentValues();
        cv.put("comments", comments);
        cv.put("comments_changed", 1);
        cv.put("synchronized", 0);
        cv.put("updated_at", new Date().getTime());
        List.buildNotifyingAsyncQueryHandler(context).startUpdate(PrixingContract.ListItems.buildListItemUri(uuid), cv);
    }

    /**
     * Stored as 1 or 0, matching the == 1 test used when reading crossed back.
     */
    public static void updateCrossed(String uuid, boolean crossed, Context context) {
        ContentValues cv = new ContentValues();
        cv.put("crossed", crossed ? 1 : 0);
        cv.put("crossed_changed", 1);
        cv.put("synchronized", 0);
        cv.put("updated_at", new Date().getTime());
        List.buildNotifyingAsyncQueryHandler(context).startUpdate(PrixingContract.ListItems.buildListItemUri(uuid), cv);
    }

    /**
     * Same as updateCrossed, but the URI selects every item of the list, so all its rows are
     * changed and flagged at once.
     */
    public static void updateAllCrossed(String listUuid, boolean crossed, Context context) {
        ContentValues cv = new ContentValues();
        cv.put("crossed", crossed ? 1 : 0);
        cv.put("crossed_changed", 1);
        cv.put("synchronized", 0);
        cv.put("updated_at", new Date().getTime());
        List.buildNotifyingAsyncQueryHandler(context).startUpdate(PrixingContract.ListItems.buildListItemUriByListUuid(listUuid), cv);
    }

    /**
     * An anonymous user's item is removed at once. For a signed-in user the row is only marked
     * deleted and flagged, so the deletion is sent by prepareSyncJsonFromRow;
     * processServerResponse removes the row when a reply carries del=1.
     */
    public static void delete(String listItemUuid, Context context) {
        UserManager userManager = UserManager.get(context);
        if(userManager.isAnonymous()) {
            List.buildNotifyingAsyncQueryHandler(context).startDelete(PrixingContract.ListItems.buildListItemUri(listItemUuid));
        }
        else {
            ContentValues cv = new ContentValues();
            cv.put("deleted", 1);
            cv.put("deleted_changed", 1);
            cv.put("synchronized", 0);
            cv.put("updated_at", new Date().getTime());
            List.buildNotifyingAsyncQueryHandler(context).startUpdate(PrixingContract.ListItems.buildListItemUri(listItemUuid), cv);
        }
    }

    /**
     * Physically removes rows of this type and id that are already soft-deleted and synchronized;
     * rows still waiting to send their deletion are left alone.
     */
    public static void deleteFromArchive(String itemType, long itemId, Context context) {
        List.buildNotifyingAsyncQueryHandler(context)
                .startDelete(
                        PrixingContract.ListItems.CONTENT_URI,
                        "type=? AND item_id=? AND deleted=1 AND synchronized=1",
                        new String[] {
                            itemType,
                            String.valueOf(itemId)
                        }
                );
    }

    /**
     * Swaps the item for the product with the given EAN, returning early on an empty or invalid
     * code or an unknown item uuid. The list, quantity, quantity text and creation time are read,
     * and the cursor is closed, before the old row is deleted. They are then passed on to the new
     * item. A product row is created when no product has that EAN.
     */
    public static void replaceItemByEan(final String listItemUuid, final String newEan, Context context) {
        if(TextUtils.isEmpty(newEan) || !Helper.checkEanValidity(newEan)) {
            return;
        }

        final Cursor cursor = context.getContentResolver().query(PrixingContract.ListItems.buildListItemUri(listItemUuid), Query.PROJECTION_SIMPLE, null, null, null);
        if(!CursorUtils.moveToFirst(cursor)) {
            CursorUtils.closeQuietly(cursor);
            return;
        }

        final String listUuid = cursor.getString(Query.SIMPLE_LIST_UUID);
        int quantity = cursor.getInt(Query.SIMPLE_QUANTITY);
        String quantityText = cursor.getString(Query.SIMPLE_QUANTITY_TEXT);
        final long createdAt = cursor.getLong(Query.SIMPLE_CREATED_AT);
        CursorUtils.closeQuietly(cursor);

        // delete old item
        delete(listItemUuid, context);

        // check if new product exists or create it
        Product targetProduct = Product.findByEan(newEan, context);
        if(!Product.isValidId(targetProduct.id)) {
            targetProduct = Product.create(newEan, context);
        }

        // add new item to list
        ContentManager.get(context).addItemToList(targetProduct.id, "Product", listUuid, quantity, quantityText, 0, null, 0, false, true, createdAt);
    }

    /**
     * Builds a map for the checked-in list, keyed "item_id-type", holding each item's quantity.
     * For example, item 42 of type Product with quantity 2 gives "42-Product" mapped to "2", or to
     * its quantity text when that is set. A null context or no checked-in list gives an empty map;
     * deleted items are skipped.
     */
    public static HashMap<String, String> buildItemsCountForCurrentList(Context context) {
        if(context == null) {
            return new HashMap<>();
        }

        HashMap<String, String> map = new HashMap<>();
        DeviceManager deviceManager = DeviceManager.get(context);
        String listUuid = deviceManager.getCheckedInListUuid();
        if(TextUtils.isEmpty(listUuid)) {
            return map;
        }

        Cursor cursor =
                context.getContentResolver().query(
                        PrixingContract.ListItems.CONTENT_URI,
                        new String[] {
                                "item_id",
                                "type",
                                "quantity",
                                "quantity_text"
                        },
                        "list_uuid=? AND deleted=0",
                        new String[] {
                            listUuid
                        },
                        null
                );

        if(CursorUtils.moveToFirst(cursor)) {
            do {
                // Positions follow the projection above: 0 item_id, 1 type, 2 quantity, 3
                // quantity_text.
                Long id = cursor.getLong(0);
                String type = cursor.getString(1);
                String quantity = cursor.getString(3);
                if(TextUtils.isEmpty(quantity)) {
                    quantity = String.valueOf(cursor.getInt(2));
                }
                map.put(id + "-" + type, quantity);
            } while(cursor.moveToNext());
        }

        CursorUtils.closeQuietly(cursor);
        return map;
    }

    /**
     * Column lists, index constants and selection strings for list item queries. The plain index
     * constants follow PROJECTION and the SIMPLE_ ones follow PROJECTION_SIMPLE.
     */
    public interface Query {
        String[] PROJECTION =  new String[] {
                "ListItems.uuid",
                "ListItems.deleted",
                "type",
                "item_id",
                "quantity",
                "quantity_text",
                "crossed",
                "list_uuid",
                "comments",
                "ListItems.price",
                "ListItems.currency",
                "ListItems.deleted_changed",
                "quantity_changed",
                "crossed_changed",
                "comments_changed",
                "price_changed",
                "ListItems._id"
        };
        String[] PROJECTION_SIMPLE =  new String[] {
                "uuid",
                "type",
                "item_id",
                "quantity",
                "list_uuid",
                "quantity_text",
                "comments",
                "created_at",
                "crossed"
        };

        int UUID = 0;
        int DELETED = 1;
        int RESOURCE_TYPE = 2;
        int RESOURCE_ID = 3;
        int QUANTITY = 4;
        int QUANTITY_TEXT = 5;
        int CROSSED = 6;
        int LIST_UUID = 7;
        int COMMENTS = 8;
        int PRICE = 9;
        int CURRENCY = 10;
        int DELETED_CHANGED = 11;
        int QUANTITY_CHANGED = 12;
        int CROSSED_CHANGED = 13;
        int COMMENTS_CHANGED = 14;
        int PRICE_CHANGED = 15;
        int ID = 16;

        int SIMPLE_UUID = 0;
        int SIMPLE_RESOURCE_TYPE = 1;
        int SIMPLE_RESOURCE_ID = 2;
        int SIMPLE_QUANTITY = 3;
        int SIMPLE_LIST_UUID = 4;
        int SIMPLE_QUANTITY_TEXT = 5;
        int SIMPLE_COMMENT = 6;
        int SIMPLE_CREATED_AT = 7;
        int SIMPLE_CROSSED = 8;

        /**
         * These go with PROJECTION_COUNT_BY_CATEGORY: counts grouped per category row, indexed by
         * ITEMS_COUNT, CATEGORY_ANCESTRY and CATEGORY_ID, while COUNT indexes PROJECTION_COUNT.
         */
        String GROUP_COUNT_BY_CATEGORY =  "Categories._id";
        String ORDER_COUNT_BY_CATEGORY =  "absolute_rank";

        /**
         * Selects rows for a full sync: everything outside the __history and __favorites lists
         * that is live, plus soft-deleted rows whose deletion has not been synchronized yet.
         */
        String SELECTION_FULL_SYNC = "ListItems.list_uuid!='__history' " +
                "AND ListItems.list_uuid!='__favorites' " +
                "AND (" +
                    "ListItems.deleted=0 OR " +
                    "(ListItems.deleted=1 AND ListItems.synchronized=0)" +
                ")";
        String SELECTION_LIST = "ListItems.list_uuid=? AND ListItems.deleted=0";
        /**
         * Takes two arguments in order: the list uuid, then the type.
         */
        String SELECTION_LIST_TYPE = SELECTION_LIST + " AND type=?";
        String SELECTION_NOT_DELETED = "ListItems.deleted=0";
        String SELECTION_NOT_SYNCHRONIZED = "ListItems.synchronized=0";
        String SELECTION_WITHOUT_HISTORY_LIST = "ListItems.list_uuid<>'__history'";

        String SELECTION_TYPE_PRODUCT_OR_GENERIC = "(type='Product' OR type='GenericItem')";

        int COUNT = 0;

        int ITEMS_COUNT = 0;
        int CATEGORY_ANCESTRY = 1;
        int CATEGORY_ID = 2;

        String[] PROJECTION_COUNT = new String[] { "COUNT(*)" };
        String[] PROJECTION_COUNT_BY_CATEGORY = new String[] {
                "COUNT(*)",
                "ancestry",
                "Categories._id"
        };
    }
}
