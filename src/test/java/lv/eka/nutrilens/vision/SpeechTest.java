/*
 * Checks Speech against Robolectric's shadow engine, which never starts by itself. Each test calls
 * speak, fires the engine's init listener with a status through start, and then checks what was
 * spoken, in which language, and Speech.lastResult. Latvian is made available and Polish is not,
 * so lv speaks the text and pl speaks the fallback.
 */
package lv.eka.nutrilens.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Speech keeps its engine in static fields, which outlive each test's application. */
    @Before
    public void forgetEngine() throws Exception {
        // The fields are looked up by name, so renaming tts or ready in Speech breaks every test
        // here with NoSuchFieldException.
        Field tts = Speech.class.getDeclaredField("tts");
        tts.setAccessible(true);
        tts.set(null, null);
        Field ready = Speech.class.getDeclaredField("ready");
        ready.setAccessible(true);
        ready.set(null, false);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("lv"));
    }

    /** The host's engine starts with the given status. */
    private static ShadowTextToSpeech start(int status) {
        // This takes the newest engine, so it must follow the speak that created it.
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(status);
        return engine;
    }

    @Test
    public void speaksTextInItsLanguage() {
        Speech.speak(activity, "Piens", "lv", "Milk");
        ShadowTextToSpeech engine = start(TextToSpeech.SUCCESS);
        assertEquals("Piens", engine.getLastSpokenText());
        assertEquals("lv", engine.getCurrentLanguage().getLanguage());
        // lastResult reads 1 for speech in the requested language, 0 for the fallback and -1 after
        // a failed start.
        assertEquals(1, Speech.lastResult);
    }

    @Test
    public void onlyTheLatestTextWaitsForTheEngine() {
        Speech.speak(activity, "Piens", "lv", "Milk");
        Speech.speak(activity, "Maize", "lv", "Bread");
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Nothing is spoken before the engine starts, and of the two waiting texts only the later
        // one is spoken.
        assertNull(engine.getLastSpokenText());
        start(TextToSpeech.SUCCESS);
        assertEquals(List.of("Maize"), engine.getSpokenTextList());
    }

    @Test
    public void missingLanguageSpeaksFallbackInUkEnglish() {
        Speech.speak(activity, "Mleko", "pl", "Milk");
        ShadowTextToSpeech engine = start(TextToSpeech.SUCCESS);
        assertEquals("Milk", engine.getLastSpokenText());
        assertEquals(Locale.UK, engine.getCurrentLanguage());
        assertEquals(0, Speech.lastResult);
    }

    @Test
    public void engineThatFailsToStartSpeaksNothing() {
        Speech.speak(activity, "Piens", "lv", "Milk");
        ShadowTextToSpeech engine = start(TextToSpeech.ERROR);
        Speech.speak(activity, "Maize", "lv", "Bread");
        // The speak after the failed start speaks nothing either.
        assertNull(engine.getLastSpokenText());
        assertEquals(-1, Speech.lastResult);
    }

    @Test
    public void stopStopsTheEngine() {
        Speech.speak(activity, "Piens", "lv", "Milk");
        ShadowTextToSpeech engine = start(TextToSpeech.SUCCESS);
        Speech.stop();
        assertTrue(engine.isStopped());
    }
}
