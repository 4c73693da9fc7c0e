/*
 * Shows the posts stored in the content provider as a list, newest first, under a banner ad.
 * onCreate makes the adapter and requests a post sync when one is due. onViewCreated wires the
 * list and banner, and onActivityCreated starts a cursor loader whose results are swapped into the
 * adapter and switch the stateful view between Empty and Data. A tapped row's id goes to the host
 * activity through OnPostsListFragmentListener, and the activity calls onDataChanged to run the
 * query again.
 */
package fr.drasaria.android.prixing;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.app.SynchronizationManager;
import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.android.prixing.widget.BannerView;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.SectionedCursorAdapter;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.beamy.R;

public class PostsListFragment extends PrixingFragment<PostsListFragment.OnPostsListFragmentListener>
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    private StatefulView mStatefulView;
    private ListView mListView;
    private PostsAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.posts_list_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) view.findViewById(android.R.id.list);
        mStatefulView = (StatefulView) view.findViewById(R.id.state);
        mListView.setOnItemClickListener(this);
        // mAdapter already exists here because onCreate runs before the view is created.
        mListView.setAdapter(mAdapter);
        BannerView bannerView = (BannerView) view.findViewById(R.id.banner);
        // Init and the scroll hookup run only when the banner reports it is not yet initialised,
        // so they are not repeated on a banner that is already set up.
        if (!bannerView.isInitialized()) {
            bannerView.init(null, getActivity(), getString(R.string.banner_ad_actualite));
            bannerView.autoHideOnListViewScroll(mListView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new PostsAdapter(getActivity());
        SynchronizationManager syncManager = SynchronizationManager.get(getActivity());
        // A sync is requested only when the sync manager reports one is due; new rows reach the
        // list through the loader, not through this call.
        if (syncManager.shouldSynchronizePosts()) {
            syncManager.syncPosts();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restartLoader is used instead of initLoader, so each time the activity is created the
        // query runs again rather than reusing earlier results.
        restartLoader();
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long itemId) {
        // itemId is the id the adapter reports for the row, and the host activity uses it as the
        // post's id.
        getContract().onPostClicked(itemId);
    }

    private void restartLoader() {
        // Uses the activity's loader manager with the shared LOADER_POSTS id and this fragment as
        // callbacks; restarting drops any running load and queries again.
        getActivity().getSupportLoaderManager().restartLoader(PostsListActivity.LOADER_POSTS, null, this);
    }

    public void onDataChanged() {
        restartLoader();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case PostsListActivity.LOADER_POSTS:
                // No selection is given, so all posts are loaded, ordered by PostsQuery.ORDER.
                return new CursorLoader(getActivity(), PrixingContract.Posts.CONTENT_URI, PostsQuery.PROJECTION, null, null, PostsQuery.ORDER);
        }
        // Any other id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case PostsListActivity.LOADER_POSTS:
                mAdapter.swapCursor(cursor);
                // The cursor is read back from the adapter after the swap, so the state matches
                // the cursor actually bound.
                if (CursorUtils.isEmpty(mAdapter.getCursor())) {
                    mStatefulView.setState(StatefulView.State.Empty);
                } else {
                    mStatefulView.setState(StatefulView.State.Data);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case PostsListActivity.LOADER_POSTS:
                // The loader is about to close its cursor, so the adapter must stop holding it.
                mAdapter.swapCursor(null);
                break;
        }
    }

    /**
     * Implemented by the host activity and reached through getContract().
     */
    public interface OnPostsListFragmentListener {
        void onPostClicked(long postId);
    }

    /**
     * Column 0 is _id, which supplies the row ids; TITLE, SUBTITLE and LOGO index into PROJECTION
     * and must follow its order.
     */
    private interface PostsQuery {
        String[] PROJECTION = {
                "_id",
                "title",
                "subtitle",
                "logo"
        };
        String ORDER = "created_at DESC";
        int TITLE = 1;
        int SUBTITLE = 2;
        int LOGO = 3;
    }

    /**
     * Kept on each row view so binding skips findViewById; the two buffers are reused on every
     * bind to copy text out of the cursor without building a String.
     */
    private static class PostsViewHolder {
        AsyncImageView asyncImage;
        TextView title;
        TextView subtitle;
        AsyncImageView bgImage;
        CharArrayBuffer titleBuffer = new CharArrayBuffer(128);
        CharArrayBuffer subtitleBuffer = new CharArrayBuffer(128);
    }

    private class PostsAdapter extends SectionedCursorAdapter {
        /**
         * Divider height given to every row but the first; the first row always gets 0, so no
         * divider sits above it.
         */
        private int mDividerHeight = 0;

        public PostsAdapter(Context context) {
            super(context);
        }

        @Override
        public boolean isHeaderNecessary(Cursor c) {
            // No row ever asks for a section header, which is why bindHeader is left empty.
            return false;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            HeadedItemView itemView = (HeadedItemView) view;
            boolean first = cursor.getPosition() == 0;
            itemView.setDividerHeight(first ? 0 : mDividerHeight);
        }

        @Override
        public void bindHeader(HeadedItemView itemView, Cursor cursor) {

        }

        @Override
        public void bindRegularView(View view, Context context, Cursor cursor) {
            PostsViewHolder holder = (PostsViewHolder) view.getTag();
            // The logo column supplies the URL for the image view.
            holder.asyncImage.setUrl(cursor.getString(PostsQuery.LOGO));
            CharArrayBuffer buffer = holder.titleBuffer;
            cursor.copyStringToBuffer(PostsQuery.TITLE, buffer);
            // Only sizeCopied characters are shown, since the reused buffer can still hold longer
            // text from an earlier row.
            holder.title.setText(buffer.data, 0, buffer.sizeCopied);
            CharArrayBuffer buffer2 = holder.subtitleBuffer;
            cursor.copyStringToBuffer(PostsQuery.SUBTITLE, buffer2);
            holder.subtitle.setText(buffer2.data, 0, buffer2.sizeCopied);
            // Colours and background are set on every bind so a recycled view looks the same
            // whichever row it showed before.
            holder.title.setTextColor(getResources().getColor(R.color.dark_grey));
            holder.subtitle.setTextColor(getResources().getColor(R.color.dark_grey));
            holder.bgImage.setImageDrawable(getResources().getDrawable(R.drawable.background_white));
        }

        @Override
        public View newRegularView(Context context, Cursor cursor, HeadedItemView parent) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View view = layoutInflater.inflate(R.layout.post_item_view, parent, false);
            PostsViewHolder holder = new PostsViewHolder();
            holder.asyncImage = (AsyncImageView) view.findViewById(com.hcnx.hello.R.id.image);
            holder.title = (TextView) view.findViewById(com.hcnx.hello.R.id.title);
            holder.subtitle = (TextView) view.findViewById(R.id.subtitle);
            holder.bgImage = (AsyncImageView) view.findViewById(R.id.bg_image);
            // bindRegularView reads the holder back from this tag and expects it to be there.
            view.setTag(holder);
            return view;
        }
    }
}
