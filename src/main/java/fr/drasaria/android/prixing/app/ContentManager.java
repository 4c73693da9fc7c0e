/*
 * Keeps the app's shopping lists in the content provider and builds or applies the JSON exchanged
 * with the server when lists and prices are synchronized. Adding an item starts an asynchronous
 * query for a row with the same list uuid, type and item id. The listener then updates that row or
 * inserts a new one, and each finished insert or update broadcasts a data change and requests a
 * list synchronization. Other methods gather rows still marked unsynchronized into JSON, apply
 * server responses, and rebuild the history and favorites lists in batches. Shared state is the
 * lazily created singleton and a product-to-offer map rebuilt on demand.
 */
package fr.drasaria.android.prixing.app;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.database.NotifyingAsyncQueryHandler;
import fr.drasaria.android.prixing.location.LocatorManager;
import fr.drasaria.android.prixing.model.GenericItem;
import fr.drasaria.android.prixing.model.List;
import fr.drasaria.android.prixing.model.ListItem;
import fr.drasaria.android.prixing.model.Offer;
import fr.drasaria.android.prixing.model.Price;
import fr.drasaria.android.prixing.model.Product;
import fr.drasaria.android.prixing.model.SyncableModel;
import fr.drasaria.android.prixing.provider.ContentHelper;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.service.Synchronizer;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content Manager is responsible of adding data to the content provider.
 * The data inserted is sometimes also used by the content manager itself or passed to the Synchronizer.
 */
public class ContentManager {

    public static final String LOG_TAG = ContentManager.class.getSimpleName();
    public static final boolean INFO_LOGS_ENABLED = false;
    
    // origins
    public static final int SCANNER = 0;
    /**
     * SEARCH matches the flag of 1 that syncProductScans writes for scans whose server origin is
     * "search"; the convenience adders all pass SCANNER.
     */
    public static final int SEARCH = 1;
    
    /**
     * Created once by get and reused afterwards.
     */
    private static ContentManager sInstance;
    private final Context mContext;
    private final ContentResolver mContentResolver;
    private final NotifyingAsyncQueryHandler mQueryHandler;
    private final LocatorManager mLocatorManager;
    private final ListsSynchronizationManager mSynchronizationManager;
    private final DeviceManager mDeviceManager;
    /**
     * Maps a product id to the id of a currently active offer, filled only by
     * buildProductIdLookupTableForOffers.
     */
    private final HashMap<Long, Long> mProductIdOfferMap;
    
    // query tokens
    private static final int CREATE_OR_UPDATE_LIST_ITEM = 0;
    /**
     * Tokens tell onQueryComplete which request a cursor answers; the create-or-update request
     * carries a Bundle cookie, the removal request a null one.
     */
    private static final int REMOVE_PROMOTION_FROM_CURRENT_LIST = 1;
    
    /**
     * Bundle keys for the add request; several of them double as the column names they are later
     * copied into.
     */
    private static final String LIST_UUID = "list_uuid";
    private static final String ITEM_ID = "item_id";
    private static final String TYPE = "type";
    private static final String REPLACE = "replace";
    private static final String QUANTITY = "quantity";
    private static final String QUANTITY_TEXT = "quantity_text";
    /**
     * The key is the "synchronized" column name, but the Bundle stores whether the row should be
     * sent, which is the inverse of that column's value.
     */
    private static final String TO_SYNCHRONIZE = "synchronized";
    private static final String PRICE = "price";
    private static final String CURRENCY = "currency";
    private static final String CREATED_AT = "created_at";
    private static final String ORIGIN = "origin";
    
