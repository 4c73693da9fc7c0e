/*
 * Shows the stored price comparison for one cart, loaded by the id passed in the launching intent.
 * Two mode tabs switch the list between local stores and internet stores. In local mode, three
 * further tabs set the sort order. Each tab click stores its choice in mMode or mSort and calls
 * refreshUi, which rebuilds the list adapter and decides which panels are visible. Tapping a store
 * row opens StoreResultDialog, which lists that store's scanned items and can open the store
 * itself or a product screen.
 */
package fr.drasaria.beamy;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.drasaria.beamy.base.BaseActivity;
import fr.drasaria.beamy.type.Cart;
import fr.drasaria.beamy.type.InfoScan;
import fr.drasaria.beamy.type.Price;
import fr.drasaria.beamy.widget.TabLayout;
import fr.drasaria.beamy.widget.TitleBar;
import fr.drasaria.util.Helper;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;

public class CartResultActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    public static final boolean DEBUG = false;

    public static final String TAG = "CartResultActivity";

    /**
     * Values for mMode; refreshUi switches on them, so any other value leaves the screen as it is.
     */
    private static final int MODE_LOCAL = 2;

    private static final int MODE_INTERNET = 1;

    /**
     * Values for mSort, matching the literals 1, 2 and 3 that the tab1, tab2 and tab3 handlers
     * assign: price, distance, confidence.
     */
    private static final int PAR_CONFIANCE = 3;

    private static final int PAR_DISTANCE = 2;

    private static final int PAR_PRIX = 1;

    private FrameLayout mTipBox;

    private int mMode;

    private int mSort;

    private TextView mModeLocal;

    private TextView mModeInternet;

    private TextView mTab1;

    private TextView mTab2;

    private TextView mTab3;

    private ListView mListView;

    private RelativeLayout mInfoLayout;

    private LinearLayout mTabLayout;

    private TextView mEmpty;

    /**
     * Cart id read from the "id_cart" extra; -1 means none was supplied.
     */
    private long mIdCart;

    private Cart mCart;

    private TextView mLine1;

    /**
     * Loads the cart before inflating any views, so a missing cart ends the activity without
     * touching the layout. The tab listeners only set state and call refreshUi; the first real
     * render happens in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIdCart = getIntent().getLongExtra("id_cart", -1);
        // With no id, finish() is requested but execution continues; mCart is still null, so the
        // null check below returns before setContentView.
        if (mIdCart > -1) {
            mCart = mBeamy.getDataHelper().loadCart(mIdCart);
        } else {
            finish();
        }
        // Also covers an id that loadCart could not resolve.
        if (mCart == null) {
            finish();
            return;
        }

        setContentView(R.layout.cart_result_activity);

        mTitleBar = new TitleBar(this);
        mTitleBar.showButton2(R.drawable.ic_title_close, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitleBar.setInfoText(mCart.getListName());

        mListView = (ListView) findViewById(R.id.listview);
        mListView.setOnItemClickListener(this);

        mModeLocal = (TextView) findViewById(R.id.tab_local);
        // Each tab handler selects its own tab and unselects its siblings, so exactly one tab in a
        // group shows as selected after any click.
        mModeLocal.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mMode = MODE_LOCAL;
                TabLayout.select(mModeLocal);
                TabLayout.unselect(mModeInternet);
                refreshUi();
            }
        });

        mModeInternet = (TextView) findViewById(R.id.tab_internet);
        mModeInternet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mMode = MODE_INTERNET;
                TabLayout.select(mModeInternet);
                TabLayout.unselect(mModeLocal);
                refreshUi();
            }
        });

        mTabLayout = (LinearLayout) findViewById(R.id.tab_choice);
        mTab1 = (TextView) findViewById(R.id.tab1);
        mTab1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 1 equals PAR_PRIX; tab2 and tab3 below store PAR_DISTANCE (2) and PAR_CONFIANCE
                // (3).
                mSort = 1;
                TabLayout.select(mTab1);
                TabLayout.unselect(mTab2);
                TabLayout.unselect(mTab3);
                refreshUi();
            }
        });

        mTab2 = (TextView) findViewById(R.id.tab2);
        mTab2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSort = 2;
                TabLayout.select(mTab2);
                TabLayout.unselect(mTab1);
                TabLayout.unselect(mTab3);
                refreshUi();
            }
        });

        mTab3 = (TextView) findViewById(R.id.tab3);
        mTab3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSort = 3;
                TabLayout.select(mTab3);
                TabLayout.unselect(mTab1);
                TabLayout.unselect(mTab2);
                refreshUi();
            }
        });

        mInfoLayout = (RelativeLayout) findViewById(R.id.info_layout);

        mTipBox = (FrameLayout) findViewById(R.id.tipbox);
        mLine1 = (TextView) findViewById(R.id.line1);

        mEmpty = (TextView) findViewById(R.id.label);

        // Initial state: the local list, sorted by total price, matching the default selection the
        // layout is expected to show.
        mMode = MODE_LOCAL;
        mSort = PAR_PRIX;

        // Internet results are given a price sort here, once; refreshUi never re-sorts them, and
        // the sort tabs are hidden in internet mode.
        mCart.sortByTotalPrice(mCart.getInternetResults());
    }

    /**
     * Rendering is done here rather than in onCreate, so returning from StoreActivity or
     * ProductActivity redraws the list from the current mMode and mSort.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshUi();
    }

    /**
     * Rebuilds the adapter on every call instead of notifying an existing one. Internet mode hides
     * the info panel, sort tabs and tip box. Local mode shows them, re-sorts the local results and
     * updates the summary line. Both modes show their own "no result" label only when their list
     * is empty.
     */
    private void refreshUi() {
        switch (mMode) {
            case MODE_INTERNET:
                mListView.setAdapter(new CartItemsAdapter(this, mCart
                        .getInternetResults()));
                mInfoLayout.setVisibility(View.GONE);
                mTabLayout.setVisibility(View.GONE);
                mTipBox.setVisibility(View.GONE);
                mEmpty.setText(getString(R.string.aucun_resultat_internet));
                if (mCart.getInternetResults().size() > 0) {
                    mEmpty.setVisibility(View.GONE);
                } else {
                    mEmpty.setVisibility(View.VISIBLE);
                }
                break;
            case MODE_LOCAL:
                mListView.setAdapter(new CartItemsAdapter(this, mCart
                        .getLocalResults()));
                mInfoLayout.setVisibility(View.VISIBLE);
                mTabLayout.setVisibility(View.VISIBLE);
                mTipBox.setVisibility(View.VISIBLE);

                // An mSort outside 1 to 3 matches no case, so the local list is left in its
                // current order.
                switch (mSort) {
                    case PAR_CONFIANCE:
                        mCart.sortByConfiance(mCart.getLocalResults());
                        break;
                    case PAR_DISTANCE:
                        mCart.sortByDistance(mCart.getLocalResults());
                        break;
                    case PAR_PRIX:
                        mCart.sortByTotalPrice(mCart.getLocalResults());
                        break;
                }
                // Fills the summary text with the cart's total hit count and total EAN count, in
                // that order, e.g. 8 and 10 for a format like "%d of %d products compared".
                mLine1.setText(String.format(
                        getString(R.string.produits_compares), mCart
                                .getTotalHit(), mCart.getTotalEan()));
                mEmpty.setText(getString(R.string.aucun_resultat_local));
                if (mCart.getLocalResults().size() > 0) {
                    mEmpty.setVisibility(View.GONE);
                } else {
                    mEmpty.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Rows from either list are Cart.StoreResult, so the cast holds in both modes.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Cart.StoreResult result = (Cart.StoreResult) parent.getItemAtPosition(position);
        StoreResultDialog dialog = new StoreResultDialog(this, result);
        dialog.show();
    }

    /**
     * Row adapter for both result lists; mContent holds the same list reference passed to the
     * ArrayAdapter constructor.
     */
    class CartItemsAdapter extends ArrayAdapter<Cart.StoreResult> {

        Activity mContext;

        ArrayList<Cart.StoreResult> mContent;

        CartItemsAdapter(Activity context, ArrayList<Cart.StoreResult> content) {
            super(context, R.layout.cart_store_result_cell, content);
            mContext = context;
            mContent = content;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // Standard view-holder reuse: child views are looked up once per inflated row and
            // cached in the tag. Every field set below must therefore be set on both branches, or
            // a recycled row would keep values from another store.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(mContext,
                        R.layout.cart_store_result_cell, null);
                holder.image = (ImageView) convertView
                        .findViewById(R.id.image);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.info = (TextView) convertView.findViewById(R.id.info);
                holder.total = (TextView) convertView.findViewById(R.id.total);
                holder.distance = (TextView) convertView
                        .findViewById(R.id.distance);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Cart.StoreResult result = mContent.get(position);
            // Internet rows show found/total counts (nbHit, nbEan). Local rows show the confidence
            // value, passed twice to fill two placeholders in the confidence string.
            if (result.isInternet) {
                holder.info.setText(String.format(
                        getString(R.string.produits_trouves), result.nbHit,
                        result.nbEan));
            } else {
                holder.info.setText(getString(R.string.confiance,
                        result.confiance, result.confiance));
            }
            holder.name.setText(result.store.getName());
            holder.total.setText(Price.getPriceFormat(result.total,
                    result.currency));

            // The logo is loaded on every bind, including reused rows, so a reused row's image is
            // replaced by the current store's logo.
            mBeamy.getImageLoader().load(holder.image, result.store.getUrlLogo());
            // Internet stores have no distance, so the field is GONE and takes no space; local
            // rows set it back to VISIBLE because the view may be recycled.
            if (result.isInternet) {
                holder.distance.setVisibility(View.GONE);
            } else {
                holder.distance.setVisibility(View.VISIBLE);
                holder.distance
                        .setText(result.store.getDistanceFormat());
            }
            return convertView;
        }

        private class ViewHolder {
            TextView name, info, total, distance;

            ImageView image;
        }

    }

    /**
     * Detail popup for one store result. It lists the result's items, opens the store when its
     * header is tapped, and opens a product screen when an item is tapped. It is an inner class,
     * so it starts activities through the enclosing CartResultActivity.
     */
    public class StoreResultDialog extends Dialog {

        private ListView mListView;

        private ImageView mImage;

        private TextView mStoreName;

        private RelativeLayout mStoreLayout;

        private Cart.StoreResult mResult;

        private Activity mActivity;

        public StoreResultDialog(Activity activity, Cart.StoreResult result) {
            super(activity);

            mActivity = activity;
            mResult = result;

            // Must come before setContentView; the window rejects feature requests once content
            // has been set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.cart_result_detail_dialog);

            mListView = (ListView) findViewById(R.id.listview);
            mImage = (ImageView) findViewById(R.id.image);
            mStoreName = (TextView) findViewById(R.id.name);
            mStoreLayout = (RelativeLayout) findViewById(R.id.store_layout);
            mStoreLayout.setOnClickListener(new View.OnClickListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onClick(View v) {
                    // Online stores open their URL in an external viewer; other stores open
                    // StoreActivity with the store serialized as a JSON string under "store". A
                    // JSONException from serialization is reported and nothing is opened.
                    try {
                        if (mResult.store.isOnline()) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(mResult.store.getUrlStore()));
                                // Deprecated flag, hence the suppression on onClick; it lets a
                                // reset of the task drop the viewer from the back stack.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                // Pas de navigateur
                            }
                        } else {
                            Intent intent = new Intent(CartResultActivity.this,
                                    StoreActivity.class);
                            intent.putExtra("store", mResult.store.toJSONObject()
                                    .toString());
                            startActivity(intent);
                        }
                    } catch (JSONException e) {
                        mBeamy.reportExceptionToCapptain(e);
                    }
                }
            });
            mBeamy.getImageLoader().load(mImage, mResult.store.getUrlLogo());
            mStoreName.setText(mResult.store.getName());

            mListView
                    .setAdapter(new StoreResultAdapter(mActivity, mResult.items));
            mListView
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {
                            InfoScan info = (InfoScan) parent
                                    .getItemAtPosition(position);

                            // The receiver reads the product barcode from "ean_from_list".
                            Intent intent = new Intent(CartResultActivity.this,
                                    ProductActivity.class);
                            intent.putExtra("ean_from_list", info.ean);
                            mActivity.startActivity(intent);
                        }
                    });
        }

        /**
         * Item adapter for the dialog; prices use the parent result's currency, and the layout
         * depends on both mResult.isInternet and each item's status.
         */
        class StoreResultAdapter extends ArrayAdapter<InfoScan> {

            Activity mContext;

            /**
             * Colours are resolved once per adapter instance rather than once per bound row.
             */
            private final int sColorGray = getResources().getColor(R.color.gray);

            private final int sColorBlack = getResources().getColor(
                    R.color.black);

            ArrayList<InfoScan> mContent;

            StoreResultAdapter(Activity context, ArrayList<InfoScan> content) {
                super(context, R.layout.cart_result_detail_cell, content);
                mContext = context;
                mContent = content;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                ViewHolder holder;

                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = View.inflate(mContext,
                            R.layout.cart_result_detail_cell, null);
                    holder.image = (ImageView) convertView
                            .findViewById(R.id.image);
                    holder.name = (TextView) convertView
                            .findViewById(R.id.name);
                    holder.prix1 = (TextView) convertView
                            .findViewById(R.id.prix1);
                    holder.prix2 = (TextView) convertView
                            .findViewById(R.id.prix2);
                    holder.detail1 = (TextView) convertView
                            .findViewById(R.id.detail1);
                    holder.detail2 = (TextView) convertView
                            .findViewById(R.id.detail2);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                InfoScan info = mContent.get(position);

                mBeamy.getImageLoader().load(holder.image, info.url_img);
                holder.name.setText(info.title);
                // Colour and prix1 visibility are reset on every bind because status 0 changes
                // them, and a recycled row may have had that status.
                holder.name.setTextColor(sColorBlack);
                holder.prix1.setVisibility(View.VISIBLE);

                // Internet items show only the current price. Local items also show the average
                // price in prix2 and the scan time as a relative date in detail1.
                if (mResult.isInternet) {
                    holder.prix2.setVisibility(View.GONE);
                    holder.detail1.setVisibility(View.GONE);
                    holder.detail2.setVisibility(View.GONE);

                } else {
                    holder.prix2.setVisibility(View.VISIBLE);
                    holder.detail1.setVisibility(View.VISIBLE);
                    holder.detail2.setVisibility(View.VISIBLE);
                    // A non-positive average means no average is known, so a dash is shown, e.g.
                    // moyenne 0 gives "- ".
                    if (info.moyenne > 0) {
                        holder.prix2.setText(Price.getPriceFormat(
                                info.moyenne, mResult.currency));
                    } else {
                        holder.prix2.setText("- ");
                    }
                    holder.detail1.setText(getString(R.string.releve, Helper
                            .buildRelativeDate(new Date(info.scantime))));

                }
                // Set after the branch so the status switch below can still override it.
                holder.prix1.setText(Price.getPriceFormat(info.price,
                        mResult.currency));

                // Status 0 greys the title and hides all price and detail fields with INVISIBLE,
                // which keeps the row height unchanged. Status 1 keeps the row but shows "-" as
                // the price and hides only detail1. Any other status keeps the normal display.
                switch (info.status) {
                    case 0:
                        holder.name.setTextColor(sColorGray);
                        holder.prix1.setVisibility(View.INVISIBLE);
                        holder.prix2.setVisibility(View.INVISIBLE);
                        holder.detail1.setVisibility(View.INVISIBLE);
                        holder.detail2.setVisibility(View.INVISIBLE);
                        break;
                    case 1:
                        holder.prix1.setText("-");
                        holder.detail1.setVisibility(View.INVISIBLE);
                        break;
                }

                return convertView;
            }

            private class ViewHolder {
                TextView name, prix1, prix2, detail1, detail2;

                ImageView image;
            }

        }

    }
}
