package fr.drasaria.beamy.scanner;

import android.content.Context;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import fr.drasaria.android.prixing.app.DeviceManager;

import java.io.IOException;
import java.util.List;

/**
 * Owns the back camera used by the scanner: opens it on the preview surface with a preview size
 * close to the screen, the focus mode chosen in the settings and the torch state, and releases
 * it. One instance per process, set up by init() and reached by get().
 */
public final class CameraManager {

    private static CameraManager sCameraManager;

    private final Context mContext;
    private Camera mCamera;
    private boolean mUseAutoFocus;

    private CameraManager(Context context) {
        mContext = context;
    }

    /**
     * Must be called before get(), from the scan screen's onCreate.
     */
    public static void init(Context context) {
        if (sCameraManager == null) {
            sCameraManager = new CameraManager(context.getApplicationContext());
        }
    }

    public static CameraManager get() {
        return sCameraManager;
    }

    /**
     * Opens the back camera, or the first one if none faces back, and shows its preview on the
     * holder's surface. Does nothing when the camera is already open. The preview is started by
     * ScanActivityHandler.
     *
     * @throws IOException when there is no camera or the surface cannot take the preview
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        if (mCamera != null) {
            return;
        }
        final int numberOfCameras = Camera.getNumberOfCameras();
        if (numberOfCameras == 0) {
            throw new IOException("No camera on this device");
        }
        int cameraId = 0;
        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        Camera.getCameraInfo(cameraId, cameraInfo);

        final Camera camera = Camera.open(cameraId);
        if (camera == null) {
            throw new IOException("Camera " + cameraId + " could not be opened");
        }
        try {
            camera.setPreviewDisplay(holder);
            configure(camera, cameraInfo);
        } catch (IOException e) {
            camera.release();
            throw e;
        } catch (RuntimeException e) {
            camera.release();
            throw e;
        }
        mCamera = camera;
    }

    /**
     * Releases the camera. The handler must have stopped the preview before.
     */
    public void closeDriver() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * @return The open camera, null when closed
     */
    public Camera getCamera() {
        return mCamera;
    }

    /**
     * @return true when the focus mode needs Camera.autoFocus() calls (auto or macro). The
     * continuous modes focus by themselves.
     */
    public boolean useAutoFocus() {
        return mUseAutoFocus;
    }

    private void configure(Camera camera, Camera.CameraInfo cameraInfo) {
        final DeviceManager deviceManager = DeviceManager.get(mContext);
        final Camera.Parameters parameters = camera.getParameters();

        final Camera.Size previewSize = findPreviewSize(parameters.getSupportedPreviewSizes());
        if (previewSize != null) {
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        }

        final List<String> focusModes = parameters.getSupportedFocusModes();
        mUseAutoFocus = false;
        if (deviceManager.shouldUseMacro() && contains(focusModes, Camera.Parameters.FOCUS_MODE_MACRO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
            mUseAutoFocus = true;
        } else if (deviceManager.shouldUseContinuousFocus()
                && contains(focusModes, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (deviceManager.shouldUseContinuousFocus()
                && contains(focusModes, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (contains(focusModes, Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            mUseAutoFocus = true;
        }
        camera.setParameters(parameters);

        camera.setDisplayOrientation(getDisplayOrientation(cameraInfo));
        CameraConfigurationManager.setTorch(camera, deviceManager.isFlashlightOn());
    }

    /**
     * Largest supported size that fits the screen (both taken in landscape) with the aspect
     * ratio nearest to the screen's. Null keeps the camera's default.
     */
    private Camera.Size findPreviewSize(List<Camera.Size> sizes) {
        if (sizes == null) {
            return null;
        }
        final DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        final int screenLong = Math.max(metrics.widthPixels, metrics.heightPixels);
        final int screenShort = Math.min(metrics.widthPixels, metrics.heightPixels);
        final float screenRatio = (float) screenLong / screenShort;

        Camera.Size best = null;
        float bestRatioDiff = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            final int sizeLong = Math.max(size.width, size.height);
            final int sizeShort = Math.min(size.width, size.height);
            if (sizeLong > screenLong || sizeShort > screenShort || sizeShort == 0) {
                continue;
            }
            final float ratioDiff = Math.abs((float) sizeLong / sizeShort - screenRatio);
            // Ratios within 0.01 count as equal; the larger size then wins.
            if (best == null || ratioDiff < bestRatioDiff - 0.01f
                    || (Math.abs(ratioDiff - bestRatioDiff) <= 0.01f && size.width * size.height > best.width * best.height)) {
                best = size;
                bestRatioDiff = ratioDiff;
            }
        }
        return best;
    }

    /**
     * Rotation that shows the preview upright for the current screen rotation.
     */
    private int getDisplayOrientation(Camera.CameraInfo cameraInfo) {
        final WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera preview is mirrored
            return (360 - (cameraInfo.orientation + degrees) % 360) % 360;
        }
        return (cameraInfo.orientation - degrees + 360) % 360;
    }

    private static boolean contains(List<String> modes, String mode) {
        return modes != null && modes.contains(mode);
    }
}
