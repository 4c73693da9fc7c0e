package fr.drasaria.beamy;

import fr.drasaria.beamy.widget.FormEditText;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the validity of every field of a form and tells its listener whether the whole form is
 * valid. The form is valid when every registered field is valid.
 */
public class FormObserver {

    /**
     * Called each time a field reports its validity, with the validity of the whole form
     */
    public interface OnFormValidityChangedListener {
        void onFormValidityChanged(boolean isValid);
    }

    private final Map<FormEditText, Boolean> mFieldValidities = new LinkedHashMap<FormEditText, Boolean>();
    private OnFormValidityChangedListener mOnFormValidityChangedListener;

    public void setOnFormValidityChangedListener(OnFormValidityChangedListener listener) {
        mOnFormValidityChangedListener = listener;
    }

    /**
     * Adds a field with its current validity. The listener is not called, so a form can be
     * registered before the views its listener uses exist.
     *
     * @param editText The field
     * @param isValid  Its validity
     */
    public void register(FormEditText editText, boolean isValid) {
        mFieldValidities.put(editText, isValid);
    }

    /**
     * Records the new validity of a field, then reports the validity of the whole form.
     *
     * @param editText The field
     * @param isValid  Its validity
     */
    public void notifyObjectValidityChanged(FormEditText editText, boolean isValid) {
        mFieldValidities.put(editText, isValid);
        if (mOnFormValidityChangedListener != null) {
            mOnFormValidityChangedListener.onFormValidityChanged(isFormValid());
        }
    }

    private boolean isFormValid() {
        for (Boolean isValid : mFieldValidities.values()) {
            if (!isValid) {
                return false;
            }
        }
        return !mFieldValidities.isEmpty();
    }
}
