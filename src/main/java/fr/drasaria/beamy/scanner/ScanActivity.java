/*
 * Runs the camera barcode scanner screen: it opens the camera once a preview surface and the
 * camera permission are both present, and routes each decoded result into one of several modes
 * chosen from intent extras. The modes are plain product scan, item picking for a caller, loyalty
 * card scanning, and a challenge mode that checks scans against target codes. Plain product scans
 * may also show a themed display chosen at random from the content provider. Each decode reaches
 * the camera handler as a message whose object is an Intent or null. Lifecycle order matters here:
 * CameraManager.init in onCreate comes before any CameraManager.get call, and onPause stops the
 * handler and closes the driver so that onResume or surfaceCreated can open them again.
 */
package fr.drasaria.beamy.scanner;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;

import fr.drasaria.android.prixing.KeypadActivity;
import fr.drasaria.android.prixing.ListItemsActivity;
import fr.drasaria.android.prixing.ProductActivity;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.database.NotifyingAsyncQueryHandler;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.util.PrixingUriMatcher;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.widget.VerticalLabelView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Vector;

public final class ScanActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    public static final String TAG = "ScanActivity";

    public static final String EXTRA_SCAN_MODE = "fr.drasaria.beamy.extra.SCAN_MODE";

    /**
     * Default set used for product scans; the Vector capacity is only a starting size and grows as
     * the static block adds the four formats.
     */
    static final Vector<BarcodeFormat> ALL_FORMATS = new Vector<>(1);
    /**
     * Set used when the "fidcard" extra is present; it adds CODE_128, ITF and CODE_39 so that the
     * loyalty card branch of handleDecode can map each of its six formats to a number.
     */
    static final Vector<BarcodeFormat> FID_FORMATS = new Vector<>(1);
    static {
        ALL_FORMATS.add(BarcodeFormat.EAN_8);
        ALL_FORMATS.add(BarcodeFormat.EAN_13);
        ALL_FORMATS.add(BarcodeFormat.UPC_A);
        ALL_FORMATS.add(BarcodeFormat.QR_CODE);

        FID_FORMATS.add(BarcodeFormat.EAN_8);
        FID_FORMATS.add(BarcodeFormat.EAN_13);
        FID_FORMATS.add(BarcodeFormat.CODE_128);
        FID_FORMATS.add(BarcodeFormat.ITF);
        FID_FORMATS.add(BarcodeFormat.QR_CODE);
        FID_FORMATS.add(BarcodeFormat.CODE_39);
    }

    /**
     * Active format set, public so other scanner code can read it; onCreate first points it at
     * ALL_FORMATS and switches it to FID_FORMATS in loyalty card mode.
     */
    public Vector<BarcodeFormat> SCAN_FORMATS;

    /**
     * Null until initCamera succeeds and again after onPause, so callers such as the keyboard
     * button check it before use.
     */
    private ScanActivityHandler mHandler;
    private ScanViewLayer mScanViewLayer;
    private LinearLayout mLayoutAnim;
    private LinearLayout mFailLayout;
    /**
     * True between surfaceCreated and surfaceDestroyed; onResume and onRequestPermissionsResult
     * use it to decide whether they can open the camera right away.
     */
    private boolean mHasSurface;
    public boolean mPickItem;
    public boolean mScanFid;
    public boolean mChallengeMode;
    public boolean mThemeMode;

    private PrixingApplication mBeamy;
    private PrixingUriMatcher mPrixingUriMatcher;

    private MediaPlayer mMediaPlayer;
    /**
     * Only assigned in onResume, from the beep preference combined with the ringer mode, so it is
     * false during the first onCreate.
     */
    private boolean mPlayBeep;

    private ImageButton mKeyboardButton;
    private ImageButton mHistoryButton;

    private FrameLayout mLayoutScan;
    private FrameLayout mLayoutRoot;

    /**
     * Request code that links the keypad launched in pick mode to onActivityResult.
     */
    private static final int FROM_KEYPAD = 123;
    /**
     * Constante utilisée pour définir la longueur du son de vibration (200ms)
     */
    private static final long VIBRATE_DURATION = 200L;

    /**
     * Volume du beep
     */
    private static final float BEEP_VOLUME = 0.15f;

    /**
     * Accepted codes in challenge mode, filled by splitting the "target_ean" extra on commas.
     */
    private ArrayList<String> mTargetEans = new ArrayList<String>();

    /**
     * Listener appelé à la fin d'un beep
     */
    private final OnCompletionListener mBeepListener = new BeepListener();

    /**
     * Returns null while the activity is paused or before the camera has been opened.
     */
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Static so it holds no reference to the activity; rewinding to zero after each play lets the
     * next start() replay the beep from the beginning, and an IllegalStateException from a player
     * in the wrong state is swallowed.
     */
    private static class BeepListener implements OnCompletionListener {
        public void onCompletion(MediaPlayer mediaPlayer) {
            try {
                mediaPlayer.seekTo(0);
            } catch (IllegalStateException ise) {}
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Built before super.onCreate and used later by the themed display click listener to
        // accept or reject its action URI.
        mPrixingUriMatcher = PrixingUriMatcher.fromActivity(this);
        super.onCreate(savedInstanceState);
        // Without a camera the activity shows a toast and finishes, and none of the setup below
        // runs, so fields such as mHandler and mScanViewLayer stay null.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Toast.makeText(this, R.string.scan_no_rear_camera, Toast.LENGTH_LONG).show();
            finish();
        } else {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            Bundle bundle = getIntent().getExtras();
            // Each mode flag depends only on whether its key is present, never on the value, so an
            // extra holding "false" still turns the mode on.
            mPickItem = bundle != null && bundle.containsKey("pick_item");

            mScanFid = bundle != null && bundle.containsKey("fidcard");

            SCAN_FORMATS = ALL_FORMATS;
            mBeamy = (PrixingApplication)getApplication();

            setContentView(R.layout.scan_mode_produit);

            mScanViewLayer = (ScanViewLayer) findViewById(R.id.beam_view_layer);
            mLayoutScan = (FrameLayout)findViewById(R.id.scan_layout);
            mLayoutAnim = (LinearLayout)findViewById(R.id.scan_anim_layout);
            mFailLayout = (LinearLayout)findViewById(R.id.scan_fail_layout);

            mKeyboardButton = (ImageButton)findViewById(R.id.edit);
            mKeyboardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignored until the camera handler exists. In pick mode the keypad is started
                    // for a result, and onActivityResult passes that result back to this
                    // activity's caller.
                    if (mHandler != null) {
                        if (mPickItem) {
                            Intent intent = new Intent(ScanActivity.this, KeypadActivity.class);
                            intent.putExtra("pick_item", "true");
                            startActivityForResult(intent, FROM_KEYPAD);
                        } else {
                            startActivity(new Intent(ScanActivity.this, KeypadActivity.class));
                        }
                    }
                }
            });

            findViewById(R.id.flashlight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the stored flashlight state; the torch is only driven directly when
                    // macro is used or autofocus is off, and in other cases only the stored state
                    // changes here.
                    DeviceManager.get(ScanActivity.this).setFlashlight(!DeviceManager.get(ScanActivity.this).isFlashlightOn());
                    if (DeviceManager.get(ScanActivity.this).shouldUseMacro() || !CameraManager.get().useAutoFocus())
                    {
                        CameraConfigurationManager.setTorch(CameraManager.get().getCamera(), DeviceManager.get(ScanActivity.this).isFlashlightOn());
                    }
                }
            });

            mHistoryButton = (ImageButton)findViewById(R.id.list);
            mHistoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ScanActivity.this, ListItemsActivity.class);
                    // Opens the history list as a modal screen, the list being chosen by the fixed
                    // "__history" identifier.
                    intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
                    intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
                    intent.putExtra("fr.drasaria.beamy.extra.LIST_UUID", "__history");
                    startActivity(intent);
                }
            });

            findViewById(R.id.up).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ScanActivity.this.finish();
                }
            });

            // Challenge mode: hides manual entry, history and the scan hint, then fills the target
            // list. For example "111,222" yields two targets, and a single code with no comma
            // yields one.
            if(bundle != null && bundle.containsKey("target_ean"))
            {
                mChallengeMode = true;
                mKeyboardButton.setVisibility(View.INVISIBLE);
                mHistoryButton.setVisibility(View.INVISIBLE);

                LinearLayout layoutInfosScan = (LinearLayout)findViewById(R.id.layout_infoscan);
                layoutInfosScan.setVisibility(View.GONE);

                for(String ean : bundle.getString("target_ean").split(","))
                {
                    mTargetEans.add(ean);
                }

                if(bundle.containsKey("theme_url"))
                {
                    mScanViewLayer.setTheme(bundle.getString("theme_url"));
                }

                if(bundle.containsKey("target_name"))
                {
                    String targetName = bundle.getString("target_name");
                    // Long names are cut to 30 characters plus an ellipsis, so a 40-character name
                    // is shown as 33 characters.
                    if(targetName.length()>30)
                    {
                        targetName = targetName.substring(0, 30) + "...";
                    }
                    VerticalLabelView productName = (VerticalLabelView) findViewById(R.id.product_name);
                    productName.setText(targetName);

                    FrameLayout productLayout = (FrameLayout) findViewById(R.id.layout_product);
                    productLayout.setVisibility(View.VISIBLE);

                    // The image is handed back through a Handler message as a Bitmap in msg.obj; a
                    // null bitmap leaves the image view unchanged.
                    mBeamy.getImageLoader().load(bundle.getString("target_url_image"), new Handler() {
                        @Override
                        public void handleMessage(final Message msg) {
                            Bitmap bm = (Bitmap) msg.obj;
                            if (bm != null) {
                                Matrix matrix = new Matrix();
                                // Rotates the image a quarter turn counterclockwise so it lines up
                                // with the vertical product name label.
                                matrix.postRotate(-90);

                                Bitmap rotatedBM = Bitmap.createBitmap(bm,0,0,bm.getWidth(),bm.getHeight(), matrix, true);

                                ImageView imageView = ((ImageView) findViewById(R.id.product_image));
                                imageView.setImageBitmap(rotatedBM);
                            }
                        }
                    });
                }
            }



            // Themed displays are only looked up for plain product scans. The query keeps rows of
            // format 'theme' whose date window includes the current time and whose view count is
            // still under its capping, in random order, and uses only the first row.
            if (!mChallengeMode && !mPickItem && !mScanFid) {
                Cursor cursor;
                int urlIndex;

                cursor = getContentResolver().query(
                        PrixingContract.Displays.CONTENT_URI,
                        DisplaysQuery.PROJECTION,
                        DisplaysQuery.SELECTION_DATE + DisplaysQuery.SELECTION_THEME + DisplaysQuery.SELECTION_CAPPING,
                        null, DisplaysQuery.ORDER_RANDOM);

                if (cursor != null && cursor.moveToFirst()) {
                    // The URL column is chosen among the 320, 480 and 720 variants; only a
                    // positive index is accepted, and since index 0 is _id, any column picked this
                    // way is a URL column.
                    urlIndex = PrixingContract.Displays.getCursorIndexForUrl(this, DisplaysQuery.URL_320,
                            DisplaysQuery.URL_480, DisplaysQuery.URL_720);

                    if(urlIndex > 0)
                    {
                        final String themeFile = cursor.getString(urlIndex);
                        final String action = cursor.getString(DisplaysQuery.ACTION);
                        final long id = cursor.getLong(DisplaysQuery.ID);

                        // Theme mode, the view count increment and the view trace only happen when
                        // the scan layer reports that the theme was applied.
                        if(mScanViewLayer.setTheme(themeFile))
                        {
                            mThemeMode = true;

                            // Increment capping
                            ContentValues values = new ContentValues();
                            // Writes count + 1 back asynchronously, so a display whose capping is
                            // 3 stops matching "count<capping" once it has been shown three times.
                            values.put("count", Integer.valueOf(cursor.getInt(DisplaysQuery.COUNT) + 1));
                            new NotifyingAsyncQueryHandler(getContentResolver()).startUpdate(0, PrixingContract.Displays.buildDisplayUri(id), values);
                            PrixingApplication.getInstance().getApiRunner().postTrace("Display", id, "view");

                            if (!TextUtils.isEmpty(action)) {
                                mLayoutScan.setBackgroundDrawable(getResources().getDrawable(R.drawable.title_button));
                                mLayoutScan.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        PrixingApplication.getInstance().getApiRunner().postTrace("Display", id, "click");
                                        // A click is traced first; the ACTION_VIEW intent is only
                                        // started when the URI matcher recognises the action, and
                                        // a failure to start it is reported to the application
                                        // rather than thrown.
                                        if(mPrixingUriMatcher.match(action) != -1)
                                        {
                                            try {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(action)));
                                            } catch (Exception e) {
                                                PrixingApplication.getInstance().reportError(e);
                                            }
                                        }
                                    }
                                });
                            }

                        }
                    }
                }
                // Closed whether or not a row was found, because the cursor is not used after this
                // block.
                if(cursor != null) {
                    cursor.close();
                }
            }

            // In theme mode the hint is hidden and the flashlight, keyboard and history buttons
            // are moved to the bottom-left, top-left and middle-left corners, each with
            // margin_large on all four sides, so they sit around the theme.
            if (mThemeMode) {
                LinearLayout layoutInfosScan = (LinearLayout)findViewById(R.id.layout_infoscan);
                layoutInfosScan.setVisibility(View.GONE);

                View v = findViewById(R.id.flashlight);
                if (v != null) {
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
                    int margin = getResources().getDimensionPixelSize(R.dimen.margin_large);
                    layoutParams.bottomMargin = margin;
                    layoutParams.leftMargin = margin;
                    layoutParams.topMargin = margin;
                    layoutParams.rightMargin = margin;
                    v.setLayoutParams(layoutParams);
                }

                v = findViewById(R.id.edit);
                if (v != null) {
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
                    int margin = getResources().getDimensionPixelSize(R.dimen.margin_large);
                    layoutParams.bottomMargin = margin;
                    layoutParams.leftMargin = margin;
                    layoutParams.topMargin = margin;
                    layoutParams.rightMargin = margin;
                    v.setLayoutParams(layoutParams);
                }

                if (mHistoryButton != null) {
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    int margin = getResources().getDimensionPixelSize(R.dimen.margin_large);
                    layoutParams.bottomMargin = margin;
                    layoutParams.leftMargin = margin;
                    layoutParams.topMargin = margin;
                    layoutParams.rightMargin = margin;
                    mHistoryButton.setLayoutParams(layoutParams);
                }
            }

            // On devices without autofocus, two labels are shown instead of relying on the camera
            // to focus by itself.
            if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS))
            {
                ((VerticalLabelView) findViewById(R.id.scan_activity_autofocus_1)).setVisibility(View.VISIBLE);
                ((VerticalLabelView) findViewById(R.id.scan_activity_autofocus_2)).setVisibility(View.VISIBLE);
            }

            // Initialisation du manager de camera
            CameraManager.init(this);

            // Because mPlayBeep is still false at this point, the player is actually built by the
            // later call in onResume.
            initBeepSound();

            // Camera state starts empty; the surface callback or onResume opens the camera later.
            mHandler = null;
            mHasSurface = false;


            // Burst mode swaps the scan hint for a stop button whose only action is to finish the
            // activity.
            if(bundle != null && bundle.containsKey("mode_rafale"))
            {
                LinearLayout layoutInfosScan = (LinearLayout)findViewById(R.id.layout_infoscan);
                layoutInfosScan.setVisibility(View.GONE);
                LinearLayout layoutStopRafale = (LinearLayout)findViewById(R.id.layout_stoprafale);
                layoutStopRafale.setVisibility(View.VISIBLE);
                ImageButton buttonStop = (ImageButton)findViewById(R.id.button_stoprafale);
                buttonStop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ScanActivity.this.finish();
                    }
                });
            }

            // Runs after the theme and challenge setup, so loyalty card mode always ends with
            // FID_FORMATS and both side buttons hidden.
            if (mScanFid) {
                SCAN_FORMATS = FID_FORMATS;
                mKeyboardButton.setVisibility(View.INVISIBLE);
                mHistoryButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        final SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        final SurfaceHolder surfaceHolder = surfaceView.getHolder();

        if (mHasSurface) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(this);
            // Push buffers type, set before the surface exists so that the preview can use it.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        // Clears the previous result bitmap and hides the animation that handleDecode showed, so a
        // resumed scanner starts fresh.
        mScanViewLayer.drawResultBitmap(null);
        mLayoutAnim.setVisibility(View.INVISIBLE);

        mPlayBeep = mBeamy.getPreferences().isBeepOnScan();
        // The beep is also turned off when the ringer is silent or on vibrate, even if the
        // preference asks for it.
        if (mPlayBeep) {
            AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                mPlayBeep = false;
            }
        }
        // Builds the player the first time the beep is enabled; later calls keep the existing
        // player.
        initBeepSound();

        // Google Analytics
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A screen view is sent only for plain product scans, meaning no extras or none of the
            // four mode keys.
            if (!(bundle.containsKey("pick_item") || bundle.containsKey("fidcard") || bundle.containsKey("target_ean") || bundle.containsKey("target_url_image"))) {
                sendView("Scan produit");
            }
        } else {
            sendView("Scan produit");
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The decode handler is stopped and cleared before the camera driver is closed, so the
        // next initCamera creates a new handler.
        if (mHandler != null) {
            mHandler.quitSynchronously();
            mHandler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onDestroy() {
        // Frees the beep player built by initBeepSound; it is nulled so nothing plays it after
        // release.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful keypad result is forwarded, and it closes the scanner; a cancelled
        // keypad leaves the scanner running.
        if (resultCode == RESULT_OK) {
            if (requestCode == FROM_KEYPAD) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @SuppressWarnings("NullableProblems") KeyEvent event) {
        switch (keyCode) {
            // Returning true consumes the focus, camera and search keys so the system does not act
            // on them while scanning.
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_CAMERA:
                return true;
            case KeyEvent.KEYCODE_SEARCH:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public ScanViewLayer getScanViewLayer() {
        return mScanViewLayer;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The guard stops a repeated callback from opening the camera a second time while the
        // surface already exists.
        if (!mHasSurface) {
            mHasSurface = true;
            initCamera(holder);
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that the next onResume installs the callback and waits instead of opening the
        // camera at once.
        mHasSurface = false;
    }

    /**
     * Called with a decoded result; it shows the animation, gives feedback, saves the barcode
     * image if there is one, then posts a message to mHandler. The message's obj is an Intent for
     * the card, pick, challenge and product cases and null for QR codes.
     */
    public void handleDecode(Result result, Bitmap barcode) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mScanViewLayer.clear();
        mLayoutAnim.setVisibility(View.VISIBLE);
        playBeepAndVibrate();
        // The barcode image is written as PNG to the disk cache's temporary scan file; an
        // IOException while writing is swallowed and decoding continues.
        if(barcode != null) {
            OutputStream outStream = null;
            File file = mBeamy.getDiskCache().getScanTemporaryFile();
            try {
                outStream = new FileOutputStream(file);
                barcode.compress(Bitmap.CompressFormat.PNG, 70, outStream);
                outStream.close();
            } catch (IOException e) {
            }
        }

        Intent resultData = null;
        Message msg;

        if (mScanFid) {
            // Card format codes sent to the caller: EAN_13 1, CODE_128 2, ITF 3, QR_CODE 4,
            // CODE_39 5, EAN_8 6, and 0 for any other format.
            int formatId = 0;
            if (result.getBarcodeFormat() == BarcodeFormat.EAN_13) {
                formatId = 1;
            } else if (result.getBarcodeFormat() == BarcodeFormat.CODE_128) {
                formatId = 2;
            } else if (result.getBarcodeFormat() == BarcodeFormat.ITF) {
                formatId = 3;
            } else if (result.getBarcodeFormat() == BarcodeFormat.QR_CODE) {
                formatId = 4;
            } else if (result.getBarcodeFormat() == BarcodeFormat.CODE_39) {
                formatId = 5;
            } else if (result.getBarcodeFormat() == BarcodeFormat.EAN_8) {
                formatId = 6;
            }
            resultData = new Intent();
            resultData.putExtra("number", result.toString());
            resultData.putExtra("format", formatId);

            msg = Message.obtain(mHandler, R.id.activity_result);
        } else if (result.getBarcodeFormat() == BarcodeFormat.EAN_13
                || result.getBarcodeFormat() == BarcodeFormat.EAN_8
                || result.getBarcodeFormat() == BarcodeFormat.UPC_A) {
            String barcodeValue = result.toString();
            if (result.getBarcodeFormat() == BarcodeFormat.UPC_A) {
                // A 12-digit UPC-A code becomes its 13-digit EAN-13 form by adding a leading zero,
                // so "012345678905" becomes "0012345678905" and matches EAN target lists.
                barcodeValue = "0" + barcodeValue;
            }
            if (mPickItem) {
                resultData = new Intent();
                resultData.putExtra("ean", barcodeValue);
                msg = Message.obtain(mHandler, R.id.activity_result);
            } else if (mChallengeMode) {
                // Both a hit and a miss return the scanned code to the caller with a success flag;
                // a miss also swaps the animation for the failure layout.
                if(mTargetEans.contains(barcodeValue))
                {
                    resultData = new Intent();
                    resultData.putExtra("ean", barcodeValue);
                    resultData.putExtra("success", true);
                    msg = Message.obtain(mHandler, R.id.activity_result);
                }
                else
                {
                    mLayoutAnim.setVisibility(View.INVISIBLE);
                    mFailLayout.setVisibility(View.VISIBLE);

                    resultData = new Intent();
                    resultData.putExtra("ean", barcodeValue);
                    resultData.putExtra("success", false);
                    msg = Message.obtain(mHandler, R.id.activity_result);
                }
            } else {
                resultData = new Intent(this, ProductActivity.class);
                resultData.putExtra("fr.drasaria.beamy.extra.FROM_SCANNER", true);
                resultData.putExtra("fr.drasaria.beamy.extra.PRODUCT_EAN", barcodeValue);

                // Google Analytics
                sendEvent("Basic-event", "Scan", "Scan produit - OK - " + barcodeValue + " - " + sharedPrefs.getString("hn_id", "0"), 0);

                msg = Message.obtain(mHandler, R.id.return_scan_result);
            }
        } else if (result.getBarcodeFormat() == BarcodeFormat.QR_CODE) {
            String uri = result.toString();
            // Only http, https and market URIs are opened, and opening one also finishes the
            // scanner; other QR contents, or a URI with no activity to handle it, just reach the
            // handler with a null obj.
            if(uri.startsWith("http://") || uri.startsWith("https://") || uri.startsWith("market://")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    startActivity(intent);
                    finish();
                } catch (ActivityNotFoundException ignored) {
                }
            }
            msg = Message.obtain(mHandler, R.id.return_scan_result);
        } else {
            // Outside loyalty card mode only EAN-8, EAN-13, UPC-A and QR codes are handled, so any
            // other format stops here before a message is sent.
            throw new IllegalStateException("Barcode Format not allowed: " + result.getBarcodeFormat());
        }

        msg.obj = resultData;
        // Relies on mHandler being non-null, which holds while the camera is open.
        mHandler.sendMessage(msg);
    }

    /**
     * Maps each point (x, y) to (y, height - x - 1), a quarter-turn rotation; with height 480,
     * (10, 20) becomes (20, 469). The output array has the same length as the input.
     */
    public static ResultPoint[] rotateResultPoints(ResultPoint[] resultPoints, int width, int height) {
        ResultPoint[] rotated = new ResultPoint[resultPoints.length];
        for (int i = 0; i < rotated.length; ++i) {
            ResultPoint current = resultPoints[i];
            rotated[i] = new ResultPoint(current.getY(), height - current.getX() - 1.0f);
        }
        return rotated;
    }

    private void initBeepSound() {
        // Builds the player only once while it exists, and only when beeping is enabled; the
        // hardware volume keys are tied to the music stream that the beep uses.
        if (mPlayBeep && mMediaPlayer == null) {
            // Beep on the music stream
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnCompletionListener(mBeepListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                mMediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // The descriptor can be closed once setDataSource has taken it; volume is 0.15 on
                // both channels.
                file.close();
                mMediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mMediaPlayer.prepare();
            } catch (IOException e) {
                // On failure the player is released and nulled, so playBeepAndVibrate skips the
                // beep but can still vibrate.
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    }

    /**
     * Active la vibration et le biip suivant la configuration utilisateur
     */
    private void playBeepAndVibrate() {
        // Beep and vibration are independent: the beep needs mPlayBeep and a player, and vibration
        // only needs its own preference, lasting 200 ms.
        if (mPlayBeep && mMediaPlayer != null) {
            mMediaPlayer.start();
        }
        if(mBeamy.getPreferences().isVibrateOnScan()) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(VIBRATE_DURATION);
        }
    }

    private void initCamera(SurfaceHolder surfaceHolder) {

        // Without the camera permission, a request with code 223 is made on Android M and later,
        // and onRequestPermissionsResult retries from there; on older versions this branch does
        // nothing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(
                        new String[]{Manifest.permission.CAMERA}, 223);
            }
        } else {

            // Any IOException or RuntimeException while opening the driver shows a dialog and
            // returns before the handler is created.
            try {
                CameraManager.get().openDriver(surfaceHolder);
            } catch (IOException ioe) {
                displayFrameworkBugMessageAndExit();
                return;
            } catch (RuntimeException e) {
                displayFrameworkBugMessageAndExit();
                return;
            }
            // Keeps an existing handler, so calling this again while the camera is open does not
            // create a second one.
            if (mHandler == null) {
                mHandler = new ScanActivityHandler(this, true);
            }
            mScanViewLayer.reset();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The request is matched by code 223, the same one used in initCamera.
        if (requestCode == 223) {

            // An empty result array is treated the same way as a denial, so the activity shows a
            // toast and finishes.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                final SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
                final SurfaceHolder surfaceHolder = surfaceView.getHolder();

                // If the surface does not exist yet, surfaceCreated opens the camera later,
                // because the permission is now granted.
                if (mHasSurface) {
                    initCamera(surfaceHolder);
                }
            } else {
                Toast.makeText(this, R.string.scan_no_permission_camera, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }


    /**
     * Shows an OK dialog that finishes the activity when confirmed; a BadTokenException, thrown
     * when the window can no longer show dialogs, is swallowed.
     */
    private void displayFrameworkBugMessageAndExit() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.impossible_acceder_camera));

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.show();
        } catch (WindowManager.BadTokenException ignored) {}
    }

    /**
     * Public counterpart to the camera error dialog, using the same flow with the
     * incompatible-phone message.
     */
    public void showErrorAndExit() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.telephone_incompatible));

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.show();
        } catch (WindowManager.BadTokenException ignored) {}
    }

    /**
     * Undoes the challenge failure state by hiding the failure layout and resetting the scan
     * layer, then asks mHandler to restart the preview, which requires mHandler to be non-null.
     */
    private Handler mFailHandler = new Handler()
    {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);

            mFailLayout.setVisibility(View.INVISIBLE);
            mScanViewLayer.reset();

            Message msgReset;
            msgReset = Message.obtain(mHandler, R.id.restart_preview);
            mHandler.sendMessage(msgReset);
        }
    };

    /**
     * Suivi Google Analytics
     */
    public void sendView(String id) {
        PrixingApplication application = (PrixingApplication)getApplication();
        Tracker t = application.getDefaultTracker();
        t.setScreenName(id);
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Sends one event hit to the application's default tracker; the value is passed through
     * unchanged, and handleDecode always sends 0.
     */
    public void sendEvent(String categoryId, String actionId, String labelId, long value) {
        PrixingApplication application = (PrixingApplication)getApplication();
        Tracker t = application.getDefaultTracker();

        t.send(new HitBuilders.EventBuilder()
                .setCategory(categoryId)
                .setAction(actionId)
                .setLabel(labelId)
                .setValue(value)
                .build());
    }
    

    /**
     * Query pieces for the themed display lookup. The theme and capping parts begin with " AND",
     * so they must be appended after SELECTION_DATE.
     */
    private interface DisplaysQuery {

        /**
         * strftime('%s','now') is SQLite's current Unix time in seconds, so both bounds must be
         * stored in seconds and are exclusive.
         */
        public static final String SELECTION_DATE = "(date_start< strftime('%s','now') AND date_end > strftime('%s','now'))";

        public static final String SELECTION_THEME = " AND format='theme'";

        public static final String SELECTION_CAPPING = " AND count<capping";

        public static final String ORDER_RANDOM = "RANDOM()";

        public static final String[] PROJECTION = {
                "_id",
                "action",
                "url_320",
                "url_480",
                "url_720",
                "count",
        };

        /**
         * Column indexes that must stay in the same order as PROJECTION.
         */
        int ID = 0;
        int ACTION = 1;
        int URL_320 = 2;
        int URL_480 = 3;
        int URL_720 = 4;
        int COUNT = 5;
    }

}
