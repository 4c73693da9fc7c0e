/*
 * Wraps DatePickerDialog unchanged, passing the listener and initial year, zero-based month and
 * day straight through.
 */
package fr.drasaria.android.prixing.widget;

import android.app.DatePickerDialog;
import android.content.Context;

public class HoloDatePickerDialog extends DatePickerDialog {

    public HoloDatePickerDialog(Context context,
            OnDateSetListener callBack, int year, int monthOfYear,
            int dayOfMonth) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
    }

}
