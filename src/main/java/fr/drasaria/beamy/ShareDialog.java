/*
 * Shows a share dialog holding a web-based like button for one product, whose code is appended to
 * the address the WebView loads. The constructor sets up an untitled window, enables JavaScript
 * and cookies, loads the page and wires the close button. When the page navigates to the login
 * page, the dialog hands that address to WebViewDialog through the owning activity and then
 * dismisses itself. inflateDialog is a separate static helper that stretches a layout to nearly
 * fill the screen.
 */
package fr.drasaria.beamy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fr.drasaria.widget.WebViewDialog;

public class ShareDialog extends Dialog {
	/**
	 * Owning activity; the login screen's result comes back to it under request code 4.
	 */
	private Activity mActivity;
	private WebView mWebView;
	private CookieManager mCookieManager;
	private ImageView mClose;

	public ShareDialog(Activity context, String eanCode) {
		super(context);

		mActivity = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_dialog);
		
		mWebView = (WebView)findViewById(R.id.share_webview);
        mWebView.setScrollContainer(false);
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        final WebSettings webSettings = mWebView.getSettings();

        // JavaScript runs the embedded button; CookieManager is a process-wide singleton, so
        // accepting cookies here applies to the app's other WebViews as well.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");

        mCookieManager = CookieManager.getInstance();
        mCookieManager.setAcceptCookie(true);
        
        // The EAN becomes the last path segment of the product address passed as href.
        mWebView.loadUrl("https://www.facebook.com/plugins/like.php?layout=standard&show_faces=false&action=recommend&colorscheme=light&href=http://www.product-share.example/product/" + eanCode);
        
        mClose = (ImageView)findViewById(R.id.share_close);
        mClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShareDialog.this.dismiss();
			}
        });
        
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                    String url) {

            	// Login URLs open WebViewDialog with request code 4, and the dialog
            	// closes. Returning false lets the WebView load every URL itself.
            	if (url.indexOf("facebook.com/login.php") > 0) {
    				Intent i = new Intent(mActivity, WebViewDialog.class);
    				i.putExtra("url", url);
    				i.putExtra("url_finish", "facebook.com/connect/connect");
    				mActivity.startActivityForResult(i, 4);
    				ShareDialog.this.dismiss();            		
            	}

            	return false;
            }
        });		
	}
	
	public static void inflateDialog(LinearLayout layout) {
		WindowManager wm = (WindowManager)layout.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();  
		// Leaves a 30-pixel margin in total on each axis: on a 480 by 800 display the layout is at
		// least 450 by 770.
		layout.setMinimumWidth(display.getWidth() - 30);  
		layout.setMinimumHeight(display.getHeight() - 30);  
	}
}
