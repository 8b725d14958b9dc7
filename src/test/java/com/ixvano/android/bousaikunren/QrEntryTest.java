/*
 * Checks drill registration from a QR code, with either camera API, under Robolectric. The code's
 * text holds name, date and ID separated by commas, with an unpadded date. Each path must return
 * the drill as result extras with a zero-padded date. For the old camera, tests read the screen's
 * private fields by reflection, build an NV21 preview frame with zxing, and call the pending
 * preview callback by hand. For camera2, a back camera is registered and a shadow ImageReader
 * hands the image listener a JPEG still. Other tests cover rejected codes, refused permission
 * leading to manual input, preview-size choice and a busy camera.
 */
package com.ixvano.android.bousaikunren;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.Image;
import android.media.ImageReader;
import android.util.Size;
import android.view.SurfaceView;
import android.view.TextureView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixvano.android.bousaikunren2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registering a drill from its QR code, with either camera API. */
public class QrEntryTest extends AppTestBase {

    /**
     * Written as "2099/1/2 3:04"; the registration result must read "2099/01/02 03:04".
     */
    private static final String QR_TEXT = "避難訓練,2099/1/2 3:04,123456";

    /**
     * The UTF-8 hint keeps the Japanese name intact; the matrix is size by size modules drawn as
     * pixels.
     */
    private static BitMatrix qr(String text, int size) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
    }

    /** A preview frame (NV21) of the old camera, white, with the code drawn inside the rectangle. */
    private static byte[] frame(Point size, Rect area, String text) throws Exception {
        // NV21 holds a full-size luminance plane followed by half as many chroma bytes, so 640×360
        // takes 230400 × 3/2 = 345600 bytes.
        byte[] data = new byte[size.x * size.y * 3 / 2];
        // Filling with 0xFF makes every luminance value white.
        java.util.Arrays.fill(data, (byte) 0xFF);
        if (text != null) {
            // Sized to the shorter side of the area so the square code fits inside it.
            BitMatrix code = qr(text, Math.min(area.width(), area.height()));
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    // Writes only into the luminance plane, one row of size.x bytes per y, with
                    // black modules as 0.
                    data[(area.top + y) * size.x + area.left + x] = code.get(x, y) ? 0 : (byte) 0xFF;
                }
            }
        }
        return data;
    }

    private static void assertRegistrationResult(Activity entry) {
        assertTrue(entry.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
        Intent result = shadowOf(entry).getResultIntent();
        assertEquals("避難訓練", result.getStringExtra("key.KunrenName"));
        assertEquals("2099/01/02 03:04", result.getStringExtra("key.KunrenDate"));
        assertEquals("123456", result.getStringExtra("key.KunrenID"));
    }

    /**
     * Checks the first stored row and the two alarms that one drill schedules.
     */
    private void assertRegisteredAtHome(MainActivity main) {
        assertEquals(app.getString(R.string.message_entry_ok), message(latestDialog()));
        assertEquals("避難訓練,2099/01/02 03:04,123456", manager.loadKunrenRows(app).get(0));
        assertEquals(2, alarms().getScheduledAlarms().size());
    }

    /** The old camera's screen with its surface ready, as the system reports it. */
    private CameraEntryActivity oldCameraScreen() {
        CameraEntryActivity entry = Robolectric.buildActivity(CameraEntryActivity.class).setup().get();
        // Pending work runs before surfaceCreated is called by hand with the preview's own holder.
        idle();
        entry.surfaceCreated(((SurfaceView) entry.findViewById(R.id.preview)).getHolder());
        return entry;
    }

    /** Delivers a frame to the preview callback that the screen has asked for, if any. */
    private static void deliverFrame(CameraEntryActivity entry, String text) throws Exception {
        // The camera, preview size and recognition area are private to the screen and read by
        // reflection.
        Camera camera = ReflectionHelpers.getField(entry, "mCamera");
        Point size = ReflectionHelpers.getField(entry, "previewSize_");
        // The frame's x axis runs along the screen's height: the screen maps its area this way.
        Rect area = new Rect(ReflectionHelpers.getField(entry, "recognizeTop_"), ReflectionHelpers.getField(entry, "recognizeLeft_"), 0, 0);
        // The right and bottom edges come from adding the screen's recognition width and height.
        area.right = area.left + (int) ReflectionHelpers.getField(entry, "recognizeWidth_");
        area.bottom = area.top + (int) ReflectionHelpers.getField(entry, "recognizeHeight_");
        // A one-shot callback takes one frame; the shadow camera keeps it, so it is taken off here.
        Camera.PreviewCallback callback = ReflectionHelpers.getField(shadowOf(camera), "previewCallback");
        camera.setOneShotPreviewCallback(null);
        // When the screen has not asked for a frame, for example while a dialog shows, nothing is
        // delivered.
        if (callback != null) {
            callback.onPreviewFrame(frame(size, area, text), camera);
        }
    }

    @Test
    public void oldCameraReadsCodeFromPreviewFrame() throws Exception {
        MainActivity main = home(false).get();
        // Camera permission is granted before the screen is built, so it opens the camera instead
        // of the permission dialog.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraEntryActivity entry = oldCameraScreen();
        // A frame without a code asks for the next one.
        deliverFrame(entry, null);
        assertFalse(entry.isFinishing());
        deliverFrame(entry, QR_TEXT);
        assertRegistrationResult(entry);

        // Request code 0 is the route main uses for QR entry, as the camera2 test also shows.
        main.onActivityResult(0, Activity.RESULT_OK, shadowOf(entry).getResultIntent());
        assertRegisteredAtHome(main);
    }

    @Test
    public void rejectedCodeShowsErrorAndOkScansAgain() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraEntryActivity entry = oldCameraScreen();
        deliverFrame(entry, null);
        // This code decodes, but its date has passed, so the screen shows check_error_passed and
        // stays open.
        deliverFrame(entry, "避難訓練,2000/1/2 3:04,123456");
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.check_error_passed), message(dialog));
        assertFalse(entry.isFinishing());
        // No frame is taken while the error shows; its OK asks for the next one.
        deliverFrame(entry, "ただの文字");
        // The same dialog is still the latest, so the ignored frame raised no new one.
        assertSame(dialog, latestDialog());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Text that is not in drill form gives check_error_qr.
        deliverFrame(entry, "ただの文字");
        assertEquals(app.getString(R.string.check_error_qr), message(latestDialog()));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        deliverFrame(entry, QR_TEXT);
        assertRegistrationResult(entry);
    }

    @Test
    public void refusedCameraOffersManualInput() {
        for (int screen = 0; screen < 2; screen++) {
            EntryBaseActivity entry = (screen == 0) ? oldCameraScreen()
                    : Robolectric.buildActivity(Camera2EntryActivity.class).setup().get();
            AlertDialog dialog = latestDialog();
            assertEquals(app.getString(R.string.message_camera_permission_denied), message(dialog));
            // The negative button opens the input screen for a result; that result is then passed
            // on as the entry screen's own registration result.
            click(dialog, DialogInterface.BUTTON_NEGATIVE);
            ShadowActivity.IntentForResult input = shadowOf(entry).getNextStartedActivityForResult();
            assertEquals(InputActivity.class.getName(), input.intent.getComponent().getClassName());
            shadowOf(entry).receiveResult(input.intent, Activity.RESULT_OK,
                    new Intent().putExtras(drill("避難訓練", "2099/01/02 03:04", "123456")));
            assertRegistrationResult(entry);
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void oldCameraPicksPreviewSizeOfThePortraitScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.Parameters parameters = Camera.open().getParameters();
        // This empties the supported-size list, so only the two sizes added next are offered.
        shadowOf(parameters).initSupportedPreviewSizes();
        shadowOf(parameters).addSupportedPreviewSize(640, 480);
        shadowOf(parameters).addSupportedPreviewSize(640, 360);
        // Of the two sizes, only 640×360 has the 640:360 shape of the 360dp×640dp screen once its
        // sides are swapped.
        assertEquals(new Point(640, 360), ReflectionHelpers.getField(oldCameraScreen(), "previewSize_"));
    }

    /** A camera that another app holds. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // Every open attempt throws, as the platform does when it cannot connect to the
            // camera.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void busyOldCameraShowsTheCameraError() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraEntryActivity entry = oldCameraScreen();
        // A failed open shows check_error_camera and leaves the screen open.
        assertEquals(app.getString(R.string.check_error_camera), message(latestDialog()));
        assertFalse(entry.isFinishing());
    }

    /** Hands the image listener a JPEG still: no Robolectric shadow delivers camera2 stills. */
    @Implements(ImageReader.class)
    public static class JpegStillReader extends ShadowImageReader {
        /**
         * Static, so the test sets the bytes before calling the listener, and every image this
         * shadow hands out wraps them.
         */
        static byte[] jpeg;

        @Implementation
        protected Image acquireNextImage() {
            // Each image reports JPEG format with one plane; its sizes, strides and timestamp are
            // all zero.
            return new Image() {
                @Override public int getFormat() { return ImageFormat.JPEG; }
                @Override public int getWidth() { return 0; }
                @Override public int getHeight() { return 0; }
                @Override public long getTimestamp() { return 0; }
                @Override public int getTransform() { return 0; }
                @Override public int getScalingMode() { return 0; }
                @Override public void close() { }
                @Override public Plane[] getPlanes() {
                    return new Plane[]{new Plane() {
                        @Override public int getRowStride() { return 0; }
                        @Override public int getPixelStride() { return 0; }
                        @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(jpeg); }
                    }};
                }
            };
        }
    }

    private static byte[] jpegStill(String text) throws Exception {
        // A 480×640 portrait still with a 200-pixel code at (140, 220), which centres it: (480 −
        // 200) / 2 = 140 and (640 − 200) / 2 = 220.
        BufferedImage still = new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB);
        BitMatrix code = qr(text, 200);
        for (int y = 0; y < 640; y++) {
            for (int x = 0; x < 480; x++) {
                int cx = x - 140;
                int cy = y - 220;
                // Pixels outside the 200-pixel square stay white.
                boolean black = cx >= 0 && cy >= 0 && cx < 200 && cy < 200 && code.get(cx, cy);
                still.setRGB(x, y, black ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes the still as JPEG bytes for the shadow reader to hand out.
        ImageIO.write(still, "jpg", out);
        return out.toByteArray();
    }

    @Test
    @Config(shadows = JpegStillReader.class)
    public void camera2ReadsCodeFromStill() throws Exception {
        // Builds a back-facing camera "0" with full hardware level, a 4000×3000 active array and
        // 640×480 output sizes.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowBack = Shadow.extract(back);
        shadowBack.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        shadowBack.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadowBack.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadowBack.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(640, 480)).addOutputSize(0x21 /* BLOB, JPEG inside the HAL */, new Size(640, 480)).build());
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", back);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        MainActivity main = home(false).get();
        // With camera permission granted, the entry button starts the camera2 screen with request
        // code 0.
        main.findViewById(R.id.btnEntry).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(0, started.requestCode);
        ActivityController<Camera2EntryActivity> controller = Robolectric.buildActivity(Camera2EntryActivity.class, started.intent).setup();
        Camera2EntryActivity entry = controller.get();
        idle();
        TextureView preview = entry.findViewById(R.id.preview2);
        // The texture is set and its listener is called by hand, which lets the screen open the
        // camera.
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, preview.getWidth(), preview.getHeight());
        idle();
        // After pending work runs, the screen holds an open camera device and a capture session.
        assertNotNull(ReflectionHelpers.getField(entry, "cameraDevice"));
        assertNotNull(ReflectionHelpers.getField(entry, "captureSession"));

        // The still must be set before the listener reads from the reader.
        JpegStillReader.jpeg = jpegStill(QR_TEXT);
        ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(entry, "imageListener");
        // Calls the screen's own listener with the screen's own reader, as a finished capture
        // would.
        listener.onImageAvailable(ReflectionHelpers.getField(entry, "imageReader"));
        assertRegistrationResult(entry);
        // Pauses the screen once it has set its result.
        controller.pause();

        // Hands the camera2 screen's result to main under the original request.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(entry).getResultIntent());
        assertRegisteredAtHome(main);
    }
}
