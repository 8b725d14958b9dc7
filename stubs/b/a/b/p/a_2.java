/*
 * Stand-in for ZXing's QR code reader, under its shrunk name. It hands on to
 * com.google.zxing.qrcode.QRCodeReader.
 */
package b.a.b.p;

import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.qrcode.QRCodeReader;

public class a_2 extends QRCodeReader {

    /** Decodes the QR code in the bitmap; the result's toString is its text. */
    public Result a(b.a.b.c bitmap) throws b.a.b.j {
        try {
            return decode(bitmap.bitmap);
        } catch (ReaderException e) {
            throw new b.a.b.j(e);
        }
    }
}
