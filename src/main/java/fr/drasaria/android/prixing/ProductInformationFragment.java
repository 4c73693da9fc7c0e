/*
 * Displays HTML product content, passed as a string argument, in a WebView, with a StatefulView
 * showing loading, an error or the page. The page's stylesheet link uses an internal prixing URL.
 * On API 11 and up the WebViewClient answers that request with the CSS from the app's assets,
 * while on older versions the link is rewritten to the asset URL before loading. Link clicks that
 * the URI matcher does not recognize are sent to an external ACTION_VIEW activity.
 */
package fr.drasaria.android.prixing;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.util.PrixingUriMatcher;
import fr.drasaria.android.prixing.webkit.URLUtils;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.beamy.R;

import java.io.IOException;

public class ProductInformationFragment extends PrixingFragment<Void> {
	private static final String ASSETS_URL_STYLESHEET = "styles/android.css";
	private static final String URL_STYLESHEET = "prixing://internal/product/stylesheet";
	
	public static final String ARG_CONTENT = "arg:content";
	
	private WebView mWebView;
	private StatefulView mStatefulView;
	private PrixingUriMatcher mUriMatcher;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.product_information_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mUriMatcher = new PrixingUriMatcher(getPrixingActivity());
		
		mWebView = (WebView) view.findViewById(R.id.web_view);
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		mStatefulView = (StatefulView) view.findViewById(R.id.state);
		mStatefulView.setDataView(mWebView);
		mStatefulView.setLoadingText(R.string.loading);
		mStatefulView.setErrorSpecs(R.string.pt_info_error_title, 0);
		// Starts in Loading. onPageFinished switches to Data, and missing or empty content
		// switches to Error.
		mStatefulView.setState(StatefulView.State.Loading);
		
		Bundle arguments = getArguments();
		if (arguments != null) {
			String webViewContent = arguments.getString(ARG_CONTENT);
			if (!TextUtils.isEmpty(webViewContent)) {
				// Before API 11 requests cannot be intercepted, so the stylesheet link points directly to the asset
				if (Build.VERSION.SDK_INT < 11) {
					// Only an exact match of this link tag string is replaced; any other spelling
					// of the tag in the HTML is left untouched.
					webViewContent = webViewContent.replace("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + URL_STYLESHEET + "\" />", "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + URLUtils.getAbsoluteAssetsUrl(ASSETS_URL_STYLESHEET) + "\" />");
				}

				// The base URL and history URL are both null, and the content is given as UTF-8
				// HTML.
				mWebView.loadDataWithBaseURL(null, webViewContent, Mime.TEXT_HTML, Encoding.UTF_8, null);
			}
			else {
				mStatefulView.setState(StatefulView.State.Error);
			}
		}
		else {
			mStatefulView.setState(StatefulView.State.Error);
		}
	}
	
	private WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			mStatefulView.setState(StatefulView.State.Data);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Links unknown to the app are opened externally
			if (mUriMatcher.match(url) == -1) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
			
			return true;
		}
		
		@TargetApi(11)
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			WebResourceResponse ret = null;
			
			if (URL_STYLESHEET.equals(url)) {
				try {
					ret = new WebResourceResponse(Mime.TEXT_CSS, Encoding.UTF_8, getResources().getAssets().open(ASSETS_URL_STYLESHEET));
					
				} catch (IOException e) {
				}
			}
			
			return ret;
		}
	};
		
	
	private interface Mime {
		public static final String TEXT_HTML = "text/html";
		public static final String TEXT_CSS = "text/css";
	}
	
	private interface Encoding {
		public static final String UTF_8 = "utf-8";
	}
}
