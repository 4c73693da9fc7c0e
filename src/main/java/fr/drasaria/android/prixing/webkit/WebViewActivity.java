package fr.drasaria.android.prixing.webkit;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.drasaria.android.prixing.app.BaseActivity;

/**
 * Shows the page at the "fr.drasaria.beamy.extra.URL" extra, a bundled asset page
 * (file:///android_asset/...) or a remote one. Links are followed in place. Without a
 * "fr.drasaria.beamy.extra.TITLE" extra, the page title becomes the activity title.
 */
public class WebViewActivity extends BaseActivity {

	public static final String EXTRA_URL = "fr.drasaria.beamy.extra.URL";
	public static final String EXTRA_TITLE = "fr.drasaria.beamy.extra.TITLE";

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		setHostContentView(mWebView);

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		mWebView.setWebViewClient(new WebViewClient());
		if (TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_TITLE))) {
			mWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onReceivedTitle(WebView view, String title) {
					setTitle(title);
				}
			});
		}
		// A restored activity loads the page again.
		mWebView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}

	@Override
	protected void onDestroy() {
		mWebView.destroy();
		super.onDestroy();
	}
}
