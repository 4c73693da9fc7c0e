package fr.drasaria.beamy.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import fr.drasaria.beamy.R;
import fr.drasaria.beamy.TextViewController;

/**
 * This class extends EditText and includes methods to check the content. If the
 * content is not valid, a cross is displayed at the right of the EditText. Otherwise,
 * it displays a tick instead.
 *
 */
public class FormEditText extends EditText {

    /**
     * Every constructor starts with the cross, so an untouched field shows as invalid until
     * setContentValidity(true) is called.
     */
    public FormEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setContentValidity(false);
    }

    public FormEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setContentValidity(false);
    }

    public FormEditText(Context context) {
        this(context, null);
    }

    /**
     * This method changes the validity of content of the EditText. It displays
     * a tick if it is valid, otherwise, it displays a cross.
     *
     * @param isValid
     */
    public void setContentValidity(boolean isValid) {
        // Only the right drawable is set; any left, top or bottom compound drawable is cleared on
        // each call.
        setCompoundDrawablesWithIntrinsicBounds(0, 0, isValid ? R.drawable.tick : R.drawable.cross, 0);
    }

    public void setController(TextViewController controller) {
        controller.attach(this);
    }
}
