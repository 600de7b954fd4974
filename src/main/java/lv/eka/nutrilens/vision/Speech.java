/*
 * Wraps one shared TextToSpeech engine, created on the first speak call, with speaking done on the
 * UI thread. A request made before the engine reports ready is parked in the pending fields, where
 * only the latest survives, and is spoken once initialization succeeds. say uses the requested
 * language when it is available, otherwise switches to UK English and speaks the fallback text,
 * recording which happened in lastResult.
 */
package lv.eka.nutrilens.vision;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/** Text-to-speech that speaks a fallback text when the requested language is unavailable. */
public final class Speech {
    /** 1: requested language used, 0: fallback text spoken, -1: engine failed to start. */
    public static volatile int lastResult = 1;

    private static TextToSpeech tts;
    /**
     * Set only by the engine's init listener.
     */
    private static boolean ready;
    private static String pendingText;
    private static String pendingLang;
    private static String pendingFallback;

    private Speech() {}

    public static void speak(Activity activity, String text, String lang, String fallback) {
        activity.runOnUiThread(() -> {
            if (tts == null) {
                pendingText = text; pendingLang = lang; pendingFallback = fallback;
                tts = new TextToSpeech(activity.getApplicationContext(), status -> {
                    ready = status == TextToSpeech.SUCCESS;
                    if (!ready) { lastResult = -1; return; }
                    if (pendingText != null) {
                        say(pendingText, pendingLang, pendingFallback);
                        // Cleared so the parked request is not spoken twice.
                        pendingText = null;
                    }
                });
                return;
            }
            // Engine created but not yet ready: this request replaces any earlier parked one.
            if (!ready) {
                pendingText = text; pendingLang = lang; pendingFallback = fallback;
                return;
            }
            say(text, lang, fallback);
        });
    }

    private static void say(String text, String lang, String fallback) {
        // lang is a BCP 47 tag such as "en-GB".
        int result = tts.setLanguage(Locale.forLanguageTag(lang));
        if (result == TextToSpeech.LANG_MISSING_DATA ||
            result == TextToSpeech.LANG_NOT_SUPPORTED) {
            tts.setLanguage(Locale.UK);
            text = fallback;
            lastResult = 0;
        } else {
            lastResult = 1;
        }
        tts.setSpeechRate(0.95f);
        // QUEUE_FLUSH cuts off any speech in progress.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "nutrilens");
    }

    /**
     * Does nothing before the first speak call.
     */
    public static void stop() { if (tts != null) tts.stop(); }
}
