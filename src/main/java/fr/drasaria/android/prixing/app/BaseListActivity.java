/*
 * Switches a list screen between loading, loaded, failed and empty states by changing the
 * visibility of a loader text, a progress bar, a button, an empty label and an optional list view.
 * initListComponents must run after the layout containing those ids is set and before any mode
 * method, because the modes use the fields it looks up.
 */
package fr.drasaria.android.prixing.app;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.drasaria.beamy.R;

public abstract class BaseListActivity extends BaseActivity {
    private TextView mLoaderText;
    private TextView mEmpty;
    private ProgressBar mLoaderProgress;
    private Button mLoaderButton;
    private View mListView;

    protected void initListComponents(View.OnClickListener listener) {
        initListComponents(listener, null, null);
    }

    /**
     * A null emptyMessage keeps the label's layout text, and a null listView makes every mode
     * leave list visibility alone.
     */
    protected void initListComponents(View.OnClickListener listener, String emptyMessage, View listView) {
        mLoaderText = (TextView) findViewById(R.id.loader_text);
        mEmpty = (TextView) findViewById(R.id.empty);
        if (emptyMessage != null) {
            mEmpty.setText(emptyMessage);
        }
        mLoaderProgress = (ProgressBar) findViewById(R.id.loader_progress);
        mLoaderButton = (Button) findViewById(R.id.loader_button);
        // The listener can only be triggered while the button is visible, which happens only in
        // fail mode.
        mLoaderButton.setOnClickListener(listener);
        mListView = listView;
    }

    protected void setLoadingMode() {
        mEmpty.setVisibility(View.GONE);
        mLoaderText.setVisibility(View.VISIBLE);
        mLoaderProgress.setVisibility(View.VISIBLE);
        mLoaderButton.setVisibility(View.GONE);
        mLoaderText.setText(getString(R.string.patientez));
        if (mListView != null) {
            mListView.setVisibility(View.GONE);
        }
    }

    protected void setNormalMode() {
        mEmpty.setVisibility(View.GONE);
        mLoaderText.setVisibility(View.GONE);
        mLoaderProgress.setVisibility(View.GONE);
        mLoaderButton.setVisibility(View.GONE);
        if (mListView != null) {
            mListView.setVisibility(View.VISIBLE);
        }
    }

    protected void setFailMode() {
        mEmpty.setVisibility(View.GONE);
        mLoaderText.setVisibility(View.VISIBLE);
        mLoaderProgress.setVisibility(View.GONE);
        mLoaderButton.setVisibility(View.VISIBLE);
        mLoaderText.setText(getString(R.string.loadfail));
        if (mListView != null) {
            mListView.setVisibility(View.GONE);
        }
    }

    protected void setEmptyMode() {
        // setNormalMode resets every view first; the list is then hidden again and the empty label
        // shown, so only the label ends up visible.
        setNormalMode();
        if (mListView != null) {
            mListView.setVisibility(View.GONE);
        }
        mEmpty.setVisibility(View.VISIBLE);
    }
}
