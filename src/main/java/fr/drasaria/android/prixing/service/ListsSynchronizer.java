/*
 * Synchronizes shopping lists with the server as a chain of steps: lists, then missing products,
 * promotions, generic items, offers and finally prices. Each step queries the local provider for
 * what is missing or changed. It then either sends one API request, whose callback stores the
 * answer and starts the next step, or calls the next step directly when there is nothing to send.
 * onHandleWork sets the manager fields, which every step and callback reads, and the product batch
 * fields carry the unsent remainder between product requests. Sync state is set on the
 * ListsSynchronizationManager before each request goes out.
 */
package fr.drasaria.android.prixing.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import fr.drasaria.android.prixing.api.BaseApiCallback;
import fr.drasaria.android.prixing.app.BaseIntentService;
import fr.drasaria.android.prixing.app.ContentManager;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.app.ListsSynchronizationManager;
import fr.drasaria.android.prixing.app.SynchronizationManager;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.model.Price;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListsSynchronizer extends BaseIntentService {
  final static int                   JOB_ID                   = 1002;
  private static final String        LOG_TAG                  = "ListsSynchronizer";
  /**
   * Upper bound on both the ids and the EANs sent in one products request. Larger sets are split
   * across chained requests.
   */
  private static final int           MAX_PRODUCTS_PER_REQUEST = 250;
  private ListsSynchronizationManager mSynchronizationManager;
  private ContentManager             mContentManager;
  private DeviceManager              mDeviceManager;
  private UserManager                mUserManager;
  /**
   * Product ids and EANs still waiting to be requested. syncProducts takes each batch from the
   * front, and ProductsCallback keeps calling it until both lists are empty.
   */
  private ArrayList<Long>            mProductIds;
  private ArrayList<String>          mProductEans;

  @Override
  protected void onHandleWork(Intent intent) {
    // Runs at background priority. The managers must be fetched before the chain starts because
    // every step and callback reads them.
    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    mDeviceManager = DeviceManager.get(getApplicationContext());
    mSynchronizationManager = ListsSynchronizationManager.get(getApplicationContext());
    mContentManager = ContentManager.get(getApplicationContext());
    mUserManager = UserManager.get(getApplicationContext());
    doListsSynchronization();
  }

  private void doListsSynchronization() {
    Bundle params = new Bundle();
    // Only a logged-in user with a confirmed email sends list changes. Otherwise params stay empty
    // and the chain goes straight to products.
    if (mUserManager.isLoggedAndHasConfirmedEmail()) {
      final boolean isFullResync = mSynchronizationManager.shouldSynchronizeListsFromScratch();
      JSONObject changesData = mContentManager.buildListSynchronizationData(isFullResync);
      // Local changes are sent only when the built data has at least one of the three change keys.
      if (changesData.has("lists") || changesData.has("list_items") || changesData.has("generic_items"))
        params.putString("json", changesData.toString());
      if (isFullResync) {
        params.putString("resync", "1");
        // The from-scratch flag is cleared by ListsCallback once the server has answered with a
        // result, so a failed request leaves it set.
      }
    }
    // A full resync with no local changes still sends the request, carrying resync alone.
    if (!params.isEmpty()) {
      mSynchronizationManager.setSyncState(SynchronizationManager.SyncState.SyncingLists);
      PrixingApplication.getInstance().getApi().request("POST", "v4/sync/lists", params, new ListsCallback());
    } else {
      doProductsSynchronization();
    }
  }

  private void doPricesSynchronization() {
    ArrayList<Long> productIdsWithoutPrice = new ArrayList<>();
    // Missing prices are asked for only while checked in to both a list and a shop, since the
    // checked-in shop id is sent with them.
    if (mDeviceManager.isCheckedInList() && mDeviceManager.isCheckedInShop()) {
      productIdsWithoutPrice = mContentManager.currentListProductIdsWithoutPrice();
    }
    JSONArray priceChangesData = mContentManager.buildPriceSynchronizationData();
    // With neither missing prices nor price changes, no request is made, and the list
    // synchronization is marked done here instead of in PricesCallback.
    if (productIdsWithoutPrice.size() > 0 || priceChangesData.length() > 0) {
      Bundle params = new Bundle();
      if (productIdsWithoutPrice.size() > 0) {
        params.putString("shop_id", String.valueOf(mDeviceManager.getCheckedInShopId()));
        params.putString("product_ids", TextUtils.join(",", productIdsWithoutPrice));
      }
      if (priceChangesData.length() > 0) {
        params.putString("prices", priceChangesData.toString());
      }
      mSynchronizationManager.setSyncState(SynchronizationManager.SyncState.SyncingListsPrices);
      PrixingApplication.getInstance().getApi().request("POST", "v4/sync/prices", params, new PricesCallback(productIdsWithoutPrice));
    } else {
      mSynchronizationManager.setListsSynchronizationRequestDone();
    }
  }

  private void doProductsSynchronization() {
    ArrayList<Long> missingProductIds = new ArrayList<Long>();
    ArrayList<String> missingEans = new ArrayList<String>();

    // Products whose _id is at or above this threshold are fetched by EAN, and list items pointing
    // below it are fetched by id. Duplicates are dropped with contains.
    Cursor eanCursor = getContentResolver().query(PrixingContract.Products.CONTENT_URI,
        new String[] { "ean" }, "_id>=?", new String[] { String.valueOf(100000000000L) }, null);
    if (CursorUtils.moveToFirst(eanCursor)) {
      do {
        String ean = eanCursor.getString(0);
        if (!missingEans.contains(ean))
          missingEans.add(ean);
      } while (eanCursor.moveToNext());
    }
    CursorUtils.closeQuietly(eanCursor);

    // Only non-deleted Product list items are requested again, and only those whose product row is
    // absent or was not created within the last 604800 seconds (seven days).
    Cursor productIdCursor = getContentResolver().query(PrixingContract.ListItems.CONTENT_URI,
        new String[] { "item_id" },
        "type=? AND item_id<? AND deleted=0 AND item_id NOT IN (SELECT _id FROM Products WHERE created_at > (strftime('%s','now') - 604800))",
        new String[] { "Product", String.valueOf(100000000000L) }, null);
    if (CursorUtils.moveToFirst(productIdCursor)) {
      do {
        Long id = productIdCursor.getLong(0);
        if (!missingProductIds.contains(id))
          missingProductIds.add(id);
      } while (productIdCursor.moveToNext());
    }
    CursorUtils.closeQuietly(productIdCursor);
    // State is set once here; the follow-up batches sent from ProductsCallback do not set it
    // again.
    if (missingProductIds.size() > 0 || missingEans.size() > 0) {
      mSynchronizationManager.setSyncState(SynchronizationManager.SyncState.SyncingListsProducts);
      syncProducts(missingProductIds, missingEans);
    } else
      doPromotionsSynchronization();
  }

  private void doPromotionsSynchronization() {
    ArrayList<Long> missingPromotionsIds = new ArrayList<>();

    // Selects non-deleted Promotion list items that have no row in Promotions.
    Cursor idCursor = getContentResolver().query(PrixingContract.ListItems.CONTENT_URI,
        new String[] { "item_id" },
        "type=? AND deleted=0 AND item_id NOT IN (SELECT _id FROM Promotions)",
        new String[] { "Promotion" }, null);
    if (CursorUtils.moveToFirst(idCursor)) {
      do {
        Long id = idCursor.getLong(0);
        if (!missingPromotionsIds.contains(id))
          missingPromotionsIds.add(id);
      } while (idCursor.moveToNext());
    }
    CursorUtils.closeQuietly(idCursor);

    if (missingPromotionsIds.size() > 0) {
      syncPromotions(missingPromotionsIds);
    } else {
      doGenericItemsSynchronization();
    }
  }

  private void doGenericItemsSynchronization() {
    ArrayList<String> missingGenericItemIds = new ArrayList<>();

    // A SQLException is swallowed. The ids gathered before it are still used, and with none the
    // chain moves on to offers.
    try {
      // Generic items stored without a name are the ones fetched from the server. Duplicates are
      // not filtered here.
      Cursor idCursor = getContentResolver().query(PrixingContract.GenericItems.CONTENT_URI,
              new String[] { "uuid" },
              "name IS NULL",
              null, null);
      if (CursorUtils.moveToFirst(idCursor)) {
        do {
          missingGenericItemIds.add(idCursor.getString(0));
        } while (idCursor.moveToNext());
      }
      CursorUtils.closeQuietly(idCursor);
    } catch (SQLException e) {
    }

    if (missingGenericItemIds.size() > 0) {
      syncGenericItems(missingGenericItemIds);
    } else {
      doOffersSynchronization();
    }
  }

  private void doOffersSynchronization() {
    ArrayList<Long> missingOfferIds = new ArrayList<>();

    // Selects Offer list items that have no row in Offers.
    Cursor idCursor = getContentResolver().query(PrixingContract.ListItems.CONTENT_URI,
            new String[] { "item_id" },
            "type=? AND item_id NOT IN (SELECT _id FROM Offers)",
            new String[] { "Offer" }, null);
    if (CursorUtils.moveToFirst(idCursor)) {
      do {
        Long id = idCursor.getLong(0);
        if (!missingOfferIds.contains(id))
          missingOfferIds.add(id);
      } while (idCursor.moveToNext());
    }
    CursorUtils.closeQuietly(idCursor);

    if (missingOfferIds.size() > 0) {
      syncOffers(missingOfferIds, true);
    } else {
      doPricesSynchronization();
    }
  }

  private void syncOffers(ArrayList<Long> mOfferIds, boolean full) {
    mSynchronizationManager.setSyncState(SynchronizationManager.SyncState.SyncingListsOffers);
    Bundle params = new Bundle();
    // All ids go in one comma-joined parameter, with no batching.
    params.putString("ids", TextUtils.join(",", mOfferIds));
    PrixingApplication.getInstance().getApi().request("GET", "v3/offers", params, new OffersCallback());
  }

  private void syncPromotions(ArrayList<Long> mPromotionIds) {
    mSynchronizationManager.setSyncState(SynchronizationManager.SyncState.SyncingListsPromotions);
    Bundle params = new Bundle();
    params.putString("ids", TextUtils.join(",", mPromotionIds));
    PrixingApplication.getInstance().getApi().request("POST", "v3/promotions", params, new PromotionsCallback());
  }

  /**
   * Null or empty arguments keep the remainder from the previous batch; ProductsCallback relies on
   * this to ask for the next one.
   */
  private void syncProducts(ArrayList<Long> productIds, ArrayList<String> eans) {
    if (productIds != null && productIds.size() > 0) {
      mProductIds = productIds;
    }
    if (eans != null && eans.size() > 0) {
      mProductEans = eans;
    }
    ArrayList<Long> ids = new ArrayList<>();
    if (mProductIds != null) {
      // Takes up to MAX_PRODUCTS_PER_REQUEST ids from the front. For 600 missing ids, the requests
      // carry 250, 250 and then 100.
      for (Long productId : mProductIds) {
        ids.add(productId);
        if (ids.size() >= MAX_PRODUCTS_PER_REQUEST) {
          break;
        }
      }
      for (Long productId : ids) {
        // productId is a Long, so this calls remove(Object) and drops the first equal element, not
        // the element at an index.
        mProductIds.remove(productId);
      }
    }
    ArrayList<String> eansAvailable = new ArrayList<>();
    if (mProductEans != null) {
      for (String ean : mProductEans) {
        eansAvailable.add(ean);
        if (eansAvailable.size() >= MAX_PRODUCTS_PER_REQUEST) {
          break;
        }
      }
      for (String ean : eansAvailable) {
        mProductEans.remove(ean);
      }
    }

    // Either list may be empty, which sends an empty string for that parameter.
    Bundle params = new Bundle();
    params.putString("ids", TextUtils.join(",", ids));
    params.putString("eans", TextUtils.join(",", eansAvailable));
    PrixingApplication.getInstance().getApi().request("POST", "v4/sync/products", params, new ProductsCallback());
  }

  private void syncGenericItems(ArrayList<String> uuids) {
    mSynchronizationManager.setSyncState(SynchronizationManager.SyncState.SyncingListsGenericItems);
    try {
      // The request body is a JSON object {"uuids": [...]}, passed as the json parameter.
      JSONArray uuidArray = new JSONArray();
      for (String uuid : uuids) {
        uuidArray.put(uuid);
      }
      JSONObject json = new JSONObject();
      json.put("uuids", uuidArray);
      Bundle params = new Bundle();
      params.putString("json", json.toString());
      PrixingApplication.getInstance().getApi().request("POST", "v4/sync/generic_items", params, new GenericItemsCallback());
    } catch (JSONException e) {
      PrixingApplication.getInstance().reportExceptionToCapptain(e);
    }
  }

  private class ListsCallback extends ApiCallback {
    /**
     * Captured when the callback is built, before the request goes out, so only a request sent as
     * a full resync clears the flag.
     */
    final boolean mFullResync = mSynchronizationManager.shouldSynchronizeListsFromScratch();

    @Override
    public void onMessage(int what, Bundle data) {
      super.onMessage(what, data);
      switch (what) {
        case R.id.api_result_ok:
          try {
            JSONObject json = new JSONObject(data.getString("json"));
            // The answer is processed and the broadcast sent before the flag is cleared. A
            // JSONException anywhere here skips both the clear and the products step.
            if (mContentManager.processListSynchronizationResponse(json, false))
              Synchronizer.sendDataChangedBroadcast(ListsSynchronizer.this, 18);
            if (mFullResync)
              mSynchronizationManager.setListsSynchronizationFromScratchDone();
            doProductsSynchronization();
          } catch (JSONException e) {
            PrixingApplication.getInstance().reportExceptionToCapptain(e);
          }
          break;
        // Internal and I/O errors only lengthen the retry delay; products and the later steps are
        // not started.
        case R.id.api_error_internal:
        case R.id.api_error_io_exception:
          mSynchronizationManager.escaladeListsSyncDelay();
          break;
      }
    }
  }

  private class PricesCallback extends ApiCallback {
    /**
     * The list passed in by doPricesSynchronization, shrunk in place as prices arrive.
     */
    ArrayList<Long> mRequestedProductIds;
    /**
     * Captured when the request is built, so empty entries use the shop the request was for even
     * if the check-in changes before the answer.
     */
    final long      mShopId = mDeviceManager.getCheckedInShopId();

    public PricesCallback(ArrayList<Long> productIds) {
      mRequestedProductIds = productIds;
    }

    @Override
    public void onMessage(int what, Bundle data) {
      super.onMessage(what, data);
      switch (what) {
        // The end of this last request marks the whole list synchronization done.
        case R.id.api_eof:
          mSynchronizationManager.setListsSynchronizationRequestDone();
          break;
        case R.id.api_result_ok:
          try {
            JSONObject json = new JSONObject(data.getString("json"));
            if (json.has("prices")) {
              long shopId = mShopId;
              JSONArray prices = json.getJSONArray("prices");
              // Example: requested ids 1, 2 and 3 with a price returned only for 2 leave 1 and 3
              // in the list, and each gets an entry for mShopId.
              for (int index = 0; index < prices.length(); ++index) {
                Long productId = prices.getJSONObject(index).getLong("product_id");
                if (mRequestedProductIds.contains(productId)) {
                  mRequestedProductIds.remove(productId);
                }
              }
              // Products without a returned price get an empty price entry
              for (Long productId : mRequestedProductIds) {
                prices.put(Price.buildEmptyJSONObject(productId, shopId));
              }
              PrixingContract.Prices.saveJSONArrayFromApi(prices, getContentResolver());
              Synchronizer.sendDataChangedBroadcast(ListsSynchronizer.this, 18);
            }
          } catch (JSONException e) {
            PrixingApplication.getInstance().reportExceptionToCapptain(e);
          }
          break;
      }
    }
  }

  private class ProductsCallback extends ApiCallback {
    @Override
    public void onMessage(int what, Bundle data) {
      super.onMessage(what, data);
      switch (what) {
        case R.id.api_result_ok:
          try {
            JSONObject json = new JSONObject(data.getString("json"));
            // Products are saved before the next batch is asked for. A response without a products
            // key still moves on.
            if (json.has("products")) {
              PrixingContract.Products.saveJSONArrayFromApi(json.getJSONArray("products"), getContentResolver());
              Synchronizer.sendDataChangedBroadcast(ListsSynchronizer.this, 18);
            }
            // Remaining ids or EANs trigger another batch from the stored remainder. Only when
            // both are used up does the chain go to promotions.
            if ((mProductIds != null && mProductIds.size() > 0) || (mProductEans != null && mProductEans.size() > 0)) {
              syncProducts(null, null);
            } else {
              doPromotionsSynchronization();
            }
          } catch (JSONException e) {
            PrixingApplication.getInstance().reportExceptionToCapptain(e);
          }
          break;
      }
    }
  }

  private class PromotionsCallback extends ApiCallback {
    @Override
    public void onMessage(int what, Bundle data) {
      super.onMessage(what, data);
      switch (what) {
        // Promotions continue the chain on api_eof, not on api_result_ok as the lists, products
        // and generic items steps do.
        case R.id.api_eof:
          doGenericItemsSynchronization();
          break;
        case R.id.api_result_ok:
          try {
            JSONObject json = new JSONObject(data.getString("json"));
            if (json.has("promotions")) {
              PrixingContract.Promotions.saveJSONArrayFromApi(json.getJSONArray("promotions"), getContentResolver());
              Synchronizer.sendDataChangedBroadcast(ListsSynchronizer.this, 18);
            }
          } catch (JSONException e) {
            PrixingApplication.getInstance().reportExceptionToCapptain(e);
          }
          break;
      }
    }
  }

  private class GenericItemsCallback extends ApiCallback {
    @Override
    public void onMessage(int what, Bundle data) {
      super.onMessage(what, data);
      switch (what) {
        case R.id.api_result_ok:
          try {
            JSONObject json = new JSONObject(data.getString("json"));
            if (json.has("generic_items")) {
              PrixingContract.GenericItems.saveJSONArrayFromApi(json.getJSONArray("generic_items"), getContentResolver());
              Synchronizer.sendDataChangedBroadcast(ListsSynchronizer.this, 18);
            }
            // Runs only after a parsed result; a JSONException stops the chain here.
            doOffersSynchronization();
          } catch (JSONException e) {
            PrixingApplication.getInstance().reportExceptionToCapptain(e);
          }
          break;
      }
    }
  }

  private class OffersCallback extends ApiCallback {
    @Override
    public void onMessage(int what, Bundle data) {
      super.onMessage(what, data);
      switch (what) {
        // Offers, like promotions, continue on api_eof; saving happens on api_result_ok.
        case R.id.api_eof:
          doPricesSynchronization();
          break;
        case R.id.api_result_ok:
          try {
            saveOffers(new JSONObject(data.getString("json")));
          } catch (JSONException e) {
            PrixingApplication.getInstance().reportExceptionToCapptain(e);
          }
          break;
      }
    }
  }

  /**
   * Base for every callback in this service. Each api_eof is reported to the manager before the
   * subclass handles the message, because every subclass calls super first.
   */
  private class ApiCallback extends BaseApiCallback {
    public ApiCallback() {
      super(ListsSynchronizer.this);
    }

    @Override
    public void onMessage(int what, Bundle data) {
      super.onMessage(what, data);
      if (what == R.id.api_eof) {
        mSynchronizationManager.onSyncEnded();
      }
    }
  }

  /**
   * Queues the intent under the fixed JOB_ID so it reaches onHandleWork.
   */
  public static void enqueueWork(Context context, Intent work) {
    enqueueWork(context, ListsSynchronizer.class, JOB_ID, work);
  }

  /**
   * The product lookup for offers is rebuilt only after the new offers are saved. Nothing changes
   * when the answer has no offers key.
   */
  private void saveOffers(JSONObject offersJson) {
    try {
      if (offersJson.has("offers")) {
        PrixingContract.Offers.saveJSONArrayFromApi(offersJson.getJSONArray("offers"), getContentResolver(), getApplicationContext());
        Synchronizer.sendDataChangedBroadcast(ListsSynchronizer.this, 9);
        mContentManager.buildProductIdLookupTableForOffers();
      }
    } catch (JSONException e) {
      PrixingApplication.getInstance().reportExceptionToCapptain(e);
    }
  }
}
