// Stand-in for Play services' CameraSource. The camera is a device: this one starts and stops, and its frame
// runnable frameProcessor takes a preview frame as a Bitmap and hands it to the detector while the camera runs.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;

public final class CameraSource {
    public Context context;
    public int facing;
    public float requestedFps;
    public int requestedPreviewWidth;
    public int requestedPreviewHeight;
    public boolean autoFocusEnabled;
    public FrameProcessingRunnable frameProcessor;
    private boolean running;

    public CameraSource(Object builder) {
    }

    /** Starts the preview on the surface. */
    public CameraSource start(SurfaceHolder holder) {
        running = true;
        return this;
    }

    /** Stops the preview. */
    public void stop() {
        running = false;
    }

    public final class FrameProcessingRunnable implements Runnable {
        private final Detector<?> detector;
        private Bitmap frame;

        public FrameProcessingRunnable(Detector<?> detector) {
            this.detector = detector;
        }

        /** Takes the next preview frame. */
        public void setNextFrame(Bitmap frame) {
            this.frame = frame;
            run();
        }

        @Override
        public void run() {
            if (running && frame != null) {
                detector.receiveFrame(frame);
            }
            frame = null;
        }
    }
}
