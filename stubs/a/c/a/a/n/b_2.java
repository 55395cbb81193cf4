// Stand-in for Play services' vision Detector: hands what it finds in a frame to the processor set with a(...).
package a.c.a.a.n;

import android.graphics.Bitmap;
import android.util.SparseArray;

public abstract class b_2<T> {
    private b_3<T> processor;

    /** The processor: a() on release, a(detections) for each frame. */
    public interface b_3<T> {
        void a();

        void a(a_2<T> detections);
    }

    /** What one frame holds. */
    public static final class a_2<T> {
        public final SparseArray<T> a;

        public a_2(SparseArray<T> a) {
            this.a = a;
        }
    }

    /** Detects in one frame. */
    public abstract SparseArray<T> a(Bitmap frame);

    public void a(b_3<T> processor) {
        this.processor = processor;
    }

    /** Receives a frame from the camera. */
    public void b(Bitmap frame) {
        SparseArray<T> found = a(frame);
        if (processor != null) {
            processor.a(new a_2<>(found));
        }
    }
}
