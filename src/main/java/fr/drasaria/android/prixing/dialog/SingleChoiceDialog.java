/*
 * Wraps an AlertDialog built by HoloDialogBuilder to offer a single-choice list whose positive
 * button stays disabled until an item is chosen. Setters configure the builder and return this for
 * chaining, while show() builds the dialog on its first call and reuses it afterwards. Item clicks
 * land in onClick, which records the index and toggles the positive button. Pressing the positive
 * button dismisses the dialog and passes the recorded index to the item listener. Cancel and
 * dismiss both forward to the dismiss listener.
 */
package fr.drasaria.android.prixing.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.ListAdapter;

import fr.drasaria.android.prixing.widget.HoloDialogBuilder;

public class SingleChoiceDialog implements DialogInterface, DialogInterface.OnClickListener {
	private AlertDialog mPrivateDialog;
	private HoloDialogBuilder mPrivateBuilder;
	private OnItemSelectedListener mListener;
    /**
     * -1 means nothing is selected; it gates both the positive button and the item callback.
     */
    private int mSelectedItem = -1;
    private OnDismissListener mDismissListener;
    private Context mContext;
    
	public SingleChoiceDialog(Context context) {
        mPrivateBuilder = new HoloDialogBuilder(context);
        mContext = context;
        // Default labels are set here so the positive and negative listeners are wired even if
        // setButtonTexts is never called.
        setButtonTexts(android.R.string.ok, android.R.string.cancel);
        // Routes back-key or outside-touch cancellation through cancel() so the dismiss listener
        // is notified.
        mPrivateBuilder.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel();
			}
		});
	}
	
	public AlertDialog show() {
		// The dialog is built only once and later calls reshow the same instance, so builder
		// settings made after the first show() do not reach it, except the title, which setTitle
		// also pushes to the live dialog.
		if (mPrivateDialog == null) {
			mPrivateDialog = mPrivateBuilder.show();
			// Enable the positive button only when an item is selected
			mPrivateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(mSelectedItem != -1);
		} else {
			mPrivateDialog.show();
		}
		
		return mPrivateDialog;
	}

	private DialogInterface.OnClickListener mPositiveButtonListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Dismissal comes before the callback, so the listener runs with the dialog already
			// closed.
			dismiss();
			if (mListener != null && mSelectedItem != -1) {
				mListener.onItemSelected(mSelectedItem);
			}
		}
	};
	
	private DialogInterface.OnClickListener mNegativeButtonListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
	};

	public SingleChoiceDialog setOnItemSelectedListener(OnItemSelectedListener listener) {
		mListener = listener;
		return this;
	}
	
	public SingleChoiceDialog setSingleChoiceOnDismissListener(OnDismissListener listener) {
		mDismissListener = listener;
		return this;
	}
	
	public SingleChoiceDialog setSingleChoiceItems(CharSequence[] items, int checkedItem) {
		// All four overloads store the initial checked index so show() can enable the positive
		// button at once; for example, checkedItem 2 enables it while -1 leaves it disabled.
		mSelectedItem = checkedItem;
        mPrivateBuilder.setSingleChoiceItems(items, checkedItem, this);
        return this;
	}
	
	public SingleChoiceDialog setSingleChoiceItems(Cursor cursor, int checkedItem, String labelColumn) {
		mSelectedItem = checkedItem;
        mPrivateBuilder.setSingleChoiceItems(cursor, checkedItem, labelColumn, this);
        return this;
	}
	
	public SingleChoiceDialog setSingleChoiceItems(int itemsId, int checkedItem) {
		mSelectedItem = checkedItem;
        mPrivateBuilder.setSingleChoiceItems(itemsId, checkedItem, this);
        return this;
	}
	
	public SingleChoiceDialog setSingleChoiceItems(ListAdapter adapter, int checkedItem) {
		mSelectedItem = checkedItem;
        mPrivateBuilder.setSingleChoiceItems(adapter, checkedItem, this);
        return this;
	}
	
	public SingleChoiceDialog setButtonTexts(int positiveButtonId, int negativeButtonId) {
		// Resource ids are resolved through the stored context and passed to the String overload.
		return setButtonTexts(mContext.getString(positiveButtonId), mContext.getString(negativeButtonId));
	}
	
	public SingleChoiceDialog setButtonTexts(String positiveButtonText, String negativeButtonText) {
		mPrivateBuilder.setPositiveButton(positiveButtonText, mPositiveButtonListener);
		mPrivateBuilder.setNegativeButton(negativeButtonText, mNegativeButtonListener);
		return this;
	}
	
	public SingleChoiceDialog setTitle(int titleId) {
		return setTitle(mContext.getString(titleId));
	}
	public SingleChoiceDialog setTitle(CharSequence title) {
		if (mPrivateDialog != null) {
			mPrivateDialog.setTitle(title);
		}
		mPrivateBuilder.setTitle(title);
		return this;
	}

	public SingleChoiceDialog setNeutralButton(int id, DialogInterface.OnClickListener listener) {
		return setNeutralButton(mContext.getString(id), listener);
	}
	
	public SingleChoiceDialog setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
		mPrivateBuilder.setNeutralButton(text, listener);
		return this;
	}
	
	@Override
	public void cancel() {
		if (mPrivateDialog != null) {
			mPrivateDialog.cancel();
			if (mDismissListener != null) {
				mDismissListener.onDismiss();
			}
		}
	}

	@Override
	public void dismiss() {
		if (mPrivateDialog != null) {
			mPrivateDialog.dismiss();
			if (mDismissListener != null) {
				mDismissListener.onDismiss();
				mPrivateDialog = null;
			}
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the clicked row index from the builder's list; this relies on mPrivateDialog
		// existing, which holds while its rows can be clicked.
		mSelectedItem = which;
		mPrivateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(mSelectedItem != -1);
	}
	
	public int getSelectedItem() {
		return mSelectedItem;
	}
	
	public interface OnDismissListener {
		public void onDismiss();
	}
	
	public interface OnItemSelectedListener {
		public void onItemSelected(int itemId);
	}
}
