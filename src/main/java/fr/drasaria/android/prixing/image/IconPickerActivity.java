/*
 * Shows the fixed set of theme icons from List.THEME_ICONS in a grid and returns the address of
 * the tapped icon as the activity result. The adapter gets a list built from the array, and clicks
 * index the same array.
 */
package fr.drasaria.android.prixing.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.model.List;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.beamy.R;

import java.util.ArrayList;
import java.util.Collections;

public class IconPickerActivity extends BaseActivity implements OnItemClickListener {
	public static final String EXTRA_PICKED_ICON_URL = "fr.drasaria.beamy.extra.PICKED_ICON_URL";

	private IconAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHostContentView(R.layout.icon_picker_activity);

		ArrayList<String> icons = new ArrayList<String>();
		// The array is copied into a list in its own order, so grid positions match array indexes.
		Collections.addAll(icons, List.THEME_ICONS);
		mAdapter = new IconAdapter(this, icons);
		GridView gridview = (GridView) findViewById(R.id.gridview);
		gridview.setAdapter(mAdapter);
		gridview.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		Intent i = new Intent();
		// Reads the array directly, which is valid because the adapter list keeps the array's
		// order.
		i.putExtra(EXTRA_PICKED_ICON_URL, List.THEME_ICONS[position]);
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	private class IconAdapter extends ArrayAdapter<String> {

		final private int mMargin;

		public IconAdapter(Context context, ArrayList<String> objects) {
			super(context, 0, objects);
			// Looked up once in pixels and used as padding on every side of each cell.
			mMargin = getResources().getDimensionPixelSize(R.dimen.margin_large);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new padded image view is built for each cell; convertView is not used.
			AsyncImageView img = new AsyncImageView(IconPickerActivity.this);
			img.setPadding(mMargin, mMargin, mMargin, mMargin);
			img.setUrl(getItem(position));
			return img;
		}
	}
}
