/*
 * Displays a campaign's HTML attachment in a WebView, from a local file or from an http(s)
 * address, and closes itself ten seconds after the page finishes or fails to load. On creation it
 * sends a MEDIA_DISPLAY analytics event labelled with the advertising id and then starts loading.
 * The WebViewClient callbacks start the countdown timer. Destruction, from the timer or the close
 * button, clears the waiting flag on the UPush instance.
 */
package com.vallezo.upush;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.vallezo.upush.model.Campain;

import java.util.concurrent.TimeUnit;

public class ActivityfindHTML extends Activity {

    private WebView mWebViewAttachement;
    private CountDownTimer timer;
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_html);

        tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
        tracker.enableAdvertisingIdCollection(true);

        findViewById(R.id.activityFindHtmlClose).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeActivity();
                    }
                }
        );

        mWebViewAttachement = (WebView) findViewById(R.id.webViewFindHTML);
        mWebViewAttachement.getSettings().setJavaScriptEnabled(true);

        // Ten-second countdown with a 1 ms tick. Ticks are ignored, and only onFinish acts by
        // closing the screen. The timer is built here but started only from the load callbacks
        // below.
        timer = new CountDownTimer(TimeUnit.SECONDS.toMillis(10L), 1L) {

            @Override
            public void onTick(long millisUntilFinished) {
              //Ignore.
            }

            @Override
            public void onFinish() {
                closeActivity();
            }
        };

        // Error and completion both start the same timer, so the screen closes ten seconds after
        // loading ends either way.
        mWebViewAttachement.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                timer.start();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                timer.start();
            }
        });

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The campaign is read from the extras under this key and cast to Campain. It is
            // dereferenced at once, so any caller that passes extras must include it.
            Campain campain = (Campain) bundle.get("argument_campain_found");

            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("MEDIA_DISPLAY")
                    .setAction(campain.getName())
                    .setLabel(UPush.advertisingId)
                    .build());

            if (campain.isFileDownloaded()) {
                mWebViewAttachement.loadUrl("file:///" + campain.getFileUrl());
            } else {
                String fileUrl = campain.getFileUrl();
                // startsWith("http") also accepts https addresses. Any other value loads nothing,
                // so neither callback fires, the timer never starts, and the screen stays until
                // the close button is pressed.
                if (fileUrl.startsWith("http")) {
                    mWebViewAttachement.loadUrl(fileUrl);
                }
            }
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
