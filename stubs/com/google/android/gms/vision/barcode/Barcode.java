/*
 * Stand-in for Google Play services' vision API (stubs/, see README): a code found in a frame.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int QR_CODE = 256;

    public String displayValue;
}
