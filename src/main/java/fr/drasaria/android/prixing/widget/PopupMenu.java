package fr.drasaria.android.prixing.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListPopupWindow;

import fr.drasaria.beamy.R;

/**
 * A list of {@link PopupMenuItem}s shown in a popup below an anchor view, typically a title bar
 * item. A click is reported to the listener; the menu stays open until {@link #dismiss()} is
 * called or the user touches outside of it.
 */
public class PopupMenu {

    /**
     * Listener for clicks on the items of a popup menu.
     */
    public interface OnPopupMenuItemClickListener {

        /**
         * @param menu     The menu holding the item; its {@link PopupMenu#getId()} tells menus apart
         * @param position The position of the item in the menu, from 0
         * @param id       The id the item was created with
         */
        void onPopupMenuItemClicked(PopupMenu menu, int position, int id);
    }

    private final Context mContext;
    private final int mId;
    private final ListPopupWindow mPopup;
    private final PopupMenuAdapter mAdapter = new PopupMenuAdapter();
    private PopupMenuItem[] mItems = new PopupMenuItem[0];
    private OnPopupMenuItemClickListener mOnPopupMenuItemClickListener;

    /**
     * Creates a menu with the id 0.
     */
    public PopupMenu(Context context, View anchor) {
        this(context, anchor, 0);
    }

    /**
     * @param context The context, an activity
     * @param anchor  The view the popup drops down from
     * @param id      An id for the listener to tell menus apart
     */
    public PopupMenu(Context context, View anchor, int id) {
        mContext = context;
        mId = id;
        mPopup = new ListPopupWindow(context);
        mPopup.setModal(true);
        mPopup.setAnchorView(anchor);
        mPopup.setAdapter(mAdapter);
        mPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final PopupMenuItem item = mItems[position];
                // A radio click moves the check to this item within the group.
                if (item.isRadio()) {
                    for (PopupMenuItem other : mItems) {
                        if (other.isRadio()) {
                            other.setChecked(other == item);
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
                if (mOnPopupMenuItemClickListener != null) {
                    mOnPopupMenuItemClickListener.onPopupMenuItemClicked(PopupMenu.this, position, item.getId());
                }
            }
        });
    }

    public int getId() {
        return mId;
    }

    public void setOnPopupMenuItemClickListener(OnPopupMenuItemClickListener listener) {
        mOnPopupMenuItemClickListener = listener;
    }

    /**
     * Replaces the items of this menu, shown in the given order.
     */
    public void setPopupMenuItems(PopupMenuItem... items) {
        mItems = items;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the popup, as wide as its widest item.
     */
    public void show() {
        mPopup.setContentWidth(measureContentWidth());
        mPopup.show();
    }

    public void dismiss() {
        mPopup.dismiss();
    }

    private int measureContentWidth() {
        final FrameLayout parent = new FrameLayout(mContext);
        final int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int width = 0;
        View itemView = null;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            itemView = mAdapter.getView(i, itemView, parent);
            itemView.measure(unspecified, unspecified);
            width = Math.max(width, itemView.getMeasuredWidth());
        }
        return width;
    }

    private class PopupMenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mItems.length;
        }

        @Override
        public PopupMenuItem getItem(int position) {
            return mItems[position];
        }

        @Override
        public long getItemId(int position) {
            return mItems[position].getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.popup_menu_item_view, parent, false);
            }
            final PopupMenuItem item = getItem(position);
            final PopupMenuItemView itemView = (PopupMenuItemView) convertView;
            itemView.setTitle(item.getTitle());
            itemView.setRadio(item.isRadio(), item.isChecked());
            return convertView;
        }
    }
}