    /**
     * Inserts and updates both end with a broadcast and a sync request so the server receives the
     * changed row; deletes are started elsewhere and need nothing here.
     */
    private NotifyingAsyncQueryHandler.AsyncQueryListener mAsyncQueryListener = new NotifyingAsyncQueryHandler.AsyncQueryListener() {
        
        @Override
        public void onUpdateComplete(int token, Object cookie, int result) {
            Synchronizer.sendDataChangedBroadcast(mContext, 18);
            mSynchronizationManager.requestListsSynchronization();
        }
        
        @Override
        public void onQueryComplete(int token, Object cookie, Cursor cursor) {
            Bundle bundle = (Bundle) cookie;
            ContentValues values = new ContentValues();
            
            switch (token) {
            // One unit of the promotion is removed: a quantity of 1 deletes the row, a quantity of
            // 3 becomes 2. With no matching row nothing happens.
            case REMOVE_PROMOTION_FROM_CURRENT_LIST:
                if (CursorUtils.moveToFirst(cursor)) { 
                    String uuid = cursor.getString(0);
                    int quantity = cursor.getInt(4);
                    if (quantity == 1)
                        ListItem.delete(uuid, mContext);
                    else
                        ListItem.updateQuantity(uuid, quantity - 1 , null, mContext);
                }
                // The cursor is closed whether or not a row matched.
                CursorUtils.closeQuietly(cursor);
                break;
            case CREATE_OR_UPDATE_LIST_ITEM: { 
                boolean toSynchronize = bundle.getBoolean(TO_SYNCHRONIZE);
                // A row that should be synchronized gets synchronized=0, which is what the
                // incremental selection in buildListSynchronizationData picks up, and
                // quantity_changed=1 flags what changed.
                values.put(TO_SYNCHRONIZE, toSynchronize ? 0 : 1);
                values.put("quantity_changed", toSynchronize ? 1 : 0);
                // Price and currency apply only to generic items; other types keep their stored
                // values.
                if (TextUtils.equals(bundle.getString(TYPE), "GenericItem")) {
                    values.put("price", bundle.getInt(PRICE));
                    values.put("currency", bundle.getString(CURRENCY));
                    values.put("price_changed", toSynchronize ? 1 : 0);
                }
                
                // A matching row is updated in place; otherwise a new row is inserted, so each
                // list holds at most one row per type and item id through this path.
                if (CursorUtils.moveToFirst(cursor)) {
                    // Column 16 is the row id used to build the update URI, and column 4 is the
                    // current quantity.
                    long id = cursor.getLong(16);
                    long quantity = cursor.getLong(4);
                    
                    // item was previously deleted
                    if (cursor.getInt(1) == 1) {
                        values.put("deleted", 0);
                        quantity = 0;
                    }
                    
                    // A quantity text takes precedence over the number: the number is reset to 1
                    // and the text stored.
                    if (!TextUtils.isEmpty(bundle.getString(QUANTITY_TEXT))) { //quantity text. we reset the quantity number.
                        values.put("quantity", 1L);
                        values.put("quantity_text", bundle.getString(QUANTITY_TEXT));
                    } else {
                        int newQuantity = bundle.getInt(QUANTITY);
                        // With a stored quantity of 3, a plain add gives 4; replace with quantity
                        // 5 gives 5; replace with quantity 0 still gives 4 because a non-positive
                        // number falls back to incrementing.
                        values.put("quantity", (newQuantity > 0 && bundle.getBoolean(REPLACE)) ? newQuantity : 1 + quantity);
                        values.putNull("quantity_text");
                    }
                    // A replacing add sets its timestamps with addTimestamps, the helper the
                    // insert branch also uses, while a plain add calls updateTimestamp instead.
                    if (bundle.getBoolean(REPLACE))
                        ContentHelper.addTimestamps(values);
                    else
                        ContentHelper.updateTimestamp(values);
                    
                    mQueryHandler.startUpdate(PrixingContract.ListItems.buildListItemUri(id), values);
                } else {
                    // The new row takes the current city as its location, a freshly generated uuid
                    // and the requested quantity as given, not incremented.
                    values.put("location", mLocatorManager.getCity());
                    values.put("origin", bundle.getInt(ORIGIN));
                    values.put(LIST_UUID, bundle.getString(LIST_UUID));
                    values.put(ITEM_ID, bundle.getLong(ITEM_ID));
                    values.put(TYPE, bundle.getString(TYPE));
                    values.put("uuid", SyncableModel.generateUuid());
                    values.put("quantity", bundle.getInt(QUANTITY));
                    if (!TextUtils.isEmpty(bundle.getString(QUANTITY_TEXT)))
                        values.put("quantity_text", bundle.getString(QUANTITY_TEXT));
                    // A positive creation time is used for both created_at and updated_at; the
                    // convenience adders pass 0, which falls back to the timestamp helper.
                    long createdAt = bundle.getLong(CREATED_AT);
                    if (createdAt > 0L) {
                        values.put("created_at", createdAt);
                        values.put("updated_at", createdAt);
                    } else {
                        ContentHelper.addTimestamps(values);
                    }
                    mQueryHandler.startInsert(PrixingContract.ListItems.CONTENT_URI, values);
                }
                // The update or insert was only started and runs asynchronously, so the cursor can
                // be closed now.
                CursorUtils.closeQuietly(cursor);
            } 
                break;
            }
        }
        
        @Override
        public void onInsertComplete(int token, Object cookie, Uri uri) {
            Synchronizer.sendDataChangedBroadcast(mContext, 18);
            mSynchronizationManager.requestListsSynchronization();
        }
        
        @Override
        public void onDeleteComplete(int token, Object cookie, int result) {
        }
    };

