/*
 * Card with two tappable areas, quantity and price, whose taps go to separate listener callbacks.
 * Initial values come from the arguments in onViewCreated. The host can refresh them through the
 * two setters, which do nothing while no view exists. Price text, size and colour depend on
 * whether the price is zero and on the type string, and only "Product" and "GenericItem" types
 * leave the price area enabled with its dropdown shown.
 */
package fr.drasaria.android.prixing;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.util.FormatUtils;
import fr.drasaria.beamy.R;

/**
 * A fragment for the list item price and quantity card
 */
public class ListItemQuantityPriceCardFragment
    extends PrixingFragment<ListItemQuantityPriceCardFragment.OnListItemQuantityPriceCardFragmentListener> {
    /**
     * Callback interface.
     */
    public interface OnListItemQuantityPriceCardFragmentListener {
        public void onModifyQuantityClicked();
        public void onModifyPriceClicked();
    }

    private static final String ARGS_QUANTITY = "args:quantity";
    private static final String ARGS_QUANTITY_TEXT = "args:quantityText";
    private static final String ARGS_PRICE = "args:price";
    private static final String ARGS_CURRENCY = "args:currency";
    private static final String ARGS_TYPE = "type";
    private static final String ARGS_IS_MN = "args:is_mn";

    /**
     * Stores every display value in the arguments, so onViewCreated can re-apply them whenever the
     * view is rebuilt.
     */
    public static ListItemQuantityPriceCardFragment newInstance(int quantity, String quantityText, int price, String currency, String type, boolean mn) {
        ListItemQuantityPriceCardFragment fragment = new ListItemQuantityPriceCardFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_QUANTITY, quantity);
        args.putString(ARGS_QUANTITY_TEXT, quantityText);
        args.putInt(ARGS_PRICE, price);
        args.putString(ARGS_CURRENCY, currency);
        args.putString(ARGS_TYPE, type);
        args.putBoolean(ARGS_IS_MN, mn);
        fragment.setArguments(args);
        return fragment;
    }

    public ListItemQuantityPriceCardFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_item_card_quantity_price, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Bundle args = getArguments();
        // Without arguments, neither area gets a click listener and both values stay as inflated.
        if (args == null) {
            return;
        }
        view.findViewById(R.id.content_container_quantity).setOnClickListener(mOnClickListenerQuantity);
        view.findViewById(R.id.content_container_price).setOnClickListener(mOnClickListenerPrice);
        // Bundle.getInt returns 0 for an absent key and getString returns null, so missing values
        // show as quantity 0 and the add-price prompt.
        setQuantityValue(args.getInt(ARGS_QUANTITY), args.getString(ARGS_QUANTITY_TEXT));
        setPriceValue(args.getInt(ARGS_PRICE), args.getString(ARGS_CURRENCY), args.getString(ARGS_TYPE), args.getBoolean(ARGS_IS_MN));
    }

    /**
     * Custom text takes precedence. For example, quantity 3 with "3 kg" shows "3 kg", while 3 with
     * null or "" shows "3".
     */
    public void setQuantityValue(int quantity, String quantityText) {
        if (getView() == null) {
            return;
        }
        ((TextView) getView().findViewById(R.id.value_quantity)).setText(TextUtils.isEmpty(quantityText) ? String.valueOf(quantity) : quantityText);
    }

    public void setPriceValue(int price, String currency, String type, boolean mn) {
        if (getView() == null) {
            return;
        }
        TextView tv = (TextView) getView().findViewById(R.id.value_price);
        // A price of 0 means no price yet, so the add-price prompt is shown in normal size instead
        // of a formatted amount.
        if (price == 0) {
            tv.setText(getString(R.string.list_item_add_price));
            tv.setTextColor(getResources().getColor(R.color.light_grey));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_normal));
        } else {
            tv.setText(FormatUtils.getValueFormat(price, currency));
            // The colour for a non-zero price is set only by the type checks below.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_huge));
        }
        // Only these two types allow editing the price. The area is disabled otherwise, so taps on
        // it do not reach mOnClickListenerPrice, and the dropdown arrow is hidden.
        if (TextUtils.equals("Product", type) || TextUtils.equals("GenericItem", type)) {
            getView().findViewById(R.id.content_container_price).setEnabled(true);
            getView().findViewById(R.id.dropdown_price).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.content_container_price).setEnabled(false);
            getView().findViewById(R.id.dropdown_price).setVisibility(View.GONE);
        }
        // Runs after the zero-price branch and sets a colour in every case, so the final colour
        // comes from here, prompt included. "Product" is grey when mn is true and green otherwise,
        // "Promotion" is red, and anything else, including null, gets gram_primary_light.
        if (TextUtils.equals("Product", type)) {
            tv.setTextColor(getResources().getColor(mn ? R.color.light_grey : R.color.green));
        } else if (TextUtils.equals("Promotion", type)) {
            tv.setTextColor(getResources().getColor(R.color.red));
        } else {
            tv.setTextColor(getResources().getColor(R.color.gram_primary_light));
        }
    }

    /**
     * Tapping the quantity area always asks the listener to edit the quantity.
     */
    private View.OnClickListener mOnClickListenerQuantity = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getContract().onModifyQuantityClicked();
        }};

    /**
     * Attached to the price area, which is disabled for types other than "Product" and
     * "GenericItem".
     */
    private View.OnClickListener mOnClickListenerPrice = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getContract().onModifyPriceClicked();
        }};
}
