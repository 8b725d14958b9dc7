/*
 * Stand-in for a barcode detector's frame, under its shrunk name: the bitmap to search.
 */
package b.a.a.a.j;

import android.graphics.Bitmap;

public class b_2 {

    public final Bitmap bitmap;

    b_2(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Builds a frame. */
    public static class a_2 {

        private Bitmap bitmap;

        /** Sets the frame's bitmap. */
        public a_2 b(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        /** Builds the frame. */
        public b_2 a() {
            return new b_2(bitmap);
        }
    }
}
