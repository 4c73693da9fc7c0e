/*
 * Shows a fixed array of menu entries as icon-and-text rows with no section headers. Each entry's
 * title and drawable are resource ids held by the menu item and resolved through the context at
 * bind time, and each row id is the item's own id.
 */
package fr.drasaria.android.prixing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.drasaria.android.prixing.model.MenuItem;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.SectionedArrayAdapter;
import fr.drasaria.beamy.R;

import java.util.ArrayList;

public class MenuItemsAdapter extends SectionedArrayAdapter<MenuItem> {

    private static final int DIVIDER_HEIGHT = 1;
    private Context mContext;
    private int mScaledDividerHeight;

    private class ViewHolder {
        TextView text;
        ImageView image;
    }

    public MenuItemsAdapter(Context context, ArrayList<MenuItem> items) {
        super(context, items);
        mContext = context;
        // Converts the 1 dp divider to pixels with round-to-nearest; density 1.5 gives 1.5 + 0.5 =
        // 2 px, and density 1.0 gives 1 px.
        mScaledDividerHeight = (int) ((DIVIDER_HEIGHT * mContext.getResources().getDisplayMetrics().density) + 0.5f);
    }

    @Override
    public void bindRegularView(View view, Context context, int position) {
        MenuItem item = (MenuItem) getItem(position);
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.text.setText(mContext.getString(item.getTitle()));
        holder.image.setImageDrawable(mContext.getResources().getDrawable(item.getDrawable()));

        // The first row gets no divider and every later row gets the scaled height, applied
        // through the wrapping HeadedItemView.
        if (view.getParent() instanceof HeadedItemView) {
            ((HeadedItemView) view.getParent()).setDividerHeight(position == 0 ? 0 : mScaledDividerHeight);
        }
    }

    @Override
    public View newRegularView(Context context, int position, HeadedItemView parent) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.offer_action_item_view, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.image = (ImageView) view.findViewById(com.hcnx.hello.R.id.image);
        holder.text = (TextView) view.findViewById(com.hcnx.hello.R.id.text);
        view.setTag(holder);

        return view;
    }

    @Override
    public void bindHeader(HeadedItemView view, int position) {
    }

    /**
     * Returns the menu item's own id rather than its position, so ids stay tied to the entries
     * even if their order changes.
     */
    @Override
    public long getItemId(int position) {
        MenuItem item = getItem(position);
        return item.getId();
    }

    @Override
    public boolean isHeaderNecessary(int position) {
        return false;
    }
}
