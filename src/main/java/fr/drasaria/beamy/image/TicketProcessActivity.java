/*
 * Lets the user photograph a receipt, finds the paper's edges, crops it, has the user mark one
 * band on the ticket per offer, scans barcodes where an offer has EANs, asks for a purchase date
 * and posts the result. Control runs from onCreate, which parses the offers and opens
 * CameraActivity, to onActivityResult, ProcessImageTask, displayImage and its touch listener, then
 * the button handler, doEanValidation (chained through ScanActivity results), selectDate and
 * sendTicket. mOfferIndex is shared as the cursor for both zone marking and scanning and is reset
 * to 0 between the two passes. mBitmap, mCanvas, mSavedBitmap and mRectZone are shared by the
 * touch code, resetZone and the button.
 */
package fr.drasaria.beamy.image;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.drasaria.android.prixing.view.animation.AnimationHelper;
import fr.drasaria.beamy.Beamy;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.base.BaseActivity;
import fr.drasaria.beamy.scanner.ScanActivity;
import fr.drasaria.beamy.type.Offer;
import fr.drasaria.beamy.widget.TitleBar;
import fr.drasaria.util.Base64Coder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketProcessActivity extends BaseActivity {
	/**
	 * Request codes that onActivityResult uses to tell a camera result from a scanner result.
	 */
	private static final int FROM_CAMERA = 123;
	private static final int FROM_SCAN = 456;
	/**
	 * Values ProcessImageTask keeps in mStatus: DECODING while it runs, and the two failure codes
	 * choose the error message in onPostExecute.
	 */
	private static final int SUCCESS = 0;
	private static final int DECODING = -1;
	private static final int FAIL_BORDER = 1;
	private static final int FAIL_LOAD = 2;
	
	private Display mDisplay;
	/**
	 * Cropped ticket scaled to the display width; mCanvas paints the band straight into it, and
	 * mSavedBitmap keeps a copy of the pixels under the band so resetZone can restore them.
	 */
	private Bitmap mBitmap;
	private Bitmap mSavedBitmap;
	private Canvas mCanvas;
	private Paint mPaintBitmap = new Paint();
	/**
	 * Band in mBitmap coordinates, display-wide and 2*mLineLayerSize tall.
	 */
	private Rect mRectZone;
	/**
	 * Photo size from the camera result extras; mHeight drives the decode sample size and the
	 * scale back to full resolution.
	 */
	private int mHeight;
	private int mWidth;
	/**
	 * Size of the cropped result before display scaling; offer zones are expressed in these units.
	 */
	private int mBitmapWidth;
	private int mBitmapHeight;
	private ImageView mImage;
	private ImageView mOfferImage;
	private TextView mOfferName;
	private ProgressDialog mPingDialog;
	private RotateAnimation mAnim;
	private ImageButton mButton;
	/**
	 * Collects Base64 JPEGs of each processing stage, sent to save_ticket once the task ends.
	 */
	private Bundle mBundle;
	private Offer mPendingOffer;
	private LinearLayout mLayout;
	private LinearLayout mLayoutOffer;
	private ArrayList<Offer> mOffers = new ArrayList<Offer>();
	
	/**
	 * Half the band height (display height / 20) and the band's centre row in mBitmap.
	 */
	private int mLineLayerSize;
	private int mLineLayerPos;
	private String mBitmapBase64;
	/**
	 * Only sent with the ticket when positive.
	 */
	private int mTicketTotal;
	private int mOfferIndex = 0;

	/**
	 * Pan limits and vertical offset, set by the pre-draw listener in displayImage.
	 */
	private int mMaxLeft;
	private int mMaxRight;
	private int mMaxTop;
	private int mMaxBottom;
	private int mOffsetY;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ticket_process_activity);

		mTitleBar = new TitleBar(this);
		mTitleBar.showButton2(R.drawable.ic_title_close, new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		mTitleBar.setInfoText(getString(R.string.dashboard_cashback));
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		mDisplay = wm.getDefaultDisplay();

		mImage = (ImageView) findViewById(R.id.ticket);
		mOfferImage = (ImageView) findViewById(R.id.image);
		mOfferName = (TextView) findViewById(R.id.name);
		mButton = (ImageButton) findViewById(R.id.button);
		mLayout = (LinearLayout) findViewById(R.id.layout);
		mLayoutOffer = (LinearLayout) findViewById(R.id.layout_offer);
		
		// Both layouts stay hidden until an image has been processed.
		mLayout.setVisibility(View.INVISIBLE);
		mLayoutOffer.setVisibility(View.INVISIBLE);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		// The offers come as a JSON string extra; any parse error reports the exception and
		// finishes the activity.
		try {
			JSONArray offers = new JSONArray(extras.getString("offers"));
			for(int i=0; i<offers.length(); i++)
				mOffers.add(new Offer(offers.getJSONObject(i)));
		} catch (JSONException jsone) {
			mBeamy.reportExceptionToCapptain(jsone);
			finish();
		}

		// Builds the wobble once the button has a size: ±3 degrees around its centre, 70 ms,
		// reversing forever. Returning true lets drawing go on, and the animation is rebuilt on
		// each pre-draw pass.
		ViewTreeObserver vto = mButton.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				mAnim = new RotateAnimation(-3, 3, mButton.getWidth() / 2, mButton.getHeight() / 2);
				mAnim.setRepeatMode(RotateAnimation.REVERSE);
				mAnim.setRepeatCount(Animation.INFINITE);
				mAnim.setDuration(70);
				return true;
			}
		});

		mButton.setVisibility(View.INVISIBLE);
		// Stores the current band as the zone of the current offer, then moves to the next offer
		// or, after the last one, to barcode checking.
		mButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mButton.setVisibility(View.INVISIBLE);
				mButton.setAnimation(null);
				
				Rect r = new Rect();
				r.left = 0;
				// mRectZone only exists after a tap has placed the band, and the button is hidden
				// until then. Only the rows are rescaled, by mBitmapHeight/mBitmap.getHeight(); the zone spans
				// the full result width.
				r.top = mRectZone.top * mBitmapHeight / mBitmap.getHeight();
				r.right = mBitmapWidth;
				r.bottom = mRectZone.bottom * mBitmapHeight / mBitmap.getHeight();
				mOffers.get(mOfferIndex).setZone(r);
				
				// Resetting to 0 lets doEanValidation walk every offer from the first.
				mOfferIndex++;
				if(mOfferIndex > (mOffers.size()-1)) {
					mOfferIndex = 0;
					doEanValidation();
				} else {
					// Restores the pixels under the band and shows the next offer; the button
					// stays hidden until a new band is placed.
					resetZone();	
					mImage.invalidate();
					setOffer(mOffers.get(mOfferIndex));
				}
			}
		});

		// Created before the camera starts so ProcessImageTask has somewhere to put its stage
		// images.
		mBundle = new Bundle();

		launchCameraActivity();
	}
	
	private void launchCameraActivity() {
		Intent intent = new Intent(this, CameraActivity.class);
		startActivityForResult(intent, FROM_CAMERA);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The key event is consumed once the camera is relaunched.
			launchCameraActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Any non-OK result, from either the camera or the scanner, ends the activity.
		if (resultCode == RESULT_OK) {
			if(requestCode == FROM_CAMERA) {
				mWidth = intent.getIntExtra("width", 0);
				mHeight = intent.getIntExtra("height", 0);
	
				new ProcessImageTask().execute();
			} else if(requestCode == FROM_SCAN) {
				// mOfferIndex already points past the scanned offer, so the call resumes with the
				// next one.
				mPendingOffer.setScannedEan(intent.getStringExtra("ean"));
				doEanValidation();
			}		
		} else {
			finish();
		}
	}
	
	/**
	 * Starts ScanActivity for the first offer, from mOfferIndex on, that has EANs, and returns;
	 * the scan result re-enters here. Example: offers A (0 EANs), B (2), C (0): A is skipped, B is
	 * scanned with the index left at 2, then C is skipped and the date is asked for.
	 */
	private void doEanValidation() {
		boolean scan=false;
		while((mOfferIndex<mOffers.size()) && !scan) {
			mPendingOffer = mOffers.get(mOfferIndex++);
			
			if(mPendingOffer.getEansCount()>0) {
				Intent intent = new Intent(this, ScanActivity.class);
				intent.putExtra("target_ean", mPendingOffer.getEansList());
				intent.putExtra("target_name", mPendingOffer.getTitle());
				intent.putExtra("target_url_image", mPendingOffer.getUrlImage());
				startActivityForResult(intent, FROM_SCAN);
				scan = true;
			}
		}
		
		if(!scan) {
			mOfferIndex=0;
			selectDate();
		}
	}

	private void selectDate() {
		// The picker opens on today's date.
		Calendar c = Calendar.getInstance();

		DatePickerDialog dp = new DatePickerDialog(TicketProcessActivity.this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// DatePicker months are 0-based, as GregorianCalendar expects; the date is at
				// local midnight.
				Date d = new GregorianCalendar(year, month, day).getTime();
				boolean ok = true;
				String name="";
				// Every offer is checked; if several fail, the message names the last one that
				// failed.
				for(Offer offer : mOffers) {
					if(!offer.checkDateValidity(d)) {
						ok=false;
						name=offer.getTitle();
					}
				}
				
				if(ok)
					sendTicket(year, month, day);
				else {
					AlertDialog.Builder alert = new AlertDialog.Builder(TicketProcessActivity.this);
					alert.setTitle(getString(R.string.erreur));
					alert.setMessage(getString(R.string.echec_date, name));
					alert.setIcon(R.drawable.icon_small);
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
							// After the error, the picker reopens so the user can choose again.
							selectDate();
						}
					});
					alert.show();
				}
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dp.setIcon(R.drawable.icon_small);
		dp.setTitle(getString(R.string.ticket_choix_date));
		// Cancelling the picker, by button or back, ends the whole flow.
		dp.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.annuler), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		dp.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		dp.show();
	}
	
	/**
	 * Builds the ticket request: the cropped JPEG, the checked-in shop, the date as yyyy-MM-dd,
	 * the total if positive, and per offer its id, scanned EAN and zone.
	 */
	private void sendTicket(int year, int month, int day) {
		Date date = new GregorianCalendar(year, month, day).getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		try {
			JSONObject params = new JSONObject();
			params.put("image", mBitmapBase64);
			params.put("shop_id", mBeamy.getCheckedInLocationId());
			params.put("purchase_date", sdf.format(date));
			if(mTicketTotal > 0)
				params.put("total", mTicketTotal);

			JSONArray offers = new JSONArray();
			for(Offer offer : mOffers) {
				JSONObject jOffer = new JSONObject();
				jOffer.put("id", offer.getId());
				jOffer.put("ean", offer.getScannedEan());
				jOffer.put("coordinates", offer.getZone());
				offers.put(jOffer);
			}
			params.put("offers", offers);
			
			// Shows a progress dialog while the request starts and hides it on error or end of
			// stream; the response body is parsed when present.
			Handler handler = new Handler() {
				public void handleMessage(Message message) {
					JSONObject resp = new JSONObject();
					try {
						Bundle reponseBundle = message.getData();
						if(reponseBundle!=null && reponseBundle.containsKey("json")) {
							resp = new JSONObject(reponseBundle.getString("json"));
						}
						switch (message.what) {
							case R.id.api_init:
								showIndeterminateProgressDialog(R.string.ticket_envoi);
								break;
								
							case R.id.api_error_io_exception:
							case R.id.api_error_internal:
							case R.id.api_eof:
								dismissIndeterminateProgressDialog();
								break;
						}
					} catch (JSONException jsone) {
						mBeamy.reportExceptionToCapptain(jsone);
					}
				}
			};
			mBeamy.getApiRunner().requestRails("POST", "tickets", params, handler);

		} catch (JSONException jsone) {
			mBeamy.reportExceptionToCapptain(jsone);
		}
		
	}
	
	/**
	 * The first offer slides in at once. Later ones slide out first, and their title and image are
	 * swapped in onAnimationEnd so the change happens while the panel is off screen.
	 */
	private void setOffer(final Offer offer) {
		if(mOfferIndex==0) {
			mOfferName.setText(offer.getTitle());
			mBeamy.getImageLoader().load(mOfferImage, offer.getUrlImage());
			mLayoutOffer.setAnimation(AnimationHelper.inFromLeftAnimation(null));
			mLayoutOffer.setVisibility(View.VISIBLE);
		} else {
			mLayoutOffer.setAnimation(AnimationHelper.outToRightAnimation(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					mOfferName.setText(offer.getTitle());
					mBeamy.getImageLoader().load(mOfferImage, offer.getUrlImage());
					mLayoutOffer.setAnimation(AnimationHelper.inFromLeftAnimation(null));
					mLayoutOffer.invalidate();
				}

				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationStart(Animation animation) {}
			}));
		}
	}
	
	/**
	 * Background pipeline: decode a small copy, rotate it, threshold by sampled luminance, find
	 * the left, right, top and bottom edges, then crop the full-resolution photo to those edges.
	 * Each stage image goes into mBundle.
	 */
	private class ProcessImageTask extends AsyncTask<Void, Integer, Boolean> {
		private int mStatus;
		
		@Override
		protected void onPreExecute() {
			mStatus = DECODING;
			showProgressDialog(R.string.traitement_image);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Progress runs 0 to 100 in the horizontal dialog.
			mPingDialog.setProgress(progress[0]);
		}
		
		/**
		 * Rec. 709 luma of one packed ARGB pixel, in 0..255, appended to lList.
		 */
		private void computeLuminance(int iPixel, ArrayList<Integer> lList, int[] pixels) {
			int r = (pixels[iPixel] >> 16) & 0xFF;
			int g = (pixels[iPixel] >> 8) & 0xFF;
			int b = pixels[iPixel] & 0xFF;
			int l = (int)(0.2126 * (float) r + 0.7152 * (float) g + 0.0722 * (float) b);
			lList.add(l);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Bitmap bitmap, b;
			FileInputStream fis;
			byte[] data;

			// The whole photo is read into data, which is used again for the full-resolution
			// decode.
			File file = Beamy.getInstance().getDiskCache().getPhotoTemporaryFile();
			try {
				fis = new FileInputStream(file);
				data = new byte[(int) file.length()];
				fis.read(data);
				fis.close();

				final BitmapFactory.Options options = new BitmapFactory.Options();
				int imageReductionRatio = 0;
				int min = 150;

				// Chooses the power-of-two sample size that brings the decoded height near 150.
				// Example: mHeight 1200 gives log(0.125)/log(0.5) = 3, so inSampleSize 8 and about
				// 150 rows.
				double tmpImageReductionRatio =
					Math.round(Math.log((double)min / mHeight) / Math.log(0.5));
				imageReductionRatio = (int)tmpImageReductionRatio;
				options.inSampleSize = (int) Math.pow(2, imageReductionRatio);

				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			} catch(FileNotFoundException e) {
				Beamy.getInstance().reportExceptionToCapptain(e);
				mStatus = FAIL_LOAD;
				return false;
			} catch(IOException e) {
				Beamy.getInstance().reportExceptionToCapptain(e);
				mStatus = FAIL_LOAD;
				return false;
			}

			if (bitmap == null || data == null) {
				mStatus = FAIL_LOAD;
				return false;
			}
			
			publishProgress(5);
			
			// Rotated 90 degrees; w and h below are sizes after rotation.
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			b = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

			mBundle.putString("bitmap_base", toBase64(b));

			int w = b.getWidth();
			int h = b.getHeight();
			
			// pixels is later reused as the overlay of detected edge points; pixels2 holds the
			// thresholded image.
			int[] pixels = new int[w*h];
			int[] pixels2 = new int[w*h];
			b.getPixels(pixels, 0, w, 0, 0, w, h);
			bitmap.recycle();
			b.recycle();
			
			// Samples a 20x20 window at the centre and four windows offset by 2/3 of the half
			// sizes. Example: w=150, h=200 puts the centre at (75,100) and the offsets at 50 and
			// 66.
			int sampleSize = 10;
			int x,y,i;
			
			int middlex = w/2;
			int middley = h/2;
			
			final ArrayList<Integer> lListMiddle = new ArrayList<Integer>();
			final ArrayList<Integer> lListCorners = new ArrayList<Integer>();

			// Sample luminance around the centre and around four points towards the corners
			for(y=middley-sampleSize; y<middley+sampleSize; y++) {
				publishProgress(5 + (int)((y-middley+sampleSize)*20/(sampleSize*2)));
				for(x=middlex-sampleSize; x<middlex+sampleSize; x++) {
					computeLuminance((y)*w + (x), lListMiddle, pixels);
					computeLuminance((y-middley*2/3)*w + (x-middlex*2/3), lListCorners, pixels);
					computeLuminance((y+middley*2/3)*w + (x-middlex*2/3), lListCorners, pixels);
					computeLuminance((y-middley*2/3)*w + (x+middlex*2/3), lListCorners, pixels);
					computeLuminance((y+middley*2/3)*w + (x+middlex*2/3), lListCorners, pixels);
				}
			}
			
			Collections.sort(lListMiddle);
			Collections.sort(lListCorners);
			
			// The threshold is the mean of the centre median and the corner median, so it sits
			// between the paper and the background brightness.
			int mediumMiddle = lListMiddle.get(lListMiddle.size()/2);
			int mediumCorners = lListCorners.get(lListCorners.size()/2);
			int medium = (mediumMiddle + mediumCorners) / 2;
			
			// Threshold the image: white (-1) above the median luminance, 0 otherwise
			for(y=0; y<h; y++) {
				if(y%4==0)
					publishProgress(25 + (y*35/h));
				for(x=0; x<w; x++) {
					int iPixel = (y)*w + (x);

					int r = (pixels[iPixel] >> 16) & 0xFF;
					int g = (pixels[iPixel] >> 8) & 0xFF;
					int b_val = pixels[iPixel] & 0xFF;
					int l = (int)(0.2126 * (float) r + 0.7152 * (float) g + 0.0722 * (float) b_val);
					
					// Color.WHITE is -1 (non-zero) for bright pixels, 0 for dark; pixels is reset
					// to opaque black to act as the overlay canvas.
					pixels2[iPixel] = l>medium?Color.WHITE:0;
					
					pixels[iPixel] = 0xFF000000;
				}
			}

			b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			b.setPixels(pixels2, 0, w, 0, 0, w, h);
			
			mBundle.putString("bitmap_threshold", toBase64(b));

			b.recycle();


			ArrayList<Integer> lListBorderLeft = new ArrayList<Integer>();
			ArrayList<Integer> lListBorderRight = new ArrayList<Integer>();

			// contrast is the run of dark pixels that marks an edge; margin ignores hits within
			// 10% of the half width from the centre.
			int contrast = 5;
			int margin = middlex/10;
		
			// Scan from the middle outwards for the first run of dark pixels on each side
			for(y=0; y<h; y+=2) {
				boolean stop;
				
				if(y%4==0)
					publishProgress(60 + (y*10/h));
							
				stop = true;
				for(x=0 ; x<middlex-(contrast) && stop ; x++) {
					int sum = 0;
					int iPixel = (y)*w + (x) + (middlex);

					for(i=0;i<contrast;i++) {
						try {
							sum += pixels2[iPixel+(i)];
						} catch(IndexOutOfBoundsException e){}
					}
					
					if(sum==0) {
						stop=false;
						if(x>=margin) {
							pixels[iPixel] = 0xFFFFFFFF;
							lListBorderRight.add(x + middlex);
						}
					}
				}
				
				// Mirror of the right-side scan, stepping leftwards from the centre.
				stop = true;
				for(x=0 ; x<middlex-(contrast) && stop ; x++) {
					int sum = 0;
					int iPixel = (y)*w - (x) + (middlex);

					for(i=0;i<contrast;i++) {
						try {
							sum += pixels2[iPixel-(i)];
						} catch(IndexOutOfBoundsException e){}
					}
					
					if(sum==0) {
						stop=false;
						if(x>=margin) {
							pixels[iPixel] = 0xFFFFFFFF;
							lListBorderLeft.add(middlex - x);
						}
					}
				}
			}
			
			
			// The top edge is the first bright pixel in the centre column of the upper half; the
			// bottom edge is the last one found scanning up from the bottom.
			int top = 0;
			for(y=0; y<h/2 && top==0; y++) {
				int iPixel = (y)*w + (middlex);
				if(pixels2[iPixel]!=0) {
					top=y;
				}
			}

			int bottom = h;
			for(y=h-1; y>=h/2 && bottom==h; y--) {
				int iPixel = (y)*w + (middlex);
				if(pixels2[iPixel]!=0) {
					bottom=y;
				}
			}
			
			publishProgress(75);


			// Fails when either side gave no hits or the found height is under a fifth of the
			// image.
			if(lListBorderLeft.size()==0 || lListBorderRight.size()==0 || ((bottom-top)<h/5)) {
				mStatus = FAIL_BORDER;
				return false;
			}
			
			Collections.sort(lListBorderLeft);
			Collections.sort(lListBorderRight);
			
			// The median per-row hit is used so that stray rows do not move the edge.
			int left = lListBorderLeft.get(lListBorderLeft.size()/2);
			int right = lListBorderRight.get(lListBorderRight.size()/2);

			// Debug image: the edge points plus the four red edge lines.
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
			
			publishProgress(80);

			final Canvas canvas = new Canvas(bitmap);
			final Paint paint = new Paint();
			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.STROKE);
			
			canvas.drawLine(left, 0, left, h, paint);
			canvas.drawLine(right, 0, right, h, paint);
			canvas.drawLine(0, top, w, top, paint);
			canvas.drawLine(0, bottom, w, bottom, paint);

			mBundle.putString("bitmap_border", toBase64(bitmap));
			bitmap.recycle();
			
			publishProgress(85);

			// Maps sampled, rotated coordinates back to the full decode; w is the sampled height,
			// so the factor is about inSampleSize. Example: mHeight 1200 / w 150 = 8.
			float factor = ((float)mHeight/w);

			left = (int)(left*factor);
			right = (int)(right*factor);
			top = (int)(top*factor);
			bottom = (int)(bottom*factor);

			final BitmapFactory.Options optionsCropped= new BitmapFactory.Options();
			optionsCropped.inScaled = false;
			optionsCropped.inPreferredConfig = Bitmap.Config.RGB_565;
			optionsCropped.inDither=false;
			optionsCropped.inJustDecodeBounds = false;
			optionsCropped.inPurgeable = true;

			// Full-resolution decode of the same bytes, in RGB_565.
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, optionsCropped);
			
			data = null;
			
			publishProgress(90);

			matrix = new Matrix();
			matrix.postRotate(90);
			// A rotated row is an original column and a rotated column x is original row height-x,
			// so the crop takes columns top..bottom and rows height-right..height-left, then
			// rotates the crop upright.
			b = Bitmap.createBitmap(bitmap, top, bitmap.getHeight() - right, bottom - top, right-left, matrix, true);

			bitmap.recycle();
			
			publishProgress(95);
			
			// This Base64 image is the one posted with the ticket, and offer zones are in its
			// pixel size.
			mBitmapBase64 = toBase64(b);
			mBitmapWidth = b.getWidth();
			mBitmapHeight = b.getHeight();
			mBundle.putString("bitmap_result", mBitmapBase64);
			
			// Scales the crop to the display width to give the bitmap the user marks.
			float scale = (float) mDisplay.getWidth() / b.getWidth();

			matrix = new Matrix();
			matrix.postScale(scale, scale);

			mBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
			b.recycle();
			
			publishProgress(100);

			mStatus = SUCCESS;
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			dismissProgressDialog();
			// The stage images are posted whether or not processing succeeded.
			mBeamy.getApiRunner().request("POST", "save_ticket", mBundle, new ApiHandler());
			if (success) {
				displayImage();
			} else {
				int messageErreur = 0;
				
				switch (mStatus) {
					case FAIL_BORDER:
						messageErreur = R.string.process_erreur_border;
						break;
					case FAIL_LOAD:
						messageErreur = R.string.process_erreur_load;
						break;
				}
				
				AlertDialog.Builder alert = new AlertDialog.Builder(TicketProcessActivity.this);
				alert.setTitle(getString(R.string.echec_analyse));
				alert.setMessage(getString(messageErreur));
				alert.setIcon(R.drawable.icon_small);
				// On failure, OK sends the user back to the camera to retake the photo.
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						launchCameraActivity();
					}
				});
				alert.show();
			}
		}

		@Override
		protected void onCancelled() {
			dismissProgressDialog();
		}
	}
	
	private void showProgressDialog(int messageId) {
		// Any earlier dialog is dismissed first; BadTokenException, thrown when the window is
		// gone, is swallowed.
		dismissProgressDialog();
		try {
			mPingDialog = new ProgressDialog(this);
			mPingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mPingDialog.setMessage(getString(messageId));
			mPingDialog.setCancelable(false);
			mPingDialog.show();
		} catch(WindowManager.BadTokenException bte) {
		}
	}

	private void dismissProgressDialog() {
		try {
			if (mPingDialog != null && mPingDialog.isShowing()) {
				mPingDialog.dismiss();
			}
		} catch(IllegalArgumentException e) {
		} catch(Exception ex) {
		}
	}

	/**
	 * JPEG at quality 80, returned as Base64 text.
	 */
	private String toBase64(Bitmap bitmap) {
		ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayBitmapStream);
		return new String(Base64Coder.encode(byteArrayBitmapStream.toByteArray()));
	}

	/**
	 * Pastes the saved strip back over the band, then recycles it so a second call does nothing;
	 * mRectZone is kept.
	 */
	private void resetZone() {
		if (mSavedBitmap != null && mRectZone != null) {
			if (!mSavedBitmap.isRecycled()) {
				mCanvas.drawBitmap(mSavedBitmap, mRectZone.left, mRectZone.top, mPaintBitmap);
				mSavedBitmap.recycle();
			}
		}
	}
	
	/**
	 * Parses the save_ticket response if present; no message code triggers any action.
	 */
	private class ApiHandler extends Handler {
		public void handleMessage(Message message) {
			JSONObject resp;
			try {
				resp = new JSONObject();
				Bundle reponseBundle = message.getData();
				if(reponseBundle!=null && reponseBundle.containsKey("json")) {
					resp = new JSONObject(reponseBundle.getString("json"));
				}
				switch (message.what) {
					default:
						break;
				}
			} catch (JSONException jsone) {
				mBeamy.reportExceptionToCapptain(jsone);
			} catch (IllegalArgumentException e) {}
		}
    }
	
	private void displayImage() {
		mLayout.setVisibility(View.VISIBLE);
		mImage.setImageBitmap(mBitmap);
		setOffer(mOffers.get(mOfferIndex));
		
		ViewTreeObserver vto = mImage.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				// mBitmap has the display width, so maxX stays close to zero and horizontal
				// panning has little room; vertical limits are half the overflow past the view
				// height, floored at 0.
				int maxX = mBitmap.getWidth()/2 - mDisplay.getWidth()/2;
				int maxY = mBitmap.getHeight()/2 - mImage.getMeasuredHeight()/2;
				if(maxY<0)
					maxY = 0;
				mMaxLeft = maxX*-1;
				mMaxRight = maxX;
				mMaxTop = maxY*-1;
				mMaxBottom = maxY;
				// projectionToBitmap adds this offset and the scroll total to a touch y to get a
				// bitmap row.
				mOffsetY = (mBitmap.getHeight() - mImage.getMeasuredHeight())/2;
				if(mOffsetY<0)
					mOffsetY=0;
				return true;
			}
		});
		
		// The band is painted straight into mBitmap, which is why resetZone must restore the
		// pixels under it.
		mCanvas = new Canvas(mBitmap);
		
		final Paint paintZone = new Paint();
		// Translucent yellow (alpha 100) so the text under the band stays readable.
		paintZone.setColor(Color.argb(100, 255, 255, 0));
		
		mLineLayerSize = mDisplay.getHeight()/20;
	
		// A tap (at most 2 px of vertical travel) places the band at that row, a drag that starts
		// inside the band moves it, and any other drag pans within the limits.
		mImage.setOnTouchListener(new View.OnTouchListener() {
			float downX;
			float downY;
			float initialDownY;
		
			static final int MODE_BITMAP = 0;
			static final int MODE_LINE = 1;
			
			int totalX;
			int totalY;
	
			int status = 0;
			
			int scrollByX;
			int scrollByY;
	
			// Restores the old strip, clamps the centre so the band fits, and saves the pixels
			// under it before painting. Example: size 40 on a 900-row bitmap turns y=10 into 40
			// and y=890 into 860. The first band fades the button in, then starts the wobble.
			private void drawLineLayer(int y) {
				resetZone();
	
				if((y-mLineLayerSize) < 0) {
					y -= (y-mLineLayerSize);
				}
				
				if(((y-mLineLayerSize)+ mLineLayerSize*2) > mBitmap.getHeight()) {
					y -= (((y-mLineLayerSize) + mLineLayerSize*2) - mBitmap.getHeight());
				}
				
				mRectZone = new Rect(0,y-mLineLayerSize,mDisplay.getWidth(),y+mLineLayerSize);
				mSavedBitmap = Bitmap.createBitmap(mBitmap,mRectZone.left,mRectZone.top,mRectZone.width(),mRectZone.height());
				mCanvas.drawRect(mRectZone, paintZone);
				
				mImage.invalidate();
				
				mLineLayerPos = y;
				
				if(mButton.getVisibility() == View.INVISIBLE) {
					mButton.setAnimation(AnimationHelper.fadeInLong(new Animation.AnimationListener() {
						public void onAnimationEnd(Animation animation) {
							mButton.setAnimation(mAnim);
						}
						public void onAnimationRepeat(Animation animation) {}
						public void onAnimationStart(Animation animation) {}
					}));
					mButton.setVisibility(View.VISIBLE);
				}
			}
			
			
			private int projectionToBitmap(float y) {
				return (int)(mOffsetY + y + totalY);
			}
	
			public boolean onTouch(View v, MotionEvent event) {
				int yProj;
				
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						downX = event.getX();
						downY = event.getY();
						initialDownY = downY;
						
						yProj = projectionToBitmap(downY);
	
						// Inclusive bounds: a press on the band's edge rows still grabs the band.
						if(yProj <= mLineLayerPos + mLineLayerSize && yProj >= mLineLayerPos - mLineLayerSize) {
							status = MODE_LINE;
						} else {
							status = MODE_BITMAP;
						}
						break;
			
					case MotionEvent.ACTION_MOVE:
						
						float x = event.getX();
						float y = event.getY();
			
						scrollByX = (int)(downX - x);
						scrollByY = (int)(downY - y);

						switch(status) {
							case MODE_BITMAP:
								
								// totalX and totalY hold the total scroll; a move past a limit is
								// cut so the total lands on the limit. Example: mMaxTop -50,
								// totalY -45, drag down 10 gives scrollByY -10 and totalY -55, cut
								// to scrollByY -5 and totalY -50.
								if(x > downX) {
									if(totalX == mMaxLeft) {
										scrollByX = 0;
									}
									if(totalX > mMaxLeft) {
										totalX += scrollByX;
									}
									if(totalX < mMaxLeft) {
										scrollByX = mMaxLeft - (totalX - scrollByX);
										totalX = mMaxLeft;
									}
								}

								if(x < downX) {
									if(totalX == mMaxRight) {
										scrollByX = 0;
									}
									if(totalX < mMaxRight) {
										totalX += scrollByX;
									}
									if(totalX > mMaxRight) {
										scrollByX = mMaxRight - (totalX - scrollByX);
										totalX = mMaxRight;
									}
								}

								if(y > downY) {
									if(totalY == mMaxTop) {
										scrollByY = 0;
									}
									if(totalY > mMaxTop) {
										totalY += scrollByY;
									}
									if(totalY < mMaxTop) {
										scrollByY = mMaxTop - (totalY - scrollByY);
										totalY = mMaxTop;
									}
								}

								if(y < downY) {
									if(totalY == mMaxBottom) {
										scrollByY = 0;
									}
									if(totalY < mMaxBottom) {
										totalY += scrollByY;
									}
									if(totalY > mMaxBottom) {
										scrollByY = mMaxBottom - (totalY - scrollByY);
										totalY = mMaxBottom;
									}
								}

								mImage.scrollBy(scrollByX, scrollByY);
								break;
								
							case MODE_LINE:
								// Moves the band by the finger's vertical delta since the last
								// event.
								drawLineLayer(mLineLayerPos - (int)(downY - y));
								break;
						}
						
						// Deltas are taken per event, so the down point follows the finger.
						downX = x;
						downY = y;
						break;
	
					case MotionEvent.ACTION_UP:
						switch(status) {
							case MODE_BITMAP:
								// Only a near-stationary release counts as a tap; the original
								// press row is projected with the current scroll.
								if(!(initialDownY > (downY+2) || initialDownY < (downY-2))) {
									yProj = projectionToBitmap(initialDownY);
									drawLineLayer(yProj);
								}
								break;
						}
						break;
				}
				return true;
			}
	    });
	}
}
