/*
 * Shows a portrait camera preview, scans it for barcodes and hands the first decoded value back to
 * the caller as an activity result, together with the qtype extra this screen was started with.
 * onCreate builds the detector and the camera source and registers the activity as the surface
 * callback. The camera starts only when the preview surface is created and stops when that surface
 * is destroyed. A separate button ends the screen with an openMyQR result instead of a scan.
 */
package com.fenlevia.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.PermissionChecker;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.fenlevia.MainActivity;
import com.fenlevia.R;
import com.google.android.gms.internal.vision.BarcodeDetectorOptions;
import com.google.android.gms.internal.vision.NativeBarcodeDetector;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

public final class QRActivity
extends Activity
implements SurfaceHolder.Callback {
    /**
     * Stays null until onCreate has configured it; both surface callbacks check for null before
     * using it.
     */
    public CameraSource cameraSource;
    public SurfaceView previewSurface;
    /**
     * Replaced in onCreate by the qtype extra, which is null if the launching intent lacks it, and
     * echoed back with any scanned code.
     */
    public String qrType = "";

    public final String getQrType() {
        return this.qrType;
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.qrType = this.getIntent().getStringExtra("qtype");
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(R.layout.activity_qr);
        Button button = this.findViewById(R.id.btnMyQr);
        button.setCompoundDrawablePadding(0);
        // The intent names MainActivity but is only handed back through setResult, so it goes to
        // whichever activity started this one for a result.
        button.setOnClickListener(new View.OnClickListener(){

            public final void onClick(View view) {
                Intent intent = new Intent(QRActivity.this, MainActivity.class);
                intent.putExtra("openMyQR", "1");
                QRActivity.this.setResult(Activity.RESULT_OK, intent);
                QRActivity.this.finish();
            }
        });
        this.previewSurface = this.findViewById(R.id.cameraSurface);
        SurfaceView surfaceView = this.previewSurface;
        if (surfaceView != null) {
            surfaceView.setZOrderOnTop(false);
        }
        BarcodeDetectorOptions options = new BarcodeDetectorOptions();
        options.barcodeFormats = 256;
        NativeBarcodeDetector nativeDetector = new NativeBarcodeDetector(this, options);
        // The processor that receives detections is attached further down, after the camera source
        // holds a frame processor built around this detector.
        final Detector<Barcode> barcodeDetector = new BarcodeDetector(nativeDetector, null);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = this.getWindowManager();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        CameraSource source = new CameraSource(null);
        source.context = this;
        source.facing = 0;
        source.requestedFps = 29.8f;
        // The display's pixel size becomes the requested preview size. Each side must lie in 1 to
        // 1000000, so a 1080x2280 screen passes, while a zero dimension skips all setup and
        // reaches the throw below.
        if (width > 0 && width <= 1000000 && height > 0 && height <= 1000000) {
            source.requestedPreviewWidth = width;
            source.requestedPreviewHeight = height;
            source.autoFocusEnabled = true;
            source.frameProcessor = source.new FrameProcessingRunnable(barcodeDetector);
            this.cameraSource = source;
            SurfaceView preview = this.previewSurface;
            if (preview != null) {
                preview.getHolder().addCallback(this);
            }
            barcodeDetector.setProcessor(new Detector.Processor<Barcode>(){

                public void release() {
                    Log.d("NowStatus", "BarcodeDetector SetProcessor Released");
                }

                public void receiveDetections(Detector.Detections<Barcode> detections) {
                    SparseArray<Barcode> barcodes = detections.detectedItems;
                    // Frames with no barcodes are ignored. When several barcodes are found, only
                    // the one at index 0 is returned, and finish ends the scan after that first
                    // hit.
                    if (barcodes.size() != 0) {
                        String code = barcodes.valueAt(0).displayValue;
                        Log.d("Detection", code);
                        Intent intent = new Intent(QRActivity.this, MainActivity.class);
                        intent.putExtra("qrcode", code);
                        intent.putExtra("qtype", QRActivity.this.getQrType());
                        QRActivity.this.setResult(Activity.RESULT_OK, intent);
                        QRActivity.this.finish();
                    }
                }
            });
            return;
        }
        StringBuilder message = new StringBuilder();
        message.append("Invalid preview size: ");
        message.append(width);
        message.append("x");
        message.append(height);
        throw new IllegalArgumentException(message.toString());
    }

    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Only start the camera once the camera permission is granted.
        if (PermissionChecker.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            CameraSource source = this.cameraSource;
            if (source != null) {
                SurfaceView surfaceView = this.previewSurface;
                // The camera draws onto the preview view's own holder; it gets null if the surface
                // view was not found in the layout.
                source.start(surfaceView != null ? surfaceView.getHolder() : null);
            }
        }
    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        CameraSource source = this.cameraSource;
        if (source != null) {
            // A later surfaceCreated call starts the same source again.
            source.stop();
        }
    }

}
