/*
 * Plays a campaign video full screen on a SurfaceView, scaled to cover the display, and finishes
 * when playback completes or fails. onCreate reads the campaign, sends a MEDIA_DISPLAY event and
 * registers for surface callbacks. The MediaPlayer is created only in surfaceCreated, once there
 * is a surface to draw on, and is released in surfaceDestroyed. onPrepared resizes the view and
 * starts playback. As in the picture screen, a tap on the video opens the link URL in
 * ActivityWebView and leaves the UPush waiting flag for that screen to clear.
 */
package com.vallezo.upush;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.vallezo.upush.model.Campain;
import com.vallezo.upush.utils.Views;

public class ActivityfindVideo extends Activity implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private final static String TAG = ActivityfindVideo.class.getCanonicalName();
    private SurfaceView mVideoView;
    /**
     * Non-null only between surfaceCreated and surfaceDestroyed.
     */
    private MediaPlayer player;
    private Tracker tracker;
    /**
     * Set in onCreate and read later by the surface callback and the click listener.
     */
    private Campain campaign;
    /**
     * Stays true unless the user taps through to the link URL. onDestroy reads it.
     */
    private boolean signalUPushDestroyed = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_video);

        tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
        mVideoView = Views.byId(this, R.id.activityFindVideoVideo);

        findViewById(R.id.activityFindVideoClose).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeActivity();
                    }
                }
        );

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            campaign = (Campain) bundle.get("argument_campain_found");

            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("MEDIA_DISPLAY")
                    .setAction(campaign.getName())
                    .setLabel(UPush.advertisingId)
                    .build());

            // Registering here means playback can start only once the surface exists. Without
            // extras no callback is added and no video plays.
            mVideoView.getHolder().addCallback(this);

            // A tap target exists only when the campaign has a non-empty link URL.
            if (!TextUtils.isEmpty(campaign.getFileLinkUrl())) {
                mVideoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("MEDIA_CLICK")
                                .setAction(campaign.getName())
                                .setLabel(UPush.advertisingId)
                                .build());

                        Intent intent = new Intent(ActivityfindVideo.this, ActivityWebView.class);
                        intent.putExtra(ActivityWebView.EXTRA_URL, campaign.getFileLinkUrl());
                        ActivityfindVideo.this.startActivity(intent);
                        // The flag is dropped before finishing so this screen's onDestroy leaves
                        // the UPush waiting flag for ActivityWebView to clear.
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
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.e(TAG, "surfaceCreated");

        // MediaPlayer.create returns null when the source cannot be opened or prepared. In that
        // case the screen just closes, and onDestroy still clears the waiting flag.
        player = MediaPlayer.create(this, Uri.parse(campaign.getFileUrl()));
        if (player == null) {
            Log.e(TAG, "failed to create player");
            closeActivity();
            return;
        }
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setDisplay(mVideoView.getHolder());
        player.setScreenOnWhilePlaying(true);
        // create() has already prepared the player, so the prepared listener will not fire.
        onPrepared(player);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {
        //Ignore.
    }

    /**
     * Runs when the surface goes away, for example as the activity finishes. Nulling the field
     * makes a repeat call do nothing.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * Reached when playback ends, and also after onError, because that method returns false.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        finish();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Example: a 1920x1080 video (about 1.78) on a 1080x1920 portrait screen (0.5625) takes
        // the first branch. The view becomes round(1920 × 1.78) = 3413 wide by 1920 high. The side
        // margins become −round((3413 − 1080) / 2.0) = −1167 and the top and bottom margins 0, so
        // the sides are cropped.
        float videoProportion = (float) mediaPlayer.getVideoWidth() / (float) mediaPlayer.getVideoHeight();
        Point p = new Point();
        getWindowManager().getDefaultDisplay().getSize(p);
        int screenWidth = p.x;
        int screenHeight = p.y;
        float screenProportion = (float) screenWidth / (float) screenHeight;
        int viewWidth = screenWidth;
        int viewHeight = screenHeight;

        // The cast requires the SurfaceView's parent in the layout to be a RelativeLayout.
        android.widget.RelativeLayout.LayoutParams lp =
                (android.widget.RelativeLayout.LayoutParams) mVideoView.getLayoutParams();

        // Scale the view so the video fills the screen, keeping its aspect ratio.
        if (videoProportion > screenProportion) {
            viewWidth = Math.round(screenHeight * videoProportion);
            viewHeight = screenHeight;
        } else {
            viewHeight = Math.round(screenWidth / videoProportion);
            viewWidth = screenWidth;
        }

        // Negative margins center the oversized view on the screen.
        long leftRightMargin = Math.round((viewWidth - screenWidth) / 2.0);
        long topBottomMargin = Math.round((viewHeight - screenHeight) / 2.0);
        lp.setMargins((int) -leftRightMargin, (int) -topBottomMargin, (int) -leftRightMargin, (int) -topBottomMargin);

        mVideoView.setLayoutParams(lp);

        // Starts playback only if it is not already running.
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    /**
     * Shows a toast with both codes and logs names for the codes it recognises. Returning false
     * tells MediaPlayer the error was not handled, so MediaPlayer then calls onCompletion, which
     * finishes the activity.
     */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Log.e(TAG, "got error with code: " + what + ", extra: " + extra);

        String msg = "Failed to load video with error code: " + what + ", extra: " + extra;
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

        // Codes with no matching case get no extra log line.
        switch(what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED: {
                Log.e(TAG, "what: MEDIA_ERROR_SERVER_DIED");
                break;
            }
            case MediaPlayer.MEDIA_ERROR_UNKNOWN: {
                Log.e(TAG, "what: MEDIA_ERROR_UNKNOWN");
                break;
            }
        }

        switch(extra) {
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT: {
                Log.e(TAG, "extra: MEDIA_ERROR_TIMED_OUT");
                break;
            }
            case MediaPlayer.MEDIA_ERROR_IO: {
                Log.e(TAG, "extra: MEDIA_ERROR_IO");
                break;
            }
            case MediaPlayer.MEDIA_ERROR_MALFORMED: {
                Log.e(TAG, "extra: MEDIA_ERROR_MALFORMED");
                break;
            }
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: {
                Log.e(TAG, "extra: MEDIA_ERROR_UNSUPPORTED");
                break;
            }
        }

        return false;
    }

    @Override
    protected void onDestroy() {
        // Skipped on the tap-through path so that ActivityWebView clears the flag when it closes.
        if (signalUPushDestroyed) {
            UPush.getInstance(getApplicationContext()).waitingForActivityDestruction = false;
        }

        super.onDestroy();
    }
}
