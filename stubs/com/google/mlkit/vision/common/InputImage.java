package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

/** Stands in for ML Kit's InputImage here (see README): a bitmap and its clockwise rotation. */
public final class InputImage {
    /**
     * These are public fields here; ML Kit's InputImage gives them through getters such as
     * getRotationDegrees.
     */
    public final Bitmap bitmap;
    public final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (rotationDegrees % 90 != 0 || rotationDegrees < 0 || rotationDegrees > 270) {
            throw new IllegalArgumentException("rotation must be 0, 90, 180 or 270");
        }
        return new InputImage(bitmap, rotationDegrees);
    }
}
