/*
 * Stand-in for a barcode detector, under its shrunk name. It hands the decoding on to ZXing.
 */
package b.a.a.a.j.d;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class b_2 {

    /** The format flag of QR codes. */
    private static final int QR_CODE = 256;

    private final int formats;

    private b_2(int formats) {
        this.formats = formats;
    }

    /** Whether the detector can be used. */
    public boolean b() {
        return true;
    }

    /** Finds the barcodes of the enabled formats in the frame, keyed from 0. */
    public SparseArray<b.a.a.a.j.d.a_2> a(b.a.a.a.j.b_2 frame) {
        SparseArray<b.a.a.a.j.d.a_2> codes = new SparseArray<>();
        Bitmap bitmap = frame.bitmap;
        if ((formats & QR_CODE) != 0 && bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            try {
                codes.put(0, new b.a.a.a.j.d.a_2(new QRCodeReader().decode(new BinaryBitmap(
                        new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText()));
            } catch (ReaderException e) {
                // No code in this frame.
            }
        }
        return codes;
    }

    /** Builds a detector. */
    public static class a_2 {

        private int formats;

        public a_2(Context context) {
        }

        /** Sets the formats to look for. */
        public a_2 b(int formats) {
            this.formats = formats;
            return this;
        }

        /** Builds the detector. */
        public b_2 a() {
            return new b_2(formats);
        }
    }
}
