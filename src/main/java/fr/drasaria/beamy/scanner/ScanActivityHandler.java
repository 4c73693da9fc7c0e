package fr.drasaria.beamy.scanner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.beamy.R;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * Runs the scan on the main thread of ScanActivity. It starts the camera preview, hands each
 * preview frame to a decode thread, drives the auto-focus cycle, and passes a decoded barcode to
 * ScanActivity.handleDecode(). ScanActivity then answers with one of:
 * R.id.activity_result (obj: the result Intent, set as RESULT_OK and the screen closes),
 * R.id.return_scan_result (obj: an Intent to start, or null to scan again),
 * R.id.restart_preview (scan again).
 */
public final class ScanActivityHandler extends Handler {

    /**
     * Delay between two auto-focus requests, in ms
     */
    private static final long AUTO_FOCUS_INTERVAL = 1500L;

    /**
     * How long quitSynchronously waits for the decode thread, in ms
     */
    private static final long QUIT_TIMEOUT = 500L;

    private static final String BARCODE_BITMAP = "barcode_bitmap";

    private enum State {
        PREVIEW,
        SUCCESS,
        DONE
    }

    private final ScanActivity mActivity;
    private final DecodeThread mDecodeThread;
    private State mState;

    /**
     * Starts the preview and the decoding at once. The camera must be open.
     *
     * @param activity      The scan screen, whose SCAN_FORMATS gives the formats to read
     * @param decodeRotated true to also read each frame turned a quarter turn, so 1D barcodes are
     *                      found whichever way the phone is held across them
     */
    public ScanActivityHandler(ScanActivity activity, boolean decodeRotated) {
        mActivity = activity;
        mDecodeThread = new DecodeThread(this, activity.SCAN_FORMATS, decodeRotated);
        mDecodeThread.start();
        mState = State.SUCCESS;

        final Camera camera = CameraManager.get().getCamera();
        if (camera != null) {
            camera.startPreview();
        }
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case R.id.auto_focus:
                // Only asks again while the preview runs: after a success or a quit the cycle ends.
                if (mState == State.PREVIEW) {
                    requestAutoFocus();
                }
                break;
            case R.id.restart_preview:
                restartPreviewAndDecode();
                break;
            case R.id.decode_succeeded:
                mState = State.SUCCESS;
                final Bundle bundle = message.getData();
                final Bitmap barcode = bundle == null ? null : (Bitmap) bundle.getParcelable(BARCODE_BITMAP);
                mActivity.handleDecode((Result) message.obj, barcode);
                break;
            case R.id.decode_failed:
                // Reads the next frame
                mState = State.PREVIEW;
                requestPreviewFrame();
                break;
            case R.id.return_scan_result:
                if (message.obj instanceof Intent) {
                    mActivity.startActivity((Intent) message.obj);
                } else if (!mActivity.isFinishing()) {
                    restartPreviewAndDecode();
                }
                break;
            case R.id.activity_result:
                mActivity.setResult(ScanActivity.RESULT_OK, (Intent) message.obj);
                mActivity.finish();
                break;
        }
    }

    /**
     * Stops the preview and the decode thread, and drops the messages still queued. Called from
     * ScanActivity.onPause before the camera is closed.
     */
    public void quitSynchronously() {
        mState = State.DONE;
        final Camera camera = CameraManager.get().getCamera();
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            if (CameraManager.get().useAutoFocus()) {
                try {
                    camera.cancelAutoFocus();
                } catch (RuntimeException ignored) {
                    // Some drivers throw when no focus is running
                }
            }
            camera.stopPreview();
        }
        Message.obtain(mDecodeThread.getHandler(), R.id.quit).sendToTarget();
        try {
            mDecodeThread.join(QUIT_TIMEOUT);
        } catch (InterruptedException ignored) {
        }
        removeMessages(R.id.auto_focus);
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
        removeMessages(R.id.restart_preview);
    }

    private void restartPreviewAndDecode() {
        if (mState == State.SUCCESS) {
            mState = State.PREVIEW;
            requestPreviewFrame();
            if (CameraManager.get().useAutoFocus()) {
                removeMessages(R.id.auto_focus);
                requestAutoFocus();
            }
            mActivity.getScanViewLayer().reset();
        }
    }

    /**
     * The next preview frame goes to the decode thread with its size.
     */
    private void requestPreviewFrame() {
        final Camera camera = CameraManager.get().getCamera();
        if (camera == null) {
            return;
        }
        final Camera.Size size = camera.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                final Handler decodeHandler = mDecodeThread.getHandler();
                if (data != null && mState == State.PREVIEW) {
                    decodeHandler.obtainMessage(R.id.decode, width, height, data).sendToTarget();
                }
            }
        });
    }

    /**
     * Focuses once, then asks again after AUTO_FOCUS_INTERVAL. Between two focus runs the torch
     * is brought in line with the flashlight setting, as parameters must not change while the
     * camera focuses.
     */
    private void requestAutoFocus() {
        final Camera camera = CameraManager.get().getCamera();
        if (camera == null) {
            return;
        }
        try {
            CameraConfigurationManager.setTorch(camera, DeviceManager.get(mActivity).isFlashlightOn());
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    sendEmptyMessageDelayed(R.id.auto_focus, AUTO_FOCUS_INTERVAL);
                }
            });
        } catch (RuntimeException e) {
            // The camera refused; try again later
            sendEmptyMessageDelayed(R.id.auto_focus, AUTO_FOCUS_INTERVAL);
        }
    }

    /**
     * Thread with its own looper where the frames are decoded, so the UI never waits for ZXing.
     */
    private static final class DecodeThread extends Thread {
        private final ScanActivityHandler mScanHandler;
        private final MultiFormatReader mReader = new MultiFormatReader();
        private final boolean mDecodeRotated;
        private Handler mHandler;
        private final Object mHandlerLock = new Object();

        DecodeThread(ScanActivityHandler scanHandler, Collection<BarcodeFormat> formats, boolean decodeRotated) {
            mScanHandler = scanHandler;
            mDecodeRotated = decodeRotated;
            final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
            mReader.setHints(hints);
        }

        /**
         * Waits until the thread's looper is ready.
         */
        Handler getHandler() {
            synchronized (mHandlerLock) {
                while (mHandler == null) {
                    try {
                        mHandlerLock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
                return mHandler;
            }
        }

        @Override
        public void run() {
            Looper.prepare();
            synchronized (mHandlerLock) {
                mHandler = new Handler() {
                    @Override
                    public void handleMessage(Message message) {
                        switch (message.what) {
                            case R.id.decode:
                                decode((byte[]) message.obj, message.arg1, message.arg2);
                                break;
                            case R.id.quit:
                                Looper.myLooper().quit();
                                break;
                        }
                    }
                };
                mHandlerLock.notifyAll();
            }
            Looper.loop();
        }

        /**
         * Reads the frame as is, then turned a quarter turn clockwise when decodeRotated is set.
         * Only the luminance plane (the first width * height bytes) is used.
         */
        private void decode(byte[] data, int width, int height) {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            Result result = decodeSource(source);

            if (result == null && mDecodeRotated) {
                final byte[] rotated = new byte[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // (x, y) moves to (height - y - 1, x) in a frame height wide
                        rotated[x * height + height - y - 1] = data[x + y * width];
                    }
                }
                source = new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false);
                final Result rotatedResult = decodeSource(source);
                if (rotatedResult != null) {
                    // Points are given back in the coordinates of the frame as the camera sent it
                    final ResultPoint[] points = rotatedResult.getResultPoints();
                    result = new Result(rotatedResult.getText(), rotatedResult.getRawBytes(),
                            points == null ? null : ScanActivity.rotateResultPoints(points, width, height),
                            rotatedResult.getBarcodeFormat());
                    result.putAllMetadata(rotatedResult.getResultMetadata());
                }
            }

            if (result != null) {
                final Message message = Message.obtain(mScanHandler, R.id.decode_succeeded, result);
                final Bundle bundle = new Bundle();
                bundle.putParcelable(BARCODE_BITMAP, toBitmap(source));
                message.setData(bundle);
                message.sendToTarget();
            } else {
                Message.obtain(mScanHandler, R.id.decode_failed).sendToTarget();
            }
        }

        private Result decodeSource(PlanarYUVLuminanceSource source) {
            try {
                return mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                return null;
            } finally {
                mReader.reset();
            }
        }

        /**
         * Grey picture of the frame at half size, as ZXing renders it.
         */
        private static Bitmap toBitmap(PlanarYUVLuminanceSource source) {
            final int[] pixels = source.renderThumbnail();
            final int width = source.getThumbnailWidth();
            final int height = source.getThumbnailHeight();
            return Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);
        }
    }
}
