// Stand-in for Play services' barcode detector options (barcodeFormats: the barcode formats, 256 = QR code).
package com.google.android.gms.internal.vision;

public final class BarcodeDetectorOptions {
    public int barcodeFormats;
}
