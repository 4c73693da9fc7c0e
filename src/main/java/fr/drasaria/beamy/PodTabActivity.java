/*
 * Tab host for pods that creates one title bar, registers it with mBeamy, and launches each child
 * with "notitlebar" so the children reuse it. Three tabs are added: a distance listing and a
 * favorites list (both PodListActivity, the second with "favorites") and a category list, with the
 * first tab selected.
 */
package fr.drasaria.beamy;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import fr.drasaria.beamy.base.BaseTabActivity;
import fr.drasaria.beamy.widget.TitleBar;

/**
 * Show pods
 */
public class PodTabActivity extends BaseTabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_down_activity);
		mTitleBar = new TitleBar(this);
		// Registered before any tab is added, so child activities reading it in onCreate find it.
		mBeamy.registerTitleBar(mTitleBar);
		TabHost tabHost = getTabHost();
		// Tab for par distance
		TabHost.TabSpec specTab1 = tabHost.newTabSpec("distance");
		View tabView = prepareTabView(getResources().getString(R.string.par_distance));
		setTabIndicator(specTab1, getResources().getString(R.string.par_distance), tabView);
		Intent intent1 = new Intent(this, PodListActivity.class);
		intent1.putExtra("notitlebar", true);
		specTab1.setContent(intent1);
		tabHost.addTab(specTab1);
		// Tab for categories
		TabHost.TabSpec specTab2 = tabHost.newTabSpec("cat");
		tabView = prepareTabView(getResources().getString(R.string.categories));
		setTabIndicator(specTab2, getResources().getString(R.string.categories), tabView);
		Intent intent2 = new Intent(this, PodCategoryActivity.class);
		intent2.putExtra("notitlebar", true);
		specTab2.setContent(intent2);
		tabHost.addTab(specTab2);
		// Tab for favorites
		TabHost.TabSpec specTab3 = tabHost.newTabSpec("favoris");
		tabView = prepareTabView(getResources().getString(R.string.favoris));
		setTabIndicator(specTab3, getResources().getString(R.string.favoris), tabView);
		Intent intent4 = new Intent(this, PodListActivity.class);
		intent4.putExtra("notitlebar", true);
		// Only the presence of this extra matters to PodListActivity.
		intent4.putExtra("favorites", true);
		specTab3.setContent(intent4);
		tabHost.addTab(specTab3);
		tabHost.setCurrentTab(0);
	}

	/**
	 * Prepare tab view
	 * @param text Tab title
	 * @return The inflated tab view
	 */
	private View prepareTabView(String text) {
		// Inflated with no parent; only its label text is set.
		View view = LayoutInflater.from(this).inflate(R.layout.tab_widget, null);
		TextView tv = (TextView) view.findViewById(R.id.label);
		tv.setText(text);
		return view;
	}
	
	/**
	 * Prepare tab, shim for android sdk < 4
	 */
	public void setTabIndicator(TabHost.TabSpec spec, String title, View view) {
		// Compatibility with pre-Donut
		if (new Integer(Build.VERSION.SDK).intValue() < 4) {
			spec.setIndicator(title);
		} else {
			spec.setIndicator(view);
		}
	}
}
