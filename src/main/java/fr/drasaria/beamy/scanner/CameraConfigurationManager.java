package fr.drasaria.beamy.scanner;

import android.hardware.Camera;

import java.util.List;

/**
 * Camera parameter changes used by the scanner.
 */
public final class CameraConfigurationManager {

    private CameraConfigurationManager() {
    }

    /**
     * Turns the flash on as a torch, or off. Does nothing without a camera, when the camera has
     * no such flash mode, or when the mode is already set.
     *
     * @param camera The open camera, may be null
     * @param on     true for the torch, false for off
     */
    public static void setTorch(Camera camera, boolean on) {
        if (camera == null) {
            return;
        }
        final Camera.Parameters parameters = camera.getParameters();
        final String flashMode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        final List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        if (supportedFlashModes != null && supportedFlashModes.contains(flashMode)
                && !flashMode.equals(parameters.getFlashMode())) {
            parameters.setFlashMode(flashMode);
            camera.setParameters(parameters);
        }
    }
}
