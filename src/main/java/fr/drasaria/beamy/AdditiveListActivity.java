/*
 * Lists the additives of one product, loaded by the ean intent extra, as expandable rows, and
 * closes right away when no product or no additive list is found. mOpen holds one expanded flag
 * per additive and is handed to the adapter, so the adapter's drawing and onItemClick's toggling
 * work on the same array.
 */
package fr.drasaria.beamy;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import fr.drasaria.beamy.adapter.AdditiveAdapter;
import fr.drasaria.beamy.base.BaseActivity;
import fr.drasaria.beamy.type.Product;
import fr.drasaria.beamy.widget.TitleBar;

public class AdditiveListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	public static final String TAG = "AdditiveListActivity";
	public static final boolean DEBUG = false;

	private ListView mListView;
	private boolean[] mOpen;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_activity);

		mTitleBar = new TitleBar(this);
		mTitleBar.setInfoText(getString(R.string.fiche_info_sante));
		mTitleBar.showButton2(R.drawable.ic_title_close,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		String ean = getIntent().getExtras().getString("ean");
		Product product = mBeamy.getDataHelper().loadProduct(ean);
		if (product == null || product.getAdditives() == null) {
			finish();
		} else {
			mOpen = new boolean[product.getAdditives().size()];

			mListView = (ListView) findViewById(R.id.listview);
			mListView.setOnItemClickListener(this);
			mListView.setAdapter(new AdditiveAdapter(this,
					product.getAdditives(), mOpen));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		AdditiveAdapter.MyTag tag = (AdditiveAdapter.MyTag) view.getTag();
		// Flips the shared flag and updates the clicked row's frame and arrow directly; this code
		// expects every row's tag to hold both views.
		mOpen[position] = !mOpen[position];

		if (mOpen[position]) {
			tag.frame.setVisibility(View.VISIBLE);
			tag.arrow.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_arrow_up));
		} else {
			tag.frame.setVisibility(View.GONE);
			tag.arrow.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_arrow_down));
		}
	}
}
