/*
 * Holds info rows added through the addItem overloads and shows them in info_item_cell rows. Each
 * row may have a title, a text, a second text and an icon, given as resource IDs, or a literal
 * string in place of the text. getView hides any part whose ID is 0 or below, so overloads leave
 * unused parts at 0.
 */
package fr.drasaria.beamy.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.drasaria.beamy.R;

import java.util.ArrayList;

public class InfoItemAdapter extends BaseAdapter {

	Activity mContext;
	ArrayList<MyContent> mContent;
			
	/**
	 * text_string takes precedence over the text resource when both are set.
	 */
	class MyContent{
		String text_string;
		int id;
		int text;
		int text2;
		int icon;
		int title;
	}
	
	private class MyTag {
		TextView title;
		TextView text;
		TextView text2;
		ImageView image;
	}
	
	public InfoItemAdapter(Activity context) {
		mContext = context;
		mContent = new ArrayList<MyContent>();
	}
	
	
	public void addItem(int id, int text) {
		// Gives a row with only a text: title, second text and icon are 0 and so hidden.
		addItem(id, 0, text, 0, 0);
	}
	
	public void addItem(int id, int title, int text, int icon) {
		addItem(id, title, text, 0, icon);
	}

	/**
	 * This overload leaves text and text2 at 0, so only the string, title and icon are shown.
	 */
	public void addItem(int id, int title, String text, int icon) {
		MyContent item = new MyContent();
		item.id = id;
		item.title = title;
		item.text_string = text;
		item.icon = icon;
		mContent.add(item);
	}
	
	public void addItem(int id, int title, int text, int text2, int icon) {
		MyContent item = new MyContent();
		item.id = id;
		item.text = text;
		item.text2 = text2;
		item.icon = icon;
		item.title = title;
		mContent.add(item);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		MyTag holder; 
        if (convertView == null) {				
			holder = new MyTag();
			convertView = View.inflate(mContext, R.layout.info_item_cell, null);		
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.text2 = (TextView) convertView.findViewById(R.id.text2);
			holder.image = (ImageView) convertView.findViewById(R.id.image);			
			convertView.setTag(holder);
		}
		else {
			holder = (MyTag) convertView.getTag();
		}
		
		MyContent content = mContent.get(position);		
		
		if (content.title > 0) {
			holder.title.setVisibility(View.VISIBLE);
			holder.title.setText(mContext.getString(content.title));
		}
		else {
			holder.title.setVisibility(View.GONE);
		}
		
		// A row shows text if either form is set; the literal string wins when both are present.
		if (content.text > 0 || content.text_string != null) {
			holder.text.setVisibility(View.VISIBLE);
			if (content.text_string != null) {
				holder.text.setText(content.text_string);
			}
			else {
				holder.text.setText(mContext.getString(content.text));
			}
		}
		else {
			holder.text.setVisibility(View.GONE);
		}
		
		if (content.text2 > 0) {
			holder.text2.setVisibility(View.VISIBLE);
			holder.text2.setText(mContext.getString(content.text2));
		}
		else {
			holder.text2.setVisibility(View.GONE);
		}
		
		if (content.icon > 0) {
			holder.image.setVisibility(View.VISIBLE);
			holder.image.setImageDrawable(mContext.getResources().getDrawable(content.icon));
		}
		else {
			holder.image.setVisibility(View.GONE);
		}

		return convertView;
	}
	
	public int getCount() {
		return mContent.size();
		
	}

	public MyContent getItem(int position) {
		return mContent.get(position);
	}

	/**
	 * The position doubles as the item ID; the id stored in MyContent is not used here.
	 */
	public long getItemId(int position) {
		return position;
	}

	
}
