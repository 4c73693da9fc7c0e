/*
 * Shows a mixed list of Pod items in a ListView, where each item's getType value picks a row
 * layout for a store, a deal or a promotion. The adapter and its ArrayAdapter base share the list
 * passed to the constructor, so sortByDistance reorders that list in place and then asks the view
 * to redraw. getView inflates a layout and caches its child views in a ViewHolder only when no
 * recycled row is given. Because getItemViewType reports the item type, the ListView hands back
 * only recycled rows built for that same type, so the holder's fields match the layout.
 */
package fr.drasaria.beamy.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.drasaria.beamy.Beamy;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.type.Deal;
import fr.drasaria.beamy.type.Pod;
import fr.drasaria.beamy.type.PodStore;
import fr.drasaria.beamy.type.Promotion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PodsAdapter extends ArrayAdapter<Pod> {

    /**
     * This is the same list object given to the base class, so sorting it also changes what the
     * base adapter sees.
     */
    private ArrayList<Pod> mContent;
    private Activity mContext;
    private LayoutInflater mInflater;

    public void sortByDistance() {
        // Orders by ascending distance through Float.compareTo, which ranks NaN above every
        // number, so such items sort last.
        Comparator<Pod> c = new Comparator<Pod>() {
            @Override
            public int compare(Pod d1, Pod d2) {
                return Float.valueOf(d1.getDistance()).compareTo(Float.valueOf(d2.getDistance()));
            }
        };
        Collections.sort(mContent, c);
        // Sorting in place does not notify the ListView, so without this call the rows keep
        // showing the old order until the next redraw.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mContent.size();
    }
    
    @Override
    public int getViewTypeCount() {
        // This must be larger than every value getType can return, since the ListView uses
        // getItemViewType as an index into this many recycler pools.
        return 4;
    }
    
    @Override
    public Pod getItem(int position) {
        return mContent.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // The id is just the position, so after sortByDistance the same id names a different pod.
        return position;
    }
    
    @Override
    public int getItemViewType(int position) {
        // The type chooses the layout in getView and lets the ListView recycle a row only for an
        // item of the same type.
        return getItem(position).getType();
    }
    
    @Override
    public boolean isEnabled(int position) {
        return true;
    }
    
    public PodsAdapter(Activity context, ArrayList<Pod> content) {
        // Rows never use the layout id passed here, because getView inflates its own layouts.
        super(context, R.layout.list_separator, content);
        mContext = context;
        mContent = content;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        // A null convertView means no recycled row is available, so the row layout is inflated and
        // its child views are looked up once and kept in the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            
            switch (getItemViewType(position)) {
            case 0: // store
                // Passing the parent with attachToRoot false applies the parent's layout params
                // without adding the row; the ListView adds the row itself.
                convertView = mInflater.inflate(R.layout.pod_store_cell, parent, false);
                holder.name = (TextView)convertView.findViewById(R.id.name);
                holder.address1 = (TextView)convertView.findViewById(R.id.address);
                holder.address2 = (TextView)convertView.findViewById(R.id.address2);
                holder.promo = (TextView)convertView.findViewById(R.id.promo);
                holder.distance = (TextView)convertView.findViewById(R.id.distance);
                holder.image = (ImageView)convertView.findViewById(R.id.image);
                break;
            case 1: // deal
                convertView = mInflater.inflate(R.layout.deal_cell, parent, false);
                holder.name = (TextView)convertView.findViewById(R.id.name);
                holder.promo = (TextView)convertView.findViewById(R.id.promo);
                holder.distance = (TextView)convertView.findViewById(R.id.distance);
                holder.image = (ImageView)convertView.findViewById(R.id.image);
                break;
            case 3: // promotion
                convertView = mInflater.inflate(R.layout.promotion_cell, parent, false);
                holder.name = (TextView)convertView.findViewById(R.id.name);
                holder.price = (TextView)convertView.findViewById(R.id.price);
                holder.price_old = (TextView)convertView.findViewById(R.id.price_old);
                holder.date = (TextView)convertView.findViewById(R.id.date);
                holder.image = (ImageView)convertView.findViewById(R.id.image);
                break;
            default:
                break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Every field is set on each call because a recycled row still shows the previous item's
        // values.
        switch (getItemViewType(position)) {
        case 0:
            // The cast relies on items of type 0 being PodStore instances, just as types 1 and 3
            // rely on Deal and Promotion.
            PodStore store = (PodStore) getItem(position);
            holder.name.setText(store.getTitle());
            holder.address1.setText(store.getAddress1());
            holder.address2.setText(store.getAddress2());
            // The count is passed twice: first to choose the plural form, then as the format
            // argument, so a count of 1 and a count of 5 can use different wording.
            holder.promo.setText(
                    mContext.getResources().getQuantityString(
                            R.plurals.promo, store.getPromotionsCount(), store.getPromotionsCount())
            );
            holder.distance.setText(store.getDistanceFormat());
            
            Beamy.getInstance().getImageLoader().load(holder.image, store.getUrlImageSmall());
            break;
            
        case 1:
            Deal place = (Deal) getItem(position);
            // Shows the discount when there is one and otherwise the place name in a smaller size.
            // The size is set in both branches because a recycled row keeps the size set for its
            // previous item.
            if (place.getDiscount() != null) {
                holder.promo.setText(" " + place.getDiscount() + " ");
                holder.promo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
            else {
                holder.promo.setText(" " + place.getPlaceName() + " ");
                holder.promo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            }
            holder.name.setText(place.getTitle());
            holder.distance.setText(place.getDistanceFormat());
            Beamy.getInstance().getImageLoader().load(holder.image, place.getUrlImageSmall());
            break;
            
        case 3:
            Promotion promotion = (Promotion) getItem(position);
            holder.name.setText(promotion.getTitle());
            holder.price.setText(promotion.getPromoPriceFormat());
            
            // Visibility is set in both branches for the same recycling reason. setPaintFlags
            // replaces every flag, so ANTI_ALIAS_FLAG is passed again next to the strike-through.
            if (promotion.hasNormalPrice()) {
                holder.price_old.setVisibility(View.VISIBLE);
                holder.price_old.setText(promotion.getNormalPriceFormat());
                holder.price_old.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            }
            else {
                holder.price_old.setVisibility(View.GONE);
            }
            
            int daysS = promotion.getDaysBeforeStart();
            int daysE = promotion.getDaysBeforeEnd();

            // A promotion that has not started shows the days until it starts: daysS 2 gives the
            // dans_x_jours text for 2. Otherwise one ending within 7 days shows the days left:
            // daysS 0 and daysE 3 give plus_que_x_jours for 3. Any other case hides the date.
            if (daysS > 0) {
                holder.date.setVisibility(View.VISIBLE);
                holder.date.setText(mContext.getResources().getQuantityString(
                        R.plurals.dans_x_jours, daysS, daysS));
            } else if (daysE < 8) {
                holder.date.setVisibility(View.VISIBLE);
                holder.date.setText(mContext.getResources().getQuantityString(
                        R.plurals.plus_que_x_jours, daysE, daysE));            
            } else {
                // INVISIBLE rather than GONE keeps the date's space, so the row layout stays the
                // same whether or not a date is shown.
                holder.date.setVisibility(View.INVISIBLE);
            }

            Beamy.getInstance().getImageLoader().load(holder.image, promotion.getUrlImageSmall());
            break;
            
        default:
            break;
        }

        return convertView;
    }

    /**
     * Holds every child view the three layouts need; each layout fills only its own fields and
     * leaves the rest null.
     */
    private class ViewHolder {
        TextView name, address1, address2, promo, distance, price, price_old, date;
        ImageView image;
    }

}