    /**
     * The application context is kept so the long-lived singleton does not hold on to an activity.
     */
    private ContentManager(Context context) {
        mContext = context.getApplicationContext();
        mContentResolver = mContext.getContentResolver();

        // All collaborators are assigned before initContent runs, since it calls the
        // synchronization manager.
        mQueryHandler = new NotifyingAsyncQueryHandler(mContentResolver, mAsyncQueryListener);
        mLocatorManager = LocatorManager.get(mContext);
        mSynchronizationManager = ListsSynchronizationManager.get(mContext);
        mDeviceManager = DeviceManager.get(mContext);
        mProductIdOfferMap = new HashMap<Long, Long>();
        initContent();
    }
    
    /**
     * Synchronized so concurrent first calls build a single instance; the context passed on later
     * calls is ignored.
     */
    public static synchronized ContentManager get(Context context)  {
        if (sInstance == null)
            sInstance = new ContentManager(context);
        return sInstance;
    }
    
    /**
     * Creates the reserved __history and __favorites lists when missing; full synchronization
     * excludes both of these uuids.
     */
    public void initContent() {
        if (!List.exists("__history", mContentResolver))
            List.create("__history", mContext.getResources().getString(R.string.list_history_name), "icons://history.png", 0, false, false, mContext);
        if (!List.exists("__favorites", mContentResolver))
            List.create("__favorites", mContext.getResources().getString(R.string.list_favorites_name), "icons://favorite.png", 0, false, false, mContext);
        
        mSynchronizationManager.requestListsSynchronization();
    }
    
    /**
     * Nothing is written here: the lookup runs asynchronously and the listener decides between
     * update and insert. Invalid item ids return before any query or trace.
     */
    public void addItemToList(final long itemId, final String type, final String listUuid, 
            final int quantity, final String quantityText, final int price, final String currency, 
            final int origin, final boolean replace, final boolean shouldSynchronize, final long createdAt) {
        
        if (!ListItem.isValidId(itemId))
            return;
        
        Bundle b = new Bundle();
        b.putString(LIST_UUID, listUuid);
        b.putLong(ITEM_ID, itemId);
        b.putString(TYPE, type);
        b.putInt(QUANTITY, quantity);
        b.putString(QUANTITY_TEXT, quantityText);
        b.putInt(PRICE, price);
        b.putString(CURRENCY, currency);
        b.putInt(ORIGIN, origin);
        b.putBoolean(REPLACE, replace);
        b.putBoolean(TO_SYNCHRONIZE, shouldSynchronize);
        b.putLong(CREATED_AT, createdAt);
        // The selection matches the same list uuid, type and item id that the listener uses to
        // decide whether the row already exists.
        mQueryHandler.startQuery(CREATE_OR_UPDATE_LIST_ITEM, b, PrixingContract.ListItems.CONTENT_URI, 
                ListItem.Query.PROJECTION, "list_uuid=? AND type=? AND item_id=?", 
                new String[] { String.valueOf(listUuid), type, String.valueOf(itemId) }, 
                null);
        // The trace is posted as soon as the query starts, before the list row is actually
        // written.
        PrixingApplication.getInstance().getApiRunner().postTrace(type, itemId, "add");
    }
    
