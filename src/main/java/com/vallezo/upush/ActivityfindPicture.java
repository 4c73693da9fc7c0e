/*
 * Shows a campaign image loaded with Picasso and starts a ten-second auto-close timer once the
 * load succeeds or fails. If the campaign has a link URL, the image becomes a tap target that
 * opens that link in ActivityWebView. Analytics events are sent for the display and for a tap,
 * keyed by campaign name and advertising id. The signalUPushDestroyed field decides whether
 * onDestroy clears the UPush waiting flag. It stays true for normal closes and becomes false on
 * the tap path, so the flag stays set while the web view screen is open and that screen clears it.
 */
package com.vallezo.upush;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.vallezo.upush.model.Campain;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.concurrent.TimeUnit;

public class ActivityfindPicture extends Activity {

    private static String TAG = ActivityfindPicture.class.getCanonicalName();
    private ImageView mImageViewAttachement;
    private CountDownTimer timer;
    private Tracker tracker;
    /**
     * Stays true unless the user taps through to the link URL. onDestroy reads it.
     */
    private boolean signalUPushDestroyed = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_picture);

        tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
        tracker.enableAdvertisingIdCollection(true);

        findViewById(R.id.activityFindPictureClose).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeActivity();
                    }
                }
        );

        mImageViewAttachement = (ImageView) findViewById(R.id.imageViewFindPicture);

        // Ten seconds with a 1 ms tick interval. Only onFinish acts, closing the screen.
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

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            final Campain campain = (Campain) bundle.get("argument_campain_found");
            final String campaignName = campain.getName();

            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("MEDIA_DISPLAY")
                    .setAction(campaignName)
                    .setLabel(UPush.advertisingId)
                    .build());

            // The file URL is parsed as a Uri and handed to Picasso. The timer starts only from
            // these callbacks, so the countdown begins after the image is shown or after the
            // failure toast appears.
            Picasso.with(this).load(Uri.parse(campain.getFileUrl())).into(mImageViewAttachement, new Callback() {

                @Override
                public void onSuccess() {
                    timer.start();
                }

                @Override
                public void onError() {
                    String msg = "Failed to load image at: " + campain.getFileUrl();
                    Toast.makeText(ActivityfindPicture.this, msg, Toast.LENGTH_LONG).show();

                    timer.start();
                }
            });

            // With a null or empty link URL no click listener is set, and tapping the image does
            // nothing.
            if (!TextUtils.isEmpty(campain.getFileLinkUrl())) {
                mImageViewAttachement.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("MEDIA_CLICK")
                                .setAction(campaignName)
                                .setLabel(UPush.advertisingId)
                                .build());

                        // The link is opened first, then the flag is dropped before finishing.
                        // This activity's onDestroy then leaves the UPush waiting flag set, and
                        // ActivityWebView clears it when it is destroyed.
                        Intent intent = new Intent(ActivityfindPicture.this, ActivityWebView.class);
                        intent.putExtra(ActivityWebView.EXTRA_URL, campain.getFileLinkUrl());
                        ActivityfindPicture.this.startActivity(intent);
                        signalUPushDestroyed = false;
                        closeActivity();
                    }
                });
            }
        }
    }

    public void closeActivity(){
        finish();
    }

    @Override
    protected void onDestroy() {
        // Skipped on the tap-through path so the flag is cleared only once, by the screen that is
        // still showing.
        if (signalUPushDestroyed) {
            UPush.getInstance(getApplicationContext()).waitingForActivityDestruction = false;
        }

        super.onDestroy();
    }
}
