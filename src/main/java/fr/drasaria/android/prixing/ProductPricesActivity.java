/*
 * Shows a product's prices in a ViewPager with a nearby tab and an online tab. Each tab is a
 * fragment that gets a copy of the launching intent's extras plus its own mode flags. A bit-mask
 * extra decides which tabs exist, and another extra picks the first tab shown. onResume reports
 * the view to analytics, and the title bar's add button opens the price editor for the same
 * product.
 */
package fr.drasaria.android.prixing;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.graphics.drawable.PageMarginDrawable;
import fr.drasaria.android.prixing.widget.titlebar.TabManager;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.R;

public class ProductPricesActivity extends BaseActivity {
	private final static String FRAGMENT_NEARBY = "fragment:nearby";
	private final static String FRAGMENT_ONLINE = "fragment:online";
	
	public static final String EXTRA_PRODUCT_ID = "extras:product_id";
	public static final String EXTRA_DEFAULT_TAB = "extras:default_tab";
	public static final String EXTRA_DISPLAY_FLAG = "extras:display_flag";
	
	public static final int DISPLAY_NEARBY = 0x2;
	public static final int DISPLAY_INTERNET = 0x4;
	public static final int DISPLAY_ALL = DISPLAY_NEARBY | DISPLAY_INTERNET;
	
	String mTagAnalytics = null;

	private TitleBar.Tab mNearbyTab;
	private TitleBar.Tab mInternetTab;
	private TabManager mTabManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.product_prices_title);

		// Without a product id the activity finishes, and the return keeps the rest of onCreate
		// from building tabs.
		if (!getIntent().hasExtra(EXTRA_PRODUCT_ID)) {
			finish();
			return;
		}

		setHostContentView(R.layout.viewpager_activity);

		ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);

		PageMarginDrawable margin = new PageMarginDrawable(this);
		viewPager.setPageMarginDrawable(margin);
		// The drawable's own width is used as the page gap, so the divider fills the margin
		// exactly.
		viewPager.setPageMargin(margin.getIntrinsicWidth());

		// Each bundle starts as a copy of every intent extra, so both fragments also receive the
		// product id, then gets the flags for the geolocalized list or the online list.
		Bundle args1 = new Bundle(getIntent().getExtras());
		args1.putBoolean("args:is_online", false);
		args1.putBoolean("args:is_geolocalized", true);		
		args1.putString("args:no_price_title", getString(R.string.product_prices_no_prices_in_list));
		args1.putString("args:no_price_text", getString(R.string.product_prices_no_prices_in_local_list));

		Bundle args2 = new Bundle(getIntent().getExtras());
		args2.putBoolean("args:is_online", true);
		args2.putBoolean("args:is_geolocalized", false);
		args2.putString("args:no_price_title", getString(R.string.product_prices_no_prices_in_list));
		args2.putString("args:no_price_text", getString(R.string.product_prices_no_prices_in_internet_list));

		// A missing flag means both tabs (0x2 | 0x4 = 0x6). A flag of 0x2 creates only the nearby
		// tab and leaves mInternetTab null.
		int displayFlag = getIntent().getIntExtra(EXTRA_DISPLAY_FLAG, DISPLAY_ALL);
		
		mTabManager = new TabManager(this, R.id.view_pager);
		if ((displayFlag & DISPLAY_NEARBY) == DISPLAY_NEARBY) {
			mNearbyTab = getTitleBar().newTab().setText(R.string.product_d_prices_nearby);
			mTabManager.addTab(mNearbyTab, FRAGMENT_NEARBY, ProductPricesFragment.class, args1);			
		}
		if ((displayFlag & DISPLAY_INTERNET) == DISPLAY_INTERNET) {
			mInternetTab =  getTitleBar().newTab().setText(R.string.product_d_prices_online);			
			mTabManager.addTab(mInternetTab, FRAGMENT_ONLINE, ProductPricesInternetFragment.class, args2);			
		}

		if(getIntent().hasExtra(EXTRA_DEFAULT_TAB)) {
			selectTab(getIntent().getIntExtra(EXTRA_DEFAULT_TAB, DISPLAY_NEARBY));			
		}
		
		if(getIntent().hasExtra("tag_analytics")) {
			mTagAnalytics = getIntent().getStringExtra("tag_analytics");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		sendView("Fiche produit - Prix");

		if(!TextUtils.isEmpty(mTagAnalytics)) {
			sendEvent("Basic-event", "Display", "Fiche produit - Prix - " + mTagAnalytics, 0L);
		}

	}

	/**
	 * Maps a DISPLAY_ constant to its tab. An unknown value, or a tab the display flag kept from
	 * being created, leaves selectedTab null and nothing is selected.
	 */
	public void selectTab(int tab) {
		TitleBar.Tab selectedTab = null;
		
		switch (tab) {
		case DISPLAY_NEARBY:
			selectedTab = mNearbyTab;
			break;
			
		case DISPLAY_INTERNET:
			selectedTab = mInternetTab;			
			break;
		}
		
		if(selectedTab != null) {			
			getTitleBar().selectTabIfNecessary(selectedTab);
		}
	}

	@Override
	public boolean onCreateTitleBarItems(TitleBar titleBar) {
		titleBar.add(R.id.tb_add, TitleBarItem.Type.Add);

		return true;
	}

	@Override
	public boolean onTitleBarItemSelected(TitleBarItem item) {
		int id = item.getId();

		// The user check runs only for the add item. The editor gets all of this intent's extras
		// plus the product id under a second key, with -1 as the fallback.
		if (id == R.id.tb_add && UserManager.get(this).checkForConfirmedUser(this)) {
			Intent i = new Intent(this, PriceEditActivity.class);
			i.putExtras(getIntent());
			i.putExtra("fr.drasaria.beamy.extra.PRODUCT_ID", getIntent().getLongExtra(EXTRA_PRODUCT_ID, -1));
			startActivity(i);
		}

		// Returns true for every item, even other ids or a failed user check.
		return true;
	}
}
