/*
 * Runs the barcode scanner end to end under Robolectric. The test declares a camera feature and a
 * back-facing camera, builds the scan screen and tells it that its preview surface exists. It then
 * feeds one drawn preview frame holding an EAN-13 to the camera's preview callback and waits until
 * the screen has started the product page for that code. The frame helper draws the bars into the
 * luminance plane of an NV21 buffer sized to the camera's current preview size.
 */
package fr.drasaria.beamy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceView;

import java.util.Arrays;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import fr.drasaria.android.prixing.ProductActivity;
import fr.drasaria.beamy.scanner.CameraManager;
import fr.drasaria.beamy.scanner.ScanActivity;

@RunWith(RobolectricTestRunner.class)
public class ScanJobTest {
    @Rule
    public Host host = new Host();

    @Test
    public void aPreviewFrameWithAnEan13OpensItsProductPage() throws Exception {
        // The camera feature and one back-facing camera at index 0 are registered before the
        // activity is built, so both exist while its setup runs.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // The system tells the screen that its preview surface exists.
        scan.surfaceCreated(((SurfaceView) scan.findViewById(R.id.preview_view)).getHolder());

        // The frame is sized from the preview size of the camera that the manager opened after
        // surfaceCreated, because frame() lays out its bytes by that width and height.
        Camera camera = CameraManager.get().getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Decoding may finish after this call returns, so the started intent is polled for instead
        // of read once.
        shadowOf(camera).invokePreviewCallback(frame("3760000000024", size.width, size.height));
        // A one-slot array, because the lambda cannot assign a local variable.
        Intent[] started = new Intent[1];
        Host.waitFor(() -> (started[0] = ProductJobTest.started(scan)) != null);

        Intent product = started[0];
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("3760000000024", product.getStringExtra(ProductActivity.EXTRA_PRODUCT_EAN));
    }

    /** A camera frame (NV21: luminance, then chroma) that shows the barcode across its middle. */
    private static byte[] frame(String ean, int width, int height) throws Exception {
        // The bars take three quarters of the width and a third of the height; for a 640x480
        // preview that is a 480x160 matrix.
        BitMatrix bars = new EAN13Writer().encode(ean, BarcodeFormat.EAN_13, width * 3 / 4, height / 3);
        // NV21 stores 1.5 bytes per pixel, a full luminance plane followed by chroma; 640x480
        // gives 460800 bytes.
        byte[] data = new byte[width * height * 3 / 2];
        // Every byte starts light, chroma included; only the luminance bytes of dark modules are
        // then set to 10.
        Arrays.fill(data, (byte) 200);
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                if (bars.get(x, y)) {
                    // The bars are shifted down by height/3 rows and right by width/8 columns,
                    // which leaves equal margins left and right (1/8 + 3/4 + 1/8).
                    data[(y + height / 3) * width + x + width / 8] = 10;
                }
            }
        }
        return data;
    }
}
