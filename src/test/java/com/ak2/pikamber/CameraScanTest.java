/*
 * Drives camera scanning end to end under Robolectric. MainActivity starts CameraScanActivity for
 * a result, and the test runs each activity's lifecycle by hand. It feeds in a luminance frame or
 * a permission answer, then hands the result back through returnFrom. camera(boolean) runs before
 * AppDriver.start and sets the camera feature, the CAMERA permission and the CAMERA scanner mode
 * that the app then reads. nextCamera and returnFrom keep Android's order: the caller stops while
 * the camera runs and restarts before it receives the result. A separate test checks the aiming
 * rule directly on frames built by frame.
 */
package com.ak2.pikamber;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.widget.TextView;

import androidx.camera.view.StandInCamera;

import com.ak2.pikamber.scan.CameraFrameDecoder;
import com.ak2.pikamber.scan.CameraScanActivity;
import com.ak2.pikamber.scan.ScannerSettings;
import com.ak2.pikamber.start.StandIns;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Camera scanning through MainActivity and CameraScanActivity, and the aiming rule. */
@RunWith(RobolectricTestRunner.class)
public final class CameraScanTest {
    /**
     * A 13-digit code that EAN13Writer accepts; the same string is expected back from the decoder,
     * the result intent, the pending scan and the saved entry.
     */
    private static final String EAN = "5901234123457";
    /**
     * Frame size shared by frame, StandInCamera.show and decodeRegion; its centre, (320, 240), is
     * the point the aiming rule checks against.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    @Test
    public void scannedCodeComesBackIsSavedAndTheCameraOpensAgainUntilClosed() throws Exception {
        camera(true);
        AppDriver driver = AppDriver.start();
        ShadowActivity.IntentForResult request = openCamera(driver);
        ActivityController<CameraScanActivity> camera = camera(request);
        assertEquals(camera.get().getString(R.string.camera_scanning),
                ((TextView) camera.get().findViewById(R.id.camera_status)).getText().toString());
        // The code is centred on the frame so that it crosses the aiming centre; show is expected
        // to return 1 here.
        assertEquals(1, StandInCamera.show(WIDTH, HEIGHT, frame(EAN, WIDTH / 2, HEIGHT / 2)));
        // The result is not ready at once, so the test polls until the activity finishes itself;
        // 20 is the bound handed to StandIns.await.
        StandIns.await(() -> camera.get().isFinishing(), 20);
        Intent result = returnFrom(driver, camera, request);
        assertEquals(Activity.RESULT_OK, shadowOf(camera.get()).getResultCode());
        assertEquals(EAN, result.getStringExtra("camera_barcode"));
        // The barcode is now pending in the scan gate, waiting for a quantity before anything is
        // saved.
        assertEquals(EAN, driver.app.scanGate.getPending().barcode);

        driver.field("Količina").setText("3");
        driver.click("Potvrdi unos");
        assertEquals(EAN, driver.app.repository.entries().get(0).barcode);
        // No button is clicked here: after a save in camera mode the app starts the next camera
        // request itself, and nextCamera picks it up.
        ShadowActivity.IntentForResult again = nextCamera(driver);
        ActivityController<CameraScanActivity> second = camera(again);
        // Closing by hand ends the loop: the result is RESULT_CANCELED, no further camera request
        // follows and the camera button is enabled again.
        second.get().findViewById(R.id.camera_close).performClick();
        returnFrom(driver, second, again);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(second.get()).getResultCode());
        assertNull(shadowOf(driver.activity).getNextStartedActivityForResult());
        assertTrue(driver.activity.findViewById(R.id.camera_scan_button).isEnabled());
    }

    @Test
    public void deniedPermissionAndMissingCameraEndWithTheirMessages() {
        // The camera feature is present but CAMERA is not granted, so the activity has to ask for
        // it during setup.
        camera(false);
        AppDriver driver = AppDriver.start();
        ShadowActivity.IntentForResult request = openCamera(driver);
        ActivityController<CameraScanActivity> camera = camera(request);
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(camera.get()).getLastRequestedPermission().requestedPermissions[0]);
        // Answers the permission request with a denial, which makes the activity finish with a
        // message for MainActivity to show.
        camera.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        returnFrom(driver, camera, request);
        assertEquals("Kamera", driver.dialogTitle());
        assertEquals("Pristup kameri nije dopušten.", driver.dialogMessage());
        driver.press(AlertDialog.BUTTON_POSITIVE);

        // Second case: the device now reports no camera, and the activity finishes during setup
        // without the test answering anything.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        request = openCamera(driver);
        returnFrom(driver, camera(request), request);
        assertEquals("Uređaj nema kameru.", driver.dialogMessage());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void decoderReadsOnlyACodeAcrossTheAimingCentre() {
        CameraFrameDecoder decoder = new CameraFrameDecoder();
        // The whole frame is given as the region, so any rejection below comes from the aiming
        // rule and not from cropping.
        Rect all = new Rect(0, 0, WIDTH, HEIGHT);
        assertEquals(EAN, decoder.decodeRegion(ByteBuffer.wrap(frame(EAN, WIDTH / 2, HEIGHT / 2)),
                WIDTH, HEIGHT, WIDTH, 1, all).getText());
        // A code centred at y=80 spans rows 30 to 129, above centre row 240, so null is returned.
        assertNull(decoder.decodeRegion(ByteBuffer.wrap(frame(EAN, WIDTH / 2, 80)),
                WIDTH, HEIGHT, WIDTH, 1, all));
        // A code centred at x=140 spans columns 10 to 269, left of centre column 320, so it is
        // rejected as well.
        assertNull(decoder.decodeRegion(ByteBuffer.wrap(frame(EAN, 140, HEIGHT / 2)),
                WIDTH, HEIGHT, WIDTH, 1, all));
    }

    /** Taps the camera button; MainActivity stops while the camera runs. */
    private static ShadowActivity.IntentForResult openCamera(AppDriver driver) {
        // The label is read from resources, so the click matches whatever text the button shows.
        driver.click(driver.activity.getString(R.string.camera_scan_button));
        return nextCamera(driver);
    }

