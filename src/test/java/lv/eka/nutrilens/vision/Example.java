/*
 * Runs the vision helpers end to end on one real picture and prints what each returns. The picture
 * is turned into one grey byte per pixel for both reads. The first read's text is kept in read[0]
 * and then spoken and shared. Each share leaves a chooser that printChooser takes off the
 * activity's queue.
 */
package lv.eka.nutrilens.vision;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Does a host app's part under Robolectric: reads the picture named by -Dpicture as a camera
 * frame (-Drotation, default 0), speaks the text (-Dlang, default en; -Dfallback) on an engine
 * that has English alone, and shares the picture with the text, then the text alone.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        String path = System.getProperty("picture");
        BufferedImage picture = ImageIO.read(new File(path));
        int width = picture.getWidth(), height = picture.getHeight();
        BufferedImage grey = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        grey.getGraphics().drawImage(picture, 0, 0, null);
        // Drawing into a TYPE_BYTE_GRAY image turns colour into one luma byte per pixel, width
        // bytes to a row, which is why width is passed again after height.
        byte[] luma = ((DataBufferByte) grey.getRaster().getDataBuffer()).getData();
        int rotation = Integer.getInteger("rotation", 0);
        // A one-element array is used because the lambda cannot assign a local; it stays empty if
        // the read never answers.
        String[] read = {""};
        PackageText.read(luma, width, height, width, rotation, (text, status) -> {
            read[0] = text;
            System.out.println("read, status \"" + status + "\":\n" + text);
        });
        // Results arrive through the main looper: without idling, read[0] would still be empty and
        // readDetailed would be answered busy.
        shadowOf(getMainLooper()).idle();
        PackageText.readDetailed(luma, width, height, width, rotation,
            (text, status) -> System.out.println("readDetailed, status \"" + status + "\":\n" + text));
        shadowOf(getMainLooper()).idle();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With English alone available, a -Dlang such as lv gets the fallback spoken.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        Speech.speak(activity, read[0], System.getProperty("lang", "en"),
            System.getProperty("fallback", "The label is not in a language that I can speak."));
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow engine never starts by itself; Speech speaks only after its init listener
        // hears SUCCESS.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // lastResult is 1 for the text in its own language and 0 for the fallback.
        System.out.println("spoke in " + engine.getCurrentLanguage() + ", lastResult " + Speech.lastResult
            + ":\n" + engine.getLastSpokenText());
        Speech.stop();
        System.out.println("stopped: " + engine.isStopped());

        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // The shadow resolver gives the first insert id 1, so this stream receives the picture's
        // copied bytes.
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), copy);
        Share.image(activity, path, read[0], "Share the label");
        ContentValues entry = resolver.getInsertStatements().get(0).getContentValues();
        System.out.println("MediaStore entry " + entry.get(MediaStore.Images.Media.DISPLAY_NAME)
            + " in " + entry.get(MediaStore.Images.Media.RELATIVE_PATH) + ", " + copy.size() + " bytes");
        printChooser(activity);
        Share.text(activity, read[0], "Share the text");
        printChooser(activity);
    }

    private static void printChooser(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        System.out.println("chooser \"" + chooser.getStringExtra(Intent.EXTRA_TITLE) + "\": " + send
            + " " + send.getExtras());
    }
}
