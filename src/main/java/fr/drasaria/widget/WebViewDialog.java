/*
 * Shows a web page in an activity without a title bar and closes with RESULT_OK once a loaded
 * page's URL contains a given marker. onCreate reads the "url" and "url_finish" extras, loads the
 * page with WebViewDialogClient attached, enables JavaScript and cookies, and sizes the layout
 * close to the screen. The client's onPageFinished is where the result is set; it syncs cookies to
 * storage before finishing.
 */
package fr.drasaria.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import fr.drasaria.R;

public class WebViewDialog extends Activity {
    private WebView mWebView;
	private CookieManager mCookieManager;
    private String mUrl;
    private String mUrlFinish;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The launching intent must carry extras; a missing url_finish only turns off the
        // automatic close.
        Bundle extras = getIntent().getExtras();
        mUrl = extras.getString("url");
        mUrlFinish = extras.getString("url_finish");
		setContentView(R.layout.webview_dialog);
		this.setProgressBarVisibility(true);
        mWebView = (WebView)findViewById(R.id.webviewdialog_webview);
        mWebView.setWebViewClient(new WebViewDialogClient());
        mWebView.loadUrl(mUrl);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("UTF-8");
		mCookieManager = CookieManager.getInstance();
		mCookieManager.setAcceptCookie(true);
        LinearLayout llMain = (LinearLayout)findViewById(R.id.webviewdialog_ll);
        inflateDialog(llMain);
	}
	
    /**
     * Sets a minimum size of the display less 10 px wide and 60 px high, so a 480 by 800 screen
     * gives 470 by 740.
     */
    public static void inflateDialog(LinearLayout l) {
		WindowManager wm = (WindowManager)l.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
        l.setMinimumWidth(display.getWidth()-10);
        l.setMinimumHeight(display.getHeight()-60);
    }

	private final class WebViewDialogClient extends WebViewClient {//  Client周り実装

		  @Override
		  public void onPageStarted(WebView view, String url, Bitmap favicon) {//ページング処理開始
			  super.onPageStarted(view, url, favicon);
		  }

		  @Override
		  public void onPageFinished(WebView view, String url) {//ページング処理完了
			  super.onPageFinished(view, url);

			  // Substring match: any finished page whose URL contains mUrlFinish anywhere,
			  // including a redirect target, ends the activity.
			  if (mUrlFinish != null && url.indexOf(mUrlFinish) >= 0) {
				  CookieSyncManager.getInstance().sync();
				  setResult(Activity.RESULT_OK);
			      finish();	 
			  }
		  }

		  @Override
		  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			  super.onReceivedError(view, errorCode, description, failingUrl);
		  }
	}
}
