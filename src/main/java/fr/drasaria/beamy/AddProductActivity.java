/*
 * Lets the user enter a product's name, brand and reference and attach a photo. The mode comes
 * from the launching intent's extras: editing a stored product, adding only a photo to a stored
 * product, or creating a new one. A small and a large bitmap are kept in step whether they come
 * from the camera, the gallery or the stored image, and they can be rotated together. On
 * confirmation both are attached to the product, saved through the data helper, and returned
 * Base64-encoded in the result intent. The chooser dialog's item indices double as request codes,
 * so showDialog and onActivityResult must keep the same numbering.
 */
package fr.drasaria.beamy;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fr.drasaria.beamy.base.BaseActivity;
import fr.drasaria.beamy.type.Image;
import fr.drasaria.beamy.type.Product;
import fr.drasaria.beamy.widget.TitleBar;
import fr.drasaria.util.Base64Coder;
import fr.drasaria.util.Helper;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class AddProductActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

    public static final String TAG = "AddProductActivity";
    public static final boolean DEBUG = false;

    Button mButtonOk;
	Button mButtonCancel;
	EditText mName;
	EditText mBrand;
	EditText mReference;
	ImageView mImage;
	/**
	 * Product key read from the "ean" extra; every load and save in this class uses it.
	 */
	String mEan;
	FrameLayout mNameHint;
    FrameLayout mBrandHint;
    FrameLayout mReferenceHint;
	LinearLayout mAddLayout;
    
	/**
	 * Set when the launching intent merely contains the "edit" or "photo" key; the value itself is
	 * ignored, and edit takes precedence over photo in onCreate.
	 */
	boolean mEdit;
	boolean mPhoto;
	
	/**
	 * Small preview copy, the one shown in mImage, and large copy of the same picture; every path
	 * that sets one also sets the other, and onClick compresses mBitmapS only after checking
	 * mBitmapL.
	 */
	Bitmap mBitmapS;
	Bitmap mBitmapL;

    /**
     * Used both as positions in the chooser list and as request codes, so onActivityResult can
     * tell the two sources apart.
     */
    private final static int FROM_CAMERA = 0,
                             FROM_GALLERY = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = this.getIntent().getExtras();
		mEan = extras.getString("ean");
		mEdit = extras.containsKey("edit");
		mPhoto = extras.containsKey("photo");
				
		setContentView(R.layout.add_product_activity);
		mTitleBar = new TitleBar(this);
        mBeamy.registerTitleBar(mTitleBar);
		
        mTitleBar.showButton2(R.drawable.ic_title_close, new View.OnClickListener() {
            public void onClick(View target) {
                AddProductActivity.this.finish();
            }
        }); 
		        
		mButtonOk = (Button)findViewById(R.id.add_product_ok);
		mButtonOk.setOnClickListener(this);

		mButtonCancel = (Button)findViewById(R.id.add_product_cancel);
		mButtonCancel.setOnClickListener(this);
		
		mName = (EditText)findViewById(R.id.add_product_nom);
		mBrand = (EditText)findViewById(R.id.add_product_marque);
		mReference = (EditText)findViewById(R.id.add_product_reference);

		mImage = (ImageView)findViewById(R.id.add_product_image);
        mImage.setOnClickListener(this);

        mAddLayout = (LinearLayout)findViewById(R.id.layout_add_product); 
                
        mNameHint = (FrameLayout)findViewById(R.id.add_product_nom_hint);
        mBrandHint = (FrameLayout)findViewById(R.id.add_product_marque_hint);
        mReferenceHint = (FrameLayout)findViewById(R.id.add_product_reference_hint);
        mName.setOnFocusChangeListener(this);
        mBrand.setOnFocusChangeListener(this);
        mReference.setOnFocusChangeListener(this);
        
        ((ImageButton)findViewById(R.id.add_product_rotate_anticlockwise)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rotate(-90);
			}
		});
        
        ((ImageButton)findViewById(R.id.add_product_rotate_clockwise)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rotate(90);
			}
		});
        
		// In edit mode the form is prefilled before the text watcher is attached below, so the OK
		// button stays enabled; only a new product starts with it disabled.
		if(mEdit) {
			Product product = mBeamy.getDataHelper().loadProduct(mEan);
			mName.setText(product.getTitle());
			mBrand.setText(product.getCompany());
			mReference.setText(product.getReference());
			mTitleBar.setInfoText(getString(R.string.fiche_editer_produit));
			
			// If the product has an image, it is loaded into mImage and the handler then rebuilds
			// both bitmaps from what was displayed.
			String url = product.getImageUrl(1, 1);
			if (url != null) {
    			Beamy.getInstance().getImageLoader().load(mImage, null, url, true, new Handler() {
    		        @Override
    		        public void handleMessage(Message msg) {
    		            mBitmapL = ((BitmapDrawable)mImage.getDrawable()).getBitmap();
    		            Matrix matrix = new Matrix();
    		            // Both axes use the width, so the aspect ratio is kept while the width
    		            // becomes 200; e.g. an 800x600 image gets factor 0.25 and yields a 200x150
    		            // copy.
    		            matrix.postScale((float)200/mBitmapL.getWidth(), (float)200/mBitmapL.getWidth());
    		            mBitmapS = Bitmap.createBitmap(mBitmapL, 0, 0, mBitmapL.getWidth(), mBitmapL.getHeight(), matrix, true);
    		        }
    			});
			}
		}
		else if(mPhoto) {
		    mTitleBar.setInfoText(getString(R.string.fiche_ajouter_image));
		    // Photo mode hides the text fields, leaving only the image part of the form.
		    mAddLayout.setVisibility(View.GONE);
		}
		else {
			mButtonOk.setEnabled(false);
			mTitleBar.setInfoText(getString(R.string.ajout_produit));
		}
		
        TextWatcher fieldValidatorTextWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	// The name needs at least three characters and the brand at least one; the
            	// reference is optional. E.g. a name of "ab" keeps OK disabled whatever the brand
            	// holds.
            	mButtonOk.setEnabled(mName.getText().length() > 2 &&
        			                 mBrand.getText().length() > 0);
            }
        };
		
        mName.addTextChangedListener(fieldValidatorTextWatcher);
        mBrand.addTextChangedListener(fieldValidatorTextWatcher);
		
		// In photo mode the source chooser opens at once, since a picture is all this mode
		// collects.
		if(mPhoto)
			showDialog();
	}

	private void rotate(int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// Does nothing until both bitmaps exist; rotating both by the same angle keeps the saved
		// large image matching the preview. Turns add up across calls, e.g. two clockwise taps
		// give 180 degrees.
		if(mBitmapS != null && mBitmapL != null) {
			mBitmapS = Bitmap.createBitmap(mBitmapS, 0, 0, mBitmapS.getWidth(), mBitmapS.getHeight(), matrix, true);
			mBitmapL = Bitmap.createBitmap(mBitmapL, 0, 0, mBitmapL.getWidth(), mBitmapL.getHeight(), matrix, true);
			mImage.setImageBitmap(mBitmapS);
		}
	}
	
	public void onClick(View view) {
		
		if(view == mButtonCancel) {
			Intent data = new Intent();
			setResult(RESULT_CANCELED, data);
			finish();
		}
		else if(view == mButtonOk) {
			// Disabled first so further taps cannot run the save again while the activity is
			// finishing.
			view.setEnabled(false);
			
			String bitmap64L = null;
			String bitmap64S = null;
			if(mBitmapL != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Both copies become JPEG at quality 70 and then Base64 text for the result
				// intent.
				mBitmapL.compress(Bitmap.CompressFormat.JPEG, 70, baos);
				byte[] b = baos.toByteArray();
				bitmap64L = new String(Base64Coder.encode(b));
	
				ByteArrayOutputStream baosS = new ByteArrayOutputStream();
				mBitmapS.compress(Bitmap.CompressFormat.JPEG, 70, baosS);
				byte[] bS = baosS.toByteArray();
				bitmap64S = new String(Base64Coder.encode(bS));
			}
			
			Intent data = new Intent();
			
			Product product = null;
			
			if(mPhoto) {
				// Photo mode with no picture ends without setting a result, so the caller gets the
				// default cancelled result.
				if (mBitmapL == null) {
					finish();
					return;
				}
				product = mBeamy.getDataHelper().loadProduct(mEan);
				data.putExtra("add_photo", true);
			} else {				
				// A new product gets only its EAN here; edit mode reloads the stored one, which
				// may come back null, in which case the form fields are not applied.
				if(!mEdit) {
					product = new Product();
					product.setEan(mEan);
				} else {
					product = mBeamy.getDataHelper().loadProduct(mEan);
				}
				
				if(product != null) {
					product.setTitle(mName.getText().toString().trim());
					product.setCompany(mBrand.getText().toString().trim());
					product.setReference(mReference.getText().toString().trim());
                    product.setUser(mBeamy.getUser_2());
				}
			}
			
			if(mBitmapL != null && product != null) {
				// Products created or edited here use source 1; in photo mode the random value
				// falls in 10000 to 59999, e.g. Math.random() of 0.5 gives 35000.
				int source = 1;
				// Photos added to an existing product get a random source id
				if (mPhoto)
					source = (int)(Math.random() * 50000 + 10000);
				// Both sizes share the same source and photo flag, and that source is also passed
				// back to the caller with the encoded images.
				product.addImage(new Image(mEan, "S", mBitmapS, source, mPhoto));
				product.addImage(new Image(mEan, "L", mBitmapL, source, mPhoto));
				data.putExtra("bitmap64S", bitmap64S);
				data.putExtra("bitmap64L", bitmap64L);
				data.putExtra("source", source);
			}
			
			// A save and RESULT_OK happen only when a product was obtained; otherwise the activity
			// just finishes.
			if (product != null) {
			    mBeamy.getDataHelper().saveProduct(product);
			    setResult(RESULT_OK, data);
			}
			finish();
		}
		else if(view == mImage)
			showDialog();
	}
	
	/**
	 * Offers camera or gallery; the chosen index selects the intent and is also its request code.
	 */
	public void showDialog() {

        final CharSequence[] items = { getString(R.string.select_camera), getString(R.string.select_gallery) }; 

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon_small);
        builder.setTitle(R.string.select_image_from);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                Intent intent;
                
                switch (item) {
                
                    case FROM_CAMERA:
                        intent = new Intent("android.media.action.IMAGE_CAPTURE");
                        // The camera app is asked to write to a fixed file on external storage,
                        // which onActivityResult reads back from the same path and then deletes.
                        File f = new File(Environment.getExternalStorageDirectory(), "image.jpg");
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                        
                        startActivityForResult(intent, FROM_CAMERA);
                        break;
             
                    case FROM_GALLERY:
                        // If no app handles the pick intent, an alert is shown instead of the
                        // exception escaping.
                        try {
                            intent = new Intent(Intent.ACTION_PICK,
                            				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            
                            startActivityForResult(intent, FROM_GALLERY);
                        } catch (ActivityNotFoundException anfe) {
                            Helper.showAlert(AddProductActivity.this, 
                            		         R.string.operation_impossible, 
                            		         R.string.no_gallery_intent, 
                            		         R.drawable.icon_small);
                        }
                        break;
                }
            }
        });
        builder.show();
	}

    public void onFocusChange(View v, boolean hasFocus) {

        // Shows only the hint of the field that just gained focus; a field losing focus hides all
        // three until the next field reports gaining it.
        mNameHint.setVisibility((v == mName && hasFocus) ? View.VISIBLE : View.GONE);
        mBrandHint.setVisibility((v == mBrand && hasFocus) ? View.VISIBLE : View.GONE);
        mReferenceHint.setVisibility((v == mReference && hasFocus) ? View.VISIBLE : View.GONE);        
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed picks change nothing, so any earlier image and its bitmaps are kept.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case FROM_CAMERA:
                    try {
                        File f = new File(Environment.getExternalStorageDirectory(), "image.jpg");
                        // The file is decoded twice, with 200 for the preview and 800 for the
                        // large copy sent on confirmation.
                        mBitmapS = Helper.decodeFile(f, 200);
                        mBitmapL = Helper.decodeFile(f, 800);
                        
                        mImage.setImageBitmap(mBitmapS);
                        f.delete();
                    } catch (OutOfMemoryError e) {
                        mImage.setImageBitmap(null);
                        Log.e(TAG, "Error receiving image result", e);
                    }
                    break;
                    
                case FROM_GALLERY:
                    try {
                        Uri selectedImage = intent.getData();
                        // The gallery returns a content URI, so the file path is looked up through
                        // the media store's data column; the cursor is closed even if reading it
                        // fails.
                        String[] filePathColumn = { android.provider.MediaStore.Images.Media.DATA };
                        
                        Cursor cursor = getContentResolver().query(
                                               selectedImage, filePathColumn, null, null, null);
                        File f;
                        try {
                            cursor.moveToFirst();
                             
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            f = new File(cursor.getString(columnIndex));
                        } finally {
                            cursor.close();
                        }
                        
                        mBitmapS = Helper.decodeFile(f, 200);
                        mBitmapL = Helper.decodeFile(f, 800);
                        mImage.setImageBitmap(mBitmapS);
                    } catch (Exception e) {
                        mImage.setImageBitmap(null);
                        mBeamy.reportError(this, e);
                    }
                    break;
            }
        }
    }
}
