/*
 * Binds cursor rows to scanlist_cell views, showing each scan list's name and size, plus a
 * favorite icon when its id matches the favorite list id. newView creates a row and a tag holding
 * its child views; bindView reads the cursor row into a ScanList and fills those views.
 */
package fr.drasaria.beamy.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.drasaria.beamy.Beamy;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.type.ScanList;

public class ScanListAdapter extends CursorAdapter {

	final LayoutInflater mInflater;
	final Context mContext;

	private class MyTag {
		TextView name, count;
		ImageView image;
	}

	public ScanListAdapter(Activity context, Cursor cursor) {
		super(context, cursor);
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// The tag is set in newView, so every view passed here must have been created there.
		MyTag mTag = (MyTag) view.getTag();

		ScanList info = Beamy.getInstance().getDataHelper().getScanList(cursor);

		mTag.name.setText(info.name);
		mTag.count.setText(String.valueOf(info.size));
		
		// print favorite
		if (info.id == Beamy.getInstance().getFavoriteListId()) {
			// The image is shown or hidden in both branches because views are recycled across
			// rows.
			mTag.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_fav_small_on));
			mTag.image.setVisibility(View.VISIBLE);
		} else {
			mTag.image.setVisibility(View.GONE);
		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = mInflater.inflate(R.layout.scanlist_cell, parent, false);

		MyTag mTag = new MyTag();
		mTag.name = (TextView) v.findViewById(R.id.name);
		mTag.count = (TextView) v.findViewById(R.id.count);
		mTag.image = (ImageView) v.findViewById(R.id.image);
		v.setTag(mTag);

		// Fills the new view right away from the current cursor row.
		bindView(v, context, cursor);
		return v;
	}

}
