/*
 * Reads QR codes with the back camera. onResume starts a background thread and, once camera
 * permission and the preview texture are ready, openCamera picks sizes and opens the device.
 * onOpened builds a session with the preview surface and a one-image JPEG reader. onConfigured
 * starts the repeating preview and a timer that requests a still every two seconds. Each still is
 * decoded, turned upright, cropped to the on-screen recognition area and passed to the barcode
 * detector, whose first hit goes to handleScanResult. onPause cancels the timer, closes the camera
 * and stops the thread, in that order.
 */
package com.ixvano.android.bousaikunren;

import android.Manifest;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.util.SparseArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.ixvano.android.bousaikunren2.R;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Camera2 APIを使ってQRコードを読み取る入力画面を扱います。
 */
public class Camera2EntryActivity extends EntryBaseActivity implements PermissionDialogListener {

    private RelativeLayout recognizeArea;
    private HandlerThread backgroundThread;
    private TextureView previewTexture;
    private Surface previewSurface;
    private String cameraId;
    private Size previewSize;
    private ImageReader imageReader;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Handler backgroundHandler;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder requestBuilder;
    private Timer captureTimer;
    /**
     * Read on the background thread and written from both threads, hence volatile. While false,
     * every incoming still is dropped until restartScanning sets it again.
     */
    private volatile boolean scanEnabled = true;
    private Rect cropRegion;
    /**
     * Filled in openCamera. closeCamera aborts pending captures only when this equals the LEGACY
     * level.
     */
    private int hardwareLevel = 0;