    /**
     * Targets the checked-in list; the listener decrements or deletes the matching promotion row.
     */
    public void removePromotionFromCurrentList(long promotionId) {
        mQueryHandler.startQuery(REMOVE_PROMOTION_FROM_CURRENT_LIST, 
                null, 
                PrixingContract.ListItems.CONTENT_URI, 
                ListItem.Query.PROJECTION, 
                "list_uuid=? AND type=? AND item_id=?", 
                new String[] { mDeviceManager.getCheckedInListUuid(), "Promotion", String.valueOf(promotionId) }, 
                null);
    }
    
    /**
     * Each current-list adder uses quantity 1, no text, SCANNER origin, no replace, marks the row
     * for synchronization and passes createdAt 0 so timestamps come from the helper.
     */
    public void addGenericItemToCurrentList(long itemId, int price, String currency) {
        addItemToList(itemId, "GenericItem", mDeviceManager.getCheckedInListUuid(), 1, null, price, currency, SCANNER, false, true, 0);
    }
    
    public void addOfferToCurrentList(long itemId) {
        addItemToList(itemId, "Offer", mDeviceManager.getCheckedInListUuid(), 1, null, 0, null, SCANNER, false, true, 0);
    }
    
    public void addProductToCurrentList(long itemId) {
        addItemToList(itemId, "Product", mDeviceManager.getCheckedInListUuid(), 1, null, 0, null, SCANNER, false, true, 0);
    }
    
    public void addPromotionToCurrentList(long itemId) {
        addItemToList(itemId, "Promotion", mDeviceManager.getCheckedInListUuid(), 1, null, 0, null, SCANNER, false, true, 0);
    }
    
    /**
     * An unknown EAN first gets a local product created so the list item refers to its id.
     */
    public void addEanToCurrentList(String ean, Context context) {
        Product product = Product.findByEan(ean, context);
        if (!Product.isValidId(product.id)) {
            product = Product.create(ean, context);
        }
        addItemToList(product.id, "Product", mDeviceManager.getCheckedInListUuid(), 1, null, 0, null, SCANNER, false, true, 0);
    }
    
