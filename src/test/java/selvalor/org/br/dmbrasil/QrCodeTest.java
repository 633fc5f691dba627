/*
 * Drives the dashboard's QR code reader after logging in as 10002 and opening it. A test fires the
 * preview surface's creation callbacks by hand, and the camera is opened or asked for from there.
 * One test grants the camera, feeds a drawn NV21 frame holding a QR code into the camera's preview
 * callback and expects the decoded text on screen. The other expects a CAMERA permission request
 * first and an open camera only after the result arrives. App.Device is installed as a shadow so
 * the tests can read which camera was opened.
 */
package selvalor.org.br.dmbrasil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = App.Device.class)
public class QrCodeTest {
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    private DashboardActivity dashboard;

    @Before
    public void setUp() throws Exception {
        App.begin();
        dashboard = App.login("10002", "castelo2026");
        dashboard.findViewById(R.id.qrCodeButton).performClick();
    }

    /** The surface that the display creates for the preview. */
    private void surfaceCreated() {
        SurfaceView preview = dashboard.findViewById(R.id.surfaceView);
        // Calls every callback that the activity registered on the fake holder, as a display would
        // once its surface exists.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
    }

    /** A 640x480 NV21 camera frame that shows the text as a QR code. */
    private static byte[] frame(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 is a full-size luminance plane of 640 * 480 = 307200 bytes followed by interleaved
        // chroma at a quarter of that resolution, 153600 bytes, for 460800 in all.
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        // A luminance of 255 makes the whole frame white.
        Arrays.fill(nv21, (byte) 255);
        // A chroma of 128 is neutral, so the frame stays grey-scale.
        Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 128);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Offsets 170 and 90 centre the 300x300 code: (640 - 300) / 2 = 170 and (480 -
                    // 300) / 2 = 90. Each dark module becomes luminance 0.
                    nv21[(y + 90) * WIDTH + x + 170] = 0;
                }
            }
        }
        return nv21;
    }

    @Test
    public void aQrCodeInTheCameraShowsItsText() throws Exception {
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.qrCodeLayout).getVisibility());
        // The permission is granted before the surface exists, so the camera can open straight
        // away without a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        surfaceCreated();
        ShadowCamera camera = Shadow.extract(App.Device.opened);
        // The stub CameraSource decodes each frame with the preview size the camera parameters
        // report, so this 640x480 frame must match that size.
        camera.invokePreviewCallback(frame("ID 10002 - presença"));
        App.idle();
        assertEquals("ID 10002 - presença", ((TextView) dashboard.findViewById(R.id.textView)).getText().toString());
        // Back hides the reader layout instead of leaving the dashboard.
        dashboard.onBackPressed();
        assertEquals(View.GONE, dashboard.findViewById(R.id.qrCodeLayout).getVisibility());
    }

    @Test
    public void theCameraIsAskedForAndStartsOnceGranted() {
        // The field is static, so it is cleared here to keep a camera from an earlier test from
        // passing the null check.
        App.Device.opened = null;
        surfaceCreated();
        ShadowActivity.PermissionsRequest request = shadowOf(dashboard).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // Without the permission, creating the surface only asks for it and opens no camera.
        assertEquals(null, App.Device.opened);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Granting alone is not enough: the camera opens only once the activity gets the
        // permission result.
        dashboard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(App.Device.opened);
    }
}
