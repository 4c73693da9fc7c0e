/*
 * Shows one shopping list as tabbed fragments and routes events between the title bar, the active
 * fragment and helper managers. onCreate reads the list uuid, shop name and pick flag from the
 * launching intent. It builds either three tabs (items, products, catalogues) or a single
 * history/favorite tab. It also starts an async query on the list row, whose listener sets the
 * title, tab badge and device check-in state. Activity results from camera, gallery, crop, icon
 * picker, scanner and product picker are handed to the active fragment or to persistence helpers;
 * onDataChanged and tab selection trigger reloads. ListItemsQuery holds column indexes and SQL
 * fragments for list-item queries.
 */
package fr.drasaria.android.prixing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.ContentManager;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.app.ListsSynchronizationManager;
import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.app.SynchronizationManager;
import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.database.NotifyingAsyncQueryHandler;
import fr.drasaria.android.prixing.model.Association;
import fr.drasaria.android.prixing.model.List;
import fr.drasaria.android.prixing.model.ListItem;
import fr.drasaria.android.prixing.model.Product;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.util.ImageUtils;
import fr.drasaria.android.prixing.util.cropimage.CropImageActivity;
import fr.drasaria.android.prixing.widget.titlebar.TabManager;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.scanner.ScanActivity;
import fr.drasaria.beamy.util.Logger;
import fr.drasaria.util.Helper;

import java.io.File;

/**
 * Implements OnTabChangedListener so selecting or reselecting a tab can refresh or reset the
 * fragment it shows.
 */
public class ListItemsActivity extends BaseActivity implements TabManager.OnTabChangedListener {

    /**
     * Tags passed to TabManager.addTab; each names the fragment behind one tab.
     */
    private static final String FRAGMENT_LIST_ITEMS = "fragment:listItems";
    private static final String FRAGMENT_PRODUCTS = "fragment:products";
    private static final String FRAGMENT_PROMOTIONS = "fragment:promotions";

    /**
     * Intent extra keys; onCreate reads the list uuid, shop name and pick flag, and onResume reads
     * the shop name again for analytics.
     */
    public static final String EXTRA_LIST_UUID = "fr.drasaria.beamy.extra.LIST_UUID";
    public static final String EXTRA_LIST_SHOP_NAME = "fr.drasaria.beamy.extra.LIST_SHOP_NAME";
    public static final String EXTRA_LIST_ITEM_UUID = "fr.drasaria.beamy.extra.LIST_ITEM_UUID";
    public static final String EXTRA_SHOULD_PICK_ITEMS = "fr.drasaria.beamy.extra.PICK_ITEMS";

    public static final int LOADER_COMPARE = 1001;
    public static final int LOADER_LIST_ITEMS = 1002;
    public static final int LOADER_ADD = 1003;
    public static final int LOADER_HISTORY = 1004;
    public static final int LOADER_ITEMS_HISTORY = 1005;

    /**
     * Sort order codes, each value distinct.
     */
    public static final int ORDER_TIME = 1;
    public static final int ORDER_NAME = 2;
    public static final int ORDER_CATEGORY = 3;
    public static final int ORDER_LOCATION = 4;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; RETURN_FROM_SCAN is
     * also reused to relaunch the scanner.
     */
    public static final int RETURN_FROM_PICKED_LIST_ITEMS = 7401;
    public static final int REQUEST_CODE_FROM_CATALOGUE = 6568;
    public static final int RETURN_FROM_SCAN = 4720;
    public static final int SCAN_REPLACE = 4390;

    private TabManager mTabManager;
    /**
     * Read once from the intent in onCreate; it may be null if the extra is absent, and it drives
     * both the list query URI and the tab layout.
     */
    private String mListUuid;
    /**
     * In pick mode only the single list tab is built, and the query listener skips badge and
     * check-in handling.
     */
    private boolean mShouldPickItems;

    private NotifyingAsyncQueryHandler mQueryHandler;
    private DeviceManager mDeviceManager;
    /**
     * Set through setSelectedItemUuid and read only when a SCAN_REPLACE result arrives, so it must
     * be set before that scan is launched.
     */
    private String mSelectedItemUuid;

