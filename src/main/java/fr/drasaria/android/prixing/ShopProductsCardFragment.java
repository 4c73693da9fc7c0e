/*
 * Shows a shop's product count as a card with a pluralised label and forwards taps on the card to
 * the host's onProductsClicked. The count travels in the arguments set by newInstance and is
 * applied in onViewCreated, while setProductCount lets the host update it later.
 */
package fr.drasaria.android.prixing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.beamy.R;

public class ShopProductsCardFragment extends
        PrixingFragment<ShopProductsCardFragment.OnShopProductsCardFragmentListener> {

    public interface OnShopProductsCardFragmentListener {

        void onProductsClicked();

    }

    private static final String ARGS_COUNT = "args:count";

    /**
     * Use this factory so the count survives fragment recreation through the arguments.
     */
    public static ShopProductsCardFragment newInstance(int count) {
        ShopProductsCardFragment fragment = new ShopProductsCardFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARGS_COUNT, count);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Sends card taps to the host through the listener that getContract returns.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            getContract().onProductsClicked();
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shop_card_products, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        // Without arguments the card is neither clickable nor filled.
        if (args == null) {
            return;
        }

        view.findViewById(R.id.content_container).setOnClickListener(mOnClickListener);

        setProductCount(args.getInt(ARGS_COUNT));
    }

    /**
     * Does nothing while there is no view. The number goes in its own text view, and
     * getQuantityString picks the plural form of the label, for example the one form for 1.
     */
    public void setProductCount(int count) {
        if (getView() == null) {
            return;
        }
        ((TextView) getView().findViewById(R.id.count)).setText(Integer.toString(count));
        ((TextView) getView().findViewById(R.id.description)).setText(getResources().getQuantityString(
                R.plurals.shop_product_count, count));
    }

}
