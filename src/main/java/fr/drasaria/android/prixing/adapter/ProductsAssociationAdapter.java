/*
 * Product adapter over a cursor whose rows are turned into Product objects by the
 * association-specific factory; both constructors pass 0 as the parent's third argument.
 */
package fr.drasaria.android.prixing.adapter;

import android.content.Context;
import android.database.Cursor;

import fr.drasaria.android.prixing.model.Product;

public class ProductsAssociationAdapter extends BaseProductsAdapter {

    public ProductsAssociationAdapter(Context context) {
        super(context, null, 0);
    }

    public ProductsAssociationAdapter(Context context, Cursor cursor){
        super(context, cursor, 0);
    }

    @Override
    public Product getProductFromCursor(Cursor cursor) {
        return Product.fromAssociationCursor(cursor);
    }
}
