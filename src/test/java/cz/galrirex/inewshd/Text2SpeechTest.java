package cz.galrirex.inewshd;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import de.zalrevex.inews.util.Text2SpeechUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Text2SpeechTest {

    /** Each state the listener heard: R running, P paused, S stopped. */
    private final StringBuilder states = new StringBuilder();

    /** Plays texts and lets the engine report init; Robolectric's engine posts each text's done event. */
    private ShadowTextToSpeech play(Text2SpeechUtils tts) {
        tts.setmStateChangeListener(() -> states.append(tts.isStopped() ? 'S' : tts.isPaused() ? 'P' : 'R'));
        tts.play();
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertNull(engine.getCurrentLanguage()); // a real engine drops a language set before its init
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("en", engine.getCurrentLanguage().getLanguage());
        return engine;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playSpeaksTheTextsInOrderInLowerCase() {
        Text2SpeechUtils tts = new Text2SpeechUtils(RuntimeEnvironment.getApplication(), asList("One", "TWO", "Three"), "en");
        ShadowTextToSpeech engine = play(tts);
        idle();

        assertEquals(asList("one", "two", "three"), engine.getSpokenTextList());
        assertTrue(tts.isStopped());
        assertTrue(engine.isShutdown());
        assertEquals("RRRS", states.toString());
    }

    @Test
    public void pauseResumeRepeatsTheTextAndStopEndsReading() {
        Text2SpeechUtils tts = new Text2SpeechUtils(RuntimeEnvironment.getApplication(), asList("A", "B", "C", "D"), "en");
        ShadowTextToSpeech engine = play(tts);
        tts.pause();
        idle(); // the interrupted text's done event, which pause ignores
        assertTrue(tts.isPaused());
        tts.resume();
        engine.getUtteranceProgressListener().onError("utteranceId"); // an error goes on to the next text
        tts.stop();
        assertTrue(engine.isShutdown());
        idle(); // later done events speak nothing

        assertEquals(asList("a", "a", "b"), engine.getSpokenTextList());
        assertTrue(tts.isStopped());
        assertEquals("RPRRSSS", states.toString());
    }
}
