package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stands in for ML Kit's TextRecognizer here (see README): turns the image upright, hands it to
 * Tesseract (tesseract IMAGE stdout tsv) and builds blocks, lines and words from what it prints.
 */
public final class TextRecognizer {
    /**
     * There is no close() here, unlike ML Kit's TextRecognizer, which is Closeable.
     */
    TextRecognizer() {}

    public Task<Text> process(InputImage image) {
        // Recognition runs on the calling thread before the Task is returned; ML Kit's process
        // returns at once and recognises in the background.
        try {
            return new Task<>(recognise(image), null);
        } catch (Exception failure) {
            return new Task<>(null, failure);
        }
    }

    private static Text recognise(InputImage image) throws Exception {
        Bitmap bitmap = image.bitmap;
        int w = bitmap.getWidth(), h = bitmap.getHeight(), r = image.rotationDegrees;
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int uprightWidth = r % 180 == 0 ? w : h, uprightHeight = w * h / uprightWidth;
        byte[] header = ("P5\n" + uprightWidth + " " + uprightHeight + "\n255\n").getBytes(StandardCharsets.US_ASCII);
        byte[] pgm = new byte[header.length + w * h];
        System.arraycopy(header, 0, pgm, 0, header.length);
        // Turns the image clockwise by r: source (x, y) lands on upright (u, v).
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int u = r == 90 ? h - 1 - y : r == 180 ? w - 1 - x : r == 270 ? y : x;
                int v = r == 90 ? x : r == 180 ? h - 1 - y : r == 270 ? w - 1 - x : y;
                pgm[header.length + v * uprightWidth + u] = (byte) pixels[y * w + x];
            }
        }
        File file = File.createTempFile("nutrilens", ".pgm");
        try {
            Files.write(file.toPath(), pgm);
            Process tesseract = new ProcessBuilder("tesseract", file.getPath(), "stdout", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (tesseract.waitFor() != 0) throw new IllegalStateException("tesseract failed");
            return parse(tsv);
        } finally {
            file.delete();
        }
    }

    /**
     * Columns: level page block paragraph line word left top width height confidence text. Rows
     * come in order, each word after its line and block; a line joins its block at its first word.
     */
    private static Text parse(String tsv) {
        Text text = new Text();
        Text.TextBlock block = null;
        Text.Line line = null;
        for (String row : tsv.split("\n")) {
            String[] column = row.split("\t", 12);
            if (column.length < 12 || !column[0].matches("[245]")) continue;
            int left = Integer.parseInt(column[6]), top = Integer.parseInt(column[7]);
            Rect box = new Rect(left, top, left + Integer.parseInt(column[8]), top + Integer.parseInt(column[9]));
            if (column[0].equals("2")) {
                block = new Text.TextBlock();
                text.getTextBlocks().add(block);
            } else if (column[0].equals("4")) {
                line = new Text.Line(box);
            } else if (!column[11].isBlank()) {
                if (line.getElements().isEmpty()) block.getLines().add(line);
                line.getElements().add(new Text.Element(column[11].trim(), box));
            }
        }
        return text;
    }
}
