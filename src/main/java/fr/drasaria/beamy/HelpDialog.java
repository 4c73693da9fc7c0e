package fr.drasaria.beamy;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

/**
 * A near-full-screen dialog that shows the asset HTML page named by the key. An optional checkbox
 * records the key in preferences.
 */
public class HelpDialog extends Dialog {

	private static final String BASE_FILE = "file:///android_asset/";
	public static final String CART = "cart";
	private String mKey;
	private Button mClose;
	private CheckBox mCheck;
	
	/**
	 * Check if a preference value is stored for the given help key
	 * @param key
	 * @return
	 */
	public static boolean shouldShow(String key) {
		// Returns true only when some value is stored under the key, which the checkbox stores as
		// "true".
		return Beamy.getInstance().getPreferences().getString(key) != null;
	}

	//-------------------------------------------------//
	
	/**
	 * Help dialog
	 * @param context
	 * @param key HTML filename to use in asset
	 */
	public HelpDialog(Context context, String key) {
		this(context, key, false);
	}
	
	/**
	 * Help dialog
	 * @param context
	 * @param key HTML filename to use in asset
	 * @param showCheckbox
	 */
	public HelpDialog(Context context, String key, boolean showCheckbox) {
		super(context);
		mKey = key;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help_dialog);
		WebView webview = (WebView) findViewById(R.id.webview);
		webview.loadUrl(BASE_FILE + mKey + ".html");
		inflateDialog((LinearLayout) findViewById(R.id.layout));
		mClose = (Button) findViewById(R.id.close);
		mClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		mCheck = (CheckBox) findViewById(R.id.no_show);
		mCheck.setVisibility(showCheckbox ? View.VISIBLE : View.GONE);
		mCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ticking stores "true" under the key and unticking removes it, so shouldShow
				// follows the box.
				if (mCheck.isChecked()) {
					Beamy.getInstance().getPreferences().setKey(mKey, "true");
				}
				else {
					Beamy.getInstance().getPreferences().clearKey(mKey);
				}
			}
		});
	}

	//-------------------------------------------------//
	
	/**
	 * Set OnClickListener on Close button
	 * @param listener
	 */
	public void setOnCloseListener(View.OnClickListener listener) {
		// This replaces the default listener, so the dialog no longer dismisses itself unless the
		// new listener does.
		mClose.setOnClickListener(listener);
	}

	//-------------------------------------------------//
	
	/**
	 * Inflate layout to use nearly the full screen size
	 * @param layout Layout to inflate (will use its context to get Window size)
	 */
	public static void inflateDialog(LinearLayout layout) {
		WindowManager wm = (WindowManager) layout.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The minimum size is the display minus 10 px per axis, e.g. 480x800 gives 470x790.
		layout.setMinimumWidth(display.getWidth() - 10);
		layout.setMinimumHeight(display.getHeight() - 10);
	}
	
	//-------------------------------------------------//
	
}