    //
    // Data Synchronization
    // 
    public JSONObject buildListSynchronizationData(boolean isFullSync) {
        // The result holds up to three arrays, each key omitted when it has no rows, so nothing to
        // send yields an empty object.
        JSONObject data = new JSONObject();
        
        // lists
        JSONArray listsJsonArray = new JSONArray();
        // A full sync sends every live list except the reserved ones; an incremental sync sends
        // only rows with synchronized=0, whatever their list or deleted flag.
        String whereClause = isFullSync ? "uuid!='__history' AND uuid!='__favorites' AND deleted=0" : 
            "synchronized=0";
        Cursor listQuery = mContentResolver.query(PrixingContract.Lists.CONTENT_URI, List.Query.PROJECTION, whereClause, null, null);
        if (CursorUtils.moveToFirst(listQuery)) {
            do {
                JSONObject list = List.prepareSyncJsonFromRow(listQuery, isFullSync, mContext);
                listsJsonArray.put(list);
            } while (listQuery.moveToNext());
        }
        CursorUtils.closeQuietly(listQuery);
        try {
            if (listsJsonArray.length() > 0)
                data.put("lists", listsJsonArray);
        } catch (JSONException e) {
            // JSON errors are reported rather than thrown, so the remaining sections are still
            // built.
            PrixingApplication.getInstance().reportExceptionToCapptain(e);
        }
        
        // list items
        JSONArray listItemsJsonArray = new JSONArray();
        // The joined lists URI needs the ListItems prefix on columns. A full sync also sends
        // deleted items not yet synchronized so the server learns about the deletion.
        whereClause = isFullSync ? "ListItems.list_uuid!='__history' AND ListItems.list_uuid!='__favorites' AND (ListItems.deleted=0 " 
                    + "OR (ListItems.deleted=1 AND ListItems.synchronized=0))" : 
                        "ListItems.synchronized=0";
        Cursor listItemQuery = mContentResolver.query(PrixingContract.ListItems.CONTENT_WITH_LISTS_URI, ListItem.Query.PROJECTION, whereClause, null, null);
        if (CursorUtils.moveToFirst(listItemQuery)) {
            do {
                JSONObject listItem = ListItem.prepareSyncJsonFromRow(listItemQuery, isFullSync, mContext);
                // Rows for which prepareSyncJsonFromRow returns null are skipped.
                if (listItem != null)
                    listItemsJsonArray.put(listItem);
            } while (listItemQuery.moveToNext());
        }
        CursorUtils.closeQuietly(listItemQuery);
        try {
            if (listItemsJsonArray.length() > 0)
                data.put("list_items", listItemsJsonArray);
        } catch (JSONException e) {
            PrixingApplication.getInstance().reportExceptionToCapptain(e);
        }

        // generic items
        JSONArray genericItemsJsonArray = new JSONArray();
        // A full sync sends the editable, non-deleted generic items from the local URI.
        whereClause = isFullSync ? "editable=1 AND deleted=0" : 
            "synchronized=0";
        Cursor genericItemQuery = mContentResolver.query(PrixingContract.GenericItems.CONTENT_URI_LOCAL, GenericItem.Query.PROJECTION, whereClause, null, null);
        if (CursorUtils.moveToFirst(genericItemQuery)) {
            do {
                JSONObject genericItem = GenericItem.prepareSyncJsonFromRow(genericItemQuery, isFullSync, mContext);
                genericItemsJsonArray.put(genericItem);
            } while (genericItemQuery.moveToNext());
        }
        CursorUtils.closeQuietly(genericItemQuery);
        try {
            if (genericItemsJsonArray.length() > 0)
                data.put("generic_items", genericItemsJsonArray);
        } catch (JSONException e) {
            PrixingApplication.getInstance().reportExceptionToCapptain(e);
        }
                
        return data;
    }
    
    /**
     * Returns every price row with synchronized=0 as JSON, or an empty array when there is none.
     */
    public JSONArray buildPriceSynchronizationData() {
        JSONArray priceJsonArray = new JSONArray();
        String selection = "synchronized=0";
        Cursor priceQuery = mContentResolver.query(PrixingContract.Prices.CONTENT_URI, Price.Query.PROJECTION, selection, null, null);
        if (CursorUtils.moveToFirst(priceQuery)) {
            do {
                JSONObject price = Price.rowToJson(priceQuery);
                priceJsonArray.put(price);
            } while (priceQuery.moveToNext());
        }
        CursorUtils.closeQuietly(priceQuery);
        return priceJsonArray;
    }

    /**
     * Returns product ids on the checked-in list that lack a price from the checked-in shop synced
     * within the last day.
     */
    public ArrayList<Long> currentListProductIdsWithoutPrice() {
        ArrayList<Long> productIds = new ArrayList<Long>();
        String selection = "ListItems.list_uuid=? AND ListItems.deleted=0 AND type=?";
        Cursor productItemQuery = mContentResolver.query(PrixingContract.ListItems.CONTENT_WITH_LISTS_URI, 
                ListItem.Query.PROJECTION, selection, new String[] { mDeviceManager.getCheckedInListUuid(), "Product" }, null);
        if (CursorUtils.moveToFirst(productItemQuery)) {
            do {
                // Column 3 holds the product id of each Product row.
                long productId = productItemQuery.getLong(3);
                productIds.add(productId);
            } while (productItemQuery.moveToNext());
        }
        CursorUtils.closeQuietly(productItemQuery);
        
        // The price query is skipped for an empty list, where the IN clause would be empty.
        if (productIds.size() > 0) {
            // remove the product ids for which we already have a recent price in the checked-in shop
            Cursor priceQuery = mContentResolver.query(PrixingContract.Prices.CONTENT_URI, Price.Query.PROJECTION, "shop_id" 
                    + "=? AND synced_at > (strftime('%s','now') - 86400) AND product_id" 
                    + " IN (" + TextUtils.join(",", productIds) + ")", new String[]{ String.valueOf(mDeviceManager.getCheckedInShopId()) }, null);
            // 86400 seconds is 24 hours, compared against synced_at in seconds. With products 7
            // and 9 listed and a price for 9 synced two hours ago in this shop, the result is [7].
            if (CursorUtils.moveToFirst(priceQuery)) {
                do {
                    long productId = priceQuery.getLong(1);
                    // Boxing to Long makes this remove(Object) by value instead of remove(int) by
                    // index.
                    productIds.remove(Long.valueOf(productId));
                } while (priceQuery.moveToNext());
            }
            CursorUtils.closeQuietly(priceQuery);
        }
        return productIds;
    }

