/*
 * Hosts three tabs in a view pager (alerts, catalogues and promotions) built through a TabManager,
 * with the catalogues tab selected first. The catalogues tab receives shop, catalogue and location
 * arguments copied from the launching intent. On resume the sync manager is asked whether
 * catalogues need syncing. Data-change notifications are routed by their code to the matching tab
 * fragment, and the promotions fragment's callbacks open PromotionsListActivity as a modal.
 */
package fr.drasaria.android.prixing;

import android.content.Intent;
import android.os.Bundle;

import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.SynchronizationManager;
import fr.drasaria.android.prixing.widget.titlebar.TabManager;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.R;

public class CataloguesActivity extends BaseActivity implements CataloguePromotionsFragment.OnCataloguePromotionsFragmentListener {
	/**
	 * Intent extras read in onCreate and copied into the catalogues tab's arguments.
	 */
	public static final String EXTRA_SHOP_ID = "fr.drasaria.beamy.extra.SHOP_ID";
	public static final String EXTRA_CATALOGUE_IDS = "fr.drasaria.beamy.extra.CATALOGUE_IDS";
	public static final String EXTRA_LATITUDE = "fr.drasaria.beamy.extra.LATITUDE";
	public static final String EXTRA_LONGITUDE = "fr.drasaria.beamy.extra.LONGITUDE";
	public static final String EXTRA_SHOULD_REQUEST_CATALOGUE_IDS = "fr.drasaria.beamy.extra.EXTRA_REQUEST_CATALOGUE_IDS";
    /**
     * Tab tags are used both when adding tabs and when finding their fragments in onDataChanged.
     */
    private static final String FRAGMENT_ALERTS = "fragment:alerts";
    private static final String FRAGMENT_CATALOGUES = "fragment:catalogues";
    private static final String FRAGMENT_CATEGORIES = "fragment:categories";
    
    /**
     * The promotions fragment registers its loader under LOADER_CATEGORIES on this activity's
     * loader manager, so these ids must stay distinct.
     */
    public static final int LOADER_ALERTS = 1;
    public static final int LOADER_CATALOGUES = 2;
    public static final int LOADER_CATEGORIES = 3;
    
    private SynchronizationManager mSynchronizationManager;
    private TabManager mTabManager;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHostContentView(R.layout.viewpager_activity);
		
		mSynchronizationManager = (SynchronizationManager) getPrixingService("prixing:sync");
		mTabManager = new TabManager(this, R.id.view_pager);
		mTabManager.addTab(getTitleBar().newTab()
				.setText(R.string.alerts),
				FRAGMENT_ALERTS,
				CatalogueAlertsFragment.class);
		
        Intent intent = getIntent();
        Bundle args = new Bundle();
        
        // Absent extras fall back to 0, null or false before being passed on.
        args.putLong("arg:shopId", intent.getLongExtra(EXTRA_SHOP_ID, 0));
        args.putString("arg:catalogueIds", intent.getStringExtra(EXTRA_CATALOGUE_IDS));
        args.putBoolean("arg:shouldRequestCatalogueIds", intent.getBooleanExtra(EXTRA_SHOULD_REQUEST_CATALOGUE_IDS, false));
        args.putDouble("arg:latitude", intent.getDoubleExtra(EXTRA_LATITUDE, 0));
        args.putDouble("arg:longitude", intent.getDoubleExtra(EXTRA_LONGITUDE, 0));
        
        mTabManager.addTab(getTitleBar().newTab()
				.setText(R.string.catalogues),
				FRAGMENT_CATALOGUES,
				CataloguesListFragment.class, args);
        
        mTabManager.addTab(getTitleBar().newTab()
				.setText(R.string.promotions),
				FRAGMENT_CATEGORIES,
				CataloguePromotionsFragment.class);
        
        // Index 1 is the catalogues tab, the second one added.
        getTitleBar().selectTabIfNecessary(getTitleBar().getTabAt(1));
	}
    
    @Override
	public void onResume() {
		super.onResume();
		if (mSynchronizationManager.shouldSynchronizeObjects("catalogues")) {
			mSynchronizationManager.syncCatalogues();
		}
	}
    
    @Override
	public boolean dispatchCreateTitleBarItems(TitleBar titleBar) {
		// Returns false until onCreate has created mTabManager.
		return mTabManager != null && mTabManager.dispatchCreateTitleBarItems(titleBar);
	}
    
    @Override
	public boolean dispatchTitleBarItemSelected(TitleBarItem item) {
		return mTabManager != null && mTabManager.dispatchTitleBarItemSelected(item);
	}
    
    @Override
    public void onDataChanged(Bundle data) {
    	super.onDataChanged(data);
		// Codes 7, 12 and 13 reload catalogues, 17 reloads alerts and 16 reloads promotions; a
		// missing key reads as 0 and, like any other code, matches no case.
		switch (data.getInt("fr.drasaria.android.prixing.extra.DATA_CHANGED")) {
		case 7:
		case 12:
		case 13: {
			CataloguesListFragment fragment = (CataloguesListFragment) mTabManager.findFragmentByTag(FRAGMENT_CATALOGUES);
			// The isAdded check skips a fragment that exists but is not attached, so it never
			// reloads without an activity.
			if (fragment != null && fragment.isAdded())
				fragment.onDataChanged();
			break;
        }
		case 17: {
			CatalogueAlertsFragment fragment = (CatalogueAlertsFragment) mTabManager.findFragmentByTag(FRAGMENT_ALERTS);
			if (fragment != null && fragment.isAdded())
				fragment.onDataChanged();
			break;
		}
		case 16: {
			CataloguePromotionsFragment fragment = (CataloguePromotionsFragment) mTabManager.findFragmentByTag(FRAGMENT_CATEGORIES);
			if (fragment != null && fragment.isAdded())
				fragment.onDataChanged();
			break;
        }
		}
    }

	@Override
	public void onCataloguePromotionClicked(long id) {
		// Both callbacks launch the same modal activity with style 2 and differ only in passing a
		// category id or a query.
		Intent intent = new Intent(this, PromotionsListActivity.class);
		intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
		intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
		intent.putExtra("fr.drasaria.beamy.extra.CATEGORY_ID", id);
		startActivity(intent);
	}

	@Override
	public void onCatalogueQuerySubmit(String query) {
		Intent intent = new Intent(this, PromotionsListActivity.class);
		intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
		intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
		intent.putExtra("fr.drasaria.beamy.extra.PROMOTION_QUERY", query);
		startActivity(intent);
	}
}
