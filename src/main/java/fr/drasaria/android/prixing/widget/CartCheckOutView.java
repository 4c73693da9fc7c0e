package fr.drasaria.android.prixing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import fr.drasaria.android.prixing.view.animation.AnimationHelper;
import fr.drasaria.beamy.R;

/**
 * <p>
 * Overlay asking for confirmation before checking out a cart, with a fidelity card check box, over
 * a translucent background. It's the responsibility of the parent view to add this view to its
 * layout hierarchy and to show or hide it.
 * </p>
 */
public class CartCheckOutView extends FrameLayout {

    private Context mContext;

    private CheckBox mCheckBoxFidcard;
    private Callback mCallback;

    public CartCheckOutView(Context context, Callback callback) {

        super(context, null);
        mContext = context;
        mCallback = callback;
        init();
    }

    public CartCheckOutView(Context context, AttributeSet attrs) {

        super(context, attrs);
        mContext = context;
        init();
    }

    private void init() {

        // The translucent background covers the content underneath the overlay.
        setBackgroundColor(mContext.getResources().getColor(R.color.black_translucent_70));
        // The merge layout is inflated directly into this frame. The lookups below depend on the
        // ids it defines.
        LayoutInflater.from(getContext()).inflate(R.layout.cart_checkout_view_merge, this);

        mCheckBoxFidcard = ((CheckBox) findViewById(R.id.fidcard));

        {
            ((Button) findViewById(R.id.cancel)).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    hide();
                }
            });

        }

        {
            ((Button) findViewById(R.id.confirm)).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    checkOut();
                }
            });
        }

        // Starts hidden; the parent calls show().
        hide();
    }

    private void checkOut() {

        // ignoreFidcard is always false from this widget; only the check box state varies.
        mCallback.onCheckOut(false, mCheckBoxFidcard.isChecked());
    }

    /**
     * Callback interface to federate interface events from {@link CartCheckOutView} and handle them
     * in the parent.
     */
    public interface Callback {

        /**
         * Called when the confirm button is pressed.
         * 
         * @param ignoreFidcard always false when called from this widget.
         * @param hasFidcard true if the fidelity card check box is checked.
         */
        public void onCheckOut(boolean ignoreFidcard, boolean hasFidcard);
    }

    // BEHAVIORS
    // -------------------------------------------------------------------------------------------------------------

    public void hide() {

        setVisibility(GONE);
    }

    public void show() {

        // Animates only when becoming visible, so repeated show() calls do not restart the fade.
        if( !isVisible() ) {

            setAnimation(AnimationHelper.fadeIn(null));
            setVisibility(VISIBLE);
        }
    }

    public boolean isVisible() {

        return getVisibility() == VISIBLE;
    }
}
