// Stand-in for Play services' barcode detector options (b: the barcode formats, 256 = QR code).
package a.c.a.a.i.i;

public final class b0 {
    public int b;
}
