/*
 * Stand-in for Google Play services' vision API (stubs/, see README): opens the device camera
 * (android.hardware.Camera) on the given surface and hands each NV21 preview frame to the detector.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {
    private final Detector<?> detector;
    private final int width;
    private final int height;
    private Camera camera;

    private CameraSource(Detector<?> detector, int width, int height) {
        this.detector = detector;
        this.width = width;
        this.height = height;
    }

    public void start(SurfaceHolder holder) throws IOException {
        camera = Camera.open();
        if (camera == null) {
            throw new IOException("Nenhuma câmera disponível");
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(width, height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        camera.setPreviewDisplay(holder);
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                // This stub passes each frame to the detector directly inside the preview
                // callback. The vision library instead hands frames to its own processing thread.
                detector.receiveFrame(data, size.width, size.height);
            }
        });
        camera.startPreview();
    }

    public void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public static class Builder {
        private final Detector<?> detector;
        private int width = 1024;
        private int height = 768;

        /**
         * The context is ignored here. The vision library's builder keeps it.
         */
        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector, width, height);
        }
    }
}
