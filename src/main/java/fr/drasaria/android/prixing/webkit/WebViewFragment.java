package fr.drasaria.android.prixing.webkit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.drasaria.android.prixing.app.PrixingFragment;

/**
 * A fragment whose view is a WebView; the host fills it through getWebView() once the view
 * exists (PrixingFragmentLifecycleCallbacks.onViewCreated). With the "args:open_url_in_browser"
 * argument set, links open in the browser instead of in place.
 */
public class WebViewFragment extends PrixingFragment<Void> {

	private static final String ARGS_OPEN_URL_IN_BROWSER = "args:open_url_in_browser";

	private WebView mWebView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mWebView = new WebView(getActivity());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(mWebViewClient);
		return mWebView;
	}

	@Override
	public void onResume() {
		super.onResume();
		mWebView.onResume();
	}

	@Override
	public void onPause() {
		mWebView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (mWebView != null) {
			mWebView.destroy();
			mWebView = null;
		}
		super.onDestroy();
	}

	/**
	 * Null before onCreateView and after onDestroy.
	 */
	public WebView getWebView() {
		return mWebView;
	}

	private WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Bundle arguments = getArguments();
			if (arguments != null && arguments.getBoolean(ARGS_OPEN_URL_IN_BROWSER, false)) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
			// Loads the link in this WebView.
			return false;
		}
	};
}
