/*
 * Stand-in for Google Play services' vision API (stubs/, see README): a detector takes the camera's
 * frames and gives what it finds in each to its processor.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Finds the items in one NV21 frame. */
    protected abstract SparseArray<T> detect(byte[] nv21, int width, int height);

    void receiveFrame(byte[] nv21, int width, int height) {
        SparseArray<T> items = detect(nv21, width, height);
        if (processor != null) {
            processor.receiveDetections(new Detections<T>(items));
        }
    }
}
