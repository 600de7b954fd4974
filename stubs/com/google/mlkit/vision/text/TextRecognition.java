package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

/** Stands in for ML Kit's TextRecognition here (see README). */
public final class TextRecognition {
    /**
     * The options are ignored here.
     */
    public static TextRecognizer getClient(TextRecognizerOptions options) { return new TextRecognizer(); }
}
