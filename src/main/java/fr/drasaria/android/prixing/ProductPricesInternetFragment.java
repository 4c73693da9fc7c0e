/*
 * Shows a product's online prices in a list, loaded from the product cache for the product id in
 * the activity's intent. onViewCreated puts the StatefulView into Loading, and a first, empty
 * ProductDataHandler.run triggers query(). query() loads the cached JSON, takes the
 * "prices_online" array and the product object, and prunes and sorts the prices through
 * cleanPrices. The resulting pair fills mProduct and a PricesAdapter; when no prices remain, the
 * view switches to its Empty state instead. Tapping a row opens the price's URL or, for a grouped
 * entry, a modal ProductPricesActivity.
 */
package fr.drasaria.android.prixing;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.model.Currency;
import fr.drasaria.android.prixing.model.Price;
import fr.drasaria.android.prixing.model.Shop;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.android.prixing.widget.Crouton;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.SectionedArrayAdapter;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.beamy.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductPricesInternetFragment extends PrixingFragment<Void> implements AdapterView.OnItemClickListener{
    private ListView mListView;
    private StatefulView mStatefulView;
    /**
     * Set only from the query result in onPostQuery, so it stays null until a non-empty price list
     * has loaded.
     */
    private ProductActivity.ProductInfo mProduct;

    /**
     * Argument keys that onViewCreated reads for the empty-state title and subtitle.
     */
    public static final String EXTRA_NO_PRICE_TITLE = "args:no_price_title";
    public static final String EXTRA_NO_PRICE_SUBTITLE = "args:no_price_text";
    public static final String EXTRA_UPDATE_URL = "";
    /**
     * Key under which onItemClick passes the tapped price's value to the modal
     * ProductPricesActivity.
     */
    public static final String EXTRA_VALUE_TO_DISPLAY = "args:value_to_display";

    /**
     * Flat list adapter: isHeaderNecessary returns false for every position, so bindHeader has
     * nothing to do and every row is a regular view.
     */
    private class PricesAdapter extends SectionedArrayAdapter<fr.drasaria.android.prixing.model.Price> {

        public PricesAdapter(Context context, ArrayList<Price> array) {
            super(context, array);
        }

        @Override
        public void bindHeader(HeadedItemView view, int position) {
        }

        @Override
        public boolean isHeaderNecessary(int position) {
            return false;
        }

        /**
         * Fills a recycled row through its ViewHolder tag. The subtitle is cleared and extra is
         * hidden on each bind so a reused row keeps none of its old content. The value is
         * formatted with the Currency resolved from the price's currency name.
         */
        @Override
        public void bindRegularView(View view, Context context, int position) {
            ViewHolder h = (ViewHolder) view.getTag();
            Price p = getItem(position);
            h.subtitle.setText(null);
            Currency currency = Currency.fromName(p.currency);
            h.price.setText(currency.format(p.value));
            h.title.setText(p.shop_name);
            h.logo.setUrl(p.shop_logo);
            h.extra.setVisibility(View.GONE);
        }

        private class ViewHolder {
            TextView title;
            TextView price;
            AsyncImageView logo;
            TextView subtitle;
            TextView extra;
            TextView productPrice;
            TextView shippingPrice;
        }

        /**
         * Inflates the row layout and caches its child views in a ViewHolder stored as the view's
         * tag, which bindRegularView casts back. The logo falls back to the empty-shop drawable.
         */
        @Override
        public View newRegularView(Context context, int position, HeadedItemView parent) {
            View v = LayoutInflater.from(context).inflate(R.layout.product_prices_nearby_item_view, parent, false);
            ViewHolder h = new ViewHolder();
            h.title = (TextView) v.findViewById(com.hcnx.hello.R.id.title);
            h.price = (TextView) v.findViewById(R.id.price);
            h.logo = (AsyncImageView) v.findViewById(com.hcnx.hello.R.id.image);
            h.logo.setDefaultImageResource(R.drawable.ic_empty_shop);
            h.subtitle = (TextView) v.findViewById(R.id.subtitle);
            h.extra = (TextView) v.findViewById(R.id.extra);
            h.productPrice = (TextView) v.findViewById(R.id.product_price);
            v.setTag(h);
            return v;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.product_prices_nearby_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) view.findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        mStatefulView = (StatefulView) view.findViewById(R.id.state);
        mStatefulView.setDataView(mListView);
        // getArguments() is dereferenced directly here, so the fragment must be created with an
        // arguments bundle.
        mStatefulView.setEmptySpecs(getArguments().getString(EXTRA_NO_PRICE_TITLE), getArguments().getString(EXTRA_NO_PRICE_SUBTITLE),
                R.drawable.ic_empty_offers);
        mStatefulView.setState(StatefulView.State.Loading);
        mListView.setOnItemClickListener(this);
        // This run returns nothing; its only effect is that query() gets called from onPostQuery
        // once ProductDataHandler has run it.
        ProductDataHandler.run(getActivity(), new ProductDataHandler.QueryRunnable() {
            @Override
            public Object run(Context context, ContentResolver resolver) {
                return null;
            }

            @Override
            public void onPostQuery(Object data) {
                query();
            }
        });
    }

    /**
     * Returns early once the fragment is detached or has no activity, because the product id is
     * read from the activity's intent. The id defaults to 0 when the extra is missing.
     */
    public void query() {
        if (isDetached() || getActivity() == null) {
            return;
        }
        final long productId = getActivity().getIntent().getLongExtra("extras:product_id", 0);

        // Loads the product cache, then runs a second query. Its run step builds the data, and its
        // onPostQuery casts that same object back to update the UI.
        ProductDataHandler.load(getActivity(), productId, new ProductDataHandler.OnProductCacheLoadedListener() {
            @Override
            public void onProductCacheParsed(final JSONArray array) {
                ProductDataHandler.run(getActivity(), new ProductDataHandler.QueryRunnable() {
                    @Override
                    public Object run(Context context, ContentResolver resolver) {
                        try {
                            // Only the online-price array goes into the PriceCard; its other parts
                            // are null here.
                            ProductPricesCardFragment.PriceCard priceCard = new ProductPricesCardFragment.PriceCard(productId, null, null, ProductDataHandler.findJSonArray(array, "prices_online", 1), null, null);
                            ArrayList<Price> prices = Price.inflate(priceCard.jInternetPrices);
                            // cleanPrices removes duplicates and sorts in place before the
                            // emptiness check. An empty list, or any exception, ends in null,
                            // which onPostQuery shows as the Empty state.
                            cleanPrices(prices, resolver);
                            if (prices == null || prices.size() == 0) {
                                return null;
                            }
                            Log.d(null, array.toString(2));
                            JSONObject o = ProductDataHandler.findJSonObject(array, "product", 1);
                            ProductActivity.ProductInfo productInfo = new ProductActivity.ProductInfo(o.optJSONObject("product"));
                            // first is the parsed product and second the cleaned prices;
                            // onPostQuery casts data back to exactly this pair type.
                            return new Pair<>(productInfo, prices);
                        } catch(Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                    }

                    @Override
                    public void onPostQuery(Object data) {
                        if (data == null) {
                            mStatefulView.setState(StatefulView.State.Empty);
                        } else {
                            Pair<ProductActivity.ProductInfo, ArrayList<Price>> handled = (Pair<ProductActivity.ProductInfo, ArrayList<Price>>) data;
                            mProduct = handled.first;
                            if (handled.second != null) {
                                // The adapter is built only while an activity is attached, because
                                // PricesAdapter needs a context. The state still switches to Data
                                // either way.
                                if (getActivity() != null) {
                                    mListView.setAdapter(new PricesAdapter(getActivity(), handled.second));

                                }
                            }
                            mStatefulView.setState(StatefulView.State.Data);
                        }
                    }
                });
            }
        });
    }

    /**
     * Walks the list once, resolving each shop's chain logo and dropping any price that repeats an
     * earlier kept one or whose group count is -1. i counts only kept entries, so after removals
     * it equals the current element's index. Example: for [A, B, A'] where A' matches A, A is kept
     * at i=0 and B at i=1; A' is then compared against indices 0 and 1, matches A, and is removed.
     */
    private void cleanPrices(ArrayList<Price> prices, ContentResolver resolver) {
        ListIterator<Price> iter = prices.listIterator();
        int i = 0;
        while (iter.hasNext()) {
            Price current = iter.next();
            findChainLogo(current, resolver);
            // group_count is assigned inside the condition, so it is set only for prices that are
            // not duplicates. groupPrices returns 0, which onItemClick treats as a direct link.
            if (alreadyInList(prices, current, i) || (current.group_count = groupPrices(prices, current)) == -1) {
                // remove price
                iter.remove();
                continue;
            }
            i++;
        }
        sortPrices(prices);
    }

    /**
     * Sorts ascending by value. Collections.sort is stable, so prices with equal values keep their
     * list order.
     */
    private void sortPrices(ArrayList<Price> prices) {
        Collections.sort(prices, new Comparator<Price>() {
            @Override
            public int compare(Price lhs, Price rhs) {
                return lhs.value - rhs.value;
            }
        });
    }

    /**
     * Overwrites shop_logo with the shop chain's logo when the price has a shop. Of the
     * PROJECTION_SHOP columns, index 3 is used when non-null, otherwise index 2; an empty cursor
     * leaves the logo unchanged. The finally block closes the cursor even if reading throws.
     */
    private void findChainLogo(Price current, ContentResolver resolver) {
        if (current.shop == null) {
            return;
        }
        Cursor c = resolver.query(PrixingContract.Shops.buildShopChainCategoryUri(current.shopId), Shop.Query.PROJECTION_SHOP, null, null, null);
        try {
            if (c.moveToFirst()) {
                current.shop_logo = c.getString(3) != null ?
                        c.getString(3) :
                        c.getString(2);
            }
        } finally {
            c.close();
        }
    }

    private int groupPrices(ArrayList<Price> prices, Price current) {
        int count = 0;
        return count;
    }

    /**
     * Returns true if a price matching current under comparePrices sits at an index below
     * maxIndex. A maxIndex of 0 returns false, so the first element is always kept.
     */
    private boolean alreadyInList(ArrayList<Price> prices, Price current, int maxIndex) {
        int count = prices.size();
        for (int i = 0; i < count; i++) {
            if (i >= maxIndex) {
                return false;
            }
            if (comparePrices(current, prices.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two prices match only when value, currency and shop name are all equal. a.currency and
     * a.shop_name must be non-null, or equals throws.
     */
    private boolean comparePrices(Price a, Price b) {
        return a.value == b.value && a.currency.equals(b.currency) && a.shop_name.equals(b.shop_name);
    }

    /**
     * A group_count of 0 opens the price URL with ACTION_VIEW; if parsing or starting the activity
     * throws, a Crouton shows the no-route message. A count above 1 opens ProductPricesActivity as
     * a modal, copying this activity's intent extras (including the product id) and adding the
     * tapped value. A count of 1, or one below 0, does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final PricesAdapter adapter = (PricesAdapter) parent.getAdapter();
        final Price price = adapter.getItem(position);
        if (price.group_count == 0) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(price.url)));
            } catch (Exception e) {
                Crouton.makeText(getPrixingActivity(), R.string.product_prices_no_route, 2).show();
                return;
            }
        } else if (price.group_count > 1) {
            // show the grouped prices in a modal
            Intent intent = new Intent(getActivity(), ProductPricesActivity.class);
            intent.putExtras(getActivity().getIntent());
            intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
            intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
            intent.putExtra("extras:display_flag", 2);
            intent.putExtra(EXTRA_VALUE_TO_DISPLAY, price.value);
            startActivity(intent);
        }
    }
}
