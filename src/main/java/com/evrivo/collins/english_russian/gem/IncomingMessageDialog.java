/*
 * Two-screen prompt about the on-screen keyboard package. On the first screen, Finish with the
 * checkbox ticked opens a store search for KEYBOARD_PACKAGE and exits. With it unticked, Finish
 * switches to a second screen whose Yes and No buttons set the show flag and exit. Every exit
 * returns RESULT_OK with the boolean extra "showMessageVirtualKeyboard". Back on the second screen
 * returns to the first.
 */
package com.evrivo.collins.english_russian.gem;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;

public class IncomingMessageDialog extends Activity {

	public static final int REQUEST_CODE = 3;
	/**
	 * Starts true and becomes false only through the No button, so exits by Finish, Yes or Back
	 * report true.
	 */
	boolean show;
	CheckBox chBoxMarket;
	LinearLayout first;
	LinearLayout next;
	public static final String KEYBOARD_PACKAGE = "com.evrivo.ime.softkeyboard";

	private static final int SCREEN_START = 1;
	private static final int SCREEN_END = 2;
	/**
	 * Tracks which layout is visible, so Back can step from the second screen to the first.
	 */
	private int screen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.load_keyboard);
		first = ((LinearLayout) findViewById(R.id.LinearLayoutKeyLoadFirst));
		next = ((LinearLayout) findViewById(R.id.LinearLayoutKeyLoadNext));
		chBoxMarket = ((CheckBox) findViewById(R.id.VisitMarket));
		// Only the first screen is visible at start.
		next.setVisibility(View.GONE);

		show = true;
		screen = SCREEN_START;
		findViewById(R.id.Finish).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if (chBoxMarket.isChecked()) {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://market.android.com/search?q=pname:"+KEYBOARD_PACKAGE)));
							// Leaves with show still true.
							exit(Activity.RESULT_OK);
						} else {
							first.setVisibility(View.GONE);
							next.setVisibility(View.VISIBLE);
							next.requestFocus();
							screen = SCREEN_END;
						}

					}
				});

		findViewById(R.id.VirtualYes).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						show = true;
						exit(Activity.RESULT_OK);
					}
				});
		findViewById(R.id.VirtualNo).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						show = false;
						exit(Activity.RESULT_OK);
					}
				});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean done = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			switch (screen) {
			case SCREEN_START:
				exit(Activity.RESULT_OK);
				done = true;
				break;
			case SCREEN_END:
				next.setVisibility(View.GONE);
				first.setVisibility(View.VISIBLE);
				screen = SCREEN_START;
				done = true;
				break;
			}

		}
		// Other keys go to the default handling.
		if (!done)
			done = super.onKeyDown(keyCode, event);
		return done;
	}

	private void exit(int resultCode) {
		// Every exit path passes through here, so the caller always receives the flag.
		Intent intent = new Intent();
		intent.putExtra("showMessageVirtualKeyboard", show);
		this.setResult(resultCode, intent);
		this.finish();
	}

}
