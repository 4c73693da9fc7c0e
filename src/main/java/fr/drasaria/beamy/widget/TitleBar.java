/*
 * Sets up an activity's custom title bar: a location label, an info text, a progress spinner, a
 * home button and two action buttons whose icons and listeners are set by the caller. The location
 * label and the info text both open a checkout confirmation when tapped, if the user is checked
 * in. Button 1 and the progress spinner share one slot: while progress is visible, button 1 is
 * hidden, and isButton records whether to restore it afterwards. showNotification flashes a larger
 * colored message in the info text, and onAnimationEnd restores the stored info text, its size and
 * color, and the location label.
 */
package fr.drasaria.beamy.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.drasaria.beamy.Beamy;
import fr.drasaria.beamy.DashboardActivity;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.scanner.ScanActivity;

public class TitleBar implements Animation.AnimationListener {

    /**
     * Drawable ids used as button types: they are passed to showButton1 and showButton2 and
     * returned by getButton1 and getButton2.
     */
    public final static int SCAN      = R.drawable.ic_title_barcode;
    public final static int BARCHART  = R.drawable.ic_title_barchart;
    public final static int CART      = R.drawable.ic_title_cart;
    public final static int MAP       = R.drawable.ic_title_map2;
    public final static int PIN       = R.drawable.ic_title_map;
    public final static int GRID      = R.drawable.ic_title_grid;
    public final static int LIST      = R.drawable.ic_title_list;
    public final static int SHARE     = R.drawable.ic_title_share;
    public final static int SORT      = R.drawable.ic_title_sort;
    public final static int REFRESH   = R.drawable.ic_title_refresh;
    public final static int SETTINGS  = R.drawable.ic_title_cog;
    public final static int ADD       = R.drawable.ic_title_add;
    public final static int CLOSE     = R.drawable.ic_title_close;

    private TextView        mLocation;
    private ProgressBar     mProgress;
    private ImageButton     mButtonHome;
    private ImageButton     mButton1;
    private ImageButton     mButton2;
    private ImageView       mImageSep1;
    private ImageView       mImageSep2;
    private TextView        mInfoText;

    private final Activity mActivity;
    private boolean mLocationVisible = false;
    private boolean mProgressBarVisible = false;
    /**
     * Set when button 1 is requested and cleared by hideButton1, so hiding the progress spinner
     * knows whether to show button 1 again.
     */
    private boolean isButton = false;
    private int mButtonCode1;
    private int mButtonCode2;
    /**
     * Kept so the info text can be restored after a notification flash.
     */
    private String mInfoTextValue;

    public TitleBar(Activity activity) {
        mActivity = activity;
        Window window = mActivity.getWindow();
        // Puts the title_bar layout into the window; the view lookups below search that layout.
        window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);

