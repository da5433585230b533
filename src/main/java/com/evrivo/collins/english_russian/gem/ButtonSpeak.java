package com.evrivo.collins.english_russian.gem;

import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;

/**
 * The speak button of the main screen: a press starts the speech recognizer, whose result comes
 * back to Start's onActivityResult with VOICE_RECOGNITION_REQUEST_CODE. Without a recognizer the
 * button stays hidden.
 */
public class ButtonSpeak {
	public static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;

	private View speak;
	private Start app;

	public ButtonSpeak(Start app) {
		this.app = app;
		speak = app.findViewById(R.id.ButtonSpeak);
		speak.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startRecognizer();
			}
		});
		visible(true);
	}

	/** Whether an installed activity answers the recognizer's intent. */
	private boolean isRecognizerAvailable() {
		return !app.getPackageManager().queryIntentActivities(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
	}

	/** The recognizer listens in the language of the current dictionary, when it is known. */
	private void startRecognizer() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		Language lang = Language.fromCode(app.getDictionary().getLanguage());
		if (lang != null)
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang.getMediumForm());
		app.startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}

	public void visible(boolean show) {
		speak.setVisibility(show && isRecognizerAvailable() ? View.VISIBLE : View.GONE);
	}
}
