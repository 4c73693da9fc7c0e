/*
 * Synchronizes local content-provider data with a remote API in the background. onHandleWork reads
 * an EXTRA_WHAT_TO_SYNC code and starts one or more GET or POST requests through the application's
 * API object. Each request is paired with a callback subclass that parses the JSON reply, saves it
 * through PrixingContract or ContentManager, and sends a local DATA_CHANGED broadcast carrying a
 * numeric type. Some callbacks start follow-up requests: shop and shop-favorite replies queue
 * catalogue ids, coupon replies request offers, scan replies request products, and catalogue and
 * product replies keep draining their queues in fixed-size batches. The queues, the forced
 * coordinates and the last location are instance fields shared between the starting methods and
 * the callbacks, so callers reset a queue to null before handing in a fresh list. Every callback
 * first runs ApiCallback.onMessage, which ends the current sync state on the end-of-stream
 * message.
 */
package fr.drasaria.android.prixing.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import fr.drasaria.android.prixing.api.BaseApiCallback;
import fr.drasaria.android.prixing.app.BaseIntentService;
import fr.drasaria.android.prixing.app.ContentManager;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.app.SynchronizationManager;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.location.LocatorManager;
import fr.drasaria.android.prixing.model.Price;
import fr.drasaria.android.prixing.provider.ContentHelper;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.type.User;
import fr.drasaria.android.prixing.util.ArraysUtils;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.util.Logger;
import fr.drasaria.util.Helper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Synchronizer extends BaseIntentService
{
  /**
   * Job id passed by enqueueWork below, so every enqueue through that helper targets this one job
   * id.
   */
  final static int JOB_ID = 1003;

  private static final String LOG_TAG = "Synchronizer";

  /**
   * Integer extra selecting the branch in onHandleWork; when it is missing, onHandleWork runs
   * SYNC_ALL.
   */
  public static final String EXTRA_WHAT_TO_SYNC = "fr.drasaria.android.prixing.extra.WHAT_TO_SYNC";
  /**
   * Comma-separated catalogue ids, read only by the SYNC_CATALOGUES branch; for example "12,34"
   * yields two ids that go into the catalogue queue.
   */
  public static final String EXTRA_CATALOGUE_IDS = "fr.drasaria.android.prixing.extra.SYNC_CATALOGUE_IDS";
  /**
   * Comma-separated promotion ids, also read by the SYNC_CATALOGUES branch, and requested all at
   * once through syncPromotions.
   */
  public static final String EXTRA_PROMOTION_IDS = "fr.drasaria.android.prixing.extra.SYNC_PROMOTION_IDS";
  /**
   * Single promotion id, read by the SYNC_CATALOGUES branch and passed to the syncCatalogues
   * overload that asks for catalogues by promotion_id; values of zero or less are ignored.
   */
  public static final String EXTRA_PROMOTION_ID = "fr.drasaria.android.prixing.extra.SYNC_PROMOTION_ID";
  /**
   * Single offer id for SYNC_OFFERS; a missing extra reads as -1 and no request is made.
   */
  public static final String EXTRA_OFFER_ID = "fr.drasaria.android.prixing.extra.SYNC_OFFER_ID";
  /**
   * Forced latitude; a missing extra reads as 0, and doShopsSynchronization only treats the
   * coordinates as forced when both are nonzero.
   */
  public static final String EXTRA_LATITUDE = "fr.drasaria.android.prixing.extra.SYNC_LATITUDE";
  public static final String EXTRA_LONGITUDE = "fr.drasaria.android.prixing.extra.SYNC_LONGITUDE";
  /**
   * Only the presence of this extra is checked by SYNC_SHOPS, so even a false value asks for shops
   * together with catalogues.
   */
  public static final String EXTRA_SHOULD_SYNC_SHOPS_WITH_CATALOGUES = "fr.drasaria.android.prixing.extra.SYNC_SHOPS_WITH_CATALOGUES";
  /**
   * Catalogue id read by SYNC_PROMOTIONS; a missing extra arrives there as -1 and is passed
   * through without a check.
   */
  public static final String EXTRA_CATALOGUE_ID = "fr.drasaria.android.prixing.extra.SYNC_CATALOGUE_ID";

  /**
   * Batch size applied separately to product ids and to EANs, so one products request can carry up
   * to 250 of each, 500 entries in total.
   */
  private static final int MAX_PRODUCTS_PER_REQUEST = 250;

  /**
   * Codes for EXTRA_WHAT_TO_SYNC; a value with no case in onHandleWork's switch does nothing.
   */
  public static final int SYNC_ALL = 0;
  public static final int SYNC_SHOPS = 1;
  public static final int SYNC_PROMOTIONS = 4;
  public static final int SYNC_ADDITIVES = 5;
  public static final int SYNC_CATALOGUES = 6;
  public static final int SYNC_POSTS = 7;
  public static final int SYNC_OFFERS = 8;
  public static final int SYNC_PRICES = 9;
  public static final int SYNC_PRODUCT_SCANS = 10;

  /**
   * Pending catalogue ids, consumed ten at a time by syncCatalogues and refilled only when the
   * field is null.
   */
  private ArrayList<Long> mCatalogueIds;
  /**
   * Pending product ids, consumed MAX_PRODUCTS_PER_REQUEST at a time by syncProducts;
   * ProductsCallback keeps calling it until this list and mProductEans are empty.
   */
  private ArrayList<Long> mProductIds;
  /**
   * Pending EANs, batched in the same way as mProductIds but independently of them.
   */
  private ArrayList<String> mProductEans;
  private DeviceManager mDeviceManager;
  private SynchronizationManager mSynchronizationManager;
  private ContentManager mContentManager;
  /**
   * Coordinates from EXTRA_LATITUDE and EXTRA_LONGITUDE, reset on every onHandleWork call; 0 means
   * not forced.
   */
  private double mForcedLatitude, mForcedLongitude;
  /**
   * Location used for the last shops request, set in doShopsSynchronization and read by
   * ShopsCallback as the center for deleting shops inside the reply's radius.
   */
  private Location mLocation;

  /**
   * String keys for request options and JSON replies, grouped by resource; the callbacks below use
   * them to look up sections of each reply.
   */
  public interface Api
  {
    /**
     * Name of the Bundle entry holding the raw reply body; every callback here reads
     * data.getString(JSON) before parsing.
     */
    public static final String JSON = "json";

    public interface Pushes
    {
      public static final String LIST_SYNC = "lists_sync";
      public static final String COUPON = "Coupon";
      public static final String DISPLAY = "Display";
      public static final String ALERT = "Alert";
    }

    public interface Alerts
    {
      public static final String ALERTS = "alerts";
      public static final String KEYWORD = "keyword";

      public static final String ALERT = "alert";
      public static final String ID = "id";
      public static final String CITY = "city";
      public static final String TYPE = "resource_type";
      public static final String LATITUDE = "latitude";
      public static final String LONGITUDE = "longitude";
      public static final String RADIUS = "radius";
      public static final String PROMOTION_IDS =  "promotion_ids";
      public static final String CATALOGUE_IDS =  "catalogue_ids";
    }

    public interface Coupons
    {
      public static final String COUPON = "coupon";
      public static final String COUPONS = "coupons";

      public static final String BALANCE = "balance";
      public static final String COMMENT = "comment";
      public static final String ID = "id";
      public static final String OFFER_TITLE = "offer_title";
      public static final String STATUS = "status";
      public static final String OFFER_ID = "offer_id";
      public static final String UUID = "uuid";
    }

    public interface VirtualCoupons
    {
      public static final String CHAIN_ID = "chain_id";
      public static final String ID = "id";
      public static final String COUPON_URL = "coupon_url";
    }

    public interface Devices
    {
      public static final String DEVICE = "device";
      public static final String CAPPTAIN_ID = "capptain_id";
    }

    public interface Offers
    {
      public static final String OFFERS = "offers";

      public static final String TITLE = "title";
      public static final String URL_IMAGE_PROMO = "url_promo_img";
      public static final String URL_IMAGE_PRODUCT_BIG = "url_img_big";
      public static final String URL_IMAGE_PRODUCT_SMALL = "url_img_small";
      public static final String PRODUCT_IDS = "product_ids";
      public static final String EANS = "eans";
      public static final String ID = "id";
      public static final String CURRENCY = "currency";
      public static final String VALUE = "value";
      public static final String VALUE_TEXT = "value_text";
      public static final String DESCRIPTION = "description";
      public static final String SOON_SOLDOUT = "soon_soldout";
      public static final String IS_SOLDOUT = "is_soldout";
      public static final String OFFER = "offer";
      public static final String VIRTUAL_COUPONS = "virtual_coupons";
      public static final String CATEGORY_ID = "category_id";
      public static final String DATE_START = "date_start";
      public static final String DATE_END = "date_end";
      public static final String CGV = "cgv";
      public static final String PREMIUM = "premium";
      public static final String GRACE = "grace";
      public static final String BRAND = "brand";
    }

    public interface Products
    {
      public static final String PRODUCTS = "products";
      public static final String PRODUCT = "product";

      public static final String TITLE = "title";
      public static final String PRICES = "prices";
      public static final String PRICE_MEDIAN = "price_median";
      public static final String PRICE_MEDIAN_TEXT = "price_average_text";
      public static final String IMAGE_URLS = "images_urls";
      public static final String URL_IMG_SMALL = "best_image";
      public static final String BRAND = "brand";
      public static final String LOWEST_PRICE = "lowest_price";
      public static final String ID = "id";
      public static final String IDS = "ids";
      public static final String CATEGORY_ID = "category_id";
      public static final String GOOGLE_PRICES = "prices_google";
      public static final String AMAZON_PRICES = "prices_amazon";
      public static final String PRODUCT_ID = "product_id";
      public static final String PRODUCT_IDS = "product_ids";
      public static final String CREATE_NAME = "create_title";
      public static final String CREATE_CATEGORY_ID = "create_category_id";
      public static final String CREATE_BRAND = "create_brand";
      public static final String INTERNET_PRICES = "prices_online";
      public static final String EANS = "eans";
      public static final String ORIGIN = "origin";
      public static final String CREATE_EAN = "create_ean";
      public static final String IMAGE_DATA = "create_image";
      /**
       * Same value as IMAGE_DATA, so both constants address one field.
       */
      public static final String CREATE_IMAGE = "create_image";
      public static final String RATINGS_AVERAGE = "reviews_average";
      public static final String RATINGS_COUNT = "reviews_count";
      public static final String FAVORITED = "favorited";
      public static final String VOTE = "vote";
      public static final String LIKES_COUNT = "like_count";
      public static final String LIKED = "liked";
    }

    public interface ProductReviews
    {
      public static final String REVIEWS = "reviews";
      public static final String PRODUCT_REVIEWS = "product_reviews";
      public static final String VOTES = "votes";

      public static final String ID = "id";
      public static final String PRODUCT_ID = "product_id";
      public static final String PRODUCT_REVIEW_ID = "product_review_id";
      public static final String RATING = "rating";
      public static final String CONTENT = "content";
      public static final String USER_NAME = "user_name";
      public static final String INDEX = "index";
      public static final String VOTE = "vote";
      public static final String PAGE = "page";
      public static final String CREATED_AT  = "created_at";
    }

    public interface ProductFavorites
    {
      public static final String PRODUCT_FAVORITES = "product_favorites";
      public static final String PRODUCT_FAVORITE = "product_favorite";
      public static final String PRODUCT_ID = "product_id";
    }

    public interface Prices
    {
      public static final String PRICE = "price";
      public static final String PRICES = "prices";

      public static final String SHOP_ID = "shop_id";
      public static final String SHOP_IDS = "shop_ids";
      public static final String PRODUCT_ID = "product_id";
      public static final String PRODUCT_IDS = "product_ids";
      public static final String SHIPPING_PRICE = "shipping_price";
      public static final String SHIPPING_INFO = "shipping_info";
      public static final String VALUE = "value";
      public static final String CURRENCY = "cur";
      public static final String ID = "id";
      public static final String URL = "url";
      public static final String SHOP_NAME = "name";
      public static final String SHOP_LOGO = "logo";
      public static final String SHOP = "shop";
      public static final String CREATED_AT = "created_at";
      public static final String UPDATED_AT = "updated_at";
    }

    public interface ProductScans
    {
      public static final String PRODUCT_SCANS = "product_scans";
      public static final String PRODUCT_SCAN = "product_scan";

      public static final String PRODUCT_ID = "product_id";
      public static final String CREATED_AT = "created_at";
      public static final String ORIGIN = "origin";
      public static final String CITY = "city";
      public static final String KEYPAD = "keypad";
      public static final String SCANNER = "scanner";
      public static final String RELOAD = "reload";
      public static final String SEARCH = "search";
    }

    public interface ShopReviews
    {
      public static final String SHOP_ID = "shop_id";
      public static final String UPDATED_AT = "updated_at";
      public static final String USER_NAME = "user_name";
      public static final String SHOP_REVIEW = "shop_review";
      public static final String SHOP_REVIEWS = "shop_reviews";
      public static final String RATINGS = "ratings";
      public static final String QUALITY_RATING = "quality_rating";
      public static final String CLEAN_RATING = "clean_rating";
      public static final String ACCESS_RATING = "access_rating";
    }

    public interface Promotions
    {
      public static final String PROMOTIONS = "promotions";

      public static final String ID = "id";
      public static final String TITLE = "title";
      public static final String MECANIQUE = "meca";
      public static final String PRICE_NORMAL = "price_normal";
      public static final String PRICE_PROMO = "price_promo";
      public static final String CATEGORY_ID = "category_id";
      public static final String IDS = "ids";
      public static final String QUERY = "query";
      public static final String DESCRIPTION = "description";
      public static final String RANK = "rank";
      public static final String CURRENCY = "cur";
      public static final String URL_IMAGE_BRAND = "url_image_brand";
      public static final String URL_IMAGE_SMALL = "url_image_small";
      public static final String URL_IMAGE_BIG = "url_image_big";
    }

    public interface PromotionsPerCatalogues
    {
      public static final String ID = "id";
      public static final String PAGE = "p";
      public static final String RANK = "r";
      public static final String X = "x";
      public static final String Y = "y";
      public static final String W = "w";
      public static final String H = "h";
    }

    public interface Posts
    {
      public static final String POSTS = "posts";
      public static final String POST = "post";

      public static final String ID = "id";
      public static final String TITLE = "title";
      public static final String SUBTITLE = "subtitle";
      public static final String CONTENT = "content";
      public static final String LOGO = "logo";
    }

    public interface Lists
    {
      public static final String LISTS = "lists";
      public static final String UPDATED_AT = "u_at";
      public static final String CREATED_AT = "c_at";
      public static final String UUID = "uuid";
      public static final String LEGACY_UUID = "legacy_uuid";
      public static final String NAME = "name";
      public static final String ICON = "icon";
      public static final String SHOP_ID = "shop_id";
      public static final String USERS = "users";
      public static final String OWNER = "owner";
      public static final String DELETED = "deleted";
      public static final String RESYNC = "resync";
    }

    public interface ListItems
    {
      public static final String LIST_ITEMS = "list_items";

      public static final String UPDATED_AT = "u_at";
      public static final String CREATED_AT = "c_at";
      public static final String UUID = "uuid";
      public static final String ORDER = "order";
      public static final String QUANTITY = "qtt";
      public static final String RESOURCE_ID = "rid";
      public static final String RESOURCE_TYPE = "rtp";
      public static final String PRODUCT_ID = "product_id";
      public static final String PROMOTION_ID = "promotion_id";
      public static final String QUANTITY_TEXT = "qtxt";
      public static final String PRICE = "pr";
      public static final String CURRENCY = "cu";
      public static final String CROSSED = "crs";
      public static final String COMMENTS = "cm";
      public static final String DELETED = "del";
      public static final String GENERIC_UUID = "generic_uuid";
      public static final String GENERIC_NAME = "name";
      public static final String LIST_UUID = "list_uuid";
      public static final String OFFER_ID = "offer_id";
    }

    public interface GenericItems
    {
      public static final String GENERIC_ITEMS = "generic_items";

      public static final String UUID = "uuid";
      public static final String NAME = "name";
      public static final String CATEGORY_ID = "category_id";
      public static final String POPULAR = "popular";
      public static final String DELETED = "deleted";
      public static final String LEGACY_UUID = "legacy_uuid";
      public static final String EDITABLE = "editable";
      public static final String ICON = "icon";
      public static final String UUIDS = "uuids";
    }


    public interface Shops
    {
      public static final String SHOPS = "shops";
      public static final String SHOP = "shop";
      /**
       * Sent as a request option by doShopsSynchronization and also looked up in the reply by
       * ShopsCallback to decide which last-sync location to record.
       */
      public static final String WITH_CATALOGUES = "with_catalogues";

      public static final String ADDRESS = "address";
      public static final String CITY = "city";
      public static final String CATALOGUES_ID = "catalogues_id";
      public static final String COUNTRY = "country";
      public static final String INFO = "info";
      public static final String LATITUDE = "latitude";
      public static final String LONGITUDE = "longitude";
      public static final String NAME = "name";
      public static final String CHAIN_ID = "chain_id";
      public static final String POSTALCODE = "postalcode";
      public static final String TELEPHONE = "telephone";
      public static final String MISC = "misc";
      public static final String ID = "id";
      public static final String URL = "url";
      public static final String QUERY = "query";
      /**
       * ShopsCallback reads this from the shops reply; a positive value triggers deletion of local
       * shops around mLocation before the new ones are saved.
       */
      public static final String RADIUS = "radius";
      public static final String LOGO = "logo";
      public static final String CATEGORY_ID = "category_id";
      public static final String PRODUCTS_COUNT = "products_count";
      public static final String PROMOTIONS_COUNT = "promotions_count";
      public static final String RATINGS = "ratings";
      public static final String STICKY = "sticky";
      public static final String IS_ONLINE = "is_online";
      public static final String IMAGE_DATA = "image_data";
      public static final String VERIFY = "verify";
      public static final String IS_FAVORITE = "is_favorite";
    }

    public interface ShopFavorites
    {
      public static final String SHOP_FAVORITES = "shop_favorites";
      public static final String FAVORITE = "favorite";

      public static final String ID = "id";
      public static final String SHOP_ID = "shop_id";
    }

    public interface Traces
    {
      public static final String TRACES = "traces";

      public static final String RESOURCE_TYPE = "resource_type";
      public static final String RESOURCE_ID = "resource_id";
      public static final String COUNT = "count";
      public static final String CLICK = "click";
      public static final String PUSHED = "pushed";
      public static final String CHECKED = "checked";
      public static final String ADD = "add";
      public static final String CREATE = "create";
      public static final String LIST_ITEM = "list_item";
      public static final String RESOURCE_ACTION = "resource_action";
      public static final String CREATED_AT = "created_at";
      public static final String VIEW = "view";
      public static final String RESOURCE_UUID = "resource_uuid";
      public static final String HOME_CLICK = "home_click";
      public static final String CART = "cart";

      public static final String SHOPELIA_CLICK = "shopelia_click";
      public static final String SHOPELIA_VIEW = "shopelia_view";
      public static final String SHOPELIA_CANCEL = "shopelia_cancel";
      public static final String SHOPELIA_ORDER = "shopelia_order";
      public static final String SHOPELIA_REDIRECT_MERCHANT = "shopelia_bypass";

      public static final String ALERT = "Alert";
      public static final String CATALOGUE = "Catalogue";
      public static final String CATALOGUE_PAGE = "CataloguePage";
      public static final String DISPLAY = "Display";
      public static final String POST = "Post";
      public static final String VIRTUAL_COUPON = "VirtualCoupon";
    }

    public interface Search
    {
      public static final String QUERY = "query";
      public static final String CATEGORY_ID = "category_id";
    }

    public interface Categories
    {
      public static final String CATEGORIES = "categories";

      public static final String ID = "id";
      public static final String PARENT_ID = "parent_id";
      public static final String NAME = "name";
      public static final String LEVEL = "level";
      public static final String URL_IMG = "url_img_big";
      public static final String RANK = "rank";
      public static final String PATH = "path";
    }

    public interface Catalogues
    {
      public static final String VERSION = "v3";
      public static final String CATALOGUE = "catalogue";
      public static final String CATALOGUES = "catalogues";
      public static final String IDS = "ids";
      public static final String ID = "id";
      public static final String META_CODE = "meta_code";
      public static final String DATE_START = "date_start";
      public static final String DATE_END = "date_end";
      public static final String PROMOTIONS_COUNT = "count";
      public static final String PROMOTIONS_ID = "promotions_id";
      public static final String PROMOTIONS_PAGE = "page";
      /**
       * Sent with value "1" on every catalogue request in this class.
       */
      public static final String PROMOTIONS_PER_CATALOGUES = "ppc";
      public static final String PAGES = "pages";
      public static final String PAGE_SMALL = "page_small";
      public static final String PAGE_BIG = "page_big";
      public static final String COVER_SMALL = "cover_small";
      public static final String COVER_BIG = "cover_big";
      public static final String NUMBER = "number";
      public static final String WIDTH = "width";
      public static final String HEIGHT = "height";
      public static final String CHAIN_ID = "chain_id";
      public static final String STICKY = "sticky";
      public static final String PREMIUM = "premium";
      public static final String TITLE = "title";
      public static final String PROMOTION_ID = "promotion_id";
    }

    public interface Displays
    {
      public static final String DISPLAYS = "displays";

      public static final String ID = "id";
      public static final String DATE_START = "date_start";
      public static final String DATE_END = "date_end";
      public static final String PREMIUM = "premium";
      public static final String PUSH = "push";
      public static final String REDIRECT = "redirect";
      public static final String CAPPING = "capping";
      public static final String THEME = "theme";
      public static final String FORMAT = "format";
      public static final String ACTION = "action";
      public static final String URL_320 = "url_320";
      public static final String URL_480 = "url_480";
      public static final String URL_720 = "url_720";
    }

    public interface FidelityCards
    {
      public static final String FIDELITY_CARDS = "fidcards";
      public static final String FIDELITY_CARD = "fidcard";

      public static final String ID = "id";
      public static final String NAME = "name";
      public static final String CONTENT = "content";
      public static final String LOGO = "logo";
      public static final String IMAGE_DATA = "image_data";
      public static final String SHOP_NAME = "shop_name";
      public static final String CATEGORY_ID = "category_id";
      public static final String BARCODE_TYPE = "barcode_type";
      public static final String BARCODE_64 = "barcode64";
      public static final String COMMENT = "comment";
      public static final String COUNT = "count";
      public static final String CHAIN_ID = "chain_id";
    }

    public interface Links
    {
      public static final String ID = "id";
      public static final String TITLE = "title";
      public static final String SUBTITLE = "subtitle";
      public static final String LINK = "link";
      public static final String URL_IMAGE = "img";
      public static final String URL_LINK = "url";
    }

    public interface Transactions
    {
      public static final String TRANSACTIONS = "transactions";
      public static final String TRANSACTION = "transaction";

      public static final String ID = "id";
      public static final String REASON = "reason";
      public static final String VALUE = "value";
      public static final String BALANCE = "balance";
      public static final String COMMENT = "comment";
      public static final String STATUS = "status";
      public static final String PAYMENT_TYPE = "payment_type";
      public static final String PAYPAL = "paypal";
      public static final String BANK = "rib";
    }

    public interface Status
    {
      public static final String AVAILABLE = "available";
      public static final String PENDING = "pending";
      public static final String ACCEPTED = "accepted";
      public static final String EXECUTED = "executed";
      public static final String REJECTED = "rejected";
    }

    public interface Timestamps
    {
      public static final String UPDATED_AT = "updated_at";
      public static final String CREATED_AT = "created_at";
    }

    public interface Users
    {
      public static final String USER = "user";
      public static final String USERS = "users";
      public static final String USER_AUTH = "user_auth";
      public static final String USER_DATA = "user_data";

      public static final String ID = "id";
      public static final String CIVILITY = "civility";
      public static final String FIRST_NAME = "first_name";
      public static final String LAST_NAME = "last_name";
      public static final String BIRTHDATE = "birthdate";
      public static final String EMAIL = "email";
      public static final String PASSWORD = "password";
      public static final String CITY = "city";
      public static final String POSTAL_CODE = "zip";
      public static final String CHILDREN_GROUP = "children_group";
      public static final String SCREEN_NAME = "screen_name";
      public static final String USER_NAME = "user_name";
      public static final String GENDER = "gender";
      public static final String PASSWORD_CONFIRMATION = "password_confirmation";
      public static final String PROVIDER = "provider";
      public static final String TOKEN = "token";
      /**
       * Shares the value "token" with TOKEN, so both constants address one field.
       */
      public static final String ACCESS_TOKEN = "token";
      public static final String TOKEN_SECRET = "secret";

      public static final String NEWSLETTER = "newsletter";
      public static final String IMAGE_URL = "image_url";
      public static final String HISTORY = "history";
      public static final String OFFERS = "offers";
    }
  }

  /**
   * Helper method for enqueueing work into this service.
   *
   * @param context Context to start the service from.
   * @param work    Work to enqueue.
   */
  public static void enqueueWork(Context context, Intent work)
  {
    // Delegates to the inherited enqueueWork with this class and JOB_ID.
    enqueueWork(context, Synchronizer.class, JOB_ID, work);
  }

  /**
   * Entry point for each queued intent. It loads the managers and forced coordinates into fields
   * first, because the branch methods and their callbacks read those fields rather than taking
   * them as arguments.
   */
  @Override
  protected void onHandleWork(Intent intent)
  {
    // Lowers the worker thread to background priority so its parsing and database writes compete
    // less with the UI thread.
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

    // Managers are stored in fields because the callback inner classes use them when replies
    // arrive.
    mDeviceManager = DeviceManager.get(getApplicationContext());
    mSynchronizationManager = SynchronizationManager.get(getApplicationContext());
    mContentManager = ContentManager.get(getApplicationContext());

    // Defaults of 0 mean no forced location; see the check in doShopsSynchronization.
    mForcedLatitude = intent.getDoubleExtra(EXTRA_LATITUDE, 0);
    mForcedLongitude = intent.getDoubleExtra(EXTRA_LONGITUDE, 0);

    // Dispatches on the requested code, defaulting to SYNC_ALL when the extra is absent.
    switch (intent.getIntExtra(EXTRA_WHAT_TO_SYNC, SYNC_ALL))
    {
      case SYNC_ALL:
        // The device sync runs first in SYNC_ALL; its reply may itself queue catalogue and offer
        // requests.
        doDeviceSynchronization();

        // The "shops" and "catalogues" strings match the keys ShopsCallback passes to
        // saveLastSyncObjectsLocation. If both checks pass, two shop requests go out, one plain
        // and one with catalogues.
        if (mSynchronizationManager.shouldSynchronizeObjects("shops"))
        {
          doShopsSynchronization(false);
        }
        if (mSynchronizationManager.shouldSynchronizeObjects("catalogues"))
        {
          doShopsSynchronization(true);
        }

        // Expired catalogues and displays are cleaned right after the requests are issued, within
        // this same call.
        PrixingContract.Catalogues.cleanExpiredEntries(getContentResolver());
        PrixingContract.Displays.cleanExpiredEntries(getContentResolver());
        break;

      case SYNC_SHOPS:
        // hasExtra tests presence only, so any value of the extra enables catalogues.
        doShopsSynchronization(intent.hasExtra(EXTRA_SHOULD_SYNC_SHOPS_WITH_CATALOGUES));
        break;

      case SYNC_CATALOGUES:
        // Example: "12,34,56" is split into three strings before ArraysUtils.toArrayListLong
        // receives them.
        String catalogueIds = intent.getStringExtra(EXTRA_CATALOGUE_IDS);

        if (!TextUtils.isEmpty(catalogueIds))
        {
          // Cleared first because syncCatalogues adopts a new list only when the field is null;
          // without this, a leftover queue would win and these ids would be ignored.
          mCatalogueIds = null;
          syncCatalogues(ArraysUtils.toArrayListLong(catalogueIds.split(",")));
        }

        // The same variable is reused, now holding the comma-separated promotion ids.
        catalogueIds = intent.getStringExtra(EXTRA_PROMOTION_IDS);

        if (!TextUtils.isEmpty(catalogueIds))
        {
          syncPromotions(ArraysUtils.toArrayListLong(catalogueIds.split(",")));
        }

        // Despite its name, this holds the promotion id read from EXTRA_PROMOTION_ID, and it
        // selects the syncCatalogues overload that queries by promotion.
        long catalogueId = intent.getLongExtra(EXTRA_PROMOTION_ID, -1);

        if (catalogueId > 0)
        {
          syncCatalogues(catalogueId);
        }
        break;

      case SYNC_PROMOTIONS:
        // The -1 default is passed on unchecked, so a missing extra queries promotions for
        // catalogue id -1.
        doPromotionsSynchronization(intent.getLongExtra(EXTRA_CATALOGUE_ID, -1));
        break;

      case SYNC_POSTS:
        doPostsSynchronization();
        break;

      case SYNC_PRICES:
        doPricesSynchronization();
        break;

      case SYNC_OFFERS:
        // Only a positive offer id starts a request.
        long offerId = intent.getLongExtra(EXTRA_OFFER_ID, -1);
        if (offerId > 0)
        {
          doOffersSynchronization(offerId);
        }
        break;

      case SYNC_PRODUCT_SCANS:
        doProductScansSynchronization();
        break;
    }
  }

  /**
   * Base for every callback here. It hands the service to BaseApiCallback and ends the sync state
   * on end-of-stream. Subclasses call super.onMessage before their own handling, so that end
   * always runs first.
   */
  private class ApiCallback extends BaseApiCallback
  {
    public ApiCallback()
    {
      super(Synchronizer.this);
    }

    @Override
    public void onMessage(int what, Bundle data)
    {
      super.onMessage(what, data);
      switch (what)
      {
        // End-of-stream for a request; onSyncEnded runs for every request made through any of
        // these callbacks.
        case R.id.api_eof:
          mSynchronizationManager.onSyncEnded();
          break;
      }
    }
  }

  /**
   * Synchronize prices of the current list items.
   */
  private void doPricesSynchronization()
  {
    // Starts empty so that the size checks below still work when the device is not checked in.
    ArrayList<Long> requestedProductIds = new ArrayList<Long>();

    // Missing prices are only requested when the device is checked in to both a list and a shop,
    // since the request needs the checked-in shop id.
    if (mDeviceManager.isCheckedInList() && mDeviceManager.isCheckedInShop())
    {
      requestedProductIds = mContentManager.currentListProductIdsWithoutPrice();
    }

    // Local prices to upload, sent in the same request as the price lookup.
    JSONArray pricesData = mContentManager.buildPriceSynchronizationData();

    // A request goes out if there is anything to fetch or anything to upload, either one alone
    // being enough.
    if (requestedProductIds.size() > 0 || pricesData.length() > 0)
    {
      Bundle options = new Bundle();

      if (requestedProductIds.size() > 0)
      {
        // shop_id is sent only together with product_ids; for ids [5, 8] the product_ids option
        // becomes "5,8".
        options.putString(Api.Prices.SHOP_ID, String.valueOf(mDeviceManager.getCheckedInShopId()));
        options.putString(Api.Prices.PRODUCT_IDS, TextUtils.join(",", requestedProductIds));
      }

      if (pricesData.length() > 0)
      {
        options.putString(Api.Prices.PRICES, pricesData.toString());
      }

      mSynchronizationManager.setSyncState(SynchronizationManager.SyncState.SyncingListsPrices);
      // The same list object is given to PricesCallback, which removes answered ids from it and
      // adds empty prices for the rest.
      PrixingApplication.getInstance().getApi().request("POST", "v4/sync/prices", options, new PricesCallback(requestedProductIds));
    }
    else
    {
      // With no request there will be no end-of-stream message, so the sync state is ended here
      // instead.
      mSynchronizationManager.onSyncEnded();
    }
  }

  private void doProductScansSynchronization()
  {
    // Sets the SyncingListItems state for the scans request; ApiCallback ends it on end-of-stream.
    mSynchronizationManager.setSyncState(SynchronizationManager.SyncState.SyncingListItems);

    // No options are sent; the reply's product scans may lead to a products request.
    PrixingApplication.getInstance().getApi().request("GET", "v4/sync/product_scans", new Bundle(), new ProductScansCallback());
  }

  /**
   * Synchronizes data for 1 catalogue.
   *
   * @param catalogueId Server id of the catalogue.
   */
  private void doPromotionsSynchronization(long catalogueId)
  {
    // First pass: every promotion id already stored, read from the _id column.
    Cursor cursor = getContentResolver().query(PrixingContract.Promotions.CONTENT_URI, new String[]{"_id"}, null, null, null);
    ArrayList<Long> promotionIdsToDownload = new ArrayList<Long>();
    ArrayList<Long> currentPromotionIds = new ArrayList<Long>();

    if (cursor != null)
    {
      while (cursor.moveToNext())
      {
        currentPromotionIds.add(cursor.getLong(0));
      }
      cursor.close();
    }

    // Second pass: promotion ids linked to the catalogue, each checked against the stored ids and
    // against the list being built.
    cursor = getContentResolver().query(PrixingContract.PromotionsPerCatalogues.buildCatalogueUri(catalogueId), new String[]{"promotion_id"}, null, null, null);

    if (cursor != null)
    {
      while (cursor.moveToNext())
      {
        long promotionId = cursor.getLong(0);

        // Skips stored ids and duplicates. Example: stored {1, 2} and linked {2, 3, 3} give [3].
        // Both lookups are linear ArrayList.contains scans.
        if (!currentPromotionIds.contains(promotionId) && !promotionIdsToDownload.contains(promotionId))
        {
          promotionIdsToDownload.add(promotionId);
        }
      }
      cursor.close();
    }

    // When nothing is missing, no request is made and the sync state is not changed.
    if (promotionIdsToDownload.size() > 0)
    {
      mSynchronizationManager.setSyncState(SynchronizationManager.SyncState.SyncingPromotions);
      syncPromotions(promotionIdsToDownload);
    }
  }

  /**
   * Synchronizes the data for 1 offer.
   *
   * @param offerId Server id of the offer.
   */
  private void doOffersSynchronization(long offerId)
  {
    // syncOffers sets the same SyncingOffers state again.
    mSynchronizationManager.setSyncState(SynchronizationManager.SyncState.SyncingOffers);

    ArrayList<Long> ids = new ArrayList<Long>();
    ids.add(offerId);
    // withPrices is false, so OffersCallback will not start a price sync at end-of-stream.
    syncOffers(ids, false);
  }

  /**
   * Requests the shops, and optionally their catalogues, around the user's location or around
   * the forced coordinates when they are set.
   */
  private void doShopsSynchronization(boolean synchronizeWithCatalogues)
  {
    // Fetches nearby shops, and their catalogues when asked. The location used is kept in
    // mLocation for ShopsCallback's radius deletion; with no location, nothing is requested and
    // the sync is ended.
    mSynchronizationManager.setSyncState(SynchronizationManager.SyncState.SyncingShops);

    Bundle options = new Bundle();
    if (synchronizeWithCatalogues)
    {
      // The flag value "1" asks for catalogues; ShopsCallback later checks for the same key in the
      // reply.
      options.putString(Api.Shops.WITH_CATALOGUES, "1");
    }

    // Both coordinates must be nonzero. Example: a forced latitude of 48.85 with longitude 0 is
    // treated as not forced, and no lat or lng option is sent.
    if (mForcedLatitude != 0 && mForcedLongitude != 0)
    {
      options.putString("lat", String.valueOf(mForcedLatitude));
      options.putString("lng", String.valueOf(mForcedLongitude));
    }

    // The user location comes from the service registered as "prixing:locator", which must be a
    // LocatorManager for this cast.
    mLocation = ((LocatorManager)getPrixingService("prixing:locator")).getUserLocation();

    // Forced coordinates override the center only when a user location exists. The location is
    // copied first so that the object returned by the locator keeps its own coordinates.
    if (mLocation != null && mForcedLatitude != 0 && mForcedLongitude != 0)
    {
      mLocation = new Location(mLocation);
      mLocation.setLatitude(mForcedLatitude);
      mLocation.setLongitude(mForcedLongitude);
    }

    // Without any user location no request is sent, even when coordinates are forced, and the sync
    // is ended at once.
    if (mLocation != null)
    {
      PrixingApplication.getInstance().getApi().request("GET", "v3/shops", options, new ShopsCallback());
    }
    else
    {
      mSynchronizationManager.onSyncEnded();
    }
  }

  /**
   * Posts device and app details to the device sync endpoint. The reply, handled by
   * CallbackDevice, can carry user, offers, coupons, transactions, cards, favorites, posts,
   * displays and alerts.
   */
  private void doDeviceSynchronization()
  {
    Bundle options = new Bundle();
    String referrer = mDeviceManager.getReferrer();

    // Empty referrer and capptain id values are left out of the options rather than sent as empty
    // strings.
    if (!TextUtils.isEmpty(referrer))
      options.putString("referrer", referrer);

    // Push acceptance is encoded as "t" or "f".
    options.putString("push", mDeviceManager.acceptPush() ? "t" : "f");

    String capptainId = mDeviceManager.getCapptainDeviceId();

    if (!TextUtils.isEmpty(capptainId))
      options.putString("capptain_id", capptainId);

    options.putString("version", fr.drasaria.android.prixing.config.Build.VERSION_NAME);
    options.putString("build", String.valueOf(fr.drasaria.android.prixing.config.Build.VERSION_CODE));
    options.putString("phone", android.os.Build.MODEL);
    options.putString("os", "Android " + android.os.Build.VERSION.RELEASE);
    options.putString("carrier", mDeviceManager.getCarrierName());
    // The radius comes from a DeviceManager fetched with this service as context, not from the
    // mDeviceManager field.
    options.putString("radius", String.valueOf(DeviceManager.get(this).getSearchRadius()));
    // A last sync timestamp of 0 also makes CallbackDevice pass true as login's second argument.
    options.putString("last_synced_at", Long.toString(mSynchronizationManager.getLastSyncTimestamp()));

    // The token is read from the API object returned by getBeamy() and sent only when it is
    // non-empty.
    String token = getBeamy().getApi().getAccessToken();

    if (token != null && token.length() > 0)
    {
      options.putString("token", token);
    }

    // Marks the device sync as started; CallbackDevice calls onDeviceSyncEnded on each path
    // through its result handler.
    mSynchronizationManager.onDeviceSyncStarted();

    PrixingApplication.getInstance().getApi().request("POST", "v4/sync/devices", options, new CallbackDevice());
  }

  private void doPostsSynchronization()
  {
    mSynchronizationManager.setSyncState(SynchronizationManager.SyncState.SyncingPosts);
    // Posts are requested with null options; PostsCallback saves them and marks posts
    // synchronized.
    PrixingApplication.getInstance().getApi().request("GET", "v3/posts", null, new PostsCallback());
  }

  /**
   * Send a synchronization request to the API to get products' information.
   *
   * @param productIds Server ids of the products
   * @param eans EAN's of the products
   */
  private void syncProducts(ArrayList<Long> productIds, ArrayList<String> eans)
  {
    // An empty list does not clear the queue; it only means nothing new is queued.
    if (productIds != null && productIds.size() > 0)
    {
      mProductIds = productIds;
    }

    if (eans != null && eans.size() > 0)
    {
      mProductEans = eans;
    }

    ArrayList<Long> products = new ArrayList<Long>();

    // Copies up to MAX_PRODUCTS_PER_REQUEST ids in queue order. Example: 600 ids go out as 250,
    // 250 and then 100 over three requests.
    if (mProductIds != null)
    {
      for (long productId : mProductIds)
      {
        products.add(productId);

        if (products.size() >= MAX_PRODUCTS_PER_REQUEST)
        {
          break;
        }
      }

      // productId is a primitive long, which cannot narrow to int, so remove resolves to
      // remove(Object) and deletes the first equal value rather than an index.
      for(long productId : products)
      {
        mProductIds.remove(productId);
      }
    }

    ArrayList<String> productEans = new ArrayList<String>();

    // EANs are taken in the same way, independently of the ids, so a batch may hold up to 250 of
    // each.
    if (mProductEans != null)
    {
      for (String ean : mProductEans)
      {
        productEans.add(ean);

        if (productEans.size() >= MAX_PRODUCTS_PER_REQUEST)
        {
          break;
        }
      }

      // Removes the first equal EAN for each one sent; duplicate EANs take one removal each.
      for(String ean : productEans)
      {
        mProductEans.remove(ean);
      }
    }

    Bundle options = new Bundle();

    // An empty batch joins to "", so the key is still sent with an empty value.
    options.putString(Api.Products.IDS, TextUtils.join(",", products));
    options.putString(Api.Products.EANS, TextUtils.join(",", productEans));

    // ProductsCallback saves the reply and calls back here while either queue still has entries.
    PrixingApplication.getInstance().getApi().request("POST", "v4/sync/products", options, new ProductsCallback());
  }

  /**
   * Requests the next batch of up to ten catalogues. A new list is adopted only when mCatalogueIds
   * is null, which is why callers clear the field first; CataloguesCallback passes null to
   * continue the pending queue.
   */
  private void syncCatalogues(ArrayList<Long> catalogueIds)
  {
    if (mCatalogueIds == null && catalogueIds != null)
    {
      mCatalogueIds = catalogueIds;
    }

    ArrayList<Long> ids = new ArrayList<Long>();

    // Example: a queue of 23 ids goes out as 10, 10 and 3 over three requests.
    for (long id : mCatalogueIds)
    {
      ids.add(id);

      if (ids.size() >= 10)
      {
        break;
      }
    }

    // As in syncProducts, a primitive long makes this remove(Object), removing the first equal id
    // and not an index.
    for (long id : ids)
    {
      mCatalogueIds.remove(id);
    }

    Bundle options = new Bundle();
    options.putString(Api.Catalogues.IDS, TextUtils.join(",", ids));
    options.putString(Api.Catalogues.PROMOTIONS_PER_CATALOGUES, "1");
    PrixingApplication.getInstance().getApi().request("GET", "v3/catalogues", options, new CataloguesCallback());
  }

  /**
   * Requests the catalogues that hold one promotion; this does not touch the mCatalogueIds queue.
   */
  private void syncCatalogues(long promotionId)
  {
    Bundle options = new Bundle();
    options.putString(Api.Catalogues.PROMOTION_ID, String.valueOf(promotionId));
    options.putString(Api.Catalogues.PROMOTIONS_PER_CATALOGUES, "1");
    PrixingApplication.getInstance().getApi().request("GET", "v3/catalogues", options, new CataloguesCallback());
  }

  /**
   * Saves the shops and catalogues of the response and requests the next batch of pending catalogues.
   */
  private class CataloguesCallback extends ApiCallback
  {
    @Override
    public void onMessage(int what, Bundle data)
    {
      super.onMessage(what, data);

      try
      {
        switch (what)
        {
          case R.id.api_result_ok:
            // The raw body is parsed into json first, because the bundle is emptied on the next
            // line.
            JSONObject json = new JSONObject(data.getString(Api.JSON));

            data.clear();

            if (json.has(Api.Shops.SHOPS))
            {
              // Shops included in the catalogue reply are saved before the catalogues.
              PrixingContract.Shops.saveJSONArrayFromApi(json.getJSONArray(Api.Shops.SHOPS), getContentResolver());
            }

            if (json.has(Api.Catalogues.CATALOGUES))
            {
              PrixingContract.Catalogues.saveJSONArrayFromApi(json.getJSONArray(Api.Catalogues.CATALOGUES), getContentResolver());

              sendDataChangedBroadcast(12);

              if (mCatalogueIds != null && mCatalogueIds.size() > 0)
              {
                // Passing null continues the pending queue with the next ten ids.
                syncCatalogues(null);
              }
            }
            break;
        }
      }
      catch (JSONException je) {
        PrixingApplication.getInstance().reportExceptionToCapptain(je);
      }
    }
  }

  /**
   * Sends every id in one request; unlike products and catalogues, promotions are not batched.
   */
  private void syncPromotions(ArrayList<Long> promotionIds)
  {
    Bundle options = new Bundle();
    options.putString(Api.Promotions.IDS, TextUtils.join(",", promotionIds));
    PrixingApplication.getInstance().getApi().request("POST", "v3/promotions", options, new PromotionsCallback());
  }

  private class PromotionsCallback extends ApiCallback
  {
    @Override
    public void onMessage(int what, Bundle data)
    {
      super.onMessage(what, data);

      try
      {
        switch (what)
        {
          case R.id.api_result_ok:
            JSONObject json = new JSONObject(data.getString(Api.JSON));

            if (json.has(Api.Promotions.PROMOTIONS))
            {
              // The promotions reply is saved in full, and type 13 is broadcast afterwards.
              PrixingContract.Promotions.saveJSONArrayFromApi(json.getJSONArray(Api.Promotions.PROMOTIONS), getContentResolver());

              sendDataChangedBroadcast(13);
            }
            break;
        }
      }
      catch (JSONException je) {
        PrixingApplication.getInstance().reportExceptionToCapptain(je);
      }
    }
  }


  /**
   * Saves posts from the posts request. Posts are marked synchronized only when the reply has a
   * posts section.
   */
  private class PostsCallback extends ApiCallback
  {
    @Override
    public void onMessage(int what, Bundle data)
    {
      super.onMessage(what, data);

      try
      {
        switch (what)
        {
          case R.id.api_result_ok:
            JSONObject json = new JSONObject(data.getString(Api.JSON));

            if (json.has(Api.Posts.POSTS))
            {
              PrixingContract.Posts.saveJSONArrayFromApi(json.getJSONArray(Api.Posts.POSTS), getContentResolver());

              sendDataChangedBroadcast(14);

              // Only this callback marks posts synchronized; posts saved from the device sync
              // reply do not.
              mSynchronizationManager.setPostsSynchronized();
            }
            break;
        }
      }
      catch (JSONException je) {
        PrixingApplication.getInstance().reportExceptionToCapptain(je);
      }
    }
  }

  /**
   * Saves each products batch and requests the next one. The loop stops once both queues are
   * empty.
   */
  private class ProductsCallback extends ApiCallback
  {
    @Override
    public void onMessage(int what, Bundle data)
    {
      super.onMessage(what, data);

      try
      {
        switch (what)
        {
          case R.id.api_result_ok:
            JSONObject json = new JSONObject(data.getString(Api.JSON));

            if (json.has(Api.Products.PRODUCTS))
            {
              PrixingContract.Products.saveJSONArrayFromApi(json.getJSONArray(Api.Products.PRODUCTS), getContentResolver());
              sendDataChangedBroadcast(18);
            }

            // Either queue having entries is enough to ask for another batch; with 600 ids this
            // runs after the first two replies.
            if ((mProductIds != null && mProductIds.size() > 0) || (mProductEans != null && mProductEans.size() > 0))
            {
              syncProducts(null, null);
            }
            break;
        }
      }
      catch (JSONException je) {
        PrixingApplication.getInstance().reportExceptionToCapptain(je);
      }
    }
  }

  /**
   * Saves the scan list through ContentManager and fetches the products it returns.
   */
  private class ProductScansCallback extends ApiCallback
  {
    @Override
    public void onMessage(int what, Bundle data)
    {
      super.onMessage(what, data);

      try
      {
        switch (what)
        {
          case R.id.api_result_ok:
            JSONObject json = new JSONObject(data.getString(Api.JSON));

            if (json.has(Api.ProductScans.PRODUCT_SCANS))
            {
              // syncProductScans returns the product ids that the reply leads to fetching.
              ArrayList<Long> productIds = mContentManager.syncProductScans(json.getJSONArray(Api.ProductScans.PRODUCT_SCANS));

              if (productIds.size() > 0)
              {
                // Cleared before the new list is handed to syncProducts, in the same way the
                // catalogue queue is reset before syncCatalogues.
                mProductIds = null;
                syncProducts(productIds, null);
              }
            }
            break;
        }
      }
      catch (JSONException je) {
        PrixingApplication.getInstance().reportExceptionToCapptain(je);
      }
    }
  }

  private class OffersCallback extends ApiCallback
  {
    /**
     * When true, a price sync starts after this offers request finishes; the callers here pass
     * false.
     */
    private boolean mFromList;

    public OffersCallback(boolean fromList)
    {
      super();
      mFromList = fromList;
    }

    @Override
    public void onMessage(int what, Bundle data)
    {
      super.onMessage(what, data);

      switch (what)
      {
        case R.id.api_result_ok:
          try
          {
            // saveOffers does nothing when the reply has no offers section.
            saveOffers(new JSONObject(data.getString(Api.JSON)));
          }
          catch (JSONException je)
          {
            PrixingApplication.getInstance().reportExceptionToCapptain(je);
          }

          break;

        case R.id.api_eof:
          // Runs after the base class has already ended the sync state, so the price sync sets a
          // new state of its own.
          if (mFromList)
          {
            doPricesSynchronization();
          }
          break;
      }
    }
  }

  /**
   * Saves the shops of the response and records the last synchronization location for catalogues
   * when the response includes catalogues, otherwise for shops.
   */
  private class ShopsCallback extends ApiCallback
  {
    @Override
    public void onMessage(int what, Bundle data)
    {
      super.onMessage(what, data);

      try
      {
        switch (what)
        {
          case R.id.api_result_ok:
            JSONObject json = new JSONObject(data.getString(Api.JSON));

            if (json.has(Api.Shops.SHOPS))
            {
              // Without a positive radius in the reply, nothing is deleted and shops are only
              // saved.
              double radius = 0;

              if (json.has(Api.Shops.RADIUS))
              {
                radius = json.getDouble(Api.Shops.RADIUS);
              }

              if (radius > 0)
              {
                // The center is mLocation as set in doShopsSynchronization, including any forced
                // coordinates, so the deletion matches the area the request was made for.
                getContentResolver().delete(PrixingContract.Shops.CONTENT_URI, ContentHelper.buildDistanceSelection(mLocation, radius), null);
              }

              // Saving returns catalogue ids from the shops, which feed the catalogue queue below.
              ArrayList<Long> catalogueIds = PrixingContract.Shops.saveJSONArrayFromApi(json.getJSONArray(Api.Shops.SHOPS), getContentResolver());

              sendDataChangedBroadcast(7);

              // A with_catalogues key in the reply records the location under "catalogues", the
              // key onHandleWork checks with shouldSynchronizeObjects; otherwise it is recorded
              // under "shops".
              if (json.has(Api.Shops.WITH_CATALOGUES))
              {
                mSynchronizationManager.saveLastSyncObjectsLocation("catalogues");
                sendDataChangedBroadcast(12);
              }
              else
              {
                mSynchronizationManager.saveLastSyncObjectsLocation("shops");
              }

              if (catalogueIds.size() > 0)
              {
                // Cleared so that syncCatalogues adopts this list instead of any queue left over
                // from an earlier sync.
                mCatalogueIds = null;
                syncCatalogues(catalogueIds);
              }
            }
            break;
        }
      }
      catch (JSONException je) {
        PrixingApplication.getInstance().reportExceptionToCapptain(je);
      }
    }
  }

  /**
   * Saves the prices reply and stores an empty price for each requested product the reply left
   * out.
   */
  private class PricesCallback extends ApiCallback
  {
    /**
     * The same list object built in doPricesSynchronization; this callback removes ids from it.
     */
    ArrayList<Long> mRequestedProductIds;

    public PricesCallback(ArrayList<Long> requestedProductIds)
    {
      super();
      mRequestedProductIds = requestedProductIds;
    }

    @Override
    public void onMessage(int what, Bundle data)
    {
      super.onMessage(what, data);

      try
      {
        switch (what)
        {
          case R.id.api_result_ok:
            JSONObject json = new JSONObject(data.getString(Api.JSON));

            if (json.has(Api.Prices.PRICES))
            {
              // The shop id is read when the reply arrives, not when the request was sent.
              long shopId = mDeviceManager.getCheckedInShopId();
              JSONArray prices = json.getJSONArray(Api.Prices.PRICES);

              // If we request prices for a shop and don't get a price for a product we add an empty price to the database

              for (int i = 0 ; i < prices.length() ; i++)
              {
                // productId is boxed as a Long, so contains and remove compare by value.
                Long productId = (prices.getJSONObject(i).getLong(Api.Prices.PRODUCT_ID));
                if (mRequestedProductIds.contains(productId))
                {
                  // Example: requested [5, 8, 13] and prices returned for 5 and 13 leave [8],
                  // which gets an empty price.
                  mRequestedProductIds.remove(productId);
                }
              }

              // For all remaining ids, add empty prices for the shop checked in
              for (Long productId : mRequestedProductIds)
              {
                // Empty prices are appended to the reply's own array so that one save writes both
                // kinds.
                prices.put(Price.buildEmptyJSONObject(productId, shopId));
              }

              // When only local prices were uploaded, the requested list is empty and only the
              // returned prices are saved.
              PrixingContract.Prices.saveJSONArrayFromApi(prices, getContentResolver());

              sendDataChangedBroadcast(18);
            }
            break;
        }
      }
      catch (JSONException je)
      {
        PrixingApplication.getInstance().reportExceptionToCapptain(je);
      }
    }
  }

  /**
   * Handles the device sync reply. A reply whose hash matches the last one is skipped. Otherwise
   * each section is parsed in its own try block, so a bad section is reported without stopping the
   * others, and onDeviceSyncEnded runs at the end.
   */
  private class CallbackDevice extends ApiCallback
  {
    @Override
    public void onMessage(int what, Bundle data)
    {
      super.onMessage(what, data);

      switch (what)
      {
        case R.id.api_result_ok:
          // This empty object is replaced once the body parses; the catch below leaves the method
          // before it is used.
          JSONObject json = new JSONObject();
          String syncResponse = data.getString(Api.JSON);
          // The hash is taken over the raw body text, so any change in the text, even in ordering,
          // counts as a new reply.
          String syncResponseMD5 = Helper.md5(syncResponse);

          // If the response has the same md5 as the last synchronization then do nothing
          if (TextUtils.equals(syncResponseMD5, mSynchronizationManager.getLastSynchronisationMd5()))
          {
            // An unchanged reply ends the device sync without touching stored data.
            mSynchronizationManager.onDeviceSyncEnded();
            break;
          }
          else
          {
            // The hash is stored before parsing, so a body that fails to parse is remembered too,
            // and the same body arriving later takes the early exit above.
            mSynchronizationManager.setLastSynchronisationMd5(syncResponseMD5);
          }

          // Be sure the response is a valid JSON
          try
          {
            // If parsing fails, the device sync is ended and none of the sections below runs.
            json = new JSONObject(syncResponse);
          }
          catch (JSONException je)
          {
            // Reported to the application's exception reporter, and the device sync is ended here
            // because the break skips onDeviceSyncEnded below.
            PrixingApplication.getInstance().reportExceptionToCapptain(je);
            mSynchronizationManager.onDeviceSyncEnded();
            break;
          }

          try
          {
            UserManager userManager = UserManager.get(Synchronizer.this);

            if (json.has(Api.Users.USER))
            {
              // The second argument is true only when the last sync timestamp is 0, as on a device
              // that has not synced before.
              userManager.login(new User(json.getJSONObject(Api.Users.USER), true), mSynchronizationManager.getLastSyncTimestamp() == 0);
            }
            else if (!userManager.isAnonymous())
            {
              // Remove user info
              userManager.logout(null);
            }
          }
          catch (JSONException je)
          {
            PrixingApplication.getInstance().reportExceptionToCapptain(je);
          }

          // saveOffers has its own try block, so an offers error does not stop the sections below.
          saveOffers(json);

          try
          {
            if (json.has(Api.Coupons.COUPONS))
            {
              // Coupons are saved with the flag true, and the ids of their linked offers are
              // returned.
              ArrayList<Long> offerIds = PrixingContract.Coupons.saveJSONArrayFromApi(json.getJSONArray(Api.Coupons.COUPONS), getContentResolver(), getApplicationContext(), true);

              sendDataChangedBroadcast(10);

              // Synchronize all offers that are linked to the saved coupons
                if (offerIds.size() > 0)
                {
                  // The linked offers are fetched without a follow-up price sync.
                  syncOffers(offerIds, false);
                }
            }
          }
          catch (JSONException je)
          {
            PrixingApplication.getInstance().reportExceptionToCapptain(je);
          }

          try
          {
            if (json.has(Api.Transactions.TRANSACTIONS))
            {
              // Transactions are saved with the application context, then type 11 is broadcast.
              PrixingContract.Transactions.saveJSONArrayFromApi(json.getJSONArray(Api.Transactions.TRANSACTIONS), getContentResolver(), getApplicationContext());

              sendDataChangedBroadcast(11);
            }
          }
          catch (JSONException je)
          {
            PrixingApplication.getInstance().reportExceptionToCapptain(je);
          }

          try
          {
            if (json.has(Api.FidelityCards.FIDELITY_CARDS))
            {
              // Fidelity cards are saved, then type 3 is broadcast.
              PrixingContract.FidelityCards.saveJSONArrayFromApi(json.getJSONArray(Api.FidelityCards.FIDELITY_CARDS), getContentResolver());

              sendDataChangedBroadcast(3);
            }
          }
          catch (JSONException je)
          {
            PrixingApplication.getInstance().reportExceptionToCapptain(je);
          }

          try
          {
            if (json.has(Api.ShopFavorites.SHOP_FAVORITES))
            {
              // Remove all favorites and replace them by synced favorites
              getContentResolver().delete(PrixingContract.Shops.CONTENT_URI, "is_favorite=1", null);

              // Saved with the flag true after the delete above, so the stored favorites match
              // this reply; the catalogue ids of these shops are returned.
              ArrayList<Long> catalogueIds = PrixingContract.Shops.saveJSONArrayFromApi(json.getJSONArray(Api.ShopFavorites.SHOP_FAVORITES), getContentResolver(), true);

              sendDataChangedBroadcast(6);

              if (catalogueIds.size() > 0)
              {
                // Clearing the queue lets these catalogue ids replace any pending queue, such as
                // one from an earlier shops reply.
                mCatalogueIds = null;
                syncCatalogues(catalogueIds);
              }
            }
          }
          catch (JSONException je)
          {
            PrixingApplication.getInstance().reportExceptionToCapptain(je);
          }

          try
          {
            if (json.has(Api.ProductFavorites.PRODUCT_FAVORITES))
            {
              // Logs the raw favorites array under the "Debug" tag before it is stored.
              Logger.log("Debug", json.getJSONArray(Api.ProductFavorites.PRODUCT_FAVORITES).toString());

              // Product favorites are applied through ContentManager rather than a contract class,
              // then type 18 is broadcast.
              mContentManager.syncProductFavorites(json.getJSONArray(Api.ProductFavorites.PRODUCT_FAVORITES));

              sendDataChangedBroadcast(18);
            }
          }
          catch (JSONException je)
          {
            PrixingApplication.getInstance().reportExceptionToCapptain(je);
          }

          try
          {
            if (json.has(Api.Posts.POSTS))
            {
              // Posts from the device reply are saved without calling setPostsSynchronized, unlike
              // PostsCallback.
              PrixingContract.Posts.saveJSONArrayFromApi(json.getJSONArray(Api.Posts.POSTS), getContentResolver());

              sendDataChangedBroadcast(14);
            }
          }
          catch (JSONException je)
          {
            PrixingApplication.getInstance().reportExceptionToCapptain(je);
          }

          try
          {
            if (json.has(Api.Displays.DISPLAYS))
            {
              // Displays are saved with the application context, and type 15 is broadcast.
              PrixingContract.Displays.saveJSONArrayFromApi(json.getJSONArray(Api.Displays.DISPLAYS), getContentResolver(), getApplicationContext());

              sendDataChangedBroadcast(15);
            }
          }
          catch (JSONException je)
          {
            PrixingApplication.getInstance().reportExceptionToCapptain(je);
          }

          // Alerts
          try
          {
            if (json.has(Api.Alerts.ALERTS))
            {
              // Alerts are saved, and type 17 is broadcast.
              PrixingContract.Alerts.saveJSONArrayFromApi(json.getJSONArray(Api.Alerts.ALERTS), getContentResolver());

              sendDataChangedBroadcast(17);
            }
          }
          catch (JSONException je)
          {
            PrixingApplication.getInstance().reportExceptionToCapptain(je);
          }

          // Reached after every section has been tried, whatever errors were reported along the
          // way.
          mSynchronizationManager.onDeviceSyncEnded();

          break;
      }
    }
  }

  /**
   * Requests all the given offers in one call under the "ids" key; withPrices is handed to
   * OffersCallback to decide whether a price sync follows at end-of-stream.
   */
  private void syncOffers(ArrayList<Long> offerIds, boolean withPrices)
  {
    mSynchronizationManager.setSyncState(SynchronizationManager.SyncState.SyncingOffers);

    Bundle options = new Bundle();

    options.putString("ids", TextUtils.join(",", offerIds));

    PrixingApplication.getInstance().getApi().request("GET", "v3/offers", options, new OffersCallback(withPrices));
  }

  /**
   * Shared by OffersCallback and CallbackDevice; does nothing when the reply has no offers
   * section.
   */
  private void saveOffers(JSONObject json)
  {
    try
    {
      if (json.has(Api.Offers.OFFERS))
      {
        PrixingContract.Offers.saveJSONArrayFromApi(json.getJSONArray(Api.Offers.OFFERS), getContentResolver(), getApplicationContext());

        sendDataChangedBroadcast(9);

        // The product lookup table for offers is rebuilt after the save so that it reflects the
        // offers just stored.
        mContentManager.buildProductIdLookupTableForOffers();
      }
    }
    catch (JSONException je) {
      PrixingApplication.getInstance().reportExceptionToCapptain(je);
    }
  }

  /**
   * Instance shortcut using the service itself as the context.
   */
  private void sendDataChangedBroadcast(int dataType)
  {
    sendDataChangedBroadcast(this, dataType);
  }

  /**
   * Static so other classes can send the same broadcast with their own context; the numeric type
   * goes in the DATA_CHANGED extra.
   */
  public static void sendDataChangedBroadcast(Context context, int dataType)
  {
    Intent intent = new Intent("fr.drasaria.beamy.intent.action.DATA_CHANGED");
    intent.putExtra("fr.drasaria.android.prixing.extra.DATA_CHANGED", dataType);

    // LocalBroadcastManager delivers only to receivers registered in this app's process.
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }
}
