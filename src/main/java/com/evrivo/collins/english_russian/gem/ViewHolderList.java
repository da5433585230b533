/*
 * Caches the views of one list row: its text, a sound button, a small progress spinner and a
 * morphology image, the last two hidden at first. A soundId of -1 marks a row without sound: its
 * button gets no click handler and is not shown again by hideProgress. A click on the sound button
 * passes the row itself to IPlaySound.playListSound.
 */
package com.evrivo.collins.english_russian.gem;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ViewHolderList{
	TextView text;
	ImageButton icon;
	ProgressBar mWait;
	ImageView morpho;
	long listId;
	int soundId;
	public ViewHolderList(View v)
	{
		text = (TextView)v.findViewById(R.id.text);
		icon = (ImageButton)v.findViewById(R.id.icon);
		mWait = (ProgressBar)v.findViewById(R.id.progress_small_title);
		morpho = (ImageView)v.findViewById(R.id.ImageView01);
		mWait.setVisibility(View.GONE);
		morpho.setVisibility(View.GONE);
		icon.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
	}

	/**
	 * soundId must be set before this call. Taking focus away from the button keeps the list row
	 * itself clickable. Exceptions from playback are printed, so a click cannot crash the app.
	 */
	public void initListener(final int dictId, final IPlaySound player)
	{
		if(-1 != soundId)
		{
			icon.setFocusable(false);
			icon.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try{
						player.playListSound(ViewHolderList.this, dictId);
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			});
		}
	}

	public void showProgress()
	{
		icon.setVisibility(View.GONE);
		mWait.setVisibility(View.VISIBLE);
	}

	public void hideProgress()
	{
        mWait.setVisibility(View.GONE);
		if(soundId != -1) {
			icon.setVisibility(View.VISIBLE);
		}
	}
}
