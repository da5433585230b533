package com.evrivo.collins.english_russian.gem;

import android.content.Context;
import android.os.Build;
import android.os.LocaleList;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.Locale;

/**
 * Shows and hides the soft keyboard for a field and sets up its input for a dictionary language or
 * for digits.
 */
public class KeyboardManager {
	private final InputMethodManager imm;

	public KeyboardManager(Context ctx) {
		imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public void showSoftInputFromWindow(EditText field) {
		field.requestFocus();
		imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
	}

	public void hideSoftInputFromWindow(EditText field) {
		imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
	}

	/** Plain text without suggestions, and the language (an engine code) as the keyboard's hint. */
	public void updateInputMethodSettings(EditText field, int languageCode) {
		field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		Language lang = Language.fromCode(languageCode);
		if (lang != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			field.setImeHintLocales(new LocaleList(new Locale(lang.getMediumForm())));
		imm.restartInput(field);
	}

	/** Digits only; the last field closes the keyboard, the others move on. */
	public void initNumericInput(EditText field, boolean last) {
		field.setInputType(InputType.TYPE_CLASS_NUMBER);
		field.setImeOptions(last ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
	}
}
