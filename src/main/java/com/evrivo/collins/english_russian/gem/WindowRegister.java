/*
 * Handles serial number entry in the registration dialog, using static state only. init must run
 * with the dialog view before clearRegistrWindow or getOkButton, because both read partEdit.
 * getPrefix builds and caches the fixed first part of the serial. getOkButton joins that prefix
 * with the three entered parts and offers the result to each protection object until one accepts
 * it.
 */
package com.evrivo.collins.english_russian.gem;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public class WindowRegister
{
	
	/**
	 * part2 to part4 hold the last entered values; snPrefix caches the prefix.
	 */
	private static  String part2, part3, part4, snPrefix;
	
	/**
	 * The three fields the user types serial parts into, filled by init.
	 */
	private static EditText [] partEdit = new EditText[3];

	private WindowRegister()
	{
	}
	public static String getPrefix(Context app)
	{
		// Built once and cached for the life of the process, so later resource changes are not
		// picked up.
		if(snPrefix == null)
		{
			String postPrefix = app.getString(R.string.shdd_id_bundle);
			// An empty bundle id falls back to the dictionary id, so the prefix is A1 followed by
			// whichever id is set.
			if(postPrefix.compareTo("") == 0)
				postPrefix = app.getString(R.string.shdd_id_dictonary_part1);
			snPrefix = "A1"+postPrefix;
		}
		return snPrefix;
	}
	public static void clearRegistrWindow()
	{
		// Needs init to have run first; otherwise the array slots are still null.
		partEdit[0].setText("");
		partEdit[1].setText("");
		partEdit[2].setText("");
	
	}
	
	public static void init(View resours)
	{
		partEdit[0] = (EditText)resours.findViewById(R.id.part2);
		partEdit[0].setNextFocusDownId(R.id.part3);
		partEdit[1] = (EditText)resours.findViewById(R.id.part3);
		partEdit[1].setNextFocusDownId(R.id.part4);
		partEdit[2] = (EditText)resours.findViewById(R.id.part4);
		
		partEdit[0].addTextChangedListener
		(
			new TextWatcher()
			{

			
				public void afterTextChanged(Editable s) 
				{
					// Typing the fifth character moves focus to the next part, so the user need
					// not tap the next field.
					if(s.length() == 5)
					{
						partEdit[1].requestFocus();
					}
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) 
				{				
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) 
				{	
				}
			}
		);
		
		partEdit[1].addTextChangedListener
		(
			new TextWatcher()
			{
				public void afterTextChanged(Editable s) 
				{
					if(s.length() == 5)
					{
						partEdit[2].requestFocus();
					}
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) 
				{	
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) 
				{	
				}
			}
		);
		
		KeyboardManager km = new KeyboardManager(Start.getStart());
		// All three fields get numeric input; only the last one passes true.
		for (int i = 0; i < partEdit.length; i++)
			km.initNumericInput(partEdit[i], i == partEdit.length-1);
	}

	public static void getOkButton(Start app)
	{
		part2 = partEdit[0].getText().toString();
		part3 = partEdit[1].getText().toString();
		part4 = partEdit[2].getText().toString();
		
		// Joins the parts with dashes: prefix P and parts 12345, 67890 and 13579 give
		// P-12345-67890-13579.
		String serial = getPrefix(app) + "-" + part2 + "-" + part3 + "-" + part4;
		
		for( int i = 0; i < ClientState.getCounterProtectionDict(); i++ )
		{
			// The first protection object that accepts the serial marks the client registered,
			// saves the registration state, posts message 18 and ends the loop; each rejection
			// shows dialog 1.
			if(app.getStartThread().getProtectionDict(i).registerSerialNumber(serial, "A1"))
			{
				ClientState.setRegistered( true );
				RegistrationService.getRegService( Start.getPreferences( app ) ).saveToXml();
				app.getHandler().sendMessage(app.createMessage(18));
				break;
			}
			app.showDialog(1);
		}
	}
}
