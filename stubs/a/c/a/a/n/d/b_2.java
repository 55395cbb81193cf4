// Stand-in for Play services' BarcodeDetector: finds the QR code of a frame through the engine v1.
package a.c.a.a.n.d;

import a.c.a.a.i.i.v1;

import android.graphics.Bitmap;
import android.util.SparseArray;

public final class b_2 extends a.c.a.a.n.b_2<a.c.a.a.n.d.a_2> {
    private final v1 engine;

    public b_2(v1 engine, Object unused) {
        this.engine = engine;
    }

    @Override
    public SparseArray<a.c.a.a.n.d.a_2> a(Bitmap frame) {
        SparseArray<a.c.a.a.n.d.a_2> found = new SparseArray<>();
        String text = engine.a(frame);
        if (text != null) {
            a.c.a.a.n.d.a_2 barcode = new a.c.a.a.n.d.a_2();
            barcode.d = text;
            found.put(0, barcode);
        }
        return found;
    }
}
