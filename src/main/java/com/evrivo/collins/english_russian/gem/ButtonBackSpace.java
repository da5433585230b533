/*
 * Makes an image button act as backspace for the search field. A tap sends a delete key to the
 * field. A long press cuts the lookup word down to the text after the cursor and scrolls the list
 * to it. The activity passed in must be a Start.
 */
package com.evrivo.collins.english_russian.gem;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

public class ButtonBackSpace {
    private ImageButton backSpace;
    private EditText window;     
    private Activity app;
    
    public ButtonBackSpace(Activity app, int btn, EditText editWindow) {
        backSpace = (ImageButton) app.findViewById(btn);
        window = editWindow;
        this.app = app;
    
        init();
        
    }

    private void init() {
        // The button is not focusable, so tapping it leaves focus and the cursor in the text
        // field.
        backSpace.setFocusable(false);
        backSpace.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	ButtonBackSpace.this.requestFocus();
                ButtonBackSpace.this.window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            }
        });
        backSpace.setOnLongClickListener(new View.OnLongClickListener(){
        	public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the click listener does not fire as
                // well.
                return handleLongClick();
            }
        });
    }
    
    protected boolean handleLongClick() {
    	ClientState.setListSelected(false);
    	int end = window.getSelectionEnd();
		String s = ClientState.getWordForTranslation();
		s = ((Start)app).getDictionary().filterInput(s);
	
		
		if(!s.equals("")){
			// When the field is focused and the cursor lies inside the word, only the text after
			// the cursor is kept; for example, "house" with the cursor at 2 leaves "use".
			// Otherwise the field is cleared.
			if((end < s.length() && window.isFocused())){
				s = s.substring(end);
			}else{
				s = "";
			}
			
			window.setText(s);
			
			((Start)app).scrollToWord(s);
		}
		return true;
	}

	protected void requestFocus() {
    	if (!window.isFocused())
            window.requestFocus();
    }
    
    public ImageButton getId(){
        return backSpace;
    }
    
    
}
