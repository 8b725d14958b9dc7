/*
 * Stand-in for ZXing's YUV luminance source, under its shrunk name. It hands on to
 * com.google.zxing.PlanarYUVLuminanceSource.
 */
package b.a.b;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;

public class i {

    public final LuminanceSource source;

    /** The luminance of a YUV frame, cropped to the rectangle left, top, width, height. */
    public i(byte[] yuvData, int dataWidth, int dataHeight, int left, int top, int width, int height,
             boolean reverseHorizontal) {
        source = new PlanarYUVLuminanceSource(yuvData, dataWidth, dataHeight, left, top, width, height,
                reverseHorizontal);
    }
}
