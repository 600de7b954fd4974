package com.google.mlkit.vision.text.latin;

/** Stands in for ML Kit's Latin recogniser options here (see README). */
public final class TextRecognizerOptions {
    /**
     * It carries no settings here.
     */
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();
}
