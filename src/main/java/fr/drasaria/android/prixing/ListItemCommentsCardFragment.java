/*
 * Card that shows the comments text given at creation. Tapping its container asks the listener to
 * edit the comments. The host can later call setCommentsValue to change the text, but the call has
 * an effect only while the view exists.
 */
package fr.drasaria.android.prixing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.beamy.R;

/**
 * A fragment for the list item comments card
 */
public class ListItemCommentsCardFragment
    extends PrixingFragment<ListItemCommentsCardFragment.OnListItemCommentsCardFragmentListener> {
    /**
     * Callback interface.
     */
    public interface OnListItemCommentsCardFragmentListener {
        public void onModifyCommentsClicked();
    }

    /**
     * Bundle key that newInstance and onViewCreated must both use for the comments text.
     */
    private static final String ARGS_COMMENTS = "args:comments";

    public static ListItemCommentsCardFragment newInstance(String comments) {
        ListItemCommentsCardFragment fragment = new ListItemCommentsCardFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_COMMENTS, comments);
        fragment.setArguments(args);
        return fragment;
    }

    public ListItemCommentsCardFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_item_card_comments, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Bundle args = getArguments();
        // Without arguments, no click listener is set and the text stays as inflated.
        if (args == null) {
            return;
        }
        view.findViewById(R.id.content_container).setOnClickListener(mOnClickListener);
        // The value is read from the arguments each time the view is created, so the text is
        // restored when the view is rebuilt.
        setCommentsValue(args.getString(ARGS_COMMENTS));
    }

    public void setCommentsValue(String comments) {
        // Before the view exists, or after it is destroyed, the new text is dropped and not stored
        // for later.
        if (getView() == null) {
            return;
        }
        ((TextView) getView().findViewById(R.id.comments)).setText(comments);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getContract().onModifyCommentsClicked();
        }};
}
