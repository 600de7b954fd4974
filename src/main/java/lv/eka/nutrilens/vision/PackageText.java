/*
 * Turns a grayscale camera plane (one byte per pixel, rows rowStride bytes apart) into an opaque
 * gray bitmap and runs ML Kit Latin text recognition on it, answering through Callback with text
 * and a status word. read crops the central four fifths, downsamples it, and hands it to a Reading
 * that tries the given rotation and then its opposite, keeping the best-scoring text. readDetailed
 * uses the whole frame and returns one record per recognized line and element, with boxes
 * normalized to the rotated view. A static busy flag allows one recognition at a time and is
 * cleared before the callback fires on success, failure or rejected input.
 */
package lv.eka.nutrilens.vision;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** ML Kit Latin text recognition for package labels. */
public final class PackageText {
    /**
     * Target long side for the cropped frame in read: the sampling step is chosen so the
     * downsampled side is at most this.
     */
    private static final int MAX_SIDE = 1280;
    private static final int DETAIL_MAX_SIDE = 1600;
    /**
     * Shared by read and readDetailed, so a call made while either is running gets ("", "busy") at
     * once.
     */
    private static final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Created on first use in recognizer() and reused by every later call.
     */
    private static TextRecognizer recognizer;

    /**
     * status is "" on success, otherwise "busy", "reader" or, from read only, "empty".
     */
    public interface Callback { void complete(String text, String status); }

    /**
     * synchronized so two first calls cannot each create a client.
     */
    private static synchronized TextRecognizer recognizer() {
        if (recognizer == null) recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        return recognizer;
    }

    public static void read(
        byte[] luma, int width, int height, int rowStride, Callback callback
    ) {
        // Defaults to a 90 degree rotation.
        read(luma, width, height, rowStride, 90, callback);
    }

