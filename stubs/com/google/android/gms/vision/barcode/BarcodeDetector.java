/*
 * Stand-in for the Mobile Vision barcode detector (play-services-vision), which needs Google Play
 * services to run. It hands the decoding on to ZXing.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class BarcodeDetector {

    private final int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    /** Whether the detector can be used. */
    public boolean isOperational() {
        return true;
    }

    /** Finds the barcodes of the enabled formats in the frame, keyed from 0. */
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> codes = new SparseArray<>();
        Bitmap bitmap = frame.getBitmap();
        if ((formats & Barcode.QR_CODE) != 0 && bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            try {
                codes.put(0, new Barcode(new QRCodeReader().decode(new BinaryBitmap(
                        new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText()));
            } catch (ReaderException e) {
                // No code in this frame.
            }
        }
        return codes;
    }

    /** Builds a detector. */
    public static class Builder {

        private int formats;

        public Builder(Context context) {
        }

        /** Sets the formats to look for. */
        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        /** Builds the detector. */
        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
