/*
 * Renders a list of food additives, each row with a danger icon, a coloured code, the name, and a
 * details frame that is shown or hidden. getView reads the open state for the row from the
 * caller's mOpen array, picks the frame background from the danger level, and rebuilds the details
 * through setLayout, which adds label and value pairs with addItem. ExpandCollapseAnimation
 * changes a view's height over time, and ExpandableLinearLayout keeps its last measured height so
 * a caller can read it as the expanded height.
 */
package fr.drasaria.beamy.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.drasaria.beamy.R;
import fr.drasaria.beamy.type.Additive;

import java.util.ArrayList;

public class AdditiveAdapter extends ArrayAdapter<Additive> {

	Activity mContext;
	ArrayList<Additive> mContent;
	/**
	 * One flag per position, owned and changed by the caller; it must be at least as long as the
	 * content, or getView throws an ArrayIndexOutOfBoundsException.
	 */
	boolean[] mOpen;
	
	public AdditiveAdapter(Activity context, ArrayList<Additive> content, boolean[] open) {
		super(context, R.layout.additive_cell, content);
		mContext = context;
		mContent = content;
		mOpen = open;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		MyTag holder; 
        if (convertView == null) {				
			holder = new MyTag();
			// Rows are inflated from additive_list_cell here, whatever layout was passed to the
			// superclass.
			convertView = View.inflate(mContext, R.layout.additive_list_cell, null);				
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.code = (TextView) convertView.findViewById(R.id.code);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.frame = (FrameLayout) convertView.findViewById(R.id.frame);
			holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
			// The details container is created in code once per inflated row and travels with the
			// recycled row through the tag.
			holder.layout = new ExpandableLinearLayout(mContext);
			holder.layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			holder.layout.setOrientation(LinearLayout.VERTICAL);
			holder.frame.addView(holder.layout);			
			convertView.setTag(holder);
		}
		else {
			holder = (MyTag) convertView.getTag();
		}

		Additive additive = mContent.get(position);
		
		holder.image.setImageDrawable(mContext.getResources().getDrawable(additive.getDangerDrawableId()));			
		holder.code.setText(additive.code);
		holder.name.setText(additive.nom);		
		holder.code.setTextColor(mContext.getResources().getColor(additive.getDangerColorId()));
		// Levels 1 to 4 map to green, yellow, orange and red backgrounds; any other level, such as
		// 0, gets gray.
		switch (additive.getDangerLevel()) {
		case 1 :
			holder.frame.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_green));
			break;
		case 2 :
			holder.frame.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_yellow));
			break;
		case 3 :
			holder.frame.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_orange));
			break;
		case 4 :
			holder.frame.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_red));
			break;
		default :
			holder.frame.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_gray));		
		}
		if (mOpen[position]) {
			holder.frame.setVisibility(View.VISIBLE);
			holder.arrow.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_arrow_up));
		}
		else {
			holder.frame.setVisibility(View.GONE);
			holder.arrow.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_arrow_down));
		}
		// Recycled rows still hold the previous additive's detail views, so they are cleared
		// first; without this the details would pile up.
		holder.layout.removeAllViews();
		setLayout(holder.layout, additive);
		return convertView;
	}

	/**
	 * Resizes a view on each animation frame; the end heights are given by the caller.
	 */
	public class ExpandCollapseAnimation extends Animation {
		
		private int mCollapsedHeight;
		private int mExpandedHeight;
		private View mView;
		private boolean mExpand;
		
		
		public ExpandCollapseAnimation(View v, int collapsedHeight, int expandedHeight, boolean expand) {
			mView = v;
			mExpand = expand;
			mCollapsedHeight = collapsedHeight;
			mExpandedHeight = expandedHeight;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			int newHeight;
			if (mExpand) {
				// Expanding grows from the collapsed height by up to the full expanded height:
				// with collapsed 0 and expanded 200, time 0.5 gives 100. Collapsing runs in
				// reverse, so time 0.25 gives 150.
				newHeight = mCollapsedHeight + (int)((float)mExpandedHeight * interpolatedTime);
			}
			else {
				newHeight = mCollapsedHeight + (int)((float)mExpandedHeight * (1 -interpolatedTime));
			}
			// The height is written into the view's layout params and a layout is requested on
			// every frame, which is why willChangeBounds returns true.
			mView.getLayoutParams().height = newHeight;
			mView.requestLayout();
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}
		
	}
	
	/**
	 * A text field is shown only when it is longer than 4 characters, so short values such as
	 * "n/a" are dropped; every field read with length() must be non-null, while sources may be
	 * null.
	 */
	public void setLayout(LinearLayout layout, Additive additive) {
		if (additive.type.length() > 4)
			addItem(layout, R.string.type, additive.type);
			
		switch (additive.getDangerLevel()) {
			case 1:
				addItem(layout, R.string.danger, mContext.getString(R.string.danger1));
				break;
			case 2:
				addItem(layout, R.string.danger, mContext.getString(R.string.danger2));
				break;
			case 3:
				addItem(layout, R.string.danger, mContext.getString(R.string.danger3));
				break;
			case 4:
				addItem(layout, R.string.danger, mContext.getString(R.string.danger4));
				break;
			default:
				break;
		}
		
		switch (additive.getAutorisationLevel()) {
			case 1:
				addItem(layout, R.string.autorisation, mContext.getString(R.string.autorise));
				break;
			case 2:
				addItem(layout, R.string.autorisation, mContext.getString(R.string.autorise_limite));
				break;
			case 3:
				addItem(layout, R.string.autorisation, mContext.getString(R.string.interdit));
				break;
			default:
				break;
		}
		if (additive.fonction.length() > 4)
			addItem(layout,R.string.fonction, additive.fonction);
		
		if (additive.description.length() > 4)
			addItem(layout,R.string.description, additive.description);
		
		// The section appears if either part is long enough; the newline is added only after a
		// long first part, and the second part is always appended. Example: origine "" and
		// origine2 "Extrait vegetal" gives just "Extrait vegetal".
		if (additive.origine.length() > 4 || additive.origine2.length() > 4) {
			StringBuilder origine = new StringBuilder();
			origine.append(additive.origine);
			if (origine.length() > 4)
				origine.append("\n");
			origine.append(additive.origine2);			
			addItem(layout, R.string.origine, origine.toString());
		}
		if (additive.dosage.length() > 4)
			addItem(layout, R.string.dosage, additive.dosage);
		
		if (additive.restrictions.length() > 4)
			addItem(layout,R.string.restrictions, additive.restrictions);
		
		if (additive.effets.length() > 4)
			addItem(layout, R.string.effets, additive.effets);
		
		if (additive.risques.length() > 4)
			addItem(layout, R.string.risques, additive.risques);
		
		if (additive.toxicite.length() > 4)
			addItem(layout, R.string.toxicite, additive.toxicite);
		
		if (additive.alias.length() > 4)
			addItem(layout, R.string.alias, additive.alias);
		
		// Each source is followed by a newline, so the text ends with one; an empty array still
		// adds the label with an empty value.
		if (additive.sources != null) {
			StringBuilder source = new StringBuilder();
			for (int i = 0; i < additive.sources.length; i++) {
				source.append(additive.sources[i]);
				source.append("\n");
			}
			addItem(layout, R.string.sources, source.toString());
		}
	}

	/**
	 * Adds two TextViews to the layout: a bold label read from the key resource, then the value,
	 * both at 16 dip.
	 */
	public void addItem(LinearLayout layout, int key, String value)
	{
		TextView tv1 = new TextView(mContext);
		tv1.setTextAppearance(mContext,  R.style.BoldText);
		tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,  16);
		tv1.setText(mContext.getString(key));
		layout.addView(tv1);
		
		TextView tv2 = new TextView(mContext);
		tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,  16);
		tv2.setText(value);
		layout.addView(tv2);	
	}
	
	/**
	 * Stores its height after every measure pass, so getExpandedHeight returns 0 until the layout
	 * has been measured.
	 */
	public class ExpandableLinearLayout extends LinearLayout {

		   private int mHeight;

		   public ExpandableLinearLayout(Context context) {
		     super(context);
		   }

		   @Override
		   public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		     super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		     mHeight = getMeasuredHeight();
		   }

		   public int getExpandedHeight() {
		     return mHeight;
		   }

	}
	
	/**
	 * Row view holder kept in the row's tag, with the details container that getView rebuilds for
	 * each bind.
	 */
	public class MyTag {	
		public ImageView image;
		public TextView name;
		public TextView code;
		public FrameLayout frame;
		public ImageView arrow;
		public ExpandableLinearLayout layout;	
	}

}
