/*
 * Checks three things: Share.image copies a picture into a MediaStore entry and offers it with its
 * text in a chooser; it falls back to text alone when the copy fails; and Share.text offers text
 * alone. Each test reads the chooser from the activity's started-activity queue and the entry from
 * the shadow resolver's records.
 */
package lv.eka.nutrilens.vision;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** The ACTION_SEND in the chooser that the activity started, with the chooser's title. */
    private Intent sent(String title) {
        // getNextStartedActivity takes the chooser off the queue, so each share is checked once.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void imageIsCopiedToMediaStoreAndShared() throws Exception {
        File picture = File.createTempFile("label", ".png");
        byte[] png = new byte[40_000];
        // The non-zero last byte makes a copy of the right length fail if it lost the end of the
        // file.
        png[39_999] = 7;
        Files.write(picture.toPath(), png);
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        Uri entry = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // The shadow resolver's first insert gets id 1, which is the entry this stream is
        // registered for.
        resolver.registerOutputStream(entry, copy);

        Share.image(activity, picture.getPath(), "Milk", "Share label");

        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("NutriLens_\\d+\\.png"));
        assertEquals("Pictures/NutriLens", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertArrayEquals(png, copy.toByteArray());
        Intent send = sent("Share label");
        assertEquals("image/png", send.getType());
        assertEquals(entry, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // The stream goes both as EXTRA_STREAM and as ClipData; the ClipData together with the
        // read grant flag is what lets the receiving app read the entry.
        assertEquals(entry, send.getClipData().getItemAt(0).getUri());
        assertEquals("Milk", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void pictureThatCannotBeCopiedSharesTextAlone() {
        Share.image(activity, "/no/such/label.png", "Milk", "Share label");
        Uri entry = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        // The entry /1 that was inserted before the copy failed is deleted again.
        assertEquals(entry, shadowOf(activity.getContentResolver()).getDeleteStatements().get(0).getUri());
        Intent send = sent("Share label");
        assertEquals("text/plain", send.getType());
        assertEquals("Milk", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(send.getExtras().get(Intent.EXTRA_STREAM));
    }

    @Test
    public void textIsShared() {
        Share.text(activity, "Milk", "Share text");
        Intent send = sent("Share text");
        assertEquals("text/plain", send.getType());
        assertEquals("Milk", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
