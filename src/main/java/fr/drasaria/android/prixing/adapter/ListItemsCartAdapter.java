/*
 * Binds cart rows. Each row shows a title, a price with a coloured tag, a quantity, a comment, an
 * image and a crossed-off state, all read from fixed cursor columns. newRegularView builds a
 * holder that bindRegularView fills; check or uncheck runs on every bind to apply or remove the
 * struck-through look, so state from a reused view does not carry over. swapCursor rebuilds the
 * cart HeaderChecker over the new cursor and isHeaderNecessary reads it, so swapCursor must run
 * before headers are queried. bindHeader picks the in-cart or discarded header from column 16.
 */
package fr.drasaria.android.prixing.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.drasaria.android.prixing.util.FormatUtils;
import fr.drasaria.android.prixing.util.ImageUtils;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.HeaderChecker;
import fr.drasaria.android.prixing.widget.SectionedCursorAdapter;
import fr.drasaria.beamy.R;

import java.util.Locale;

public class ListItemsCartAdapter extends SectionedCursorAdapter {

    private static final int DIVIDER_HEIGHT = 1;


    public interface Callback {
        void onCrossed(String itemUuid);
    }


    private final Activity mActivity;
    private final int mScaledDividerHeight;
    private final Resources mResources;
    private final String mUnknown;
    /**
     * Colours are read from resources once per adapter and reused for every bind.
     */
    private final int sColorWhite = mContext.getResources().getColor(R.color.white);
    private final int sColorItemSelected = mContext.getResources().getColor(R.color.selected_item);
    private final int sColorGray = mContext.getResources().getColor(R.color.light_grey);
    private final int sColorInfo = mContext.getResources().getColor(R.color.gram_primary_light);
    private final int sColorRed = mContext.getResources().getColor(R.color.red);
    private final int sColorGreen = mContext.getResources().getColor(R.color.green);
    private final Drawable mDefaultDrawable;
    /**
     * Splits rows into cart, nocart and discarded runs; stays null until swapCursor is first
     * called.
     */
    private HeaderChecker<String> mCartHeaderChecker;


    public ListItemsCartAdapter(Activity activity) {
        super(activity);
        mActivity = activity;

        final Resources resources = activity.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        final float scale = metrics.density;
        // Same rounding as the other list adapters: density 2 gives 2 + 0.5 = 2.5, which the cast
        // brings down to 2.
        mScaledDividerHeight = (int) (DIVIDER_HEIGHT * scale + 0.5f);

        mResources = mContext.getResources();
        mUnknown = mResources.getString(R.string.unknown);
        mDefaultDrawable = mResources.getDrawable(R.drawable.ic_default_product);
    }