    /**
     * Sections are applied in the order generic items, lists, list items; the result is true when
     * any section key is present, even if parsing it failed.
     */
    public boolean processListSynchronizationResponse(JSONObject response, boolean isFullSync) {
        boolean contentModified = false;
        
        if (response.has("generic_items")) {
            try {
                JSONArray genericItemJsonArray = response.getJSONArray("generic_items");
                // A JSON error stops the rest of this section only; later sections still run.
                for (int i = 0; i < genericItemJsonArray.length(); i++) {
                    JSONObject genericItemJson = genericItemJsonArray.getJSONObject(i);
                    GenericItem.processServerResponse(genericItemJson, mContext);
                }
            } catch (JSONException e) {
                PrixingApplication.getInstance().reportExceptionToCapptain(e);
            }
            contentModified = true;
        }
        
        if (response.has("lists")) {
            try {
                JSONArray listJsonArray = response.getJSONArray("lists");
                for (int i = 0; i < listJsonArray.length(); i++) {
                    JSONObject listJson = listJsonArray.getJSONObject(i);
                    List.processServerResponse(listJson, isFullSync, mContext);
                }
            } catch (JSONException e) {
                PrixingApplication.getInstance().reportExceptionToCapptain(e);
            }
            contentModified = true;
        }
        
        if (response.has("list_items")) {
            try {
                JSONArray listItemJsonArray = response.getJSONArray("list_items");
                for (int i = 0; i < listItemJsonArray.length(); i++) {
                    JSONObject listItemJson = listItemJsonArray.getJSONObject(i);
                    ListItem.processServerResponse(listItemJson, mContext);
                }
            } catch (JSONException e) {
                PrixingApplication.getInstance().reportExceptionToCapptain(e);
            }
            contentModified = true;
        }
        return contentModified;
        
    }
    
