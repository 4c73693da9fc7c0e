/*
 * Shows one loyalty card passed as JSON in the "fidcard" intent extra: its store, an optional
 * name, its number, a logo fetched through the shared image loader, and the barcode bitmap. The
 * window is forced to full brightness while it is shown. Tapping the layout fades a close button
 * in or out, and the close button finishes the activity. mShowButtons records which fade the next
 * tap runs.
 */
package fr.drasaria.beamy;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.drasaria.android.prixing.view.animation.AnimationHelper;
import fr.drasaria.beamy.base.BaseActivity;
import fr.drasaria.beamy.type.FidCard;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles the activity that shows barcode from fidcards
 * 
 */
public class FidCardActivity extends BaseActivity {
	/**
	 * False at start, so the first tap on the layout fades the close button in.
	 */
	private boolean mShowButtons = false;
	private ImageButton mClose; // Close button
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fidcard_activity);
		
		// We get the fidcard
		try {
			// The caller must put the card's JSON string under "fidcard", as FidCardListActivity
			// does; if parsing or building the card throws, the catch below reports it and the
			// views stay as inflated.
			FidCard fidcard = new FidCard(new JSONObject(getIntent().getExtras().getString("fidcard")));
			((TextView) findViewById(R.id.store)).setText(fidcard.getStore());
			// We set the name if non-empty
			if (fidcard.getName() != null && fidcard.getName().length() > 0) {
				((TextView) findViewById(R.id.name)).setText(fidcard.getName());
			} else {
				((TextView) findViewById(R.id.name)).setVisibility(View.GONE);
			}
			((TextView) findViewById(R.id.number)).setText(fidcard.getNumber());
			mBeamy.getImageLoader().load((ImageView) findViewById(R.id.image), fidcard.getUrlImage());
			((ImageView) findViewById(R.id.barcode)).setImageBitmap(fidcard.getBarcode());
		} catch (JSONException e) {
			mBeamy.reportExceptionToCapptain(e);
		}
		
		((RelativeLayout) findViewById(R.id.layout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleButtons();
			}
		});

		// Full brightness so the barcode can be scanned
		WindowManager.LayoutParams layout = getWindow().getAttributes();
        // 1.0 is the top of the brightness range; it is a window attribute, so it holds only while
        // this window is shown.
        layout.screenBrightness = 1.0F;
        getWindow().setAttributes(layout);
		
		mClose = (ImageButton) findViewById(R.id.close);
		mClose.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { finish(); } });
	}
	
	private void toggleButtons() {
		// Fade-in makes the button visible as the animation starts so the fade can be seen;
		// fade-out hides it only when the animation ends, so it stays on screen while fading.
		if (!mShowButtons) {
			Animation animation = AnimationHelper.fadeIn(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) { mClose.setVisibility(View.VISIBLE); }
				@Override public void onAnimationRepeat(Animation animation) { }
				@Override public void onAnimationEnd(Animation animation) { }
			});
			mClose.setAnimation(animation);
			animation.start();
		} else {
			Animation animation = AnimationHelper.fadeOut(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) { }
				@Override public void onAnimationRepeat(Animation animation) { }
				@Override public void onAnimationEnd(Animation animation) { mClose.setVisibility(View.GONE); }
			});
			mClose.setAnimation(animation);
			animation.start();
		}
		((RelativeLayout) findViewById(R.id.layout)).invalidate();
		// Flipped right after the animation starts, so a second tap before the fade ends runs the
		// opposite fade.
		mShowButtons = !mShowButtons;
	}
}
