/*
 * Shows a web page, passed as a URL in the intent, inside a full-screen WebView with a close
 * button that finishes the activity. JavaScript is enabled, and default WebViewClient and
 * WebChromeClient instances are installed so pages open inside this view. Destruction clears the
 * waiting flag on the shared UPush instance, which the picture and video screens leave set when
 * they hand off to this one.
 */
package com.vallezo.upush;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vallezo.upush.utils.Views;

public class ActivityWebView extends Activity {

    public static final String EXTRA_URL = "activityWebView.extraUrl";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        findViewById(R.id.activityWebViewClose).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeActivity();
                    }
                }
        );

        // Without the URL extra nothing is loaded and the screen stays blank until the close
        // button is pressed.
        if (getIntent() != null && getIntent().hasExtra(EXTRA_URL)) {
            String url = getIntent().getStringExtra(EXTRA_URL);
            WebView webView = Views.byId(this, R.id.activityWebViewWebView);
            webView.getSettings().setJavaScriptEnabled(true);

            webView.setWebViewClient(new WebViewClient());
            webView.setWebChromeClient(new WebChromeClient());
            webView.loadUrl(url);
        }
    }

    public void closeActivity(){
        finish();
    }

    @Override
    protected void onDestroy() {
        UPush.getInstance(getApplicationContext()).waitingForActivityDestruction = false;
        super.onDestroy();
    }
}
