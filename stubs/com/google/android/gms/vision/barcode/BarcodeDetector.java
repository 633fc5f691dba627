/*
 * Stand-in for Google Play services' vision API (stubs/, see README): finds the QR codes in a camera
 * frame with ZXing. Only QR_CODE is read; other formats find nothing.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

public class BarcodeDetector extends Detector<Barcode> {
    private final int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    @Override
    protected SparseArray<Barcode> detect(byte[] nv21, int width, int height) {
        SparseArray<Barcode> found = new SparseArray<>();
        if ((formats & Barcode.QR_CODE) == 0) {
            return found;
        }
        try {
            // The first width * height bytes of an NV21 frame are its luminance.
            Result[] results = new QRCodeMultiReader().decodeMultiple(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false))));
            for (int i = 0; i < results.length; i++) {
                Barcode barcode = new Barcode();
                barcode.displayValue = results[i].getText();
                found.put(i, barcode);
            }
        } catch (ReaderException e) {
            // no QR code in this frame
        }
        return found;
    }

    public static class Builder {
        private int formats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
