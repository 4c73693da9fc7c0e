/*
 * Shows, full size, the first sorted image of the product named by the "ean" extra, with only
 * close and alert buttons and no voting or thumbnail strip. The alert button asks for confirmation
 * and then posts an image error report. The reply to that report and the delayed hide message both
 * arrive on the same handler. Tapping the picture fades the two buttons in or out, and they hide
 * themselves two seconds after creation unless already hidden.
 */
package fr.drasaria.beamy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import fr.drasaria.android.prixing.view.animation.AnimationHelper;
import fr.drasaria.beamy.base.BaseActivity;
import fr.drasaria.beamy.type.ImageGroup;
import fr.drasaria.beamy.type.Product;
import fr.drasaria.beamy.widget.StatusBox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageViewActivity extends BaseActivity {
	
	/**
	 * Private handler code; it shares the switch with R.id.api_result_ok, so its value must differ
	 * from that id.
	 */
	private static final int HIDE_BUTTONS = 654321;
	/**
	 * True while the buttons are visible; toggleButtons flips it after starting each fade.
	 */
	private boolean mShowButtons = true;
	private ImageView mImage;
	private ProgressBar mProgress;
	private ImageButton mClose, mAlert;
	private String mEan;
	private ImageGroup mGroup;
	private ApiHandler mApiHandler = new ApiHandler();
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageview_activity);
		
		// The launching intent must carry extras; getExtras() returns null when there are none.
		mEan = getIntent().getExtras().getString("ean");
		Product product = mBeamy.getDataHelper().loadProduct(mEan);
		
		// Without a product or images the activity closes, and none of the views are bound.
		if (product == null || product.getImageCount() == 0) {
			finish();
		}
		else {
			// The image shown, and the one any alert reports.
			mGroup = product.getSortedImageGroup().get(0);
			mImage = (ImageView) findViewById(R.id.imageview_activity_image);
			mProgress = (ProgressBar) findViewById(R.id.imageview_activity_progress);
			mBeamy.getImageLoader().load(mImage, mProgress, mGroup.getBigUrl());

			mAlert = (ImageButton) findViewById(R.id.alert);
			mAlert.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder alert = new AlertDialog.Builder(ImageViewActivity.this);
		        	alert.setTitle(getString(R.string.attention));
		        	alert.setIcon(R.drawable.icon_small);
		        	alert.setMessage(getString(R.string.envoyer_alerte_image));
		        	alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int whichButton) { 
		        			sendAlertReport();
		        			dialog.dismiss();
		        		}
		        	});
		        	alert.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int whichButton) {
		        			dialog.cancel();
		        		}
		        	});
		        	alert.show();
				}
			});
			mClose = (ImageButton) findViewById(R.id.close);
			mClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			mImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleButtons();
				}
			});

			// Auto-hide after 2000 ms; the handler skips it if a tap already hid the buttons.
			Message msg = new Message();
			msg.what = HIDE_BUTTONS;
			mApiHandler.sendMessageDelayed(msg, 2000);
		}
	}

	//-------------------------------------------------//
	
	 private void toggleButtons() {
		 Animation anim;
		 // Fading in shows the buttons when the animation starts; fading out hides them only when
		 // it ends, so the fade stays visible.
		 if (!mShowButtons) {
			 anim = AnimationHelper.fadeIn(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) { }
				@Override
				public void onAnimationRepeat(Animation animation) { }
				@Override
				public void onAnimationStart(Animation animation) {
					mAlert.setVisibility(View.VISIBLE);
					mClose.setVisibility(View.VISIBLE);
				}
			 });
		 }
		 else {
			 anim = AnimationHelper.fadeOut(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					mAlert.setVisibility(View.GONE);
					mClose.setVisibility(View.GONE);
				}
				@Override
				public void onAnimationRepeat(Animation animation) { }
				@Override
				public void onAnimationStart(Animation animation) { }
			 });
		 }
		 // Both buttons share one animation so they fade together.
		 mClose.setAnimation(anim);
		 mAlert.setAnimation(anim);
		 anim.start();
		 mImage.invalidate();
		 mShowButtons = !mShowButtons;
	}
	
	//-------------------------------------------------//

	private class ApiHandler extends Handler {
		public void handleMessage(Message message) {
			// An empty default lets HIDE_BUTTONS, which has no payload, go through the same
			// parsing path.
			JSONObject json = new JSONObject();
			try {
				Bundle bundle = message.getData();
				if (bundle != null && bundle.containsKey("json")) {
					String json_debug = bundle.getString("json");
					json = new JSONObject(json_debug);
				}
				switch (message.what) {
				// Only report replies, marked by "error_report", produce a toast.
				case R.id.api_result_ok:
					if (json.has("error_report")) {
						StatusBox.toast(ImageViewActivity.this, R.string.envoi_alert_ok, 1500, 0);
					}
					break;
				case HIDE_BUTTONS:
					// Hides only if still shown; a toggle here would otherwise bring hidden
					// buttons back.
					if (mShowButtons) {
						toggleButtons();
					}
					break;
				}
			} catch (JSONException e) {
				mBeamy.reportExceptionToCapptain(e);
			}
		}
	};
	
	//-------------------------------------------------//
	
	private void sendAlertReport() {
		try {
			JSONObject error = new JSONObject();
			JSONArray array = new JSONArray();
			// Body sent: {"errors":[big url],"type":"image","target":ean}.
			array.put(mGroup.getBigUrl());
			error.put("errors", array);
			error.put("type", "image");
			error.put("target", mEan);
			mBeamy.getApiRunner().request("POST", "report_error", error, mApiHandler);
		}
		catch (JSONException e) {
			mBeamy.reportExceptionToCapptain(e);
		}
	}

}
