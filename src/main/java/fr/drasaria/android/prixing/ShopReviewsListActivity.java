/*
 * Hosts ShopReviewsListFragment and hands it the reviews data string received under
 * EXTRA_REVIEWS_DATA.
 */
package fr.drasaria.android.prixing;

import android.os.Bundle;

import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.beamy.R;

public class ShopReviewsListActivity extends BaseActivity {

    public static final String EXTRA_REVIEWS_DATA = "fr.drasaria.beamy.extra.REVIEWS_DATA";

    private static final String FRAGMENT_REVIEWS = "fragment:reviews";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ensureLayout();

        // Skips adding when the fragment manager has already restored the tagged fragment, so
        // recreation does not stack a second copy.
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_REVIEWS) == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.pi_content_view,
                            ShopReviewsListFragment.newInstance(getIntent().getStringExtra(EXTRA_REVIEWS_DATA)),
                            FRAGMENT_REVIEWS).commit();
        }
    }

}
