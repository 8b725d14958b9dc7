/*
 * Stand-in for ZXing's hybrid binarizer, under its shrunk name. It hands on to
 * com.google.zxing.common.HybridBinarizer.
 */
package b.a.b.o;

import com.google.zxing.Binarizer;
import com.google.zxing.common.HybridBinarizer;

public class i {

    public final Binarizer binarizer;

    public i(b.a.b.i source) {
        binarizer = new HybridBinarizer(source.source);
    }
}
