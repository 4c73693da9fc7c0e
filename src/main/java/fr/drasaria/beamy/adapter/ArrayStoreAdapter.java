/*
 * Fills store list rows with the name, address, zip and city, a formatted distance and a logo
 * loaded through the app's shared image loader. Views are found once per inflated row and then
 * reused through the MyTag holder.
 */
package fr.drasaria.beamy.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.drasaria.beamy.Beamy;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.type.Store;

import java.util.ArrayList;

public class ArrayStoreAdapter extends ArrayAdapter<Store> {

	Activity mContext;
	ArrayList<Store> mContent;
	
	public ArrayStoreAdapter(Activity context, ArrayList<Store> content) {
		super(context, R.layout.store_list_cell, content);
		mContext = context;
		mContent = content;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		MyTag holder; 
        if (convertView == null) {				
			holder = new MyTag();
			convertView = View.inflate(mContext, R.layout.store_list_cell, null);				
			holder.logo = (ImageView) convertView.findViewById(R.id.checkin_cell_logo);
			holder.name = (TextView) convertView.findViewById(R.id.checkin_cell_store);
			holder.address = (TextView) convertView.findViewById(R.id.checkin_cell_address);
			holder.address2 = (TextView) convertView.findViewById(R.id.checkin_cell_address2);
			holder.distance = (TextView) convertView.findViewById(R.id.checkin_cell_distance);
			convertView.setTag(holder);
		}
		else {
			holder = (MyTag) convertView.getTag();
		}
		
		Store s = mContent.get(position);
			
		holder.name.setText(s.getName());
		holder.address.setText(s.getAddress());
		// Zip and city share one line, joined by a single space.
		holder.address2.setText(s.getZip() + " " + s.getCity());
		holder.distance.setText(s.getDistanceFormat());
		// A distance of exactly 0 hides the distance text; the else branch is needed because a
		// recycled row may have been hidden for a previous store.
		if (s.getDistance() == 0f) {
			holder.distance.setVisibility(View.GONE);
		}
		else {
			holder.distance.setVisibility(View.VISIBLE);
		}
		// The adapter keeps no application reference, so the singleton supplies the image loader.
		Beamy.getInstance().getImageLoader().load(holder.logo, s.getUrlLogo());
				
		return convertView;
	}
		
	private class MyTag
	{
		ImageView logo;
		TextView name;
		TextView address;
		TextView address2;
		TextView distance;
	}
}
