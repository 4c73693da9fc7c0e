package fr.drasaria.android.prixing.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import fr.drasaria.android.prixing.model.Product;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.SectionedArrayAdapter;
import fr.drasaria.beamy.R;

import java.util.ArrayList;

/**
 * Adapter displaying a list of products.
 */
public class ProductsArrayAdapter extends SectionedArrayAdapter<Product> {

    /** The dimension of the divider in dp. */
    private static final int DIVIDER_HEIGHT = 1;

    /** Activity which use the adapter. */
    private Activity mActivity;

    /** The dimension in pixel of the divider. */
    private int mScaledDividerHeight;

    /**
     * Constructor
     * 
     * @param activity Activity which use the adapter
     * @param contacts List of products
     */
    public ProductsArrayAdapter(Activity activity, ArrayList<Product> contacts) {
        super(activity, contacts);
        mActivity = activity;
        // 1 dp in pixels, rounded to nearest. For example, density 2.0 gives (2.0 + 0.5) = 2 px.
        mScaledDividerHeight = (int) ((DIVIDER_HEIGHT * mActivity.getResources().getDisplayMetrics().density) + 0.5f);
    }

    @Override
    public void bindRegularView(View view, Context context, int position) {
        final Product product = (Product) getItem(position);
        // The holder comes from BaseProductsAdapter.prepareViewHolder in newRegularView, so this
        // tag cast depends on both adapters sharing that holder type.
        BaseProductsAdapter.ViewHolder holder = (BaseProductsAdapter.ViewHolder) view.getTag();
        // Binding is delegated to BaseProductsAdapter, so product rows look the same as in the
        // cursor-based adapters.
        BaseProductsAdapter.bindViewHolder(mActivity, holder, product);
        // Set the dimension of the divider between items
        if (view.getParent() instanceof HeadedItemView) {
            ((HeadedItemView) view.getParent()).setDividerHeight(position == 0 ? 0 : mScaledDividerHeight);
        }
    }

    @Override
    public View newRegularView(Context context, int position, HeadedItemView parent) {
        // Create the new view
        View view = mActivity.getLayoutInflater().inflate(R.layout.product_item_view, parent, false);
        // Prepare the view holder
        view.setTag(BaseProductsAdapter.prepareViewHolder(view));
        return view;
    }

    @Override
    public void bindHeader(HeadedItemView view, int position) {
    }

    @Override
    public boolean isHeaderNecessary(int position) {
        // Never shows headers, so bindHeader is left empty.
        return false;
    }
}