    /**
     * Stays null unless the full three-tab layout is built; the query listener checks for null
     * before setting the badge.
     */
    private TitleBar.Tab mListTab;

    /**
     * Converts the state name in the extra to the enum with valueOf, which throws if the extra is
     * missing or not a constant name, then forwards it to whichever of the two list fragment types
     * is active.
     */
    private BroadcastReceiver mSyncStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Fragment activeFragment = mTabManager.getActiveFragment();
            SynchronizationManager.SyncState newState = SynchronizationManager.SyncState.valueOf(intent.getStringExtra("fr.drasaria.beamy.extra.NEW_STATE"));
            if (activeFragment instanceof ListItemsFragment) {
                ((ListItemsFragment) activeFragment).onSyncStateChanged(newState);
            } else if (activeFragment instanceof ListHistoryOrFavoriteFragment) {
                ((ListHistoryOrFavoriteFragment) activeFragment).onSyncStateChanged(newState);
            }
        }
    };

    /**
     * Only query results matter here; the insert, update and delete callbacks do nothing.
     */
    private NotifyingAsyncQueryHandler.AsyncQueryListener mAsyncQueryListener = new NotifyingAsyncQueryHandler.AsyncQueryListener() {

        @Override
        public void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // Nothing is applied when the cursor has no first row, but the cursor is still closed
            // below.
            if (CursorUtils.moveToFirst(cursor)) {
                // Column indexes follow List.Query.PROJECTION
                String listTitle = cursor.getString(2);
                setTitle(listTitle);
                if (!mShouldPickItems) {
                    // The badge shows the count from column 11 when positive: 3 gives the text
                    // "3", while 0 or less clears the badge with null.
                    int badgeCount = cursor.getInt(11);
                    if (mListTab != null) {
                        if (badgeCount > 0) {
                            mListTab.setBadgeText(String.valueOf(badgeCount));
                        } else {
                            mListTab.setBadgeText(null);
                        }
                    }
                    // History and favorite pseudo-lists never check the device into a list.
                    if (List.isNotHistoryOrFavorite(mListUuid)) {
                        mDeviceManager.checkInList(mListUuid, listTitle);
                    }
                    // A positive shop id checks into that shop, for example 42 gives
                    // checkInShop(42); 0 or a negative id checks out of any shop.
                    final long shopId = cursor.getLong(8);
                    if (shopId > 0) {
                        mDeviceManager.checkInShop(shopId);
                    } else {
                        mDeviceManager.checkOutShop();
                    }
                }
            }
            // Closed on every path, including an empty result.
            CursorUtils.closeQuietly(cursor);
        }

        @Override
        public void onInsertComplete(int token, Object cookie, Uri uri) {}

        @Override
        public void onUpdateComplete(int token, Object cookie, int result) {}

        @Override
        public void onDeleteComplete(int token, Object cookie, int result) {}
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setHostContentView(R.layout.viewpager_activity);
        
        mShouldPickItems = getIntent().getBooleanExtra(EXTRA_SHOULD_PICK_ITEMS, false);
        mListUuid = getIntent().getStringExtra(EXTRA_LIST_UUID);
        final String shopName = getIntent().getStringExtra(EXTRA_LIST_SHOP_NAME);
        
        mDeviceManager = DeviceManager.get(this);
        // The handler must exist before queryListData, which posts the first list query here,
        // ahead of tab creation.
        mQueryHandler = new NotifyingAsyncQueryHandler(getContentResolver(), mAsyncQueryListener);
        queryListData();
        
        mTabManager = new TabManager(this, R.id.view_pager);
        
        // One argument bundle shared by the list and products tabs; the shop name is added only
        // when the intent carried one.
        Bundle extras = new Bundle();
        extras.putString("arg:listUuid", mListUuid);
        extras.putBoolean("arg:shouldPickItems", mShouldPickItems);
        if (shopName != null) {
            extras.putString("arg:listShopName", shopName);
        }
        
        // The full tab set is built only for an ordinary list outside pick mode; the catalogue tab
        // gets its own bundle with the fromList flag instead of the list uuid.
        if (List.isNotHistoryOrFavorite(mListUuid) && !mShouldPickItems) {
            mListTab = getTitleBar().newTab();
            mTabManager.addTab(mListTab.setText(R.string.liste), FRAGMENT_LIST_ITEMS, ListItemsFragment.class, extras);
            mTabManager.addTab(getTitleBar().newTab().setText(R.string.products_caps), FRAGMENT_PRODUCTS, GenericItemsFragment.class, extras);
            Bundle promotionExtras = new Bundle();
            promotionExtras.putBoolean("arg:fromList", true);
            if (shopName != null) {
                promotionExtras.putString("arg:listShopName", shopName);
            }
            mTabManager.addTab(getTitleBar().newTab().setText(R.string.catalogues_caps_tab), FRAGMENT_PROMOTIONS, CataloguesListFragment.class, promotionExtras);
        } else {
            // History, favorite or pick mode: one list tab backed by
            // ListHistoryOrFavoriteFragment, with the tab strip hidden.
            mTabManager.addTab(getTitleBar().newTab().setText(R.string.liste), FRAGMENT_LIST_ITEMS, ListHistoryOrFavoriteFragment.class, extras);
            getTitleBar().hideTabs();
        }
        
        mTabManager.setOnTabChangedListener(this);
    }

    @Override
    public boolean dispatchCreateTitleBarItems(TitleBar titleBar) {
        // Returns false until onCreate has created mTabManager.
        return mTabManager != null && mTabManager.dispatchCreateTitleBarItems(titleBar);
    }

    @Override
    public boolean dispatchTitleBarItemSelected(TitleBarItem item) {
        return mTabManager != null && mTabManager.dispatchTitleBarItemSelected(item);
    }

    @Override
    public boolean onBack() {
        // The base class gets the first chance; after that only a PrixingFragment can consume the
        // back press, otherwise false is returned.
        if (super.onBack()) {
            return true;
        }
        Fragment activeFragment = mTabManager.getActiveFragment();
        return activeFragment instanceof PrixingFragment && ((PrixingFragment) activeFragment).onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so sync notifications reach
        // fragments only while the activity is in the foreground.
        registerLocalReceiver(mSyncStateChangedReceiver, new IntentFilter("fr.drasaria.beamy.SYNC_CHANGED"));
        sendView("Listes de courses - D\u00e9tails liste de courses");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Bundle extras = getIntent().getExtras();
        // The label appends the shop name and the stored hn_id, which defaults to "0"; for example
        // shop "Lyon" gives a label ending "- Lyon - 0", and with extras present but no shop name,
        // string concatenation writes "null".
        sendEvent("Basic-event", "Display", "Listes de courses - D\u00e9tails liste de courses - "
                + (extras != null ? extras.getString(ListItemsActivity.EXTRA_LIST_SHOP_NAME): "") + " - "
                + prefs.getString("hn_id","0"), 0L);
        
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterLocalReceiver(mSyncStateChangedReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        
        // Set only by the camera and gallery cases; a non-null file after the switch starts the
        // crop step.
        File photoFile = null;
        switch (requestCode) {
        case 100: { // photo taken with the camera
            if (resultCode == RESULT_OK) {
                photoFile = ImageUtils.getImageFileFromCamera(this);
            }
            break;
        }
        case 101: { // photo picked from the gallery
            if (resultCode == RESULT_OK) {
                photoFile = ImageUtils.getImageFileFromGallery(this, returnedIntent);
            }
            break;
        }
        case 104: { // cropped photo
            if (resultCode == RESULT_OK) {
                // Reads the crop output from the same temporary file the crop intent below was
                // given, decodes it with the argument 200, and deletes the file once the bitmap is
                // handed over.
                File photoTemporaryFile = PrixingApplication.getInstance().getDiskCache().getPhotoTemporaryFile(this);
                Bitmap bitmap = Helper.decodeFile(photoTemporaryFile, 200);
                setImageInformation(bitmap, null);
                photoTemporaryFile.delete();
            }
            break;
        }
        case 102: { // picked icon
            if (resultCode == RESULT_OK) {
                String iconUrl = returnedIntent.getStringExtra("fr.drasaria.beamy.extra.PICKED_ICON_URL");
                setImageInformation(null, iconUrl);
            }
            // No break: the icon is applied again below
        }
        case 103: {
            if (resultCode == RESULT_OK) {
                String iconUrl = returnedIntent.getStringExtra("fr.drasaria.beamy.extra.PICKED_ICON_URL");
                setImageInformation(null, iconUrl);
            }
            break;
        }
        case REQUEST_CODE_FROM_CATALOGUE: {
            if (resultCode == RESULT_OK) {
                // After a successful catalogue action the first tab, the list itself, is selected.
                getTitleBar().selectTabIfNecessary(getTitleBar().getTabAt(0));
            }
            break;
        }
        case RETURN_FROM_PICKED_LIST_ITEMS: {
            if (resultCode == RESULT_OK) {
                reloadData();
            }
            break;
        }
        case RETURN_FROM_SCAN: {
            // Each successful scan adds its EAN to the current list and relaunches the scanner in
            // burst mode under the same code, so scanning loops until a result is not OK, which
            // then requests a list sync.
            if (resultCode == RESULT_OK) {
                Logger.log("EAN "+returnedIntent.getStringExtra("ean"));
                ContentManager.get(this).addEanToCurrentList(returnedIntent.getStringExtra("ean"), this);
                Intent intent = new Intent(ListItemsActivity.this, ScanActivity.class);
                intent.putExtra("mode_rafale", true);
                intent.putExtra("pick_item", true);
                startActivityForResult(intent, RETURN_FROM_SCAN);
            } else {
                ListsSynchronizationManager.get(this).requestListsSynchronization();
            }
            break;
        }
        case SCAN_REPLACE: {
            if (resultCode == RESULT_OK) {
                String ean = returnedIntent.getStringExtra("ean");
                // Replaces the item remembered in mSelectedItemUuid with the product for the
                // scanned EAN.
                ListItem.replaceItemByEan(mSelectedItemUuid, ean, this);
            }
            break;
        }
        case 268: { // product picked for a generic item
            if (resultCode == RESULT_OK) {
                final long productId = returnedIntent.getLongExtra("fr.drasaria.beamy.extra.PRODUCT_ID", 0L);
                final String genericItemUuid = returnedIntent.getStringExtra("fr.drasaria.beamy.extra.GENERIC_ITEM_UUID");
                final long createdAt = returnedIntent.getLongExtra("fr.drasaria.beamy.extra.GENERIC_ITEM_CREATED_AT", 0L);
                // The association is applied only when the product id is valid and the generic
                // item uuid is non-empty; a missing creation time defaults to 0.
                if (Product.isValidId(productId) && !TextUtils.isEmpty(genericItemUuid)) {
                    Association.applyAssociation(genericItemUuid, mListUuid, productId, createdAt, this);
                    Toast.makeText(this, R.string.list_item_product_added, Toast.LENGTH_SHORT).show();
                }
            }
            break;
        }
        }
        
        // Sends the picked image to the crop activity, whose result path is the temporary file
        // read back in case 104.
        if (photoFile != null) {
            Intent cropIntent = new Intent(this, CropImageActivity.class);
            cropIntent.putExtra("image-path", photoFile.getPath());
            cropIntent.putExtra("result-path", PrixingApplication.getInstance().getDiskCache().getPhotoTemporaryFile(this).getPath());
            startActivityForResult(cropIntent, 104);
        }
    }

    /**
     * Called before a replacement scan so the SCAN_REPLACE result knows which item to replace.
     */
    public void setSelectedItemUuid(String itemUuid) {
        mSelectedItemUuid = itemUuid;
    }

    private void setImageInformation(Bitmap bitmap, String iconUrl) {
        Fragment activeFragment = mTabManager.getActiveFragment();
        // Only the list items fragment takes images; on any other tab the bitmap or icon is
        // dropped.
        if (activeFragment instanceof ListItemsFragment) {
            ((ListItemsFragment) activeFragment).setImageInformation(bitmap, iconUrl);
        }
    }
    
    @Override
    public void onDataChanged(Bundle dataToFetch) {
        super.onDataChanged(dataToFetch);
        // A null bundle is ignored; a bundle without the key gives getInt 0, which matches no
        // case.
        if (dataToFetch == null) {
            return;
        }
        switch (dataToFetch.getInt("fr.drasaria.android.prixing.extra.DATA_CHANGED")) {
        case 19: { // device checked in
            Fragment activeFragment = mTabManager.getActiveFragment();
            if (activeFragment instanceof ListItemsFragment) {
                ((ListItemsFragment) activeFragment).onCheckIn();
            }
            ListsSynchronizationManager.get(this).requestListsSynchronization();
            // No break ... Must reload data
        }
        case 13:
        case 18:
        case 20: {
            reloadData();
            break;
        }
        }
    }

    private void reloadData() {
        Fragment activeFragment = mTabManager.getActiveFragment();
        // Refreshes the active fragment if it supports reloading, then requeries the list row so
        // the title, badge and check-in state follow the change.
        if (activeFragment instanceof ListsActivity.ListsActivityUpdatableFragment) {
            ((ListsActivity.ListsActivityUpdatableFragment) activeFragment).reloadData();
        }
        queryListData();
    }
    
    @Override
    public void onTabSelected(TitleBar.Tab tab) {
        // Switching tabs reloads the newly shown fragment when it supports reloading.
        Fragment activeFragment = mTabManager.getActiveFragment();
        if (activeFragment instanceof ListsActivity.ListsActivityUpdatableFragment) {
            ((ListsActivity.ListsActivityUpdatableFragment) activeFragment).reloadData();
        }
    }

    @Override
    public void onTabUnselected(TitleBar.Tab tab) {}

    @Override
    public void onTabReselected(TitleBar.Tab tab) {
        Fragment activeFragment = mTabManager.getActiveFragment();
        // Tapping the products tab again sends that fragment back to its home view.
        if (activeFragment instanceof GenericItemsFragment) {
            ((GenericItemsFragment) activeFragment).backToHome();
        }
    }
    
    private void queryListData() {
        // The listener reads columns 2, 8 and 11 of List.Query.PROJECTION, so those indexes must
        // stay in step with that projection.
        mQueryHandler.startQuery(PrixingContract.Lists.buildListUri(mListUuid), List.Query.PROJECTION);
    }

    /**
     * Indexes into any of the four PROJECTION_ arrays below; each array has 22 entries in the same
     * order, so one index set serves all item types. CITY reads ListItems.location and DISCARDED
     * reads the expression quantity=0.
     */
    public interface ListItemsQuery {
        int ID = 0;
        int ITEM_ID = 1;
        int TYPE = 2;
        int TITLE = 3;
        int URL_IMG_SMALL = 4;
        int CREATED_AT = 5;
        int CITY = 6;
        int ORIGIN = 7;
        int CATEGORY_NAME = 8;
        int CATEGORY_PATH = 9;
        int QUANTITY = 10;
        int QUANTITY_TEXT = 11;
        int PRICE = 12;
        int CURRENCY = 13;
        int CROSSED = 14;
        int UUID = 15;
        int DISCARDED = 16;
        int COMMENTS = 17;
        int PRICE_MEDIAN = 18;
        int CATEGORY_RANK = 19;
        int CATEGORY_ID = 20;
        int ORDER_COLUMN = 21;
        
        /**
         * Selections use ? placeholders, filled by selection arguments in order; the list-uuid
         * variants take the list uuid first.
         */
        String SELECTION_LIST = "ListItems.list_uuid=? AND ListItems.deleted=0";
        String SELECTION_NOT_DELETED = "ListItems.deleted=0";
        String SELECTION_LIST_UUID_ITEM_TYPE_ITEM_ID = "ListItems.list_uuid=? AND ListItems.type=? AND ListItems.item_id=?";
        String SELECTION_LIST_ITEM_ID = "ListItems._id=?";
        
        /**
         * In an ascending sort, false (0) comes before true (1), so items with a nonzero quantity
         * come before zero-quantity ones and uncrossed before crossed, with creation time as the
         * final tiebreak.
         */
        String PREFIX_ORDER = "quantity=0,crossed";
        String SUFFIX_ORDER = "ListItems.created_at";
        /**
         * Crossed items sort by negated update time, so the most recently crossed comes first:
         * updated_at 200 gives -200, which sorts before -100.
         */
        String BASE_ORDER_CASE = "CASE crossed WHEN 1 THEN -ListItems.updated_at ELSE ";
        String SUFFIX_ORDER_HISTORY = "ListItems.created_at DESC";
        
        String ORDER_TIME = "CASE crossed WHEN 1 THEN -ListItems.updated_at ELSE ListItems.created_at END AS my_order";
        /**
         * Contains the literal token #TITLE#, which must be replaced with a title column before
         * the string is used as SQL.
         */
        String ORDER_NAME = "CASE crossed WHEN 1 THEN -ListItems.updated_at ELSE #TITLE# END AS my_order";
        /**
         * History variants have no crossed case and sort every row by one key; ORDER_TIME_HISTORY
         * negates created_at so that an ascending sort puts the newest first.
         */
        String ORDER_LOCATION_HISTORY = "ListItems.location AS my_order";
        String ORDER_NAME_HISTORY = "#TITLE# AS my_order";
        String ORDER_CATEGORY = "CASE crossed WHEN 1 THEN -ListItems.updated_at ELSE Categories.absolute_rank END AS my_order";
        String ORDER_CATEGORY_HISTORY = "Categories.absolute_rank AS my_order";
        String ORDER_TIME_HISTORY = "-ListItems.created_at AS my_order";
        
        /**
         * Products take the price from Prices and fill the median slot from Products.price_median.
         */
        String[] PROJECTION_PRODUCTS = {
                "ListItems._id AS _id",
                "ListItems.item_id",
                "ListItems.type",
                "Products.title AS title",
                "Products.url_img_small AS url_img_small",
                "ListItems.created_at",
                "ListItems.location",
                "origin",
                "Categories.name",
                "Categories.path",
                "quantity",
                "quantity_text",
                "Prices.value",
                "Prices.currency",
                "crossed",
                "ListItems.uuid",
                "quantity=0",
                "comments",
                "Products.price_median",
                "Categories.absolute_rank",
                "Categories._id AS categories_id",
                "order"
        };
        
        /**
         * Promotions use price_promo for both the price slot and the median slot.
         */
        String[] PROJECTION_PROMOTIONS = {
                "ListItems._id AS _id",
                "ListItems.item_id",
                "ListItems.type",
                "Promotions.title AS title",
                "Promotions.url_image_small AS url_img_small",
                "ListItems.created_at",
                "ListItems.location",
                "origin",
                "Categories.name",
                "Categories.path",
                "quantity",
                "quantity_text",
                "Promotions.price_promo",
                "Promotions.currency",
                "crossed",
                "ListItems.uuid",
                "quantity=0",
                "comments",
                "Promotions.price_promo",
                "Categories.absolute_rank",
                "Categories._id AS categories_id",
                "order"
        };
        
        /**
         * Generic items use the list item's own price for both price slots and the generic icon as
         * the image.
         */
        String[] PROJECTION_GENERIC_ITEMS = {
                "ListItems._id AS _id",
                "ListItems.item_id",
                "ListItems.type",
                "GenericItems.name AS title",
                "GenericItems.icon AS url_img_small",
                "ListItems.created_at",
                "ListItems.location",
                "origin",
                "Categories.name",
                "Categories.path",
                "quantity",
                "quantity_text",
                "ListItems.price",
                "ListItems.currency",
                "crossed",
                "ListItems.uuid",
                "quantity=0",
                "comments",
                "ListItems.price",
                "Categories.absolute_rank",
                "Categories._id AS categories_id",
                "order"
        };
        
        /**
         * Offers take the price from Offers.value, while the median slot reads ListItems.price.
         */
        String[] PROJECTION_OFFERS = {
                "ListItems._id AS _id",
                "ListItems.item_id",
                "ListItems.type",
                "Offers.title AS title",
                "Offers.url_img_small AS url_img_small",
                "ListItems.created_at",
                "ListItems.location",
                "origin",
                "Categories.name",
                "Categories.path",
                "quantity",
                "quantity_text",
                "Offers.value",
                "Offers.currency",
                "crossed",
                "ListItems.uuid",
                "quantity=0",
                "comments",
                "ListItems.price",
                "Categories.absolute_rank",
                "Categories._id AS categories_id",
                "order"
        };
    }

}
