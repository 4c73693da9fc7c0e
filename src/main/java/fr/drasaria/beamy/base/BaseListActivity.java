/*
 * Switches a list screen between loading, normal, failed and empty states by toggling a loader
 * text, a progress bar, a retry button, an empty label and, if one is given, the list view.
 * initListComponents must run after a layout with those ids is set and before any set…Mode call,
 * since the modes use the fields it fills.
 */
package fr.drasaria.beamy.base;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.drasaria.beamy.R;

public class BaseListActivity extends BaseActivity {

    private TextView mLoaderText;
    private TextView mEmpty;
    private ProgressBar mLoaderProgress;
    private Button mLoaderButton;
    private View mListView;

    protected void initListComponents(View.OnClickListener listener) {
        // Without a list view the modes toggle only the loader and empty views, and the empty
        // label keeps the text from the layout.
        initListComponents(listener, null, null);
    }

    protected void initListComponents(View.OnClickListener listener, String labelNoResult, View listView) {
        mLoaderText = (TextView) findViewById(R.id.loader_text);
        mEmpty = (TextView) findViewById(R.id.empty);
        if (labelNoResult != null) {
            mEmpty.setText(labelNoResult);
        }
        mLoaderProgress = (ProgressBar) findViewById(R.id.loader_progress);
        mLoaderButton = (Button) findViewById(R.id.loader_button);
        // The listener goes on the button shown in fail mode, letting the subclass retry the load.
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
        // Starts from normal mode to hide all loader views, then swaps the list for the empty
        // label.
        setNormalMode();
        if (mListView != null) {
            mListView.setVisibility(View.GONE);
        }
        mEmpty.setVisibility(View.VISIBLE);
    }
}