    private static ShadowActivity.IntentForResult nextCamera(AppDriver driver) {
        ShadowActivity.IntentForResult request =
                shadowOf(driver.activity).getNextStartedActivityForResult();
        assertEquals(CameraScanActivity.class.getName(),
                request.intent.getComponent().getClassName());
        // The main screen is paused and stopped as Android does when the camera covers it;
        // returnFrom restarts it later.
        driver.controller.pause().stop();
        return request;
    }

    private static ActivityController<CameraScanActivity> camera(
            ShadowActivity.IntentForResult request) {
        // setup runs create, start and resume, so whatever the activity does on launch, such as
        // the permission request, has run before the test goes on.
        return Robolectric.buildActivity(CameraScanActivity.class, request.intent).setup();
    }

    /** Ends the camera and hands its result back as Android does: restart, result, resume. */
    private static Intent returnFrom(AppDriver driver,
                                     ActivityController<CameraScanActivity> camera,
                                     ShadowActivity.IntentForResult request) {
        assertTrue(camera.get().isFinishing());
        Intent result = shadowOf(camera.get()).getResultIntent();
        // The camera_request extra sent by MainActivity must come back unchanged in the result,
        // which ties each result to its request.
        assertEquals(request.intent.getStringExtra("camera_request"),
                result.getStringExtra("camera_request"));
        // The camera is torn down before MainActivity restarts; its result code stays readable
        // from the shadow afterwards.
        camera.pause().stop().destroy();
        driver.controller.restart();
        // The result arrives between restart and resume, the point at which Android delivers
        // onActivityResult.
        shadowOf(driver.activity).receiveResult(request.intent,
                shadowOf(camera.get()).getResultCode(), result);
        driver.controller.resume();
        // Settling lets work queued by the result, such as a dialog or the next camera request,
        // run before the caller asserts.
        driver.settle();
        return result;
    }

    /**
     * Prepares the device before the app starts: camera hardware present, CAMERA granted only when
     * asked for, and the saved scanner mode set to CAMERA.
     */
    private static void camera(boolean granted) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        new ScannerSettings(RuntimeEnvironment.getApplication()).setMode(ScannerSettings.Mode.CAMERA);
    }

    /** A white frame with an EAN-13 code of 260 by 100 pixels centred at (x, y). */
    static byte[] frame(String code, int x, int y) {
        // The bars are copied pixel for pixel, so callers keep the whole 260 by 100 matrix inside
        // the 640 by 480 frame, as every call here does.
        BitMatrix bars = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, 260, 100);
        byte[] luminance = new byte[WIDTH * HEIGHT];
        Arrays.fill(luminance, (byte) 255);
        // Top-left corner of the code; for the centred case (320, 240) it comes to (190, 190).
        int left = x - bars.getWidth() / 2;
        int top = y - bars.getHeight() / 2;
        for (int row = 0; row < bars.getHeight(); row++) {
            for (int column = 0; column < bars.getWidth(); column++) {
                // Only set bits are drawn, black (0) on the white background, giving one luminance
                // byte per pixel.
                if (bars.get(column, row)) luminance[(top + row) * WIDTH + left + column] = 0;
            }
        }
        return luminance;
    }
}
