/*
 * Displays a virtual coupon to be scanned. It keeps the screen on at full brightness and loads the
 * coupon's barcode and product images from URLs passed in the intent. At the same time it runs an
 * asynchronous content-provider query for a fidelity card stored for the intent's chain id. When a
 * row comes back, it fills in the store name, the card number, the logo and a barcode bitmap, then
 * reveals the card section. View traces are posted for the coupon on create and for the card when
 * one is found. The Done title-bar item closes the screen.
 */
package fr.drasaria.android.prixing;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.database.NotifyingAsyncQueryHandler;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.util.ImageUtils;
import fr.drasaria.android.prixing.view.WindowAdditions;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;

public class VirtualCouponActivity extends BaseActivity
{
    //----------------------------------------------------
    // Constants
    //----------------------------------------------------
    public static final String EXTRA_CHAIN_ID = "fr.drasaria.beamy.extra.CHAIN_ID";
    
    /**
     * The id of the virtual coupon.
     */
    public static final String EXTRA_VIRTUAL_COUPON_ID = "fr.drasaria.beamy.extra.VIRTUAL_COUPON_ID";
    public static final String EXTRA_BARCODE_URL = "fr.drasaria.beamy.extra.BARCODE_URL";
    public static final String EXTRA_PRODUCT_URL = "fr.drasaria.beamy.extra.PRODUCT_URL";
    
    
    
    //----------------------------------------------------
    // Properties
    //----------------------------------------------------
    private long mChainId;
    private ImageView mFidcardBarcode;
    private ImageView mFidcardLogo;
    private TextView mFidcardStore;
    private TextView mFidcardNumber;
    private NotifyingAsyncQueryHandler mQueryHandler;
    
    private long mVirtualCouponId;
    private String mBarcodeUrl;
    private String mProductUrl;
    private ImageView mVirtualCouponBarcode;
    private ImageView mVirtualCouponLogo;
    
    
    
    //----------------------------------------------------
    // Overridden methods
    //----------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // When the extra is absent the id defaults to -1, and the query below then searches for
        // chain_id "-1".
        mChainId = getIntent().getLongExtra(EXTRA_CHAIN_ID, -1);
        
        mVirtualCouponId = getIntent().getLongExtra(EXTRA_VIRTUAL_COUPON_ID, -1);
        mBarcodeUrl = getIntent().getStringExtra(EXTRA_BARCODE_URL);
        mProductUrl = getIntent().getStringExtra(EXTRA_PRODUCT_URL);
        
        WindowAdditions.setKeepScreenOn(getWindow(), true);
        // A brightness of 1.0f is the maximum window brightness, which helps a scanner read the
        // barcodes.
        WindowAdditions.setScreenBrightness(getWindow(), 1.0f);
        
        // Initialization
        setHostContentView(R.layout.virtual_coupon_activity);
        
        mFidcardBarcode = (ImageView)findViewById(R.id.barcode);
        mVirtualCouponBarcode = (ImageView)findViewById(R.id.vc_barcode);
        mFidcardLogo = (ImageView)findViewById(com.hcnx.hello.R.id.image);
        mVirtualCouponLogo = (ImageView)findViewById(R.id.vc_image);
        
        mFidcardStore = (TextView)findViewById(R.id.store);
        mFidcardNumber = (TextView)findViewById(R.id.number);
        
        // Display product image
        PrixingApplication.getInstance().getImageLoader().load(mVirtualCouponBarcode, mBarcodeUrl);
        PrixingApplication.getInstance().getImageLoader().load(mVirtualCouponLogo, mProductUrl);
        // The trace is posted on every onCreate, so a recreated activity posts it again.
        PrixingApplication.getInstance().getApiRunner().postTrace("VirtualCoupon", mVirtualCouponId, "view");
        
        // Retrieve the fidcard stored on the device if any
		mQueryHandler = new NotifyingAsyncQueryHandler(getContentResolver(), new NotifyingAsyncQueryHandler.AsyncQueryListener()
        {
            @Override
            public void onQueryComplete(int token, Object cookie, Cursor cursor)
            {
                showFidcard(cursor);
            }
            
            @Override
            public void onInsertComplete(int token, Object cookie, Uri uri) {}
            
            @Override
            public void onDeleteComplete(int token, Object cookie, int result) {}
            
            @Override
            public void onUpdateComplete(int token, Object cookie, int result) {}
        });
        // Selects the rows whose chain_id matches, with the id bound as a string argument and no
        // sort order. The result arrives in onQueryComplete, which hands the cursor to
        // showFidcard.
        mQueryHandler.startQuery(PrixingContract.FidelityCards.CONTENT_URI, FidelityCardQuery.PROJECTION, "chain_id=?", new String[] { String.valueOf(mChainId) }, null);
    }
    
    @Override
    public boolean onCreateTitleBarItems(TitleBar titleBar)
    {
        titleBar.add(R.id.tb_done, TitleBarItem.Type.Done);
        return true;
    }
    
    @Override
    public boolean onTitleBarItemSelected(TitleBarItem item)
    {
        // Only the Done item is handled here, and every other id falls through to the base class.
        switch (item.getId())
        {
            case R.id.tb_done:
                finish();
                return true;
            
            default:
                return super.onTitleBarItemSelected(item);
        }
    }
    
    
    
    //----------------------------------------------------
    // General methods
    //----------------------------------------------------
    private void showFidcard(Cursor cursor)
    {
        // Only the first row is used. When no card matches, nothing is filled in and the fidcard
        // section keeps the visibility set by the layout.
        if (cursor.moveToFirst())
        {
            PrixingApplication.getInstance().getApiRunner().postTrace("Fidcard", cursor.getLong(FidelityCardQuery.ID), "view");
            
            String storeName = cursor.getString(FidelityCardQuery.STORE);
            mFidcardStore.setText(storeName);
            
            String number = cursor.getString(FidelityCardQuery.CONTENT);
            mFidcardNumber.setText(number);
            
            String logo = cursor.getString(FidelityCardQuery.LOGO);
            PrixingApplication.getInstance().getImageLoader().load(mFidcardLogo, logo);
            
            String barcode = cursor.getString(FidelityCardQuery.BARCODE);
            // The stored barcode string is rendered into a bitmap on the device, not loaded from a
            // URL like the other images.
            Bitmap barcodeBitmap = ImageUtils.buildBarcode(this, barcode);
            mFidcardBarcode.setImageBitmap(barcodeBitmap);
            
            findViewById(R.id.fidcard).setVisibility(View.VISIBLE);
        }
        // The cursor is closed whether or not a row was found.
        cursor.close();
    }
    
    
    
    //----------------------------------------------------
    // Inner classes
    //----------------------------------------------------
    /**
     * {@link PrixingContract.FidelityCards} query parameters.
     */
    private interface FidelityCardQuery
    {
        /**
         * The column order here must match the index constants below, so adding or moving a column
         * means updating both.
         */
        String[] PROJECTION = {
            "_id",
            "shop_name",
            "content",
            "barcode64",
            "logo",
        };
        
        int ID = 0;
        int STORE = 1;
        int CONTENT = 2;
        int BARCODE = 3;
        int LOGO = 4;
    }
}
