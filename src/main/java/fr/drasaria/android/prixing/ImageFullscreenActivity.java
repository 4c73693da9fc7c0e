/*
 * Shows one image full screen, loaded by AsyncImageView from the URL in EXTRA_IMAGE_URL. A
 * progress bar and a hidden refresh item in the title bar follow the load: the spinner shows while
 * loading, and a failure hides it, shows the refresh item and displays an error crouton. Pressing
 * refresh shows the spinner and loads the same URL again.
 */
package fr.drasaria.android.prixing;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.android.prixing.widget.Crouton;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.R;

public class ImageFullscreenActivity extends BaseActivity {

    public static final String EXTRA_IMAGE_URL = "fr.drasaria.beamy.extra.IMAGE_URL";

    private AsyncImageView mAsyncImageView;
    private TitleBarItem mRefreshItem;
    private ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHostContentView(R.layout.image_fullscreen);

        mProgressBar = (ProgressBar) findViewById(R.id.imageview_activity_progress);

        mAsyncImageView = (AsyncImageView) findViewById(R.id.imageview_activity_image);
        mAsyncImageView.setOnAsyncImageViewLoadListener(mOnAsyncImageViewLoadListener);
        // The activity must be started with extras; without any, getExtras returns null and this
        // line throws.
        mAsyncImageView.setUrl(getIntent().getExtras().getString(EXTRA_IMAGE_URL));
    }

    @Override
    public boolean onCreateTitleBarItems(TitleBar titleBar) {
        mRefreshItem = titleBar.add(R.id.tb_refresh, TitleBarItem.Type.Refresh);
        // Hidden at first; it becomes visible only through onLoadingFailed.
        mRefreshItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onTitleBarItemSelected(TitleBarItem item) {
        switch (item.getId()) {
            case R.id.tb_refresh:
                // The spinner is shown at once on refresh, before the listener's onLoadingStarted
                // runs.
                mProgressBar.setVisibility(View.VISIBLE);
                mAsyncImageView.setUrl(getIntent().getStringExtra(EXTRA_IMAGE_URL));
                return true;
            default:
                return super.onTitleBarItemSelected(item);
        }
    }

    private final AsyncImageView.OnAsyncImageViewLoadListener mOnAsyncImageViewLoadListener = new AsyncImageView.OnAsyncImageViewLoadListener() {
        @Override
        public void onLoadingStarted(AsyncImageView view) {
            mProgressBar.setVisibility(View.VISIBLE);
            // A new load hides the refresh item, so it cannot be pressed again while the load is
            // running.
            mRefreshItem.setVisible(false);
        }

        @Override
        public void onLoadingFailed(AsyncImageView view, Exception e) {
            mProgressBar.setVisibility(View.GONE);
            mRefreshItem.setVisible(true);
            Crouton.makeText(ImageFullscreenActivity.this, R.string.gallery_page_error_title, 2).show();
        }

        @Override
        public void onLoadingEnded(AsyncImageView view, Bitmap image) {
            // Only the spinner changes on success; the refresh item stays hidden, as
            // onLoadingStarted left it.
            mProgressBar.setVisibility(View.GONE);
        }
    };

    @Override
    public int getTitleBarDimisserId() {
        return R.id.root;
    }

}
