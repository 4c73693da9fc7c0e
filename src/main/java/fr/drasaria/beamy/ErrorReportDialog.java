/*
 * Shows a checklist of error kinds plus a free-text field, and posts the selection to the
 * "error_report" API endpoint. The caller's Handler receives the API messages. Items and needText
 * are parallel arrays: needText[i] marks a kind that can only be sent with some text. A report is
 * sent only when it holds something and every checked kind that needs text has it; otherwise a
 * toast asks for more information and the dialog stays open.
 */
package fr.drasaria.beamy;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;

import fr.drasaria.beamy.widget.StatusBox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorReportDialog extends Dialog {

	public static final String TAG = "ErrorReportDialog";
	public static final boolean DEBUG = false;

	private Handler mApiHandler;

	private String[] mItems;
	/**
	 * Indexed in step with mItems, so it must be at least as long as mItems.
	 */
	private boolean[] mNeedText;
	private Context mContext;
	private EditText mInput;
	private Button mSubmit;
	private Button mCancel;
	private ListView mListView;
	private String mErrorType;
	private String mErrorTarget;

	public ErrorReportDialog(Context context, String errorType, String errorTarget, String[] items, boolean[] needText, Handler handler) {
		super(context);
		mApiHandler = handler;
		mContext = context;
		mErrorType = errorType;
		mErrorTarget = errorTarget;
		mItems = items;
		mNeedText = needText;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.error_report_dialog);
		mListView = (ListView) findViewById(R.id.error_report_listview);
		mInput = (EditText) findViewById(R.id.error_report_text);
		mSubmit = (Button) findViewById(R.id.error_report_submit);
		mSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				sendErrorReport();
			}
		});
		mCancel = (Button) findViewById(R.id.error_report_cancel);
		mCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
		// Multiple choice lets the list keep checked states, which sendErrorReport reads by
		// position.
		mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		mListView.setAdapter(new CheckedTextViewAdapter(mContext, mItems));
	}

	private void sendErrorReport() {
		String text = mInput.getText().toString();
		// Cleared when a checked item needs text and the field is empty.
		boolean sendReport = true;

		try {
			JSONObject obj = new JSONObject();
			JSONArray errors = new JSONArray();

			for (int i = 0; i < mItems.length; i++) {
				if (mListView.isItemChecked(i)) {
					errors.put(mItems[i]);
					// For example, if item 2 is checked, needText[2] is true and the field is
					// empty, sendReport becomes false, and the toast is shown even when other
					// items are checked.
					if (mNeedText[i] && text.length() == 0) {
						sendReport = false;
					}
				}
			}

			// "errors" is added only when something is checked, so the length test below sees an
			// empty object when nothing is checked and no text is given.
			if (errors.length() > 0) {
				obj.put("errors", errors);
			}

			if (mInput.getText().length() > 0) {
				obj.put("info", mInput.getText());
			}

			// type and target are added only after the emptiness test, so they never make an empty
			// report pass.
			if (obj.length() > 0 && sendReport) {
				obj.put("type", mErrorType);
				obj.put("target", mErrorTarget);
				Beamy.getInstance().getApiRunner().requestRails("POST", "error_report", obj, mApiHandler);
				dismiss();
			} else {
				StatusBox.toast(mContext, R.string.erreur_manque_info, 4500, 1);
			}
		} catch (JSONException e) {
			// On a JSON failure the exception is passed to the app's reporter, and the dialog
			// stays open with no toast.
			Beamy.getInstance().reportExceptionToCapptain(e);
		}
	}

	/**
	 * Shows the item labels as rows; the check state itself is managed by the ListView's choice
	 * mode.
	 */
	public class CheckedTextViewAdapter extends BaseAdapter {
		Context mContext;
		String[] mContent;
		/**
		 * Holds the last view bound for each position.
		 */
		CheckedTextView[] mCheckedTextView;

		public CheckedTextViewAdapter(Context context, String[] content) {
			mContext = context;
			mContent = content;
			mCheckedTextView = new CheckedTextView[mContent.length];
		}

		@Override
		public int getCount() {
			return mContent.length;
		}

		@Override
		public String getItem(int position) {
			return mContent[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh cell is inflated only when there is no view to recycle.
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.error_report_cell, null);
				mCheckedTextView[position] = (CheckedTextView) convertView.findViewById(R.id.error_report_cell_box);
			} else {
				mCheckedTextView[position] = (CheckedTextView) convertView;
			}
			mCheckedTextView[position].setText(getItem(position));
			return convertView;
		}
	}
}
