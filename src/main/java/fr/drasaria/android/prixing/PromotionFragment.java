/*
 * Shows the details of one promotion. Two factories copy the promotion's fields into the
 * fragment's argument Bundle, one from a cursor row and one from a Promotion model, and
 * onCreateView reads only those arguments to fill the views. A controller ties an undo bar to the
 * host activity's title bar. Undoing removes the promotion from the current list and, unless the
 * fragment was opened from a list, opens a list picker whose callback adds the promotion back
 * through addToList. The catalogue and shop buttons pass the tap to the host activity, but only
 * when it is a PromotionsListActivity.
 */
package fr.drasaria.android.prixing;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import fr.drasaria.android.prixing.app.ContentManager;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.app.PrixingActivity;
import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.dialog.ListPickerDialog;
import fr.drasaria.android.prixing.model.Promotion;
import fr.drasaria.android.prixing.util.FeatureListsAdjuster;
import fr.drasaria.android.prixing.util.FormatUtils;
import fr.drasaria.android.prixing.view.animation.AnimationListenerAdapter;
import fr.drasaria.android.prixing.widget.UndoBar;
import fr.drasaria.android.prixing.widget.UndoBarController;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarHost;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;

public class PromotionFragment extends PrixingFragment<Void> {

    /**
     * Argument keys shared by both factories and onCreateView; SINGLE_MODE is stored only by the
     * model-based factory.
     */
    public static final String SINGLE_MODE = "single_mode";
    public static final String URL_IMAGE = "url_big";
    public static final String URL_BRAND = "url_brand";
    public static final String CHAIN_LOGO = "chain_logo";
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String DATE_START = "date_start";
    public static final String DATE_END = "date_end";
    public static final String PRICE_NORMAL = "price_normal";
    public static final String CATALOGUE_ID = "catalogue_id";
    public static final String PAGE = "page";
    public static final String MECANIQUE = "mecanique";
    public static final String FROM_CATALOGUE = "from_catalogue";
    public static final String FROM_LIST = "from_list";
    public static final String EXPIRED = "expired";
    public static final String PRICE_PROMO = "price_promo";
    public static final String PROMOTION_ID = "promotion_id";
    public static final String CATEGORY_ID = "category_id";


    private UndoBarController mUndoBarController;

    private ScrollView mLayoutDescription;
    private boolean mIsDescriptionVisible;
    private Button mDetails;


    /**
     * Reads only the row the cursor is currently on, so the caller must position it first. The
     * chain logo URL and catalogue id are not read from the row and come from the caller instead;
     * SINGLE_MODE is left unset, so it reads as false.
     */
    public static PromotionFragment newInstance(Cursor c, String urlImgChain, long catalogueId, boolean fromCatalogue, boolean fromList) {
        PromotionFragment f = new PromotionFragment();

        // Cursor columns are read by index from the promotions query
        Bundle args = new Bundle();
        args.putString(URL_IMAGE, c.getString(8));
        args.putString(URL_BRAND, c.getString(9));
        args.putString(CHAIN_LOGO, urlImgChain);
        args.putString(TITLE, c.getString(1));
        args.putString(DESCRIPTION, c.getString(2));
        args.putLong(DATE_START, c.getLong(6));
        args.putLong(DATE_END, c.getLong(7));
        args.putInt(PRICE_NORMAL, c.getInt(4));
        args.putInt(PRICE_PROMO, c.getInt(5));
        args.putLong(PROMOTION_ID, c.getLong(0));
        args.putLong(CATEGORY_ID, c.getLong(16));
        args.putInt(PAGE, c.getInt(10));
        args.putString(MECANIQUE, c.getString(11));
        // The expired flag is stored as an integer, and only exactly 1 counts as expired; 0 or any
        // other value gives false.
        args.putBoolean(EXPIRED, c.getInt(12) == 1);
        args.putLong(CATALOGUE_ID, catalogueId);
        args.putBoolean(FROM_CATALOGUE, fromCatalogue);
        args.putBoolean(FROM_LIST, fromList);
        f.setArguments(args);

        return f;
    }

