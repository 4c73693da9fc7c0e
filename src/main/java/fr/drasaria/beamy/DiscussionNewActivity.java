/*
 * Lets the user type a new discussion post and hands the text back to the caller as the "content"
 * extra of an OK result. A TextWatcher enables the send button only while the field is non-empty.
 * The watcher runs only after an edit, so before the first keystroke the button keeps whatever
 * state the layout gives it.
 */
package fr.drasaria.beamy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import fr.drasaria.beamy.base.BaseActivity;
import fr.drasaria.beamy.widget.TitleBar;

public class DiscussionNewActivity extends BaseActivity {

	public static final String TAG = "DiscussionReplyActivity";
	public static final boolean DEBUG = false;

	private EditText mNewPostEditText;
	private Button mNewPostButton;
	private FieldTextWatcher mTextWatcher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.discussion_new_activity);

		mTitleBar = new TitleBar(this);
		mTitleBar.setInfoText(getString(R.string.fiche_discussion));
		mTitleBar.showButton2(R.drawable.ic_title_close, new OnClickListener() {

			@Override
			public void onClick(View v) {
				DiscussionNewActivity.this.finish();
			}
		});
		
		mTextWatcher = new FieldTextWatcher();
		mNewPostButton = (Button) findViewById(R.id.new_post_button);
		mNewPostEditText = (EditText) findViewById(R.id.new_post_edit_text);
		mNewPostEditText.addTextChangedListener(mTextWatcher);

		mNewPostButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				// The text is returned as typed, without trimming.
				intent.putExtra("content", mNewPostEditText.getText().toString());
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}

	/**
	 * Counts any character, including spaces, as valid content.
	 */
	private boolean isContentValid() {
		return mNewPostEditText.getText().length() > 0;
	}

	/**
	 * Active le bouton d'envoi selon le contenu du champ
	 */
	private class FieldTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			updateValidationWidgets();
		}

		private void updateValidationWidgets() {
			// Re-checked after every edit, so clearing the field disables sending again.
			mNewPostButton.setEnabled(isContentValid());
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	}
}
