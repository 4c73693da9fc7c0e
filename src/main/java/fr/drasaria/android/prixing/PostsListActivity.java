/*
 * Hosts the posts list fragment and decides where a tapped post leads. onCreate adds the fragment
 * under a fixed tag, and onDataChanged finds it again by that tag to make it reload. onPostClicked
 * is called back by the fragment. It logs a trace, reads the post's content from the content
 * provider, and then either hands a web link to another app or starts the in-app post screen with
 * the post's id.
 */
package fr.drasaria.android.prixing;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.webkit.URLUtil;

import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.util.PrixingUriMatcher;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;

public class PostsListActivity extends BaseActivity implements PostsListFragment.OnPostsListFragmentListener {
    /**
     * Loader id shared with the fragment, which registers its cursor loader on this activity's
     * loader manager.
     */
    public static final int LOADER_POSTS = 1;
    private static final String FRAGMENT_POSTS = "fragment:posts";
    private PrixingUriMatcher mPrixingUriMatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrixingUriMatcher = new PrixingUriMatcher(this);
        setHostContentView(R.layout.posts_activity);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager restores the tagged fragment, so adding one only
        // when it is absent keeps a single list on screen.
        if (fragmentManager.findFragmentByTag(FRAGMENT_POSTS) == null) {
            fragmentManager.beginTransaction().add(R.id.posts_list_activity_container, new PostsListFragment(), FRAGMENT_POSTS).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendView("Actualités");
    }

    @Override
    public void onDataChanged(Bundle extras) {
        super.onDataChanged(extras);
        int type = extras.getInt("fr.drasaria.android.prixing.extra.DATA_CHANGED");
        // Only change type 14 makes the list reload; every other type is left to the base class.
        if (type == 14) {
            PostsListFragment fragment = (PostsListFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_POSTS);
            if (fragment != null) {
                fragment.onDataChanged();
            }
        }
    }

    @Override
    public void onPostClicked(long postId) {
        getApiRunner().postTrace("Post", postId, "view");
        Uri uri = ContentUris.withAppendedId(PrixingContract.Posts.CONTENT_URI, postId);
        // The row is read through its id URI; a null cursor, or a cursor with no row, means
        // nothing is opened.
        Cursor c = getContentResolver().query(uri, PostsQuery.PROJECTION, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String content = c.getString(PostsQuery.CONTENT);
                // Web links the app cannot handle itself open externally; other content opens the post screen
                if (URLUtil.isHttpUrl(content) || URLUtil.isHttpsUrl(content)) {
                    int match = mPrixingUriMatcher.match(content);
                    // Only links the matcher does not recognise (-1) are handed to another app; a
                    // recognised link starts nothing here.
                    if (match == -1) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(content));
                            startActivity(intent);
                        } catch (Exception e) {
                            PrixingApplication app = PrixingApplication.getInstance();
                            app.reportError(e);
                        }
                    }
                } else {
                    Intent intent = new Intent(this, PostActivity.class);
                    // The id is read from the cursor rather than taken from the postId argument,
                    // but both name the same row.
                    intent.putExtra("fr.drasaria.beamy.extra.POST_ID", c.getLong(PostsQuery.ID));
                    startActivity(intent);
                }
            }
            // Runs whenever a cursor was returned, including when it had no row.
            c.close();
        }
    }

    /**
     * ID and CONTENT are indexes into PROJECTION and must follow its order.
     */
    private interface PostsQuery {
        String[] PROJECTION = {
                "_id",
                "content"
        };
        int ID = 0;
        int CONTENT = 1;
    }
}
