/*
 * Reads a list of strings aloud one at a time through Android's TextToSpeech engine. play()
 * creates the engine and picks a locale, and the engine's init callback then starts the chain.
 * Each finished utterance makes the progress listener speak the next text unless the state is
 * pause. pause() steps mPosition back so resume() repeats the interrupted text, and stop() shuts
 * the engine down and moves the position past the end. Each state change is reported to the
 * optional listener.
 */
package de.zalrevex.inews.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import cz.galrirex.inewshd.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Text2SpeechUtils {
	private TextToSpeech mTextToSpeech;
    enum TextToSpeechState {
        stop, pause, running;
    }
    private TextToSpeechState							mState						= TextToSpeechState.stop;

	public class TextToSpeechOnInitListener implements TextToSpeech.OnInitListener {
	    @Override
	    public void onInit(int status) {
	        LogUtils.i("TextToSpeechOnInitListener::onInit called");
			
	        // The language takes only once the engine is ready. Speaking starts here, whatever
	        // status the engine reports.
	        if (status == TextToSpeech.SUCCESS && mLocale != null)
	            mTextToSpeech.setLanguage(mLocale);
	        speakNextText();
	    }
	}

	public interface StateChangeListener{
        void stateChanged();
    }

	private StateChangeListener mStateChangeListener;

	private int	mPosition = 0;

	private Locale mLocale;		// the language that play() chose, set when the engine is ready

	/**
	 * mPosition is advanced before speaking, so it always points one past the text now playing.
	 * QUEUE_FLUSH drops anything still queued, and every utterance uses the same id.
	 */
	private void speakNextText() {
		// With an empty list, the first call goes straight to stop(), which shuts the engine down.
		if(mPosition >= mTexts.size()){
			stop();
			return;
		}

        //set text to speech state
        mState = TextToSpeechState.running;
        if(mStateChangeListener != null) {
            mStateChangeListener.stateChanged();
        }



		String text = mTexts.get(mPosition);
		mPosition ++;

		if(mTextToSpeech != null) {
            mTextToSpeech.setOnUtteranceProgressListener(mUtteranceProgressListener);
			mTextToSpeech.speak(text.toLowerCase(), TextToSpeech.QUEUE_FLUSH, null, "utteranceId");
		}
		else {
			Toast.makeText(mContext, mContext.getString(R.string.error), Toast.LENGTH_SHORT).show();
		}
	}

	private final UtteranceProgressListener mUtteranceProgressListener = new UtteranceProgressListener() {
		@Override
		public void onStart(String utteranceId) {
			LogUtils.i("UtteranceProgressListener::onStart called");
		}

		@Override
		public void onError(String utteranceId) {
			LogUtils.i("UtteranceProgressListener::onError called");
			// The position was already advanced, so an error skips the failing text and continues
			// with the next one.
			speakNextText();
		}

		@Override
		public void onDone(String utteranceId) {
			LogUtils.i("UtteranceProgressListener::onDone called");

            if(mState == TextToSpeechState.pause){
                return;
            }
            speakNextText();
		}
	};


	private final Context                               mContext;
	private final String                                mLanguage;
	private final ArrayList< String >                   mTexts;

	private final		TextToSpeechOnInitListener				mTextToSpeechOnInitListener;

	public Text2SpeechUtils(Context context, List< String > texts, String language) {

		mContext = context;
		mLanguage = language;
		// The texts are copied, so later changes to the caller's list do not affect playback.
		mTexts = new ArrayList<>(texts);
	    mTextToSpeechOnInitListener = new TextToSpeechOnInitListener();
	}

    public void setmStateChangeListener(StateChangeListener listener){
        mStateChangeListener = listener;
    }

	/**
	 * Each call creates a new engine. Speech starts only when the engine reports back through
	 * onInit, not when this method returns.
	 */
	public void play() {
		mTextToSpeech = new TextToSpeech(mContext, mTextToSpeechOnInitListener);

		Locale[] locales = Locale.getAvailableLocales();
		for (Locale locale : locales)
			if (locale.getLanguage().contentEquals(mLanguage.subSequence(0, 2))) {
				mLocale = locale;
				break;
			}

		if (mTextToSpeech.getDefaultEngine() == null)
			Toast.makeText(mContext, "No engine", Toast.LENGTH_SHORT).show();
	}

	public void pause() {
	    mState = TextToSpeechState.pause;
		mTextToSpeech.stop();
		// Example: while texts[2] plays, mPosition is 3; stepping back to 2 makes resume() speak
		// texts[2] again from its start. The clamp keeps the value at 0 or above.
		mPosition --;
		mPosition = mPosition > 0 ? mPosition : 0;


        //set text to speech state
        if(mStateChangeListener != null) {
            mStateChangeListener.stateChanged();
        }
	}

	public void resume(){
	    // speakNextText sets the state back to running. After stop(), the large position sends it
	    // straight into stop() again instead of speaking.
	    speakNextText();
    }

	public void stop() {
	    mState = TextToSpeechState.stop;

		mTextToSpeech.stop();
		mTextToSpeech.shutdown();
		// Any list shorter than this count counts as finished, so later speakNextText calls end at
		// once.
		mPosition = 100000;

        //set text to speech state
        if(mStateChangeListener != null) {
            mStateChangeListener.stateChanged();
        }

	}

	public boolean isPaused(){
	    return mState == TextToSpeechState.pause;
    }

    public boolean isStopped(){
        return mState == TextToSpeechState.stop;
    }
}
