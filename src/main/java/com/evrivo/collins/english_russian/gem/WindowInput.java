/*
 * Wires up the main screen's search field. The constructor finds the EditText, and init creates a
 * KeyboardManager set for the dictionary language. init also adds three listeners: text changes
 * switch the translation direction and scroll the word list; keys handle Back, lookup and
 * pass-through; loss of focus hides the soft keyboard. The show, hide and update methods all
 * forward to that same KeyboardManager.
 */
package com.evrivo.collins.english_russian.gem;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class WindowInput {

    private KeyboardManager mKeyboardManager;
    private EditText windowInput;
    public static boolean enableSoftKeyboard;

    private Start app;
	private boolean down = false;

    public WindowInput(Start in_app) {
		app = in_app;
		windowInput = (EditText)app.findViewById(R.id.windowInput);
		init();
	}

	public EditText getId() {
		return windowInput;
	}

    public void hideSoftKeyboard() {
        if( mKeyboardManager != null )
            mKeyboardManager.hideSoftInputFromWindow(windowInput);
    }

    public void showSoftKeyboard()
    {
        if( mKeyboardManager != null )
            mKeyboardManager.showSoftInputFromWindow(windowInput);
    }

	private void init() {
        mKeyboardManager = new KeyboardManager(app);
        // update the keyboard settings for the current dictionary language
        mKeyboardManager.updateInputMethodSettings(windowInput, app.getDictionary().getLanguage());
		
        windowInput.addTextChangedListener(new TextWatcher()
        {
			public void afterTextChanged(Editable s)
			{
				// Automatic direction switching is suppressed while the skip flag is set.
				if (!ClientState.isSkipAutoChange())
					app.switchDirectionByText(s.toString());
				// The list scrolls only in main mode and while the field has focus, so text set by
				// code while focus is elsewhere does not move the list.
				if(ClientState.getMode() == HardcodedConstants.MODE_MAIN && windowInput.hasFocus())
					app.scrollToWord(s.toString());
				// Clearing the field ends the skip period; this runs after the checks above, so
				// the clearing edit itself still skips the switch.
				if(s.toString().equals("") && ClientState.isSkipAutoChange())
					ClientState.setSkipAutoChange(false);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

		});

		windowInput.setOnKeyListener(new View.OnKeyListener()
        {
			 public boolean onKey(View v, int keyCode, KeyEvent event) 
			 {
			
				switch(keyCode)
				{
					case KeyEvent.KEYCODE_BACK:
							// down records that the Back press began in this field; the matching UP
							// finishes. An UP without a matching DOWN just breaks out and is ignored.
							if( event.getAction() == KeyEvent.ACTION_DOWN)
							{
	                                down   = true;
								break;
							}
							else if( KeyEvent.ACTION_UP == event.getAction() )
							{
								if(!down) break;
								down   = false;
							}
							// Before the activity finishes, an open registration dialog has its
							// three fields emptied and is removed.
							if( app.getRegisterDialog() != null )
							{
								WindowRegister.clearRegistrWindow();
								app.removeDialog(HardcodedConstants.REGISTER_DIALOG);
							}
	                        app.finish();
							return false;
					// These keys return false, so the system and the view keep their default
					// handling.
					case KeyEvent.KEYCODE_HOME:
					case KeyEvent.KEYCODE_CALL:
					case KeyEvent.KEYCODE_ENDCALL:
					case KeyEvent.KEYCODE_DPAD_UP:
					case KeyEvent.KEYCODE_DPAD_LEFT:
					case KeyEvent.KEYCODE_DPAD_RIGHT:
					case KeyEvent.KEYCODE_VOLUME_UP:
					case KeyEvent.KEYCODE_VOLUME_DOWN:
					case KeyEvent.KEYCODE_CAMERA:
					case KeyEvent.KEYCODE_COMMA:
						return false;
					case KeyEvent.KEYCODE_MENU:
						return false;
					case KeyEvent.KEYCODE_SEARCH:
					case KeyEvent.KEYCODE_ENTER:
					case KeyEvent.KEYCODE_DPAD_CENTER:
					{
						Dictionary dic = app.getDictionary();
						// Looks up the typed text; a hit needs a word id other than -1 or a
						// morphology result. If more than one article matches, the key is passed
						// on without translating; with one article the word is translated. A miss
						// does nothing.
						WordItem wi = dic.fillItem(((TextView)v).getText().toString(), -1, true);
						if( (wi.getWordId() != -1 || wi.getMorpho() != null) )
						{
							if(dic.countArticles(wi)>1)
								return false;
							app.translateWord( ((TextView)v).getText().toString() );
						}
					}
					break;
						
					default:
						// Any other key clears the list-selected state, on the down event only.
						if( event.getAction() == KeyEvent.ACTION_DOWN )
							ClientState.setListSelected(false);
												
				}
				return false;
			}
		});
		
        windowInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
			public void onFocusChange(View view, boolean hasFocus) 
			{
				// Hides the keyboard whenever focus moves away from the field.
				if(!hasFocus)
                {
                    hideSoftKeyboard();
                }
			}
		});

	}	
	
	public void updateInputMethodSettings() {
		if (mKeyboardManager != null)
            mKeyboardManager.updateInputMethodSettings(windowInput, app.getDictionary().getLanguage());
	}

    /**
     * Unlike the overload above, this one has no null check and relies on the constructor having
     * created the manager.
     */
    public void updateInputMethodSettings(EditText input, int oppositeLang) {
        mKeyboardManager.updateInputMethodSettings(input, oppositeLang);
    }
}
