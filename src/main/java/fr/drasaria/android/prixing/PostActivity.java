/*
 * Shows one post, whose id is passed in the intent, as HTML in a WebView fragment. A cursor loader
 * first reads the post from the local Posts provider. If no row comes back, the post is fetched
 * from the API, saved into the provider, and the loader is restarted so the second load finds it.
 * A StatefulView switches between Loading, Data, Empty and Error. mWebView only arrives through
 * the fragment callback onViewCreated, which onLoadFinished relies on.
 */
package fr.drasaria.android.prixing;

import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.webkit.WebView;

import fr.drasaria.android.prixing.api.HandlerHelper;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.webkit.WebViewFragment;
import fr.drasaria.android.prixing.widget.Crouton;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PostActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, PrixingFragment.PrixingFragmentLifecycleCallbacks {
    private final static String FRAGMENT_WEBVIEW = "fragment:webView";
    /**
     * A long id. When it is missing the -1 default is used, and the screen shows the Empty state.
     */
    public final static String EXTRA_POST_ID = "fr.drasaria.beamy.extra.POST_ID";

    private FragmentManager mManager;
    private StatefulView mStatefulView;

    private WebViewFragment mWebFragment;
    private WebView mWebView;


    /**
     * Follows one API request through its messages: init, then an optional result, then eof.
     * mSuccess carries the outcome across them and is reset on each init.
     */
    private HandlerHelper.BasicHandler mApiRequestPostHandler = new HandlerHelper.BasicHandler(this) {
        private boolean mSuccess;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case R.id.api_init: {
                    mSuccess = false;
                    mStatefulView.setState(StatefulView.State.Loading);
                    break;
                }
                case R.id.api_result_ok: {
                    try {
                        final JSONObject json = new JSONObject(msg.getData().getString("json"));
                        // Only a response containing a post counts as success. A JSON error is
                        // reported and leaves mSuccess false, so eof shows the Error state.
                        if (json.has("post")) {
                            PrixingContract.Posts.saveJSONObjectFromApi(json.getJSONObject("post"), getContentResolver());
                            mSuccess = true;
                        }
                    } catch (JSONException e) {
                        PrixingApplication.getInstance().reportExceptionToCapptain(e);
                    }
                    break;
                }
                case R.id.api_eof: {
                    if (mSuccess) {
                        // Restarting the loader re-queries the provider, which now holds the saved
                        // post.
                        getSupportLoaderManager().restartLoader(0, null, PostActivity.this);
                    } else {
                        mStatefulView.setState(StatefulView.State.Error);
                        Crouton.makeText(PostActivity.this, getString(R.string.post_failure), 2).show();
                    }
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mManager = getSupportFragmentManager();

        setHostContentView(R.layout.post_activity);

        mStatefulView = (StatefulView) findViewById(R.id.state);
        mStatefulView.setEmptySpecs(R.string.posts_empty_title, R.string.posts_empty_subtitle);
        mStatefulView.setErrorSpecs(R.string.posts_error_title, R.string.posts_error_subtitle);
        mStatefulView.setLoadingText(R.string.loading);
        mStatefulView.setState(StatefulView.State.Loading);

        // After recreation the existing fragment is reused by its tag, so a second WebView
        // fragment is not added.
        mWebFragment = (WebViewFragment) mManager.findFragmentByTag(FRAGMENT_WEBVIEW);

        if (mWebFragment == null) {
            mWebFragment = (WebViewFragment) Fragment.instantiate(this, WebViewFragment.class.getName());

            final Bundle args = new Bundle();
            args.putBoolean("args:open_url_in_browser", true);
            mWebFragment.setArguments(args);

            mManager.beginTransaction().add(R.id.pi_content_view, mWebFragment, FRAGMENT_WEBVIEW).commit();
            // Runs the add immediately instead of on a later pass.
            mManager.executePendingTransactions();
        }

        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendView("Actualités - Détails actualité");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A negative id sets the Empty state and creates no loader.
        final long postId = getIntent().getLongExtra(EXTRA_POST_ID, -1);
        if (postId < 0) {
            mStatefulView.setState(StatefulView.State.Empty);
            return null;
        }

        return new CursorLoader(this, ContentUris.withAppendedId(PrixingContract.Posts.CONTENT_URI, postId),
                PostsQuery.PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A missing row is not an error here: it triggers the API fetch, which later restarts this
        // loader.
        if (CursorUtils.moveToFirst(data)) {
            setTitle(data.getString(PostsQuery.TITLE));
            // The HTML is loaded with no base URL, so relative links in the content have nothing
            // to resolve against.
            mWebView.loadDataWithBaseURL(null, data.getString(PostsQuery.CONTENT), "text/html", "UTF-8", null);
            mStatefulView.setState(StatefulView.State.Data);

            sendEvent("Basic-event", "Load", "Actualités - Détails actualité - " + data.getString(PostsQuery.TITLE), 0L);
        } else {
            mStatefulView.setState(StatefulView.State.Loading);
            requestPost();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onViewCreated(Fragment fragment, View view) {
        // Only the web fragment's view supplies the WebView, which then becomes the data view of
        // the state widget.
        if (fragment == mWebFragment) {
            mWebView = mWebFragment.getWebView();
            mStatefulView.setDataView(mWebView);
        }
    }

    private void requestPost() {
        // The path ends with the id, e.g. post 42 gives "v3/posts/42".
        getApiRunner().requestRails("GET", "v3/posts/" + getIntent().getLongExtra(EXTRA_POST_ID, -1),
                new Bundle(), mApiRequestPostHandler);
    }

    private interface PostsQuery {
        /**
         * The column indexes follow the order of PROJECTION.
         */
        int TITLE = 0;
        int CONTENT = 1;

        String[] PROJECTION = new String[]{
                "title",
                "content"
        };
    }
}
