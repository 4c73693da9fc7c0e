/*
 * Shows offers and payments in two tabs of a view pager and opens on the tab named by the intent's
 * EXTRA_FRAGMENT extra. onCreate builds the TabManager, and title bar callbacks are passed on to
 * it, returning false until it exists. On some data-change codes, each tab's fragment that can be
 * found is told to reload its data.
 */
package fr.drasaria.android.prixing;

import android.os.Bundle;

import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.widget.titlebar.TabManager;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.R;

public class OffersActivity extends BaseActivity {
	// Public
	public static final String EXTRA_FRAGMENT = "fr.drasaria.beamy.extra.FRAGMENT";

	/**
	 * Values accepted for EXTRA_FRAGMENT; they are also the tab tags that onDataChanged uses to
	 * find each fragment again.
	 */
	public static final String FRAGMENT_OFFERS = "fragment:offers";
	public static final String FRAGMENT_PAYMENTS = "fragment:payments";

	public static final long INVALID_ID = -1;
	/**
	 * Loader ids; OffersListFragment registers LOADER_OFFERS on the activity's loader manager,
	 * which is shared across the activity, so ids reused there would collide.
	 */
	public static final int LOADER_OFFERS = 1;
	public static final int LOADER_PAYMENTS = 2;

	// Private
	private TabManager mTabManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHostContentView(R.layout.viewpager_activity);

		String s = getIntent().getStringExtra(EXTRA_FRAGMENT);
		// A missing or unknown extra falls back to the first tab; these indexes (0 offers, 1
		// payments) only hold while the tabs are added in the order below.
		int tabIndex = 0;
		if (FRAGMENT_OFFERS.equals(s))
			tabIndex = 0;
		else if (FRAGMENT_PAYMENTS.equals(s))
			tabIndex = 1;

		mTabManager = new TabManager(this, R.id.view_pager);
		mTabManager.addTab(getTitleBar().newTab().setText(R.string.offers), FRAGMENT_OFFERS, OffersListFragment.class);
		mTabManager.addTab(getTitleBar().newTab().setText(R.string.payments), FRAGMENT_PAYMENTS, CouponsListFragment.class);
		getTitleBar().selectTabIfNecessary(getTitleBar().getTabAt(tabIndex));
	}

	@Override
	public boolean dispatchCreateTitleBarItems(TitleBar titleBar) {
		// The null check covers title bar callbacks that arrive before onCreate has built the tab
		// manager.
		return mTabManager != null && mTabManager.dispatchCreateTitleBarItems(titleBar);
	}

	@Override
	public boolean dispatchTitleBarItemSelected(TitleBarItem item) {
		return mTabManager != null && mTabManager.dispatchTitleBarItemSelected(item);
	}

	@Override
	public void onDataChanged(Bundle data) {
		super.onDataChanged(data);
		// Codes 9, 10 and 11 all refresh both tabs; any other code, or a missing key (read as 0),
		// gets only the base handling.
		switch (data.getInt("fr.drasaria.android.prixing.extra.DATA_CHANGED", 0)) {
		case 9:
		case 10:
		case 11:
			// Each fragment is refreshed only if the lookup by tag finds it.
			OffersListFragment fOffer = (OffersListFragment)mTabManager.findFragmentByTag(FRAGMENT_OFFERS);
			if (fOffer != null) fOffer.onDataChanged();
			CouponsListFragment fCoupon = (CouponsListFragment)mTabManager.findFragmentByTag(FRAGMENT_PAYMENTS);
			if (fCoupon != null) fCoupon.onDataChanged();
			break;
		}
	}

}
