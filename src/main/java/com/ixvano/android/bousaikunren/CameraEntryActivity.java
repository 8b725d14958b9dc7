/*
 * Scans a QR code through the back camera and hands its text to handleScanResult, with a button
 * that opens manual entry instead. Once the preview surface exists, surfaceCreated checks the
 * camera permission, opens the camera, picks a preview size and starts the preview. A timer then
 * asks for autofocus every two seconds on the main thread. Each successful focus, and each frame
 * with no readable code, registers a one-shot preview callback, so onPreviewFrame sees one frame
 * at a time, cropped to the on-screen recognition area. mScanning and focusTimer_run_ gate the
 * refocus ticks, and releaseCamera stops the timer and frees the camera when the surface goes
 * away.
 */
package com.ixvano.android.bousaikunren;

import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixvano.android.bousaikunren2.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CameraEntryActivity extends EntryBaseActivity
        implements SurfaceHolder.Callback, Camera.AutoFocusCallback, Camera.PreviewCallback, PermissionDialogListener {

    /**
     * Period of the refocus timer started in surfaceCreated; its first tick runs with no delay.
     */
    private static final long AUTO_FOCUS_INTERVAL_MS = 2000L;

    private Camera mCamera = null;
    /**
     * Cleared in onPreviewFrame when handleScanResult rejects a code, which stops the timer from
     * refocusing until requestOneShotPreview sets it again.
     */
    private boolean mScanning = true;
    /**
     * Created on the thread that builds the activity, the main thread, so timer ticks posted here
     * run their camera calls on the main thread.
     */
    private Handler mHandler = new Handler();
    private SurfaceView previewView_;
    private RelativeLayout recognizeArea_;
    /**
     * Kept from surfaceCreated so startCameraPreview can attach the preview to it.
     */
    private SurfaceHolder holder_=null;
    /**
     * Preview size in the camera's own width and height, set by choosePreviewSize and used both
     * for the camera parameters and for reading frame bytes.
     */
    private Point previewSize_;
    private Timer focusTimer_ = null;
    /**
     * Checked inside each posted timer tick; clearing it makes ticks already queued on mHandler do
     * nothing.
     */
    private boolean focusTimer_run_ = false;

    //カメラプレビュー枠内に指定する認識領域の矩形
    //プレビューサイズ（=カメラの解像度）のものになおしたもの
    private int recognizeTop_ = 0;
    private int recognizeLeft_ = 0;
    private int recognizeWidth_ = 0;
    private int recognizeHeight_ = 0;

    /* カメラを利用することをユーザーが許可していない場合に表示するダイアログを表示する。 */
    private void showCameraPermissionDenied(){
        AppLog.log(2, "");
        // Stops the refocus timer so no tick calls requestAutoFocus while the dialog is up; the
        // camera is not opened on this path.
        focusTimer_run_ = false;
        if (focusTimer_ != null)
        {
            focusTimer_.cancel();
            focusTimer_ = null;
        }
        // ダイアログ表示
        final FragmentManager manager = getFragmentManager();
        // The tag lookup keeps a second permission dialog from being added while one is already
        // showing.
        if(manager.findFragmentByTag("PermissionPopupFragmentCamera") == null) {
            final PermissionDeniedDialog dialog = PermissionDeniedDialog.newInstance(
                    getResources().getString(R.string.denied_dialog_title),
                    getResources().getString(R.string.message_camera_permission_denied),
                    1);
            dialog.setListener(this);
            dialog.setCancelable(false);
            // show runs from a later main-loop message instead of inside the current callback.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    dialog.show(manager, "PermissionPopupFragmentCamera");
                }
            });
        }
        AppLog.log(3, "");
    }

    private void bindViews() {
        previewView_ = findViewById(R.id.preview);
        recognizeArea_ = findViewById(R.id.recognizeArea);
        // Registering this activity as the surface callback drives camera setup: surfaceCreated
        // opens the camera and surfaceDestroyed releases it.
        previewView_.getHolder().addCallback(this);
    }

    /**
     * Show an error dialog for the camera.
     */
    private void showCameraError() {
        focusTimer_run_ = false;
        if (focusTimer_ != null)
        {
            focusTimer_.cancel();
            focusTimer_ = null;
        }
        final FragmentManager fm = getFragmentManager();
        // The tag is shared with the rejected-scan dialog in handleScanResult, so a camera error
        // is not stacked on top of that dialog.
        if (fm.findFragmentByTag("CommonPopupFragment") == null)
        {
            final MessageDialogFragment dialog = MessageDialogFragment.newInstance("",
                    menuHandler.getCheckErrorMessage(this, -7));
            dialog.setListener(this);
            dialog.setCancelable(false);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    dialog.show(fm, "CommonPopupFragment");
                }
            });
        }
    }

    /**
     * Choose a preview size for the camera.
     * Among the sizes within the area limits, choose one which exactly agrees
     * with the device screen, or else the one whose width/height ratio is
     * closest to the screen's (larger sizes first on a tie).
     */
    private void choosePreviewSize() {
        Camera.Parameters params = mCamera.getParameters();
        List<Camera.Size> list = params.getSupportedPreviewSizes();
        List<Camera.Size> sorted_list = new ArrayList<Camera.Size>(list);
        // Sorting by area, largest first, together with the strict comparison in the loop below,
        // makes the earlier and so larger size win when two sizes are equally close to the screen
        // ratio.
        Collections.sort(sorted_list, new Comparator<Camera.Size>()
        {
            @Override
            public int compare(Camera.Size s1, Camera.Size s2)
            {
                int s1_area = s1.width * s1.height;
                int s2_area = s2.width * s2.height;

                // use reverse order
                if (s1_area > s2_area)
                {
                    return -1;
                }
                else if (s1_area < s2_area)
                {
                    return 1;
                }
                else
                {
                    return 0;
                }
            }
        });

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point pt = new Point();
        disp.getSize(pt);
        // The screen, like each preview size below, is taken with its longer side as the width.
        int monitor_width = Math.max(pt.x, pt.y);
        int monitor_height = Math.min(pt.x, pt.y);
        float monitor_ratio = (float)monitor_width / (float)monitor_height;
        float min_diff = Float.POSITIVE_INFINITY;

        // Bounds on pixel count: 1280*720 = 921600 and 400*376 = 150400; sizes outside them are
        // skipped.
        double preview_max_size = (double)1280*720;
        double preview_min_size = (double)400*376;

        Point result = null;
        for (Camera.Size size : sorted_list)
        {
            int preview_height = size.height;
            int preview_width = size.width;
            int preview_size = preview_height * preview_width;
            if (preview_size > preview_max_size)
            {
                // Skip sizes larger than the upper limit.
                continue;
            }

            if (preview_size < preview_min_size)
            {
                // Skip sizes smaller than the lower limit.
                continue;
            }

            // A size reported in portrait order is swapped so it compares with the screen the same
            // way round.
            boolean is_landscape = preview_width >= preview_height;
            int preview_actual_width = is_landscape ? preview_width : preview_height;
            int preview_actual_height = is_landscape ? preview_height : preview_width;

            if ((preview_actual_width == monitor_width)
                    && (preview_actual_height == monitor_height)) {
                // If we have found a size which exactly agrees with the device screen, choose it.
                result = new Point(size.width, size.height);
                break;
            }

            // Example: a 2340x1080 screen has ratio about 2.17; 1280x720 gives 1.78 (diff 0.39)
            // and beats 960x720 at 1.33 (diff 0.83), while 1280x960 is over the area limit and
            // skipped.
            float preview_ratio = (float)preview_actual_width / (float)preview_actual_height;
            float diff = Math.abs(preview_ratio - monitor_ratio);
            if (diff < min_diff) {
                result = new Point(size.width, size.height);
                min_diff = diff;
            }
        }

        // Fall back to the current preview size if no size is within the limits.
        if (result == null) {
            Camera.Size size = params.getPreviewSize();
            result = new Point(size.width, size.height);
        }

        previewSize_ = result;
    }

    private void updateScanArea()
    {
        float x = recognizeArea_.getX();
        LinearLayout ParentLayout = (LinearLayout) recognizeArea_.getParent();
        // The vertical offset is taken from the area's parent layout, the horizontal one from the
        // area itself.
        float y = ParentLayout.getY();
        // The preview is shown rotated 90 degrees, so the view's height and vertical position map
        // to the frame's x axis (previewSize.x) and its width and horizontal position to the
        // frame's y axis; the width/height pairs here are read crosswise for that reason.
        int recognizeWidth = recognizeArea_.getHeight();
        int recognizeHeight = recognizeArea_.getWidth();
        int previewWidth = previewView_.getHeight();
        int previewHeight = previewView_.getWidth();
        Point previewSize = previewSize_;
        // Before layout the view has no size; returning here keeps the last computed rectangle
        // (all zeros at first) and avoids dividing by zero.
        if ((previewWidth == 0) || (previewHeight == 0))
        {
            return;
        }

        //認識領域のプレビューサイズ（=カメラの解像度）に対しての座標をもとめる
        recognizeTop_ = (int)(y * previewSize.x / previewWidth);
        recognizeLeft_ = (int)(x * previewSize.y / previewHeight);
        recognizeWidth_ = (recognizeWidth * previewSize.x / previewWidth);
        recognizeHeight_ = (recognizeHeight * previewSize.y / previewHeight);
    }

    /**
     * Start camera preview.
     */
    private void startCameraPreview() {
        if (mCamera == null)
        {
            AppLog.log(7, "mCamera == null");
            showCameraError();
            return;
        }

        try {
            // The 90-degree display orientation matches the axis swap in updateScanArea.
            mCamera.setPreviewDisplay(holder_);
            mCamera.setDisplayOrientation(90);
            Camera.Parameters params = mCamera.getParameters();
            params.setPreviewSize(previewSize_.x, previewSize_.y);
            mCamera.setParameters(params);
        } catch (IOException e) {
            // Without a display surface the camera is released and the method returns before
            // startPreview; other failures are only logged and setup continues.
            AppLog.logThrowable(10, "", e);
            releaseCamera();
            return;
        } catch (Exception e) {
            AppLog.logThrowable(8, "", e);
        }

        // オートフォーカス機能
        try {
            // Focus and zoom sit in their own try so a failure here still lets the preview start.
            // Auto focus is preferred, macro is the fallback, and with neither the camera keeps
            // its default mode.
            Camera.Parameters params = mCamera.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();
            String mode = null;
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                mode = Camera.Parameters.FOCUS_MODE_AUTO;
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                mode = Camera.Parameters.FOCUS_MODE_MACRO;
            }
            if (mode != null) {
                params.setFocusMode(mode);
            }
            if (params.isZoomSupported()) {
                // Zoom is set to half the maximum step, rounded down: a maximum of 99 gives 49.
                params.setZoom(params.getMaxZoom() / 2);
            }
            mCamera.setParameters(params);
        } catch (Exception e) {
            AppLog.logThrowable(8, "", e);
        }
        mCamera.startPreview();
        // The first autofocus starts here; its result arrives in onAutoFocus.
        requestAutoFocus();
    }

    /**
     * Call autoFocus on camera.
     */
    private void requestAutoFocus() {
        if (mCamera != null)
        {
            // Cancelling first drops any focus still in progress, so each tick starts a fresh
            // focus cycle.
            mCamera.cancelAutoFocus();
            mCamera.autoFocus(this);
        }
        else
        {
            AppLog.log(7, "mCamera == null");
            // showCameraError also stops the refocus timer, so a missing camera produces one
            // dialog rather than one per tick.
            showCameraError();
        }
    }

    /**
     * Call PreviewCallback on camera.
     */
    private void requestOneShotPreview() {
        AppLog.log(2, "");

        // Setting mScanning again lets the timer resume refocusing after a rejected scan.
        mScanning = true;

        if (mCamera != null) {
            // The callback delivers a single frame to onPreviewFrame and is then cleared by the
            // camera.
            mCamera.setOneShotPreviewCallback(this);
        }

        AppLog.log(3, "");
    }

    /**
     * Release the Camera.
     */
    public void releaseCamera() {
        // The flag and timer are cleared before the camera so a queued tick cannot reach
        // requestAutoFocus after the camera is released.
        focusTimer_run_  = false;
        if (focusTimer_ != null)
        {
            focusTimer_.cancel();
            focusTimer_ = null;
        }
        if (mCamera != null) {
            // The callback is detached before stopPreview and release, and mCamera is nulled so
            // later calls see no camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Request the next preview frame.
     *
     * @param requestCode
     */
    @Override
    public void onSettingsRequested(int requestCode) {
        AppLog.log(2, "");

        // Resumes frame-by-frame scanning once the dialog is dismissed.
        requestOneShotPreview();

        AppLog.log(3, "");
    }

    /**
     * Request the next preview frame.
     */
    @Override
    public void onConfirm() {
        AppLog.log(2, "");

        // Overrides the empty base handler, so closing a rejected-scan dialog from
        // handleScanResult resumes scanning.
        requestOneShotPreview();

        AppLog.log(3, "");
    }

    /**
     * Request the next preview frame and open the manual input screen.
     */
    @Override
    public void onDialogCancelled(int dlgType) {
        AppLog.log(2, "");

        requestOneShotPreview();
        // Scanning is re-armed before the manual input screen opens; that screen's result comes
        // back through onActivityResult with request code 1.
        startInputActivity();

        AppLog.log(3, "");
    }

    /**
     * Request a preview frame once focusing has succeeded.
     *
     * @param success
     * @param camera
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        AppLog.log(2, "");

        // Prepare next scan
        if (success) {
            // A failed focus registers nothing; the next timer tick, up to two seconds later,
            // retries focus.
            if (mCamera != null) {
                mCamera.setOneShotPreviewCallback(this);
            }
        }
        AppLog.log(3, "");
    }

    /**
     * Initialize the layout and buttons.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.log(2, "");

        setContentView(R.layout.activity_entry);
        // bindViews must run after setContentView, since it looks up the preview and area views in
        // that layout.
        bindViews();

        Button btn = findViewById(R.id.btnInput);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startInputActivity();
            }
        });

        AppLog.log(3, "");
    }

    /**
     * 元画面に戻るボタンを処理する。
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLog.log(2, "");
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                AppLog.log(3, "");
                return true;
            default:
                AppLog.log(3, "");
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Retrieve a barcode image
     * and scan the barcode on the image.
     *
     * @param data
     * @param camera
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        AppLog.log(2, "");

        String result = "";
        // The scan rectangle is recomputed for every frame so it follows the current layout.
        updateScanArea();

        // The frame is read as planar YUV of the preview size, and only the luminance bytes inside
        // the recognition rectangle are used; recognizeTop_ is passed as the frame's left edge
        // because of the 90-degree rotation.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize_.x, previewSize_.y,
                recognizeTop_, recognizeLeft_, recognizeWidth_, recognizeHeight_, false);

        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        QRCodeReader reader = new QRCodeReader();
        try {
            result = reader.decode(bitmap).getText();  //認識
            // Accepted text finishes the activity, so nothing is re-armed. For rejected text an
            // error dialog is already showing; autofocus is cancelled and mScanning cleared so the
            // timer stops refocusing until the dialog's onConfirm calls requestOneShotPreview.
            if (!handleScanResult(result)
                    && mCamera != null) {  //認識処理
                mCamera.cancelAutoFocus();
                mScanning = false;
            }
        } catch (ReaderException e) {
            // No readable code in this frame (ReaderException covers not-found, checksum and
            // format failures): ask for the next frame and keep scanning.
            if (mCamera != null) {
                mCamera.setOneShotPreviewCallback(this);
            }
        }

        AppLog.log(3, "");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Nothing is reconfigured on size changes; the preview size is chosen from the screen in
        // surfaceCreated.
        AppLog.log(2, "");
        AppLog.log(3, "");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        AppLog.log(2, "");

        // Denied permission shows a dialog and leaves the camera unopened.
        if (PermissionChecker.checkCameraPermission(getApplicationContext())
                == PackageManager.PERMISSION_DENIED)
        {
            AppLog.log(7, "permission.CAMERA is denied");
            showCameraPermissionDenied();
            AppLog.log(3, "");
            return;
        }

        // Camera.open() returns null when there is no back-facing camera, and throws when the
        // camera is in use or fails to connect; both show the error dialog.
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            mCamera = null;
        }
        if (mCamera == null)
        {
            AppLog.log(7, "mCamera == null");
            showCameraError();
            AppLog.log(3, "");
            return;
        }

        // Order matters: holder_ must be stored and choosePreviewSize must set previewSize_ before
        // startCameraPreview uses both.
        holder_ = holder;
        choosePreviewSize();
        startCameraPreview();
        // A timer is created only when none exists; releaseCamera nulls it on surfaceDestroyed, so
        // each new surface gets one.
        if (focusTimer_ == null) {
            focusTimer_ = new Timer(false);
            focusTimer_run_ = true;
            // Timer ticks run on the timer's own thread, so each one posts to mHandler and the
            // focus request runs on the main thread.
            focusTimer_.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mScanning && focusTimer_run_){
                                requestAutoFocus();
                            }
                        }
                    });
                }
            }, 0, AUTO_FOCUS_INTERVAL_MS);
        }
        if (mCamera != null) {
            // The first frame is requested now, without waiting for focus to finish.
            mCamera.setOneShotPreviewCallback(this);
        }

        AppLog.log(3, "");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        AppLog.log(2, "");

        // A later new surface runs the whole setup again in surfaceCreated.
        releaseCamera();

        AppLog.log(3, "");
    }

}
