/*
 * Hosts the product list for the comma-separated ids in its intent extras, and opens a product as
 * a modal screen when one is tapped.
 */
package fr.drasaria.android.prixing;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.beamy.R;

/**
 * Hosts ProductsListFragment
 */
public class ProductsActivity extends BaseActivity implements ProductsListFragment.OnProductClickListener {
	public static final String EXTRA_PRODUCT_IDS = "extras:product_ids";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHostContentView(R.layout.products_activity);
		
		Bundle extras = getIntent().getExtras();
		// The fragment is added only on first creation; after recreation the fragment manager
		// restores it, and adding it again would stack a duplicate.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(
					R.id.fragment_container,
					ProductsListFragment.newInstance(extras == null ? null : extras.getString(EXTRA_PRODUCT_IDS)));
			transaction.commit();
		}
	}

	@Override
	public void onProductClick(long productId) {
		Intent intent = new Intent(this, ProductActivity.class);

		Bundle extras = new Bundle();
		// Extras read by ProductActivity: the product id and a request to show it as a modal.
		extras.putLong("fr.drasaria.beamy.extra.PRODUCT_ID", productId);
		extras.putBoolean("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
		extras.putInt("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
		intent.putExtras(extras);
		
		startActivity(intent);		
	}
}