    public static void read(
        byte[] luma, int width, int height, int rowStride, int rotationDegrees, Callback callback
    ) {
        // Without a callback nothing runs and busy is left untouched.
        if (callback == null) return;
        if (!busy.compareAndSet(false, true)) {
            callback.complete("", "busy");
            return;
        }
        Bitmap bitmap = null;
        try {
            // The last row starts at rowStride * (height - 1) and needs width bytes; the long cast
            // keeps that product from overflowing. For example, 640x480 with rowStride 640 needs
            // 307200 bytes.
            if (luma == null || width < 32 || height < 32 ||
                width > 8192 || height > 8192 ||
                rowStride < width ||
                (long) rowStride * (height - 1) + width > luma.length) {
                throw new IllegalArgumentException();
            }
            // Central 80% crop, e.g. 1920x1080 gives 1536x864 at left 192, top 108; sampling is
            // then ceil(1536 / 1280) = 2, so the bitmap is 768x432.
            int cropWidth = width * 4 / 5;
            int cropHeight = height * 4 / 5;
            int left = (width - cropWidth) / 2;
            int top = (height - cropHeight) / 2;
            int sampling = Math.max(1,
                (int) Math.ceil(Math.max(cropWidth, cropHeight) / (double) MAX_SIDE));
            int bitmapWidth = cropWidth / sampling;
            int bitmapHeight = cropHeight / sampling;
            int[] pixels = new int[bitmapWidth * bitmapHeight];
            for (int y = 0; y < bitmapHeight; y++) {
                int sourceOffset = (top + y * sampling) * rowStride + left;
                for (int x = 0; x < bitmapWidth; x++) {
                    // & 0xFF turns the signed byte into 0..255, which the next line copies into
                    // red, green and blue with full alpha.
                    int value = luma[sourceOffset + x * sampling] & 0xFF;
                    pixels[y * bitmapWidth + x] = 0xFF000000 | (value << 16) | (value << 8) | value;
                }
            }
            bitmap = Bitmap.createBitmap(pixels, bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            // Brings any angle into 0..359, e.g. -90 becomes 270.
            int orientation = ((rotationDegrees % 360) + 360) % 360;
            // The second pass uses the opposite orientation, e.g. 90 then 270, for labels held
            // upside down.
            int[] rotations = new int[] { orientation, (orientation + 180) % 360 };
            // From here the Reading owns the bitmap and recycles it in finish.
            new Reading(bitmap, recognizer(), callback, rotations).next();
        } catch (Exception failure) {
            if (bitmap != null) bitmap.recycle();
            busy.set(false);
            callback.complete("", "reader");
        }
    }

    public static void readDetailed(
        byte[] luma, int width, int height, int rowStride, int rotationDegrees, Callback callback
    ) {
        if (callback == null) return;
        if (!busy.compareAndSet(false, true)) { callback.complete("", "busy"); return; }
        Bitmap bitmap = null;
        try {
            if (luma == null || width < 32 || height < 32
                || width > 8192 || height > 8192 || rowStride < width
                || (long) rowStride * (height - 1) + width > luma.length) {
                throw new IllegalArgumentException();
            }
            // No crop here; e.g. 1920x1080 gives ceil(1920 / 1600) = 2, so the bitmap is 960x540
            // and rows start at offset 0.
            int sampling = Math.max(1, (int) Math.ceil(Math.max(width, height) / (double) DETAIL_MAX_SIDE));
            int bw = width / sampling, bh = height / sampling;
            int[] pixels = new int[bw * bh];
            for (int y = 0; y < bh; y++) {
                int start = y * sampling * rowStride;
                for (int x = 0; x < bw; x++) {
                    int value = luma[start + x * sampling] & 0xFF;
                    pixels[y * bw + x] = 0xFF000000 | (value << 16) | (value << 8) | value;
                }
            }
            bitmap = Bitmap.createBitmap(pixels, bw, bh, Bitmap.Config.ARGB_8888);
            int orientation = ((rotationDegrees % 360) + 360) % 360;
            // Boxes are normalized to the view as seen after rotation, so at 90 or 270 the
            // bitmap's width and height trade places.
            final boolean swap = orientation == 90 || orientation == 270;
            final float viewWidth = swap ? bh : bw;
            final float viewHeight = swap ? bw : bh;
            Bitmap ownedBitmap = bitmap;
            recognizer().process(InputImage.fromBitmap(ownedBitmap, orientation))
                .addOnSuccessListener(text -> {
                    StringBuilder result = new StringBuilder();
                    for (Text.TextBlock block : text.getTextBlocks()) {
                        for (Text.Line line : block.getLines()) {
                            // Each line record is followed by the records of its own elements.
                            append(result, 'L', line.getBoundingBox(), line.getText(), viewWidth, viewHeight);
                            for (Text.Element element : line.getElements()) {
                                append(result, 'E', element.getBoundingBox(), element.getText(), viewWidth, viewHeight);
                            }
                        }
                    }
                    // Finding no text still reports status "", with an empty string.
                    ownedBitmap.recycle(); busy.set(false); callback.complete(result.toString(), "");
                })
                .addOnFailureListener(error -> {
                    ownedBitmap.recycle();
                    busy.set(false);
                    callback.complete("", "reader");
                });
        } catch (Exception error) {
            if (bitmap != null) bitmap.recycle();
            busy.set(false); callback.complete("", "reader");
        }
    }

    /**
     * Runs one recognition pass per rotation in turn; each success listener scores the pass and
     * calls next again, so passes never overlap.
     */
    private static final class Reading {
        private final Bitmap bitmap;
        private final TextRecognizer recognizer;
        private final Callback callback;
        private final int[] rotations;
        /**
         * Index of the next rotation to try.
         */
        private int pass;
        /**
         * Score of the text kept in best; only a strictly higher score replaces it.
         */
        private int bestScore;
        private String best = "";
        /**
         * Makes finish take effect once.
         */
        private boolean finished;

        private Reading(
            Bitmap bitmap, TextRecognizer recognizer, Callback callback, int[] rotations
        ) {
            this.bitmap = bitmap;
            this.recognizer = recognizer;
            this.callback = callback;
            this.rotations = rotations;
        }

        private void next() {
            // Stops after the last rotation or as soon as a pass has scored 12 or more, so clearly
            // readable text skips the second pass.
            if (pass >= rotations.length || bestScore >= 12) {
                finish(best, best.isEmpty() ? "empty" : "");
                return;
            }
            // pass is advanced before the asynchronous call, so the re-entrant next() sees the
            // following rotation.
            int orientation = rotations[pass++];
            recognizer.process(InputImage.fromBitmap(bitmap, orientation))
                .addOnSuccessListener(text -> {
                    List<Text.Line> lines = new ArrayList<>();
                    int score = 0;
                    for (Text.TextBlock block : text.getTextBlocks()) {
                        for (Text.Line line : block.getLines()) {
                            String value = line.getText().trim();
                            int letters = 0;
                            for (int index = 0; index < value.length(); index++) {
                                if (Character.isLetter(value.charAt(index))) letters++;
                            }
                            // Keeps lines of at least 3 characters with at least 2 letters; each
                            // adds its letter count, capped at 30. "Sugar 12g" adds 5, while "12g"
                            // is dropped.
                            if (value.length() >= 3 && letters >= 2) {
                                score += Math.min(letters, 30);
                                lines.add(line);
                            }
                        }
                    }
                    // Orders lines by the smaller side of their box, largest first, so big print
                    // leads; lines without a box rank 0 and go last.
                    lines.sort(Comparator.comparingInt((Text.Line line) -> {
                        Rect box = line.getBoundingBox();
                        return box == null ? 0 : Math.min(box.width(), box.height());
                    }).reversed());
                    StringBuilder built = new StringBuilder();
                    // Joins at most 12 lines, one per output line, with inner line breaks turned
                    // into spaces.
                    for (int index = 0; index < Math.min(12, lines.size()); index++) {
                        if (built.length() > 0) built.append('\n');
                        built.append(lines.get(index).getText().replace('\n', ' '));
                    }
                    if (score > bestScore) {
                        bestScore = score;
                        // The kept text is cut to 512 characters.
                        best = built.substring(0, Math.min(512, built.length()));
                    }
                    next();
                })
                .addOnFailureListener(error -> finish("", "reader"));
        }

        private void finish(String text, String status) {
            if (finished) return;
            finished = true;
            bitmap.recycle();
            busy.set(false);
            callback.complete(text, status);
        }
    }

    /**
     * Writes "type|left|top|width|height|text" with box values divided by the view size, e.g. left
     * 96 in a 960-wide view gives 0.1. Pipes in text become '/' so the fields stay separable.
     */
    private static void append(
        StringBuilder output, char type, Rect box, String text,
        float viewWidth, float viewHeight
    ) {
        if (box == null || text == null) return;
        output.append(type).append('|').append(box.left / viewWidth).append('|')
            .append(box.top / viewHeight).append('|')
            .append(box.width() / viewWidth).append('|')
            .append(box.height() / viewHeight).append('|')
            .append(text.replace('\n', ' ').replace('|', '/')).append('\n');
    }
}
