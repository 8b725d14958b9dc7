/*
 * Stand-in for the Mobile Vision barcode result (play-services-vision), which needs Google Play
 * services to run.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {

    /** The format flag of QR codes. */
    public static final int QR_CODE = 256;

    /** The barcode's raw text. */
    public final String rawValue;

    Barcode(String rawValue) {
        this.rawValue = rawValue;
    }
}