    @Override
    public void bindRegularView(View view, Context context, Cursor cursor) {
        final ListItemsViewHolder holder = (ListItemsViewHolder) view.getTag();

        if (view.getParent() instanceof HeadedItemView)
            ((HeadedItemView) (view.getParent())).setDividerHeight(cursor.getPosition() == 0 ? 0 : mScaledDividerHeight);

        // A reused view is made visible again before anything else is bound.
        view.setVisibility(View.VISIBLE);

        final String title = cursor.getString(3);
        // Column 14 equal to 1 marks the row as crossed; crossed rows hide price, quantity and
        // comment and are struck through.
        final boolean crossed = cursor.getInt(14) == 1;

        String shownTitle = title;
        String type = cursor.getString(2);
        int price = cursor.getInt(12);
        final int median_price = cursor.getInt(18);
        boolean average = false;
        int quantity = cursor.getInt(10);
        String quantityLabel = cursor.getString(11);
        // A quantity of 0 disables the row: title and price turn gray, the image gets the hidden
        // foreground and the checkbox is hidden.
        boolean disabled = quantity == 0;

        if (TextUtils.isEmpty(title))
            shownTitle = mUnknown;

        // Fall back to the median price when no price is known
        if (price == 0 && median_price > 0) {
            price = median_price;
            // The flag only matters for Product rows, which then show a gray price with the median
            // label; for example, price 0 with median 349 shows 349 marked as median.
            average = true;
        }

        holder.title.setText(shownTitle);

        // The price block shows only for a positive price on a row that is not crossed; the
        // formatter gets the price together with column 13.
        if (price > 0 && !crossed) {
            holder.price.setText(FormatUtils.getValueFormat(price, cursor.getString(13)));

            if (TextUtils.equals("Promotion", type)) {
                holder.price.setTextColor(disabled ? sColorGray : sColorRed);

                holder.priceInfo.setText(mResources.getString(R.string.price_promo_caps));
                holder.priceInfo.setTextColor(disabled ? sColorGray : sColorRed);
                holder.priceInfo.setVisibility(View.VISIBLE);

            } else if (TextUtils.equals("Product", type)) {
                holder.price.setTextColor(disabled || average ? sColorGray : sColorGreen);

                if (average) {
                    holder.priceInfo.setText(mResources.getString(R.string.median_price_caps));
                    holder.priceInfo.setTextColor(sColorGray);
                    holder.priceInfo.setVisibility(View.VISIBLE);
                } else {
                    holder.priceInfo.setVisibility(View.GONE);
                }

            } else if (TextUtils.equals("GenericItem", type)) {
                holder.price.setTextColor(disabled ? sColorGray : sColorInfo);
                holder.priceInfo.setVisibility(View.GONE);

            } else if (TextUtils.equals("Offer", type)) {
                // Offer rows replace the formatted price. A price above 100 picks the rembourses
                // string, and 100 or less picks rembourse; for example, 250 takes rembourses.
                holder.price.setText(FormatUtils.getValueFormatWithoutCents(price) + " " + mResources.getString(price > 100 ? R.string.rembourses : R.string.rembourse));
                holder.price.setTextColor(disabled ? sColorGray : sColorRed);
                holder.priceInfo.setVisibility(View.GONE);
            }

            // The offer indicator sits to the left of the price only on enabled Offer rows;
            // passing null clears it from a reused view.
            holder.price.setCompoundDrawablesWithIntrinsicBounds(
                    TextUtils.equals("Offer", type) && !disabled ? mResources.getDrawable(R.drawable.indicator_offer_compound) : null, null, null, null);

            holder.priceLayout.setVisibility(View.VISIBLE);
        } else {
            holder.priceLayout.setVisibility(View.GONE);
        }

        // A non-empty label in column 11 wins. Otherwise a quantity above 1 shows the plural
        // pieces text (3 uses the form for 3), and 0 or 1 hides the quantity.
        if (!TextUtils.isEmpty(quantityLabel) && !crossed) {
            holder.quantity.setText(quantityLabel);
            holder.quantity.setVisibility(View.VISIBLE);
        } else {
            if (quantity > 1 && !crossed) {
                holder.quantity.setVisibility(View.VISIBLE);
                holder.quantity.setText(mResources.getQuantityString(
                        R.plurals.pieces, quantity, quantity));
            } else {
                holder.quantity.setVisibility(View.GONE);
            }
        }

        final String comment = cursor.getString(17);
        if (!TextUtils.isEmpty(comment) && !crossed) {
            holder.comment.setText(comment);
            holder.comment.setVisibility(View.VISIBLE);
        } else
            holder.comment.setVisibility(View.GONE);

        // The promo indicator appears only on enabled, uncrossed Promotion rows.
        holder.promoIndicator.setVisibility(TextUtils.equals("Promotion", type) && !disabled && !crossed ? View.VISIBLE : View.GONE);

        ImageUtils.displayUrlorBase64(cursor.getString(4), holder.image, mDefaultDrawable);

        // check and uncheck run before the disabled block, so its gray title and hidden foreground
        // override the colour and foreground they set.
        if (crossed)
            check(holder);
        else
            uncheck(holder);

        if (disabled) {
            holder.title.setTextColor(sColorGray);
            holder.imageLayout.setForeground(mContext.getResources().getDrawable(R.drawable.list_selector_item_hidden));
        }

        // The checkbox image follows the crossed state; disabled rows hide the checkbox entirely.
        holder.checkbox.setImageDrawable(mResources.getDrawable(crossed ? R.drawable.item_selected : R.drawable.item_unselected));
        holder.checkbox.setVisibility(disabled ? View.GONE : View.VISIBLE);
    }


