/*
 * Renders product snippets as rows of the scanlive_cell layout, each showing a title, up and down
 * votes, a rating, an image and either a rank with a scan count or a scan count alone. Rows are
 * reused through a tag object that caches their child views. An optional reverse flag shows the
 * list with its last item first.
 */
package fr.drasaria.beamy.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import fr.drasaria.beamy.Beamy;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.type.ProductSnippet;

import java.util.ArrayList;

public class ProductSnippetAdapter extends ArrayAdapter<ProductSnippet> {

    ArrayList<ProductSnippet> mContent;
    Activity mContext;
    /**
     * When true, rows are shown from the end of the list to its start.
     */
    boolean mReverse;
    
    public ProductSnippetAdapter(Activity context, ArrayList<ProductSnippet> content, boolean reverse) {
        super(context, R.layout.scanlive_cell, content);
        mContext = context;
        mContent = content;
        mReverse=reverse;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyTag mTag;
        // Child views are looked up once, when the row is first inflated, and kept in its tag for
        // later reuse.
        if (convertView == null) {
            mTag = new MyTag();
            convertView = View.inflate(mContext, R.layout.scanlive_cell, null);
            mTag.image = (ImageView)convertView.findViewById(R.id.image);
            mTag.title = (TextView)convertView.findViewById(R.id.title);
            mTag.up = (TextView)convertView.findViewById(R.id.up);
            mTag.down = (TextView)convertView.findViewById(R.id.down);
            mTag.scans = (TextView)convertView.findViewById(R.id.scans);
            mTag.rank_layout = (LinearLayout)convertView.findViewById(R.id.rank_layout);
            mTag.rank = (TextView)convertView.findViewById(R.id.rank);
            mTag.rank_scans = (TextView)convertView.findViewById(R.id.rank_scans);
            mTag.rating = (RatingBar)convertView.findViewById(R.id.rating);
            convertView.setTag(mTag);
        } else {
            mTag = (MyTag) convertView.getTag();
        }
        ProductSnippet mProduct;
        if (mReverse) {
            // Mirrors the position: with 5 items, position 0 shows item 4 and position 4 shows
            // item 0. Only the displayed row is mirrored; the inherited getItem still follows the
            // list order.
            mProduct = mContent.get(mContent.size() - position - 1);
        } else {
            mProduct = mContent.get(position);            
        }
        mTag.title.setText(mProduct.title);
        mTag.up.setText(String.valueOf(mProduct.vote_up));
        mTag.down.setText(String.valueOf(mProduct.vote_down));
        // The rating is cast because RatingBar takes a float.
        mTag.rating.setRating((float)mProduct.rating);
        Beamy.getInstance().getImageLoader().load(mTag.image, mProduct.url_image);
        // A positive rank switches to the rank layout with its own scan count text, while zero or
        // a negative rank shows only the scan count. Both branches set both visibilities because a
        // recycled row may still show the other mode.
        if (mProduct.rank>0) {
            mTag.rank_layout.setVisibility(View.VISIBLE);
            mTag.scans.setVisibility(View.GONE);
            mTag.rank.setText(String.valueOf(mProduct.rank));
            // The scan count both picks the plural form and fills the format argument.
            mTag.rank_scans.setText(
                    mContext.getResources().getQuantityString(R.plurals.scancount2, 
                            mProduct.nb_scan, mProduct.nb_scan));
        } else {
            mTag.rank_layout.setVisibility(View.GONE);
            mTag.scans.setVisibility(View.VISIBLE);
            mTag.scans.setText(
                    mContext.getResources().getQuantityString(R.plurals.scancount, 
                            mProduct.nb_scan, mProduct.nb_scan)
            );
        }
        return convertView;
    }

    private class MyTag {
        ImageView image;
        TextView title, up, down, scans, rank, rank_scans;
        LinearLayout rank_layout;
        RatingBar rating;
    }
}
