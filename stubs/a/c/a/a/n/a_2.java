// Stand-in for Play services' CameraSource. The camera is a device: this one starts and stops, and its frame
// runnable m takes a preview frame as a Bitmap and hands it to the detector while the camera runs.
package a.c.a.a.n;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;

public final class a_2 {
    public Context a;
    public int d;
    public float g;
    public int h;
    public int i;
    public boolean j;
    public b_2 m;
    private boolean running;

    public a_2(Object builder) {
    }

    /** Starts the preview on the surface. */
    public a_2 a(SurfaceHolder holder) {
        running = true;
        return this;
    }

    /** Stops the preview. */
    public void a() {
        running = false;
    }

    public final class b_2 implements Runnable {
        private final a.c.a.a.n.b_2<?> detector;
        private Bitmap frame;

        public b_2(a.c.a.a.n.b_2<?> detector) {
            this.detector = detector;
        }

        /** Takes the next preview frame. */
        public void a(Bitmap frame) {
            this.frame = frame;
            run();
        }

        @Override
        public void run() {
            if (running && frame != null) {
                detector.b(frame);
            }
            frame = null;
        }
    }
}
