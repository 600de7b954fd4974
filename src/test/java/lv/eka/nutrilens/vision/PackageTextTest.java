/*
 * Checks both text reads on frames drawn with AWT. The callback records each answer as
 * "status:text", and idle runs the main looper so that the answers arrive. An empty status means
 * text was found.
 */
package lv.eka.nutrilens.vision;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackageTextTest {
    private final List<String> results = new ArrayList<>();
    private final PackageText.Callback callback = (text, status) -> results.add(status + ":" + text);

    /**
     * Prints the lines on a white upright page, each larger than the one before, from an eighth of
     * its width and a third of its height, and turns the page counterclockwise by rotation, so
     * that the frame stands upright when a read turns it back.
     */
    private static byte[] frame(int uprightWidth, int uprightHeight, int rotation, String... lines) {
        boolean sideways = rotation % 180 != 0;
        // A quarter turn swaps the sides: frame(480, 640, 90, ...) stores a 640 by 480 frame,
        // which is the size the reads are then given.
        int width = sideways ? uprightHeight : uprightWidth, height = sideways ? uprightWidth : uprightHeight;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.BLACK);
        // The drawing is centred on the stored frame, turned, then stepped back by half the
        // upright page, so the page's middle sits on the frame's middle at any turn.
        graphics.translate(width / 2.0, height / 2.0);
        graphics.rotate(-Math.toRadians(rotation));
        graphics.translate(-uprightWidth / 2.0, -uprightHeight / 2.0);
        for (int index = 0; index < lines.length; index++) {
            graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 24 + 8 * index));
            graphics.drawString(lines[index], uprightWidth / 8, uprightHeight / 3 + 60 * index);
        }
        return ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
    }

    private List<String> idle() {
        shadowOf(getMainLooper()).idle();
        return results;
    }

    @Test
    public void readsLabelLinesBiggestPrintFirst() {
        PackageText.read(frame(480, 640, 90, "Oat biscuits", "Whole grain"), 640, 480, 640, callback);
        // Whole grain is drawn second and so larger, and it comes out first; the lines are joined
        // by newlines.
        assertEquals(List.of(":Whole grain\nOat biscuits"), idle());
    }

    @Test
    public void detailedReadGivesLineAndWordRecords() {
        PackageText.readDetailed(frame(640, 480, 0, "Oat biscuits"), 640, 480, 640, 0, callback);
        // Each record is a kind letter, four fractions below one between bars, and its text: L for
        // the line, then E for each word.
        String box = "\\|0\\.\\d+\\|0\\.\\d+\\|0\\.\\d+\\|0\\.\\d+\\|";
        String records = idle().get(0);
        assertTrue(records, records.matches(":L" + box + "Oat biscuits\nE" + box + "Oat\nE" + box + "biscuits\n"));
    }

    @Test
    public void detailedRecordsAreFractionsOfTheUprightImage() {
        PackageText.readDetailed(frame(300, 600, 90, "Oat biscuits"), 600, 300, 600, 90, callback);
        String[] line = idle().get(0).split("\\|");
        // The upright page is 300 by 600 with the text at x = 300/8, so left is 1/8 only if boxes
        // are measured on the upright image and not on the stored 600 by 300 frame.
        assertEquals(1 / 8f, Float.parseFloat(line[1]), 0.02);
        // Top plus height is the box's bottom, which sits on the baseline at 600/3 = 200 because
        // Oat biscuits has no descenders.
        assertEquals(1 / 3f, Float.parseFloat(line[2]) + Float.parseFloat(line[4]), 0.02);
    }

    @Test
    public void upsideDownLabelIsReadOnThePassTurned180() {
        PackageText.read(frame(640, 480, 180, "Milk chocolate"), 640, 480, 640, 0, callback);
        assertEquals(List.of(":Milk chocolate"), idle());
    }

    @Test
    public void secondReadWhileOneRunsIsBusy() {
        PackageText.read(frame(640, 480, 0, "Oat biscuits"), 640, 480, 640, 0, callback);
        PackageText.read(new byte[640 * 480], 640, 480, 640, 0, callback);
        PackageText.readDetailed(new byte[640 * 480], 640, 480, 640, 0, callback);
        // The two later calls are answered busy ahead of the first read's text, which comes only
        // when the looper runs.
        assertEquals(List.of("busy:", "busy:", ":Oat biscuits"), idle());
    }

    @Test
    public void blankFrameIsEmpty() {
        PackageText.read(frame(640, 480, 0), 640, 480, 640, 0, callback);
        assertEquals(List.of("empty:"), idle());
    }

    @Test
    public void badFramesAndRotationsFailAsReader() {
        // The buffer is one byte short of 640 by 480.
        PackageText.read(new byte[640 * 480 - 1], 640, 480, 640, callback);
        // The row length of 600 is below the width of 640.
        PackageText.readDetailed(new byte[640 * 480], 640, 480, 600, 0, callback);
        // 45 is not a quarter turn.
        PackageText.read(frame(640, 480, 0), 640, 480, 640, 45, callback);
        PackageText.readDetailed(frame(640, 480, 0), 640, 480, 640, 45, callback);
        assertEquals(List.of("reader:", "reader:", "reader:", "reader:"), idle());
    }
}
