/*
 * Copies an existing PNG file into a new MediaStore image under Pictures/NutriLens and opens a
 * share chooser for it with accompanying text, or shares text alone. Both public entry points post
 * their work to the activity's UI thread. Any exception in the image path, including a failed
 * insert or copy, falls back to a plain-text chooser with the same text and title.
 */
package lv.eka.nutrilens.vision;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Shares an image or plain text from the main thread. */
public final class Share {
    private Share() {}

    public static void image(
        Activity activity, String path, String text, String title
    ) {
        activity.runOnUiThread(() -> {
            try {
                ContentResolver resolver = activity.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME,
                    "NutriLens_" + System.currentTimeMillis() + ".png");
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                values.put(MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/NutriLens");
                Uri uri = resolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // A null insert result goes through the outer catch to the text-only fallback.
                if (uri == null) throw new IllegalStateException("MediaStore insert failed");

                try (InputStream input = new FileInputStream(path);
                    OutputStream output = resolver.openOutputStream(uri)) {
                    byte[] buffer = new byte[16_384];
                    // Copies in 16 KiB chunks until read returns no more bytes.
                    for (int read; (read = input.read(buffer)) > 0; ) {
                        output.write(buffer, 0, read);
                    }
                } catch (Exception copyFailed) {
                    // An empty or partial entry must not stay in the gallery.
                    resolver.delete(uri, null, null);
                    // Rethrown after the delete so the outer catch still falls back to text.
                    throw copyFailed;
                }

                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("image/png");
                send.putExtra(Intent.EXTRA_STREAM, uri);
                send.putExtra(Intent.EXTRA_TEXT, text);
                // The clip data together with the read-grant flag lets the receiving app open the
                // content URI.
                send.setClipData(ClipData.newRawUri("NutriLens", uri));
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(send, title));
            } catch (Exception fallback) {
                // Any failure falls back to sharing the text alone.
                Log.w("NutriLens", "image share failed, sending text", fallback);
                startText(activity, text, title);
            }
        });
    }

    public static void text(Activity activity, String text, String title) {
        activity.runOnUiThread(() -> startText(activity, text, title));
    }

    /**
     * Does not post to the UI thread itself; both callers already run it there.
     */
    private static void startText(Activity activity, String text, String title) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(send, title));
    }
}