    /**
     * Strikes through every text field, grays the title, selects the layout and sets the checked
     * foreground. ANTI_ALIAS_FLAG is passed again because setPaintFlags replaces all flags at
     * once.
     */
    private void check(final ListItemsViewHolder holder) {
        holder.title.setTextColor(sColorGray);
        holder.title.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        holder.price.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        holder.priceInfo.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        holder.quantity.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        holder.comment.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        holder.layout.setSelected(true);
        holder.imageLayout.setForeground(mContext.getResources().getDrawable(R.drawable.list_selector_item_checked));
    }


    /**
     * Inverse of check: restores plain anti-aliased text, the info colour on the title, an
     * unselected layout and the normal selector foreground.
     */
    private void uncheck(final ListItemsViewHolder holder) {
        holder.title.setTextColor(sColorInfo);
        holder.title.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
        holder.price.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
        holder.priceInfo.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
        holder.quantity.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
        holder.comment.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
        holder.layout.setSelected(false);
        holder.imageLayout.setForeground(mContext.getResources().getDrawable(R.drawable.list_selector));
    }


    @Override
    public View newRegularView(Context context, Cursor cursor, HeadedItemView parent) {

        final View view = mActivity.getLayoutInflater().inflate(R.layout.list_item_cart_item_view, parent, false);

        final ListItemsViewHolder holder = new ListItemsViewHolder();

        holder.title = (TextView) view.findViewById(com.hcnx.hello.R.id.title);
        holder.image = (AsyncImageView) view.findViewById(com.hcnx.hello.R.id.image);
        holder.promoIndicator = (ImageView) view.findViewById(R.id.promo_indicator);
        holder.price = (TextView) view.findViewById(R.id.price);
        holder.priceInfo = (TextView) view.findViewById(R.id.price_info);
        holder.quantity = (TextView) view.findViewById(R.id.quantity);
        holder.comment = (TextView) view.findViewById(R.id.comment);
        holder.checkbox = (ImageView) view.findViewById(com.hcnx.hello.R.id.checkbox);
        holder.layout = (LinearLayout) view.findViewById(R.id.layout);
        holder.priceLayout = (LinearLayout) view.findViewById(R.id.price_layout);
        holder.imageLayout = (FrameLayout) view.findViewById(R.id.image_layout);

        view.setTag(holder);

        return view;
    }


    @Override
    public void bindHeader(HeadedItemView view, Cursor cursor) {
        // Column 16 equal to 0 gives a black in-cart header; any other value gives a gray
        // discarded header. Both texts are uppercased in the default locale.
        if (cursor.getInt(16) == 0) {
            view.setHeaderBlack();
            view.setHeader(mContext.getResources().getString(R.string.products_in_cart).toUpperCase(Locale.getDefault()));
        } else {
            view.setHeaderGray();
            view.setHeader(mContext.getResources().getString(R.string.products_discarded).toUpperCase(Locale.getDefault()));
        }
    }


    @Override
    public boolean isHeaderNecessary(Cursor cursor) {
        // The first row never gets a header; later rows get one where the checker reports it. This
        // dereferences the checker, so it needs swapCursor to have run first.
        return mCartHeaderChecker.isHeaderNecessary() && cursor.getPosition() > 0;
    }


    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Group key per row: when column 16 is 0, the key is cart if column 14 is 1 and nocart
        // otherwise; any other column 16 value gives discarded. The checker is rebuilt for each
        // new cursor before delegating.
        mCartHeaderChecker = new HeaderChecker<String>(cursor, new HeaderChecker.HeaderCheckerCallback<String>() {
            @Override
            public String getValue(Cursor cursor) {
                if (cursor.getInt(16) == 0)
                    return cursor.getInt(14) == 1 ? "cart" : "nocart";
                else
                    return "discarded";
            }


            @Override
            public boolean areValuesEquals(String val1, String val2) {
                return TextUtils.equals(val1, val2);
            }
        });

        return super.swapCursor(cursor);
    }


    /**
     * Widget references for one cart row, created in newRegularView and stored in the view's tag.
     */
    private static class ListItemsViewHolder {
        TextView title;
        AsyncImageView image;
        ImageView promoIndicator;
        TextView price;
        TextView priceInfo;
        ImageView checkbox;
        TextView quantity;
        TextView comment;
        LinearLayout layout;
        LinearLayout priceLayout;
        FrameLayout imageLayout;
    }
}
