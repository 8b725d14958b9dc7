/*
 * Stand-in for ZXing's binary bitmap, under its shrunk name. It hands on to
 * com.google.zxing.BinaryBitmap.
 */
package b.a.b;

import com.google.zxing.BinaryBitmap;

public class c {

    public final BinaryBitmap bitmap;

    public c(b.a.b.o.i binarizer) {
        bitmap = new BinaryBitmap(binarizer.binarizer);
    }
}
