/*
 * Opens a confirmation dialog on each click and reports the user's choice to an optional listener;
 * it stores nothing. The title, message and button texts are read from the public fields when
 * onClick runs, so they must be set beforehand.
 */
package fr.drasaria.android.prixing.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import fr.drasaria.android.prixing.widget.HoloDialogBuilder;

public class DialogPreference extends Preference {

    public DialogPreference(Context context) {
        super(context);
    }

    @Override
    public void onClick() {
        // A new dialog is built on every click, so changes to the text fields take effect on the
        // next tap.
        HoloDialogBuilder builder = new HoloDialogBuilder(getContext());
        builder.setTitle(dialogTitle);
        builder.setMessage(dialogMessage);
        builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed before the listener runs, and the listener is told false
                // for the negative button.
                dialog.dismiss();
                if (listener != null) {
                    listener.onDialogPreferenceClosed(false);
                }
            }
        });
        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive button passes true, so the listener can tell the two buttons apart
                // by the boolean alone.
                dialog.dismiss();
                if (listener != null) {
                    listener.onDialogPreferenceClosed(true);
                }
            }
        });
        builder.show();
    }

    @Override
    public void onInit(SharedPreferences preferences) {
        // Nothing to preserve
    }

    @Override
    public void onSave(SharedPreferences.Editor editor) {
        // Nothing to preserve
    }

    /**
     * May stay null, in which case either button only closes the dialog.
     */
    public OnDialogPreferenceCloseListener listener;

    public CharSequence negativeButtonText;

    public CharSequence positiveButtonText;

    public CharSequence dialogTitle;

    public CharSequence dialogMessage;

    public interface OnDialogPreferenceCloseListener {
        void onDialogPreferenceClosed(boolean choice);
    }
}