        mLocation      = (TextView) window.findViewById(R.id.title_location_text);
        mLocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                checkOutDialog();
            }
        });
        mProgress      = (ProgressBar) window.findViewById(R.id.title_progress);
        mButtonHome    = (ImageButton) window.findViewById(R.id.title_button_home);
        mButton1       = (ImageButton) window.findViewById(R.id.title_button_1);
        mButton2       = (ImageButton) window.findViewById(R.id.title_button_scan);
        mImageSep1     = (ImageView) window.findViewById(R.id.title_sep_1);
        mImageSep2     = (ImageView) window.findViewById(R.id.title_sep_2);
        mInfoText      = (TextView) window.findViewById(R.id.title_info_text);
        mInfoText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                checkOutDialog();
            }
        });

        // Set listeners
        mButtonHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, DashboardActivity.class);
                // Passes "notitlebar" as the string "true" to the dashboard.
                intent.putExtra("notitlebar", "true");
                mActivity.startActivity(intent);
            }
        });
        mButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, ScanActivity.class);
                // CLEAR_TOP reuses a ScanActivity already in the back stack and closes the
                // activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mActivity.startActivity(intent);
            }
        });

        // Shows the checked-in location at once, or hides the label if there is none.
        updateLocation();
    }

    public void updateLocation() {
        setLocation(Beamy.getInstance().getCheckedInLocationName());
    }

    public void checkOutDialog() {
        // Tapping does nothing when the user is not checked in.
        if (Beamy.getInstance().isUserCheckedIn()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);

            alert.setTitle(mActivity.getString(R.string.attention));
            alert.setMessage(mActivity.getString(R.string.checkout_confirmation));
            alert.setIcon(R.drawable.icon_small);

            alert.setPositiveButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Beamy.getInstance().checkOut();
                    // Hides the location label once the user has checked out.
                    setLocation(null);
                }
            });

            alert.setNegativeButton(mActivity.getString(R.string.annuler), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });

            alert.show();
        }
    }

    public void showNotification(String text) {
        // The cast requires the flash animation resource to be an animation set.
        AnimationSet set = (AnimationSet)AnimationUtils.loadAnimation(mActivity, R.anim.flash);
        set.setAnimationListener(this);

        // The location label is hidden during the flash and shown again in onAnimationEnd.
        if (mLocationVisible) {
            mLocation.setVisibility(View.GONE);
        }
        mInfoText.setText(text);
        mInfoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        mInfoText.setTextColor(mActivity.getResources().getColor(R.color.score));
        mInfoText.startAnimation(set);
    }

    public void setInfoText(String text) {
        mInfoTextValue = text;
        mInfoText.setVisibility(View.VISIBLE);
        mInfoText.setText(text);
    }

    public void hideButton1() {
        mButton1.setVisibility(View.INVISIBLE);
        mImageSep1.setVisibility(View.INVISIBLE);
        isButton = false;
    }

    public void hideButton2() {
        mButton2.setVisibility(View.INVISIBLE);
        mImageSep2.setVisibility(View.INVISIBLE);
    }

    public void showButton1(int type, View.OnClickListener listener) {
        mButtonCode1 = type;
        // While the spinner is showing, button 1 stays hidden, but its type, listener and isButton
        // are still recorded, so setProgressVisible(false) reveals it later.
        if(!mProgressBarVisible)
        	mButton1.setVisibility(View.VISIBLE);
        mImageSep1.setVisibility(View.VISIBLE);
        mButton1.setImageDrawable(mActivity.getResources().getDrawable(type));

        // A null listener keeps the listener the button already had.
        if (listener != null) {
            mButton1.setOnClickListener(listener);
        }
        
        isButton = true;
    }

    public void showButton1(int type) {
        showButton1(type, null);
    }

    /**
     * Shows the button again with its current icon and listener, even if the spinner is visible.
     */
    public void showButton1() {
        mButton1.setVisibility(View.VISIBLE);
        isButton = true;
    }

    public void showButton2(int type, View.OnClickListener listener) {
        mButtonCode2 = type;
        mButton2.setVisibility(View.VISIBLE);
        mImageSep2.setVisibility(View.VISIBLE);
        mButton2.setImageDrawable(mActivity.getResources().getDrawable(type));

        if (listener != null) {
            mButton2.setOnClickListener(listener);
        }
    }

    public void showButton2(int type) {
        showButton2(type, null);
    }

    public int getButton1() {
        return mButtonCode1;
    }

    public int getButton2() {
        return mButtonCode2;
    }

    public void setLocation(String location) {
        // A null or empty location hides the label, and mLocationVisible records this for the
        // notification flash.
        if (location != null && location.length() > 0) {
            mLocation.setText(location);
            mLocation.setVisibility(View.VISIBLE);
            mLocationVisible = true;
        } else {
            mLocation.setVisibility(View.GONE);
            mLocationVisible = false;
        }
    }

    public void setProgressVisible(boolean visibility) {
            mProgressBarVisible = visibility;

            if (visibility) { // VISIBLE
                    mButton1.setVisibility(View.INVISIBLE);
                    mProgress.setVisibility(View.VISIBLE);
                    mImageSep1.setVisibility(View.VISIBLE);
            } else { // NOT VISIBLE
                    mProgress.setVisibility(View.GONE);
                    if(isButton)
                    	mButton1.setVisibility(View.VISIBLE);
                    else
                    	mImageSep1.setVisibility(View.INVISIBLE);
            }
    }

    public void onAnimationEnd(Animation animation) {
        // If setInfoText was never called, this sets null and the label shows nothing.
        mInfoText.setText(mInfoTextValue);
        mInfoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mInfoText.setTextColor(mActivity.getResources().getColor(R.color.white));
        if (mLocationVisible) {
            mLocation.setVisibility(View.VISIBLE);
        }
    }

    public void onAnimationRepeat(Animation animation) {}
    public void onAnimationStart(Animation animation) {}
}
