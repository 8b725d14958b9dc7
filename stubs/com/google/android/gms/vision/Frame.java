/*
 * Stand-in for the Mobile Vision frame (play-services-vision), which needs Google Play services
 * to run: the bitmap that a detector searches.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {

    private final Bitmap bitmap;

    private Frame(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The bitmap to search. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Builds a frame. */
    public static class Builder {

        private Bitmap bitmap;

        /** Sets the frame's bitmap. */
        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        /** Builds the frame. */
        public Frame build() {
            return new Frame(bitmap);
        }
    }
}