    /**
     * Replaces the whole favorites list in one batch: a delete of all its rows followed by one
     * insert per product id in the response.
     */
    public void syncProductFavorites(JSONArray response) { 
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newDelete(PrixingContract.ListItems.buildListItemUriByListUuid("__favorites"))
                .build());
        ContentValues values = new ContentValues();
        for (int i = 0; i < response.length(); i++) {
           try {
               long productId = response.getLong(i);
               // The same ContentValues is reused, with every key overwritten each pass. Rows are
               // marked synchronized=1 so an incremental sync does not send them back; a malformed
               // entry is reported and skipped.
               values.put("synchronized", 1);
               values.put("quantity", 1L);
               values.put("list_uuid", "__favorites");
               values.put("item_id", productId);
               values.put("type", "Product");
               values.put("uuid", SyncableModel.generateUuid());
               ops.add(ContentProviderOperation.newInsert(PrixingContract.ListItems.CONTENT_URI)
                       .withValues(values)
                       .build());
           } catch (JSONException jsonException) {
               PrixingApplication.getInstance().reportExceptionToCapptain(jsonException);
           }
        }
        PrixingContract.applyBatch(mContentResolver, ops);
        // A sync request follows the batch, unlike syncProductScans, which only broadcasts.
        mSynchronizationManager.requestListsSynchronization();
    }
    
    /**
     * Rebuilds the history list from the server's scans and returns the scanned product ids
     * missing from the local Products table. A malformed entry throws before the batch is applied,
     * leaving history unchanged.
     */
    public ArrayList<Long> syncProductScans(JSONArray response) throws JSONException {
        // collect the scanned product ids that are not stored locally yet
        ArrayList<Long> outdatedPriceProductIds = new ArrayList<Long>();
        ArrayList<Long> localProductIds = new ArrayList<Long>();
        // A null cursor leaves the local id list empty, so every scanned product is then reported
        // as missing.
        Cursor productsCursor = mContentResolver.query(PrixingContract.Products.CONTENT_URI, new String[] {"_id"}, null, null, null);
        if (productsCursor != null) {
            while (productsCursor.moveToNext()) {
                localProductIds.add(productsCursor.getLong(0));
            }
            productsCursor.close();
        }
        
        String localisationErrorStr = mContext.getResources().getString(R.string.unknown);
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // All existing history rows are deleted first, in the same batch as the inserts.
        ops.add(ContentProviderOperation.newDelete(PrixingContract.ListItems.CONTENT_URI)
                .withSelection("list_uuid=?", new String[] {"__history"})
                .build());
        
        for (int i = 0; i < response.length(); i++) {
            JSONObject jsonObject = response.getJSONObject(i);
            
            long productId = jsonObject.getLong("product_id");
            // The timestamp is multiplied by 1000 before storage, so 1700 becomes 1700000.
            long scanDate = jsonObject.getLong("created_at");
            // 1 for "search" and 0 for anything else, matching SEARCH and SCANNER.
            int isSearch = "search".equals(jsonObject.getString("origin")) ? 1 : 0;
            String locationName = localisationErrorStr;
            if (jsonObject.has("city")) {
                String city = jsonObject.getString("city");
                // City names of three characters or fewer fall back to the "unknown" string; "Abc"
                // is replaced, "Abcd" is kept.
                if (city.length() > 3)
                    locationName = city;
            }
            
            ContentValues values = new ContentValues();
            values.put("list_uuid", "__history");
            values.put("created_at", scanDate * 1000L);
            values.put("updated_at", scanDate * 1000L);
            values.put("origin", isSearch);
            values.put("item_id", productId);
            values.put("type", "Product");
            values.put("location", locationName);
            values.put("quantity", 1);
            values.put("synchronized", 1);
            ops.add(ContentProviderOperation.newInsert(PrixingContract.ListItems.CONTENT_URI).withValues(values).build());
            // A missing product scanned twice appears twice in the result.
            if (!localProductIds.contains(productId))
                outdatedPriceProductIds.add(productId);
        }
        PrixingContract.applyBatch(mContentResolver, ops);
        // Only a broadcast follows, since the inserted rows are already marked synchronized.
        Synchronizer.sendDataChangedBroadcast(mContext, 18);
        return outdatedPriceProductIds;
    }
    
    //
    // Offers
    //
    
    public void buildProductIdLookupTableForOffers() {
        // The map is rebuilt from scratch, using only offers whose start is before now and whose
        // end is after now.
        mProductIdOfferMap.clear();
        Cursor cursor = mContentResolver.query(PrixingContract.Offers.CONTENT_WITH_COUPONS_AND_CATEGORIES_URI, Offer.Query.PROJECTION_WITH_CATEGORY,
                "(date_start< strftime('%s','now') AND date_end > strftime('%s','now'))" 
                , null, null);
        if (CursorUtils.moveToFirst(cursor)) {
            do {
                long offerId = cursor.getLong(0);
                // Column 14 holds a comma-separated list of product ids. Entries that do not
                // parse, such as the empty piece in "4,,5", are reported and skipped. A product in
                // several offers maps to the last one read.
                String productGroupString = cursor.getString(14);
                if (productGroupString != null && productGroupString.length() > 0) {
                    String[] productIdStrings = productGroupString.split(",");
                    for (String productIdString : productIdStrings) {
                        try {
                            Long productId = Long.valueOf(productIdString);
                            mProductIdOfferMap.put(productId, offerId);
                        } catch (Exception e) {
                            PrixingApplication.getInstance().reportExceptionToCapptain(e);
                        }
                    }
                }
            } while (cursor.moveToNext());
        }
        CursorUtils.closeQuietly(cursor);
    }
}
