/*
 * Builds the cashback screen as a title bar over a tab host with two tabs, the first running
 * CashbackActivity and the second PodListActivity, each launched with the notitlebar extra. Any
 * offer_id passed in is forwarded to the first tab so it can open that offer, and the first tab is
 * selected at start.
 */
package fr.drasaria.beamy;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TabHost;
import android.widget.TextView;

import fr.drasaria.beamy.base.BaseTabActivity;
import fr.drasaria.beamy.widget.TitleBar;

public class CashbackTabActivity extends BaseTabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_activity);
		mTitleBar = new TitleBar(this);
		mTitleBar.showButton1(R.drawable.ic_title_cog, new OnClickListener() {
			public void onClick(View v) {
			}
		});
		// The second title button closes the whole tab screen.
		mTitleBar.showButton2(R.drawable.ic_title_close, new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		mTitleBar.setInfoText(getString(R.string.dashboard_cashback));
		
		TabHost tabHost = getTabHost();
		TabHost.TabSpec spec;

		spec = tabHost.newTabSpec("price");
		View tabIndicator = prepareTabView(getResources().getString(R.string.offres));
		setTabIndicator(spec, getResources().getString(R.string.offres), tabIndicator);
		Intent priceIntent = new Intent(this, CashbackActivity.class);
		priceIntent.putExtra("notitlebar", true);
		priceIntent.putExtra("offer_id", getIntent().getLongExtra("offer_id", 0));
		spec.setContent(priceIntent);
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec("store");
		tabIndicator = prepareTabView(getResources().getString(R.string.bonsplans));
		setTabIndicator(spec, getResources().getString(R.string.bonsplans), tabIndicator);

		Intent storeIntent = new Intent(this, PodListActivity.class);
		storeIntent.putExtra("notitlebar", true);
		spec.setContent(storeIntent);
		tabHost.addTab(spec);
		tabHost.setCurrentTab(0);
	}

	private View prepareTabView(String text) {
		View view = LayoutInflater.from(this).inflate(R.layout.tab_widget, null);
		TextView tv = (TextView) view.findViewById(R.id.label);
		tv.setText(text);
		return view;
	}

	public void setTabIndicator(TabHost.TabSpec spec, String text, View view) {
		// Build.VERSION.SDK is a string parsed to a number; below 4 the tab gets a plain text
		// indicator, otherwise the inflated custom view.
		Integer version = new Integer(Build.VERSION.SDK);
		if(version < 4) {
			spec.setIndicator(text);
		} else {
			spec.setIndicator(view);
		}
	}
}
