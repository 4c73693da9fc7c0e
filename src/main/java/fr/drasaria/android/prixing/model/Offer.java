/*
 * Provides query helpers for offers: an SQL filter matching offers by product id, a lookup of an
 * offer's category, and the projections, selections, orderings and column indexes used when
 * querying offers. The selection fragments that begin with " AND " only form valid SQL when
 * appended to a preceding clause such as SELECTION_DATE or SELECTION_DATE_WITH_GRACE.
 */
package fr.drasaria.android.prixing.model;

import android.content.ContentResolver;
import android.database.Cursor;

import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.provider.PrixingContract;

public class Offer {
    public final static String TYPE_NAME = "Offer";

    /**
     * product_ids is a comma-separated list. The four patterns match the id between commas, at
     * the start, at the end, or alone, so for 12 the list "3,12,7" matches while "112,5" does not.
     */
    public static String SELECT_WITH_PRODUCT_ID(long productId) {
        return "(" +
            "product_ids LIKE \"%," + String.valueOf(productId) + ",%\"" +
            " OR product_ids LIKE \"" + String.valueOf(productId) + ",%\"" +
            " OR product_ids LIKE \"%," + String.valueOf(productId) + "\"" +
            " OR product_ids LIKE \"" + String.valueOf(productId) + "\"" +
            ")";
    }

    /**
     * Returns the category_id of the given offer, or the fixed default 195266 when the offer row
     * is not found; the cursor is closed in both cases.
     */
    public static long getCategoryId(long offerId, ContentResolver resolver) {
        long categoryId = 195266L;
        Cursor cursor =
                resolver.query(
                        PrixingContract.Offers.buildOfferUri(offerId),
                        Query.PROJECTION_OFFER,
                        null,
                        null,
                        null
                );

        if(CursorUtils.moveToFirst(cursor)) {
            categoryId = cursor.getLong(0);
        }

        CursorUtils.closeQuietly(cursor);

        return categoryId;
    }

    public interface Query {
        /**
         * The index constants ID through CATEGORY_ID follow this order, so adding or moving a
         * column means renumbering them.
         */
        String[] PROJECTION_WITH_CATEGORY =  new String[] {
            "Offers._id",
            "title",
            "value",
            "url_img_small",
            "date_start",
            "date_end",
            "value_text",
            "is_soldout",
            "soon_soldout",
            "Categories.name",
            "url_promo_img",
            "status",
            "Coupons.updated_at",
            "comment",
            "product_ids",
            "description",
            "cgv",
            "eans",
            "url_img_big",
            "virtual_coupons",
            "Categories._id"
        };
        String[] PROJECTION_OFFER =  new String[] {
            "category_id"
        };
        String[] PROJECTION_SUM =  new String[] {
            "SUM(value)"
        };
        String[] PROJECTION_COUNT =  new String[] {
                "COUNT(*)"
        };

        /**
         * Compares against strftime('%s','now'), the current Unix time in seconds, so date_start
         * and date_end must hold seconds as well.
         */
        String SELECTION_DATE = "(date_start< strftime('%s','now') AND date_end > strftime('%s','now'))";
        /**
         * grace is multiplied by 86400 seconds per day, so an offer with grace 2 still matches for
         * up to 172800 seconds after its date_end.
         */
        String SELECTION_DATE_WITH_GRACE = "(date_start< strftime('%s','now') AND date_end > strftime('%s','now') - grace*86400)";
        String SELECTION_NOT_SOLDOUT = " AND is_soldout=0";
        String SELECTION_PREMIUM = " AND premium=1";
        String SELECTION_CATEGORY_ID = " AND category_id=?";
        /**
         * The three coupon filters widen in turn: accepted only; accepted or pending; accepted,
         * pending or rejected.
         */
        String SELECTION_WITHOUT_ACCEPTED_COUPON = " AND NOT EXISTS (SELECT * FROM Coupons WHERE offer_id=Offers._id AND status='accepted')";
        String SELECTION_WITHOUT_ACCEPTED_OR_PENDING_COUPON = " AND NOT EXISTS (SELECT * FROM Coupons WHERE offer_id=Offers._id AND (status='accepted' OR status='pending'))";
        String SELECTION_WITHOUT_PROCESSED_COUPON = " AND NOT EXISTS (SELECT * FROM Coupons WHERE offer_id=Offers._id AND (status='accepted' OR status='pending' OR status='rejected'))";

        String ORDER = "status_order DESC,date_start DESC";
        String ORDER_RANDOM = "RANDOM()";

        int ID = 0;
        int TITLE = 1;
        int VALUE = 2;
        int URL_IMAGE_PRODUCT_SMALL = 3;
        int DATE_START = 4;
        int DATE_END = 5;
        int VALUE_TEXT = 6;
        int IS_SOLDOUT = 7;
        int SOON_SOLDOUT = 8;
        int CATEGORY_NAME = 9;
        int URL_IMAGE_PROMO = 10;
        int STATUS = 11;
        int UPDATED_AT = 12;
        int COMMENT = 13;
        int PRODUCT_IDS = 14;
        int DESCRIPTION = 15;
        int CGV = 16;
        int EANS = 17;
        int URL_IMAGE_PRODUCT_BIG = 18;
        int VIRTUAL_COUPONS = 19;
        int CATEGORY_ID = 20;

        /**
         * Index of category_id in PROJECTION_OFFER.
         */
        int OFFER_CATEGORY_ID = 0;
    }
}
