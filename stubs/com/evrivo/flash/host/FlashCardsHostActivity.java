// Stand-in for the flash-cards app that Start adds cards to (another program), written for this
// project: the activity answering its RUN action, by which WrappersActionDB and Start find the
// host; it shows how many cards the host's provider holds.
package com.evrivo.flash.host;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

public class FlashCardsHostActivity extends Activity {
	public static final String ACTION_RUN = "com.paragon.all_flash.action.RUN";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		long count = 0;
		Cursor c = getContentResolver().query(Uri.parse("content://" + FlashCardsHostProvider.AUTHORITY + "/cards/raw_query"),
				null, "select count(*) from cards", null, null);
		if (c != null) {
			if (c.moveToFirst())
				count = c.getLong(0);
			c.close();
		}
		TextView view = new TextView(this);
		view.setText(count + " cards");
		setContentView(view);
	}
}
