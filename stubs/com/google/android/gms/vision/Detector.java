// Stand-in for Play services' vision Detector: hands what it finds in a frame to the processor set with setProcessor(...).
package com.google.android.gms.vision;

import android.graphics.Bitmap;
import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> processor;

    /** The processor: release() on release, receiveDetections(detections) for each frame. */
    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    /** What one frame holds. */
    public static final class Detections<T> {
        public final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }
    }

    /** Detects in one frame. */
    public abstract SparseArray<T> detect(Bitmap frame);

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Receives a frame from the camera. */
    public void receiveFrame(Bitmap frame) {
        SparseArray<T> found = detect(frame);
        if (processor != null) {
            processor.receiveDetections(new Detections<>(found));
        }
    }
}
