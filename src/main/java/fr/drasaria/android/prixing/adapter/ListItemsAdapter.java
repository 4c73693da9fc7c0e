/*
 * Binds rows of a list cursor to item views that show a title, an optional history subtitle, an
 * image and, in picker mode, a checkbox. newRegularView inflates a row and stores its widgets in a
 * holder tag, and bindRegularView reads that tag back on every bind, so a row view must come from
 * newRegularView before it is bound. Checkbox state lives in mCheckMap, keyed by the row id in
 * column 0, rather than in the views, so it survives view reuse; callers read it through
 * getCheckMap. This base class never asks for headers; subclasses override bindHeader,
 * isHeaderNecessary and swapCursor to group rows.
 */
package fr.drasaria.android.prixing.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import fr.drasaria.android.prixing.model.List;
import fr.drasaria.android.prixing.util.FormatUtils;
import fr.drasaria.android.prixing.util.ImageUtils;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.SectionedCursorAdapter;
import fr.drasaria.beamy.R;

import java.util.HashMap;

public class ListItemsAdapter extends SectionedCursorAdapter {

    /**
     * Divider thickness in density-independent pixels, converted to pixels once in the
     * constructor.
     */
    private static final int DIVIDER_HEIGHT = 1;


    private final Activity mActivity;
    private final String mUuid;
    private final int mScaledDividerHeight;
    private final Resources mResources;
    private final String mUnknown;
    private final Drawable mDefaultDrawable;
    private final boolean mShowSections;
    private final boolean mPickerMode;
    /**
     * Picker selections keyed by row id; an id with no entry counts as unchecked. getCheckMap
     * hands out this same map instance, so callers see each toggle as it happens.
     */
    private final HashMap<Long, Boolean> mCheckMap;


    public ListItemsAdapter(Activity activity, String uuid, boolean showSections) {
        this(activity, uuid, showSections, false);
    }


    public ListItemsAdapter(Activity activity, String uuid, boolean showSections, boolean pickerMode) {
        super(activity);
        mActivity = activity;
        mUuid = uuid;

        final Resources resources = activity.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        final float scale = metrics.density;
        // Rounds to the nearest pixel: density 1.5 gives 1.5 + 0.5 = 2, and density 0.75 gives
        // 1.25, which the cast brings down to 1.
        mScaledDividerHeight = (int) (DIVIDER_HEIGHT * scale + 0.5f);

        mResources = mContext.getResources();
        mUnknown = mResources.getString(R.string.unknown);
        mDefaultDrawable = mResources.getDrawable(R.drawable.ic_default_product);
        mShowSections = showSections;
        mPickerMode = pickerMode;
        mCheckMap = new HashMap<Long, Boolean>();
    }


    public boolean shouldShowSections() {
        return mShowSections;
    }


    public HashMap<Long, Boolean> getCheckMap() {
        return mCheckMap;
    }


    @Override
    public void bindRegularView(View view, Context context, Cursor cursor) {
        final ListItemsViewHolder holder = (ListItemsViewHolder) view.getTag();

        // The first row gets no divider, so nothing is drawn above the top of the list; every
        // later row gets the scaled height.
        if (view.getParent() instanceof HeadedItemView)
            ((HeadedItemView) (view.getParent())).setDividerHeight(cursor.getPosition() == 0 ? 0 : mScaledDividerHeight);

        final long id = cursor.getLong(0);
        String title = cursor.getString(3);
        final String imageUrl = cursor.getString(4);

        // A null or empty title falls back to the unknown string.
        if (TextUtils.isEmpty(title))
            title = mUnknown;

        holder.title.setText(title);

        // Visibility and checked state are set on every bind because the view may have been bound
        // to another row before.
        if (mPickerMode) {
            holder.checkbox.setVisibility(View.VISIBLE);

            final Boolean checked = mCheckMap.get(id);

            holder.checkbox.setChecked(checked == null ? false : checked);

            final boolean isChecked = checked == null ? false : checked;

            // The listener captures this row's id and holder and toggles from the map rather than
            // from the widget: a missing entry becomes true and an existing one flips, so null
            // goes to true and then to false.
            holder.checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Boolean current = mCheckMap.get(id);
                    final boolean newChecked = current == null ? true : !current;
                    holder.checkbox.setChecked(newChecked);
                    mCheckMap.put(id, newChecked);
                }
            });
        } else
            holder.checkbox.setVisibility(View.GONE);

        // Only history lists show a subtitle. Column 5 is formatted as relative time, column 7
        // equal to 0 picks the scanned wording and any other value the searched wording, and a
        // non-empty column 6 adds the place to the text.
        if (List.isHistory(mUuid)) {
            final String place = cursor.getString(6);

            if (TextUtils.isEmpty(place)) {
                if (cursor.getInt(7) == 0)
                    holder.subtitle.setText(mResources.getString(
                    	R.string.scanned_ago, FormatUtils.buildRelativeTimeText(cursor.getLong(5))));
                else
                    holder.subtitle.setText(mResources.getString(
                            R.string.searched_ago, FormatUtils.buildRelativeTimeText(cursor.getLong(5))));
            } else {
                if (cursor.getInt(7) == 0)
                    holder.subtitle.setText(mResources.getString(
                    	R.string.scanned_ago_at, FormatUtils.buildRelativeTimeText(cursor.getLong(5)), place));
                else
                    holder.subtitle.setText(mResources.getString(
                            R.string.searched_ago_at, FormatUtils.buildRelativeTimeText(cursor.getLong(5)), place));
            }

            holder.subtitle.setVisibility(View.VISIBLE);
        } else {
            holder.subtitle.setVisibility(View.GONE);
        }

        // Loads the image from column 4, with the default product drawable as fallback.
        ImageUtils.displayUrlorBase64(imageUrl, holder.image, mDefaultDrawable);
    }


    @Override
    public View newRegularView(Context context, Cursor cursor, HeadedItemView parent) {
        final View view = mActivity.getLayoutInflater().inflate(R.layout.list_item_item_view, parent, false);

        final ListItemsViewHolder holder = new ListItemsViewHolder();

        holder.title = (TextView) view.findViewById(com.hcnx.hello.R.id.title);
        holder.subtitle = (TextView) view.findViewById(R.id.subtitle);
        holder.image = (ImageView) view.findViewById(com.hcnx.hello.R.id.image);
        holder.checkbox = (CheckBox) view.findViewById(com.hcnx.hello.R.id.checkbox);
        view.setTag(holder);

        return view;
    }


    /**
     * A no-op here, and isHeaderNecessary returns false, so the base adapter shows a flat list;
     * subclasses override both to add section headers.
     */
    @Override
    public void bindHeader(HeadedItemView view, Cursor cursor) {
    }


    @Override
    public boolean isHeaderNecessary(Cursor cursor) {
        return false;
    }


    /**
     * Widget references cached in the row's tag, so binding skips repeated view lookups.
     */
    private static class ListItemsViewHolder {
        TextView title;
        TextView subtitle;
        ImageView image;
        CheckBox checkbox;
    }
}
