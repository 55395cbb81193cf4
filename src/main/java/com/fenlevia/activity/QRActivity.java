package com.fenlevia.activity;

import a.c.a.a.i.i.b0;
import a.c.a.a.i.i.v1;
import a.c.a.a.n.a_2;
import a.c.a.a.n.b_2;

import android.app.Activity;
import android.content.Intent;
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

public final class QRActivity
extends Activity
implements SurfaceHolder.Callback {
    public a_2 cameraSource;
    public SurfaceView previewSurface;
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
        this.setRequestedOrientation(1);
        this.setContentView(R.layout.activity_qr);
        Button button = (Button)this.findViewById(R.id.btnMyQr);
        button.setCompoundDrawablePadding(0);
        button.setOnClickListener(new View.OnClickListener(){

            public final void onClick(View view) {
                Intent intent = new Intent(QRActivity.this, MainActivity.class);
                intent.putExtra("openMyQR", "1");
                QRActivity.this.setResult(-1, intent);
                QRActivity.this.finish();
            }
        });
        this.previewSurface = (SurfaceView)this.findViewById(R.id.cameraSurface);
        SurfaceView surfaceView = this.previewSurface;
        if (surfaceView != null) {
            surfaceView.setZOrderOnTop(false);
        }
        b0 options = new b0();
        options.b = 256;
        v1 nativeDetector = new v1(this, options);
        final b_2<a.c.a.a.n.d.a_2> barcodeDetector = new a.c.a.a.n.d.b_2(nativeDetector, null);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = this.getWindowManager();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int n = metrics.widthPixels;
        int n2 = metrics.heightPixels;
        a_2 source = new a_2(null);
        source.a = this;
        source.d = 0;
        source.g = 29.8f;
        if (n > 0 && n <= 1000000 && n2 > 0 && n2 <= 1000000) {
            source.h = n;
            source.i = n2;
            source.j = true;
            source.m = source.new b_2(barcodeDetector);
            this.cameraSource = source;
            SurfaceView preview = this.previewSurface;
            if (preview != null) {
                preview.getHolder().addCallback(this);
            }
            barcodeDetector.a(new b_2.b_3<a.c.a.a.n.d.a_2>(){

                public void a() {
                    Log.d("NowStatus", "BarcodeDetector SetProcessor Released");
                }

                public void a(b_2.a_2<a.c.a.a.n.d.a_2> detections) {
                    SparseArray<a.c.a.a.n.d.a_2> barcodes = detections.a;
                    if (barcodes.size() != 0) {
                        String code = barcodes.valueAt(0).d;
                        Log.d("Detection", code);
                        Intent intent = new Intent(QRActivity.this, MainActivity.class);
                        intent.putExtra("qrcode", code);
                        intent.putExtra("qtype", QRActivity.this.getQrType());
                        QRActivity.this.setResult(-1, intent);
                        QRActivity.this.finish();
                    }
                }
            });
            return;
        }
        StringBuilder message = new StringBuilder();
        message.append("Invalid preview size: ");
        message.append(n);
        message.append("x");
        message.append(n2);
        throw new IllegalArgumentException(message.toString());
    }

    public void surfaceChanged(SurfaceHolder surfaceHolder, int n, int n2, int n3) {
    }

    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Only start the camera once the camera permission is granted.
        if (PermissionChecker.checkSelfPermission(this, "android.permission.CAMERA") == 0) {
            a_2 source = this.cameraSource;
            if (source != null) {
                SurfaceView surfaceView = this.previewSurface;
                source.a(surfaceView != null ? surfaceView.getHolder() : null);
            }
        }
    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        a_2 source = this.cameraSource;
        if (source != null) {
            source.a();
        }
    }

}
