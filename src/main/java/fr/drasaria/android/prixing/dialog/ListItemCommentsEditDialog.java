/*
 * Dialog that edits a list item's comment and passes the result to
 * ListItemActivity.updateComments.
 */
package fr.drasaria.android.prixing.dialog;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fr.drasaria.android.prixing.ListItemActivity;
import fr.drasaria.beamy.R;

public class ListItemCommentsEditDialog extends Dialog {

    private EditText mCommentsEditText;
    private ListItemActivity mActivity;
    private String mComments;

    /**
     * The delete button reads "cancel" when there is no comment yet, but in both labels it sends
     * "" to the activity and dismisses.
     */
    public ListItemCommentsEditDialog(ListItemActivity activity, String comments) {
        super(activity, R.style.PopupDialog);
        mActivity = activity;
        mComments = comments;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.list_item_comments_edit_dialog);

        mCommentsEditText = (EditText) findViewById(R.id.comments);
        mCommentsEditText.setText(mComments);
        mCommentsEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                onConfirm();
                return true;
            }
        });
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        ((Button) findViewById(R.id.delete)).setText(mActivity.getString(TextUtils.isEmpty(mComments) ? R.string.annuler : R.string.tb_delete));
        ((Button) findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mActivity.updateComments("");
                dismiss();
            }
        });

        ((Button) findViewById(R.id.confirm)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onConfirm();
            }
        });
    }

    /**
     * Reports only a changed comment after trimming, so "fragile " against "fragile" sends
     * nothing; a null original against empty input is not equal under TextUtils.equals, so "" is
     * sent.
     */
    private void onConfirm() {
        String comments = mCommentsEditText.getEditableText().toString().trim();

        if (!TextUtils.equals(comments, mComments)) {
            mActivity.updateComments(comments);
        }

        dismiss();
    }
}