    /**
     * Unlike the cursor factory, this takes the catalogue id from the promotion itself and also
     * stores the single-mode flag.
     */
    public static PromotionFragment newInstance(Promotion prom, boolean fromCatalogue, boolean fromList, boolean single) {
        PromotionFragment f = new PromotionFragment();

        Bundle args = new Bundle();
        args.putString(URL_IMAGE, prom.urlImgBig);
        args.putString(URL_BRAND, prom.urlImgBrand);
        args.putString(CHAIN_LOGO, prom.urlImgChain);
        args.putString(TITLE, prom.title);
        args.putString(DESCRIPTION, prom.description);
        args.putLong(DATE_START, prom.dateStart);
        args.putLong(DATE_END, prom.dateEnd);
        args.putInt(PRICE_NORMAL, prom.priceNormal);
        args.putInt(PRICE_PROMO, prom.pricePromo);
        args.putLong(CATALOGUE_ID, prom.catalogueId);
        args.putLong(PROMOTION_ID, prom.id);
        args.putLong(CATEGORY_ID, prom.categoryId);
        args.putString(MECANIQUE, prom.mecanique);
        args.putInt(PAGE, prom.page);
        args.putBoolean(EXPIRED, prom.isExpired);
        args.putBoolean(FROM_CATALOGUE, fromCatalogue);
        args.putBoolean(FROM_LIST, fromList);
        args.putBoolean(SINGLE_MODE, single);
        f.setArguments(args);

        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        View v = inflater.inflate(R.layout.promotion_fragment, container, false);
        ImageView image = (ImageView) v.findViewById(com.hcnx.hello.R.id.image);
        // The progress bar is handed to the loader with the main image, while the chain logo is
        // loaded without one.
        PrixingApplication.getInstance().getImageLoader().load(image, (ProgressBar) v.findViewById(R.id.progress), args.getString(URL_IMAGE));
        PrixingApplication.getInstance().getImageLoader().load((ImageView) v.findViewById(R.id.chain), args.getString(CHAIN_LOGO));
        ((TextView) v.findViewById(com.hcnx.hello.R.id.title)).setText(args.getString(TITLE));

        ((TextView) v.findViewById(R.id.date)).setText(getResources().getString (R.string.valable_du_au, 
        		FormatUtils.timestampToDate(args.getLong(DATE_START)), 
        		FormatUtils.timestampToDate(args.getLong(DATE_END))));
        // The expired badge is removed from layout entirely (GONE) rather than hidden, so it takes
        // no space for current promotions.
        v.findViewById(R.id.expired).setVisibility(args.getBoolean(EXPIRED) ? View.VISIBLE : View.GONE);

        // Combines the mechanism text with both stored prices, and only the resulting pricePromo
        // is shown. For example, the displayed price may differ from the raw PRICE_PROMO argument
        // depending on the mechanism.
        Promotion.Mecanique mecanique = Promotion.parseMecanique(args.getString(MECANIQUE), args.getInt(PRICE_PROMO), args.getInt(PRICE_NORMAL));
        ((TextView) v.findViewById(R.id.price_promo)).setText(FormatUtils.getValueFormat(mecanique.pricePromo));

        // The host activity must contain the pi_title_bar_host view, since the controller is built
        // around it.
        mUndoBarController = new UndoBarController((UndoBar) v.findViewById(R.id.undo_bar), ((TitleBarHost) getActivity().findViewById(R.id.pi_title_bar_host)), new UndoBarController.UndoListener() {

            @Override
            public void onUndo(long promotionId) {
                // Receives the id that addToList passed to showUndoBar, so the same promotion is
                // removed.
                ContentManager.get(getActivity()).removePromotionFromCurrentList(promotionId);

                // After the removal, a fragment not opened from a list offers a list picker;
                // picking a list calls mCallback, which adds the promotion to the current list
                // again.
                if (!getArguments().getBoolean(FROM_LIST)) {
                    new ListPickerDialog(getActivity(), mCallback).show();
                }
            }

            @Override
            public void onClick() {
                // Opens the Lists feature adjusted to the list the device currently has checked
                // in.
                getPrixingActivity().startFeature(PrixingActivity.Feature.Lists,
                        new FeatureListsAdjuster(DeviceManager.get(getActivity()).getCheckedInListUuid()));
            }
        });
        // Tapping the undo bar to open the Lists feature works only when the fragment was not
        // opened from a list.
        mUndoBarController.setClickEnabled(!getArguments().getBoolean(FROM_LIST));

        ((Button) v.findViewById(R.id.catalogues)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The instanceof check guards the cast; with any other host activity the tap does
                // nothing.
                if (getActivity() instanceof PromotionsListActivity) {
                    ((PromotionsListActivity) getPrixingActivity()).showCatalogue();
                }
            }
        });
        ((Button) v.findViewById(R.id.shops)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getActivity() instanceof PromotionsListActivity) {
                    ((PromotionsListActivity) getPrixingActivity()).showShop();
                }
            }
        });

        return v;
    }

    private void toggleDescription() {
        if (mIsDescriptionVisible) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.disappear);
            anim.setAnimationListener(new AnimationListenerAdapter() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    mLayoutDescription.setVisibility(View.GONE);
                }
            });
            mLayoutDescription.startAnimation(anim);
            mDetails.setText(getString(R.string.details));
        } else {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.appear);
            mLayoutDescription.startAnimation(anim);
            mLayoutDescription.setVisibility(View.VISIBLE);
            mDetails.setText(getString(R.string.hide));
        }

        mIsDescriptionVisible = !mIsDescriptionVisible;
    }

    /**
     * Field initialised when the fragment is constructed, so it exists before onUndo can hand it
     * to a ListPickerDialog.
     */
    private ListPickerDialog.ListPickerCallback mCallback = new ListPickerDialog.ListPickerCallback() {

        @Override
        public void onNewListSelected() {
            addToList();
        }
    };

    /**
     * Adds the promotion from the arguments to the current list, then shows the undo bar with an
     * HTML-formatted message naming the checked-in list. The same id is passed so that undo
     * removes exactly this promotion.
     */
    private void addToList() {
        long id = getArguments().getLong(PROMOTION_ID);
        ContentManager.get(getActivity()).addPromotionToCurrentList(id);

        mUndoBarController.showUndoBar(
                Html.fromHtml(getActivity().getResources().getString(R.string.promotion_added_to_list,
                        DeviceManager.get(getActivity()).getCheckedInListName())), id);
    }
}
