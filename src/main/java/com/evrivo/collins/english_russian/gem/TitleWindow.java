/*
 * Wraps a TextView found by ID in an activity, styles it white on gray, and exposes text and
 * visibility changes.
 */
package com.evrivo.collins.english_russian.gem;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;

public class TitleWindow
{
	private TextView title;

	public TitleWindow(Activity act, int id)
	{
		title = (TextView)act.findViewById(id);
		init();
	}

	private void init()
	{
		title.setTextColor(Color.WHITE);
		title.setBackgroundColor(Color.GRAY);
	}

	public void setTitleText(String text)
	{
		title.setText(text);
	}

	public void setTitleText(int res)
	{
		title.setText(res);
	}

	public void gone()
	{
		title.setVisibility(android.view.View.GONE);
	}

	public void visible()
	{
		title.setVisibility(android.view.View.VISIBLE);
	}
	
	/**
	 * Returns the wrapped TextView itself, not an ID.
	 */
	public TextView getId()
	{
		return title;
	}
}
