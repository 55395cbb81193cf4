// Stand-in for Play services' BarcodeDetector: finds the QR code of a frame through the engine NativeBarcodeDetector.
package com.google.android.gms.vision.barcode;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.internal.vision.NativeBarcodeDetector;
import com.google.android.gms.vision.Detector;

public final class BarcodeDetector extends Detector<Barcode> {
    private final NativeBarcodeDetector engine;

    public BarcodeDetector(NativeBarcodeDetector engine, Object unused) {
        this.engine = engine;
    }

    @Override
    public SparseArray<Barcode> detect(Bitmap frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        String text = engine.decode(frame);
        if (text != null) {
            Barcode barcode = new Barcode();
            barcode.displayValue = text;
            // At most one barcode, at key 0; Play services' detector can report several per frame.
            found.put(0, barcode);
        }
        return found;
    }
}
