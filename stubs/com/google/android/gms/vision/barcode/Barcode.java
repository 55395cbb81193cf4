// Stand-in for Play services' Barcode: displayValue is the decoded text.
package com.google.android.gms.vision.barcode;

public final class Barcode {
    public String displayValue;
}
