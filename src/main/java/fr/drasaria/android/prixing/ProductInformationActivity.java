/*
 * Shows product information in up to two swipeable tabs, one for general content and one for extra
 * content, each filled only when its intent extra is a non-empty string. Each tab is a
 * ProductInformationFragment that gets its text under "arg:content". Tab selection reports a
 * screen view, and also an event that carries an optional analytics tag from the intent. When
 * fewer than two tabs are added, the tab bar is hidden.
 */
package fr.drasaria.android.prixing;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.graphics.drawable.PageMarginDrawable;
import fr.drasaria.android.prixing.widget.titlebar.TabManager;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.beamy.R;

public class ProductInformationActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHostContentView(R.layout.product_information_activity);

		mTabManager = new TabManager(this, R.id.view_pager);

		// The tag is only set when present, so the analytics code below checks it for both null
		// and empty.
		if(getIntent().hasExtra("tag_analytics")){
			mTagAnalytics = getIntent().getStringExtra("tag_analytics");
		}

		if (getIntent().hasExtra(EXTRA_GENERAL_CONTENT)) {
			String generalContent = getIntent().getStringExtra(
					EXTRA_GENERAL_CONTENT);
			if (!TextUtils.isEmpty(generalContent)) {
				addTab(R.string.pt_info_general, TAG_GENERAL, generalContent);
			}
		}
		if (getIntent().hasExtra(EXTRA_EXTRA_CONTENT)) {
			String extraContent = getIntent().getStringExtra(EXTRA_EXTRA_CONTENT);
			if (!TextUtils.isEmpty(extraContent)) {
				addTab(R.string.pt_info_extra, TAG_EXTRA, extraContent);
			}
		}

		// Setup the margin between pages
		ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
		PageMarginDrawable d = new PageMarginDrawable(this);
		pager.setPageMarginDrawable(d);
		// The margin is as wide as the drawable's intrinsic width, so the drawable fills exactly
		// the gap between pages.
		pager.setPageMargin(d.getIntrinsicWidth());

		// With zero or one tab there is nothing to switch between, so the tab strip is hidden.
		if (mTabCount < 2) {
			getTitleBar().hideTabs();
		}
	}

	private void addTab(int title, String tag, String content) {
		Bundle args = new Bundle();
		args.putString("arg:content", content);
		mTabManager.addTab(getTitleBar().newTab().setText(title), tag,
				ProductInformationFragment.class, args);
		mTabManager.setOnTabChangedListener(new TabManager.OnTabChangedListener() {

			@Override
			public void onTabUnselected(TitleBar.Tab tab) {

			}

			@Override
			public void onTabSelected(TitleBar.Tab tab) {
				// Reports by tab position: 0 is reported as the nutrition screen and 1 as the
				// more-information screen. When an analytics tag exists it is appended to the
				// event label after " - ".
				switch (tab.getPosition()) {
				case 0:
					sendView("Fiche produit - Informations - Nutrition");
					if(mTagAnalytics!=null && mTagAnalytics.length()>0){
						sendEvent("Basic-event", "Display", "Fiche produit - Informations - Nutrition - "+mTagAnalytics, 0L);
					}
					break;
				case 1:
					sendView("Fiche produit - Informations - Plus d'informations");
					if(mTagAnalytics!=null && mTagAnalytics.length()>0){
						sendEvent("Basic-event", "Display", "Fiche produit - Informations - Plus d'informations - "+mTagAnalytics, 0L);
					}
					break;
				}
			}

			@Override
			public void onTabReselected(TitleBar.Tab tab) {

			}
		});
		// Counts added tabs so onCreate can decide whether to hide the tab strip.
		mTabCount++;
	}

	private TabManager mTabManager;
	private int mTabCount;

	public static final String EXTRA_GENERAL_CONTENT = "fr.drasaria.beamy.extra.generalContent";
	public static final String EXTRA_EXTRA_CONTENT = "fr.drasaria.beamy.extra.extraContent";
	private static final String TAG_GENERAL = "tag:general";
	private static final String TAG_EXTRA = "tag:extra";
	
	String mTagAnalytics = null;
}
