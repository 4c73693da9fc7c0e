/*
 * Keeps a horizontal bar's height equal to a dimension resource, re-reading that dimension
 * whenever the device configuration changes. The height is cached in a field by updateBarHeight
 * and written into the layout params on every requestLayout call. On newer platforms the change
 * arrives through onConfigurationChanged. On older ones it arrives through a broadcast receiver
 * that exists only between attach and detach.
 */
package fr.drasaria.android.prixing.widget;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import fr.drasaria.beamy.R;

/**
 * Horizontal bar whose height follows the bar height dimension of the current configuration and
 * is updated when the configuration changes.
 */
public class AutoHeightBar extends LinearLayout {

    /**
     * Before Froyo, configuration changes are received through a broadcast.
     */
    private static final boolean IS_PRE_FROYO = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;

    /**
     * Pixel height read from the bar height dimension for the configuration in effect at the last
     * update; requestLayout copies it into the layout params.
     */
    private int mBarHeight;

    public AutoHeightBar(Context context) {

        super(context, null);
        init();
    }

    public AutoHeightBar(Context context, AttributeSet attrs) {

        super(context, attrs);
        init();
    }

    /**
     * Called from every constructor.
     */
    private void init() {

        updateBarHeight();
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();

        if( IS_PRE_FROYO ) {

            /*
             * Since froyo, onConfigurationChanged is available.
             */
            getContext().registerReceiver(mConfigurationChangedReceiver,
                    new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
        }
    }

    @Override
    protected void onDetachedFromWindow() {

        // Unregisters under the same platform condition as the registration in onAttachedToWindow,
        // so the receiver is removed exactly when it was added.
        if( IS_PRE_FROYO ) {

            getContext().unregisterReceiver(mConfigurationChangedReceiver);
        }
        super.onDetachedFromWindow();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    protected void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        onConfigurationChangedSupport(newConfig);
    }


    /**
     * Shared by both paths, the override and the broadcast receiver: it re-reads the dimension
     * first, so the layout it then requests sees the new height.
     */
    private void onConfigurationChangedSupport(Configuration newConfig) {

        updateBarHeight();
        requestLayout();
    }

    /**
     * Forcing the height here means any layout request, not only configuration changes, reapplies
     * the cached height. Before the view has layout params (not yet added to a parent) the height
     * is skipped and only the layout is requested.
     */
    @Override
    public void requestLayout() {

        if( getLayoutParams() != null )
            getLayoutParams().height = mBarHeight;
        super.requestLayout();
    }

    private void updateBarHeight() {

        // getDimensionPixelSize resolves against the current resources, so a
        // configuration-specific value (for example for landscape) is picked up on each call.
        mBarHeight = getResources().getDimensionPixelSize(R.dimen.pi_default_bar_height_auto);
    }

    private BroadcastReceiver mConfigurationChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Reads the configuration from the receiving context's resources because the broadcast
            // itself carries no Configuration object.
            onConfigurationChangedSupport(context.getResources().getConfiguration());
        }
    };
}