    /**
     * プレビュー表示のために必要なTextureViewの生成時に呼び出されるコールバックです。
     * SurfaceTexture生成時にカメラドライバとの接続を開始します。
     */
    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // When the texture becomes available after onResume, this listener opens the camera.
            // onResume opens it directly when the texture already exists.
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    /**
     * カメラで読み取ったデータをBitmapに変換して画像解析を行います。
    */
    private final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            // The reader holds a single image, so each still must be closed before the next
            // capture can be delivered.
            if (scanEnabled) {
                Image image = imageReader.acquireNextImage();
                // For JPEG the first plane holds the whole compressed image. The bytes are copied
                // out before close because the buffer goes back to the reader. A null bitmap from
                // undecodable data is skipped.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                image.close();

                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) {
                    scanBitmap(bitmap);
                }
            } else {
                // A still taken while scanning is off is dropped, freeing the reader's only slot.
                imageReader.acquireNextImage().close();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.log(Log.VERBOSE,"");

        setContentView(R.layout.activity_entry2);
        previewTexture = findViewById(R.id.preview2);
        recognizeArea = findViewById(R.id.recognizeArea);

        Button buttonInput = findViewById(R.id.btnInput);
        buttonInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startInputActivity();
            }
        });
        AppLog.log(Log.DEBUG,"");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.log(Log.VERBOSE,"");

        // The timer is cancelled first so no capture is posted while the session and reader close.
        // The thread is stopped last so callbacks already queued on it can finish.
        cancelScanTimer();
        closeCamera();
        stopBackgroundThread();
        AppLog.log(Log.DEBUG,"");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.log(Log.VERBOSE,"");

        // The thread must exist before openCamera, which attaches the image listener to its
        // handler.
        startBackgroundThread();

        // パーミッションチェック
        if (PermissionChecker.checkCameraPermission(getApplicationContext()) == PackageManager.PERMISSION_DENIED) {
            // Without camera permission the camera is not opened. The dialog callbacks later call
            // restartScanning, which does nothing until a camera ID and a reader exist.
            AppLog.log(7,"permission.CAMERA is denied");

            showCameraPermissionDialog();
        } else {
            // With permission granted, the camera opens now if the texture exists, or later from
            // the texture listener.
            if(previewTexture.isAvailable()) {
                openCamera();
            } else {
                previewTexture.setSurfaceTextureListener(surfaceTextureListener);
            }
        }
        AppLog.log(Log.DEBUG,"");
    }

    /**
     * パーミッション エラー ダイアログ表示
     */
    private void showCameraPermissionDialog() {

        AppLog.log(Log.VERBOSE,"");

        // The capture timer is stopped while the dialog is up.
        cancelScanTimer();

        FragmentManager manager = getFragmentManager();
        // The tag lookup keeps a second permission dialog from being added while one is already
        // attached. The show itself is posted to the main looper.
        if (manager.findFragmentByTag("PermissionPopupFragmentCamera") == null) {
            final PermissionDeniedDialog popup = PermissionDeniedDialog.newInstance(getResources().getString(R.string.denied_dialog_title), getResources().getString(R.string.message_camera_permission_denied), 1);
            popup.setListener(this);
            popup.setCancelable(false);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    popup.show(manager, "PermissionPopupFragmentCamera");
                }
                });
        }

        AppLog.log(Log.DEBUG,"");
    }

    /**
     * カメラドライバとの接続を解除します。
     */
    private void closeCamera() {
        AppLog.log(Log.VERBOSE,"");

        if (captureSession != null) {
            // On LEGACY devices, pending captures are aborted before the session closes. Other
            // hardware levels close the session directly.
            if (hardwareLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                try {
                    captureSession.abortCaptures();
                } catch (CameraAccessException e) {
                    AppLog.logThrowable(10, "", e);
                }
            }
            // Resources are released in order: session, preview surface, reader, then device. Each
            // field is nulled so a repeated close skips it and openCamera builds it again.
            captureSession.close();
            captureSession = null;
        }

        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }

        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }

        AppLog.log(Log.DEBUG,"");
    }

    /**
     * サイズを面積で比較するComparator。
     */
    static class SizeAreaComparator implements Comparator<Size> {
        /**
         * Sorts by ascending pixel area. The products are taken as longs, and Long.signum reduces
         * their difference to -1, 0 or 1, so large sizes cannot wrap the result.
         */
        @Override
        public int compare(Size lhs, Size rhs) {
            AppLog.log(Log.VERBOSE,"");
            AppLog.log(Log.DEBUG,"");
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * 面積が 150,400 より大きく 921,600 未満のうち、最も小さいサイズを選択します。
     * 該当するサイズがない場合は 0x0 を返します。
     *
     * @param choices サイズ候補のリスト。
     */
    private Size chooseSize(Size[] choices) {
        // Sorting by ascending area makes the loop's first match the smallest qualifying size.
        List<Size> sizes = new ArrayList<>();
        sizes.addAll(Arrays.asList(choices));
        Collections.sort(sizes, new SizeAreaComparator());
        
        Size size = new Size(0, 0);
        for (Size s : sizes) {
            int area = s.getWidth() * s.getHeight();
            // Example: from 320x240 (76,800), 640x480 (307,200) and 1280x720 (921,600), only
            // 640x480 lies strictly inside the bounds, so it is returned. With no match the result
            // stays 0x0.
            if (area > (320 * 470) && area < (1280 * 720)) {
                size = s;
                break;
            }
        }
        return size;
    }

    /**
     * 静止画を取得します。
     */
    private void captureFrame() {
        AppLog.log(Log.VERBOSE,"");

        // Runs only while a session exists. Each still targets only the reader surface and uses
        // the same crop region and continuous autofocus as the preview.
        if (captureSession != null) {
            try {
                CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                captureBuilder.addTarget(imageReader.getSurface());
                captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
                captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                // No capture callback is given, so the result arrives only through the reader
                // listener on the background thread.
                captureSession.capture(captureBuilder.build(), null, backgroundHandler);
            } catch (CameraAccessException | IllegalStateException e) {
                AppLog.logThrowable(10, "", e);
            }
        }
        AppLog.log(Log.DEBUG,"");
    }

    /**
     * カメラドライバとの接続状態の変化時に呼び出されるコールバックです。
     */
    private class DeviceStateCallback extends CameraDevice.StateCallback {
        @Override
        public void onOpened(CameraDevice camera) {
            AppLog.log(Log.VERBOSE,"");
            // The device is stored before session setup so closeCamera can close it even if the
            // setup below stops early.
            cameraDevice = camera;

            SurfaceTexture texture = previewTexture.getSurfaceTexture();
            // Sizing the texture buffer to the chosen preview size makes the camera stream at that
            // size rather than at the view's size.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            previewSurface = new Surface(texture);

            // Without a reader, no session is created and the common error dialog is shown
            // instead.
            if (imageReader == null) {
                // ImageReader エラー ダイアログ表示
                showCommonErrorDialog();
                return;
            }
            try {
                // プレビュー画像取得開始
                requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                // From API 30 the session is described by a SessionConfiguration with callbacks on
                // the main executor. Older versions pass a surface list and a null handler, so
                // callbacks run on the calling thread's looper.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    SessionConfiguration config = new SessionConfiguration(
                            SessionConfiguration.SESSION_REGULAR,
                            Arrays.asList(
                                    new OutputConfiguration(previewSurface),
                                    new OutputConfiguration(imageReader.getSurface())),
                            getMainExecutor(),
                            new SessionStateCallback()
                    );
                    camera.createCaptureSession(config);
                } else {
                    camera.createCaptureSession(
                            Arrays.asList(previewSurface, imageReader.getSurface()),
                            new SessionStateCallback(),
                            null);
                }
            } catch (CameraAccessException e) {
                AppLog.logThrowable(10, "", e);
            }

            AppLog.log(Log.DEBUG,"");
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            AppLog.log(Log.VERBOSE,"");
            AppLog.log(Log.DEBUG,"");
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            AppLog.log(Log.VERBOSE,"");
            AppLog.log(Log.DEBUG,"");
        }
    }

    /**
     * プレビュー用カメラセッションとの接続状態の変化時に呼び出されるコールバックです。
     * セッション構成完了時にプレビューとスキャン用タイマーを開始します。
     */
    private class SessionStateCallback extends CameraCaptureSession.StateCallback {
        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
            AppLog.log(Log.VERBOSE,"");
            // The session is stored before the repeating request so captureFrame and closeCamera
            // can reach it.
            captureSession = cameraCaptureSession;
            // The crop region is computed here, once the camera ID is fixed. The preview request
            // and every still share it.
            updateCropRegion();
            try {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
                requestBuilder.addTarget(previewSurface);
                // Only the preview surface is a target of the repeating request, so the reader
                // receives images only from the timed stills.
                captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);

                // The scan timer starts only after the repeating preview request has been set.
                startScanTimer();
            } catch (CameraAccessException e) {
                AppLog.logThrowable(10, "", e);
            }
            AppLog.log(Log.DEBUG,"");
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
            AppLog.log(Log.VERBOSE,"");
            AppLog.log(Log.DEBUG,"");
        }
    }

    /**
     * カメラドライバとの接続を開始します。
     * プレビュー用変数を初期化します。
     */
    private void openCamera() {
        AppLog.log(Log.VERBOSE,"");

        // Checked again here because the texture listener can call this without going through
        // onResume's check.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        CameraManager cameraManager = (CameraManager)getSystemService(Context.CAMERA_SERVICE);

        if (cameraManager != null) {
            try {
                // バックカメラ選択
                CameraCharacteristics characteristics = null;
                // The first camera reporting LENS_FACING_BACK is chosen. characteristics keeps the
                // last camera examined, which is the chosen one whenever a back camera exists.
                for (String camId : cameraManager.getCameraIdList()) {
                    characteristics = cameraManager.getCameraCharacteristics(camId);
                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (facing != null && facing == CameraMetadata.LENS_FACING_BACK) {
                        cameraId = camId;
                        break;
                    }
                }
                // A missing hardware level here, or a missing stream map below, throws
                // NullPointerException. That exception is caught along with the camera-access
                // errors at the end.
                hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

                // カメラのプレビュー画像
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // Preview and still sizes are chosen separately, from the sizes offered for
                // textures and for JPEG, using the same area limits.
                previewSize = chooseSize(map.getOutputSizes(SurfaceTexture.class));
                // カメラの静止画取得
                Size captureSize = chooseSize(map.getOutputSizes(ImageFormat.JPEG));
                // A limit of one image keeps a single still in flight. Its listener runs on the
                // background handler started in onResume.
                imageReader = ImageReader.newInstance(captureSize.getWidth(), captureSize.getHeight(), ImageFormat.JPEG, 1);
                imageReader.setOnImageAvailableListener(imageListener, backgroundHandler);

                // カメラに接続
                if (cameraId != null) {
                    // A null handler delivers the device callbacks on the calling thread's looper.
                    cameraManager.openCamera(cameraId, new DeviceStateCallback(), null);
                } else {
                    // 共通エラーダイアログ表示
                    showCommonErrorDialog();
                }
            } catch (CameraAccessException | NullPointerException e) {
                AppLog.logThrowable(10, "", e);
            }
        }

        AppLog.log(Log.DEBUG,"");
    }

    /**
     * 読み取り対象の切り抜き画像に対するQRコード読み取りを行います。
     *
     * @param src 入力用ビットマップ。
     */
    private void scanBitmap(Bitmap src) {
        AppLog.log(Log.VERBOSE,"");

        // A new detector is built for every still. If it is not operational yet, the still is
        // dropped and the next timer tick tries again.
        BarcodeDetector.Builder builder = new BarcodeDetector.Builder(getApplicationContext());
        builder.setBarcodeFormats(Barcode.QR_CODE);
        final BarcodeDetector detector = builder.build();

        if (!detector.isOperational()) {
            AppLog.log(9, "BarcodeDetector is not ready");
            return;
        }

        Frame.Builder frameBuilder = new Frame.Builder();
        frameBuilder.setBitmap(cropBitmap(src));
        // The detector sees only the upright, cropped bitmap from cropBitmap.
        SparseArray<Barcode> codes = detector.detect(frameBuilder.build());

        if (codes.size() > 0) {
            // Only the first detected code is passed on. A false result from handleScanResult
            // stops scanning until restartScanning runs, while true leaves the timer running.
            if (!handleScanResult(codes.valueAt(0).rawValue)) {
                scanEnabled = false;
                // This runs on the background thread; the timer is started and stopped on the
                // main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelScanTimer();
                    }
                });
            }
        }
        AppLog.log(Log.DEBUG,"");
    }

    /**
     * カメラドライバが提供するセンサーの実サイズをもとに、撮影範囲を設定します。
     * センサー中央の縦横半分の範囲を撮影範囲とします。
     */
    private void updateCropRegion() {
        AppLog.log(Log.VERBOSE,"");

        try {
            // 解析範囲を設定（デフォルト指定）
            CameraManager cameraManager = (CameraManager)getSystemService(Context.CAMERA_SERVICE);
            // Characteristics are fetched again for the chosen camera ID. If the service or the
            // array size is missing, cropRegion keeps its previous value.
            CameraCharacteristics characteristics = (cameraManager != null)?cameraManager.getCameraCharacteristics(cameraId):null;
            if (characteristics != null) {
                Rect sensorArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                if (sensorArraySize != null) {
                    int centerX = sensorArraySize.centerX();
                    int centerY = sensorArraySize.centerY();

                    // Example: a 4000x3000 active array starting at (0,0) has centre (2000, 1500),
                    // which gives Rect(1000, 750, 3000, 2250), the middle half in each direction.
                    cropRegion = new Rect(centerX/2, centerY/2, (int)(centerX*1.5), (int)(centerY*1.5));
                }
            }
        } catch (CameraAccessException | NullPointerException e) {
            AppLog.logThrowable(10, "", e);
        }

        AppLog.log(Log.DEBUG,"");
    }

    /**
     * 共通エラーダイアログ表示
     */
    private void showCommonErrorDialog() {

        AppLog.log(Log.VERBOSE,"");

        FragmentManager manager = getFragmentManager();
        if (manager.findFragmentByTag("CommonPopupFragment") == null) {
            // The message text comes from menuHandler for code -7. This activity is the listener,
            // so the OK button reaches onConfirm.
            final MessageDialogFragment popup = MessageDialogFragment.newInstance("", menuHandler.getCheckErrorMessage(this, -7));
            popup.setListener(this);
            popup.setCancelable(false);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                 public void run() {
                    // Showing a fragment after the activity state is saved throws
                    // IllegalStateException. The posted call logs it instead of letting it
                    // propagate.
                    try {
                        popup.show(manager, "CommonPopupFragment");
                    } catch (IllegalStateException e) {
                        AppLog.logThrowable(10, "", e);
                    }
                }
            });
        }

        AppLog.log(Log.DEBUG,"");
    }

    /**
     * バックグラウンドスレッドを開始します。
     */
    private void startBackgroundThread() {
        AppLog.log(Log.VERBOSE,"");
        // A thread left from an earlier resume is asked to quit, without waiting for it, before
        // its replacement starts.
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            backgroundThread = null;
        }
        if (backgroundHandler != null) {
            backgroundHandler = null;
        }
        backgroundThread = new HandlerThread("PreviewThread");
        backgroundThread.start();
        // The handler is bound to the new thread's looper, so image callbacks and capture and
        // preview results run there.
        backgroundHandler = new Handler(backgroundThread.getLooper());
        AppLog.log(Log.DEBUG,"");
    }

    /**
     * キャプチャ用のタイマーを開始します。
     */
    private void startScanTimer() {
        if (captureTimer == null) {
            // A cancelled Timer cannot accept new tasks. That is why cancelScanTimer nulls the
            // field, and this creates a fresh timer.
            captureTimer = new Timer(false);
        }
        // The task fires at once and then every 2000 ms. It only posts captureFrame to the main
        // thread, where the session fields are used.
        captureTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        captureFrame();
                    }
                });
            }
        }, 0, 2000L);
    }

    /**
     * バックグラウンドスレッドを停止します。
     */
    private void stopBackgroundThread() {
        AppLog.log(Log.VERBOSE,"");

        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            try {
                // join waits until the thread has ended. If it is interrupted, the field keeps the
                // thread, while the handler is cleared either way.
                backgroundThread.join();
                backgroundThread = null;
            } catch (InterruptedException e) {
                AppLog.logThrowable(10, "", e);
            }
        }
        backgroundHandler = null;
        AppLog.log(Log.DEBUG,"");
    }

    /**
     * キャプチャ用のタイマーを停止します。
     */
    private void cancelScanTimer() {
        if (captureTimer != null) {
            captureTimer.cancel();
            captureTimer = null;
        }
    }

    /**
     * 入力用ビットマップから、表示エリアに対応した切り抜き画像を生成します。
     *
     * @param src 入力用ビットマップ。
     */
    private Bitmap cropBitmap(Bitmap src) {
        AppLog.log(Log.VERBOSE,"");

        Bitmap result = null;
        try {
            // 横画像→縦画像
            Matrix matrix = new Matrix();
            // A landscape still is rotated 90 degrees to match the portrait preview. A portrait
            // still is only copied.
            if (src.getWidth() > src.getHeight()) {
                matrix.postRotate(90);
            }
            result = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        } catch (Exception e) {
            AppLog.logThrowable(10, "", e);
        }

        if (result != null) {
            // Example: a 480x640 upright still, with a 600x800 recognition area inside a 1080x1920
            // preview, gives width 480*600/1080 = 266 and height 640*800/1920 = 266. It is cut
            // from offset (107, 187), so the crop stays centred.
            int width = result.getWidth() * recognizeArea.getWidth() / previewTexture.getWidth();
            int height = result.getHeight() * recognizeArea.getHeight() / previewTexture.getHeight();
            src = Bitmap.createBitmap(result, (result.getWidth()-width) / 2, (result.getHeight()-height) / 2, width, height);

            AppLog.log(Log.DEBUG,"");
        }
        // If rotation threw, the original bitmap is returned uncropped.
        return src;
    }

    /**
     * カメラの準備ができていればスキャンを再開します。
     */
    private void restartScanning() {
        AppLog.log(Log.VERBOSE,"");
        // Scanning resumes only if openCamera got as far as setting the camera ID and the reader.
        // Otherwise the dialog closes with no timer running.
        if(cameraId != null && imageReader != null) {
            // タイマー再開
            startScanTimer();
            scanEnabled = true;
        }
        AppLog.log(Log.DEBUG,"");
    }

    /**
     * パーミッション設定要求を受け付け。
     */
    @Override
    public void onSettingsRequested(int type) {
        AppLog.log(Log.VERBOSE,"");

        // Every dialog callback resumes scanning through restartScanning.
        restartScanning();

        AppLog.log(Log.DEBUG,"");
    }

    /**
     * OKボタン押下。
     */
    @Override
    public void onConfirm() {
        AppLog.log(Log.VERBOSE,"");

        restartScanning();

        AppLog.log(Log.DEBUG,"");
    }

    /**
     * ダイアログキャンセル。
     */
    @Override
    public void onDialogCancelled(int type) {
        AppLog.log(Log.VERBOSE,"");

        restartScanning();

        // A cancelled dialog resumes scanning first and then also opens the input screen.
        startInputActivity();

        AppLog.log(Log.DEBUG,"");
    }
}
