/*
 * Dialog that asks for an email address to reset a password and passes it to the host activity.
 * The activity must implement Callback, which onAttach checks by casting. newInstance puts an
 * email into the arguments, and onCreateDialog uses it to pre-fill the field. The reset button
 * checks the input and calls onSendPassword only when it is non-empty and passes
 * Helper.isEmailValid; otherwise it shows a toast.
 */
package fr.drasaria.android.prixing;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import fr.drasaria.android.prixing.widget.HoloDialogBuilder;
import fr.drasaria.beamy.R;
import fr.drasaria.util.Helper;

public class ForgottenPasswordDialogFragment extends DialogFragment {
	private static final String KEY_EMAIL = "key:email";
	private Callback mCallback;
	private EditText mEditText;
	
	public interface Callback {
		void onSendPassword(String email);
	}
	
	/**
	 * The email may be null; it only pre-fills the field.
	 */
	public static ForgottenPasswordDialogFragment newInstance(String email) {
		ForgottenPasswordDialogFragment fragment = new ForgottenPasswordDialogFragment();
	    Bundle arguments = new Bundle();
	    arguments.putString(KEY_EMAIL, email);
	    fragment.setArguments(arguments);
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Any failed cast becomes a ClassCastException with a clearer message, so attaching to
			// an activity without Callback fails right away.
			mCallback = (Callback)activity;
		}
		catch (Exception e) {
			throw new ClassCastException("The attached Activity must implement Callback");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, 0);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.forgotten_password_dialog, null);
		mEditText = (EditText) view.findViewById(R.id.edit_text);
		// Arguments exist only when the fragment was made through newInstance.
		if (getArguments() != null) {
			mEditText.setText(getArguments().getString(KEY_EMAIL));
		}
		return new HoloDialogBuilder(getActivity())
			.setTitle(R.string.forgotten_password)
			.setMessage(R.string.forgotten_password_description)
			.setView(view)
			.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CharSequence charSequence = mEditText.getText();
					// Empty input shows the "cannot be empty" toast; non-empty input with a bad
					// format shows the format toast, and only valid input reaches the callback.
					if (! TextUtils.isEmpty(charSequence)) {
						String email = charSequence.toString();
						if (! Helper.isEmailValid(email)) {
							Toast.makeText(getActivity(), R.string.email_format_is_wrong, Toast.LENGTH_SHORT).show();
						}
						else {
							mCallback.onSendPassword(email);
						}
					}
					else {
						Toast.makeText(getActivity(), R.string.email_cannot_be_empty, Toast.LENGTH_SHORT).show();
					}
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create();
	}
}
