package fr.drasaria.android.prixing.widget;

/**
 * One entry of a {@link PopupMenu}: a plain item, or a radio item that shows whether it is the
 * current choice.
 */
public class PopupMenuItem {

    private final int mId;
    private final String mTitle;
    private final boolean mIsRadio;
    private boolean mIsChecked;

    private PopupMenuItem(int id, String title, boolean isRadio, boolean isChecked) {
        mId = id;
        mTitle = title;
        mIsRadio = isRadio;
        mIsChecked = isChecked;
    }

    /**
     * Creates a plain item.
     *
     * @param id    The id handed back to the click listener
     * @param title The text shown
     */
    public static PopupMenuItem createItem(int id, String title) {
        return new PopupMenuItem(id, title, false, false);
    }

    /**
     * Creates a radio item. The radio items of one menu form a single group.
     *
     * @param id      The id handed back to the click listener
     * @param title   The text shown
     * @param checked Whether this item is the current choice
     */
    public static PopupMenuItem createRadioItem(int id, String title, boolean checked) {
        return new PopupMenuItem(id, title, true, checked);
    }

    int getId() {
        return mId;
    }

    String getTitle() {
        return mTitle;
    }

    boolean isRadio() {
        return mIsRadio;
    }

    boolean isChecked() {
        return mIsChecked;
    }

    void setChecked(boolean checked) {
        mIsChecked = checked;
    }
}
