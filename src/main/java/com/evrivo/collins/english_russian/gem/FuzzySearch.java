/*
 * Screen for searching the current dictionary by a typed word, either approximately (btn_fuzzy,
 * through getFuzzyFilter) or by wildcard pattern (btn_mask, through getPatternFilter). A button
 * click shows a progress dialog and runs setFuzzyState on a background thread, which stores the
 * filtered dictionary in the static field fuzzy. The thread then posts POST_EXECUTE, so
 * postHandler hides the progress and binds or refreshes the list on the UI thread. The list
 * adapter reads fuzzy each time it asks for its dictionary. Tapping a row returns the chosen
 * WordItem with RESULT_OK, and onStop saves the query and row so a later open can restore them
 * while fuzzy still holds a result.
 */
package com.evrivo.collins.english_russian.gem;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evrivo.engine.sldExceptionInternal;
import com.evrivo.engine.sldExceptionResource;

public class FuzzySearch extends ListActivity {
    /**
     * Passed together with MAX_COUNT as the second and third arguments of getFuzzyFilter; the mask
     * search uses neither.
     */
    private static final int DISTANCE = 1;
    private static final int MAX_COUNT = 30;
    private EditText window;
    /**
     * Static, so the last search result outlives this activity instance. init restores the
     * previous list only while this is non-null, and a cancelled or failed search leaves the older
     * result here.
     */
    private static Dictionary fuzzy;
    Adp fuzzyAdapter;
    private WindowTranslate.ProgressHandler progress;
    Dictionary dict;
    private TextView title;
    public static final int FUZZY_SEARCH = 4;
    private static final int POST_EXECUTE = 1;
    /**
     * Created during construction on the main thread, so its messages run there and may touch
     * views.
     */
    private Handler postHandler = new Handler() {
	public void handleMessage(Message msg) {
	    switch (msg.what) {
	    case POST_EXECUTE:
		progress.sendMessage(progress.obtainMessage(WindowTranslate.HIDE_TRANSLATION_PROGRESS));
		setFuzzyAdapter();
		break;
	    default:
		super.handleMessage(msg);
	    }
	}

	// Binds the adapter only the first time a result exists; later calls just notify the change
	// and scroll to the top. If no search has ever succeeded, fuzzy is null and nothing is shown.
	private void setFuzzyAdapter() {
	    if ((getListAdapter()==null)&&(fuzzy != null))
		setListAdapter(fuzzyAdapter);
	    if (fuzzy != null){
		fuzzyAdapter.notifyDataSetChanged();
		getListView().setSelection(0);
	    }
	}
    };

    Start app;
    Thread fuzzythread;
    private Button fuzzyButton;
    private Button regexpButton;

    /**
     * Shared by both search buttons; the clicked view's id later selects fuzzy or mask search in
     * setFuzzyState.
     */
    View.OnClickListener buttonClick = new View.OnClickListener() {
	public void onClick(View v) {
	    String word = window.getText().toString();
	    if (prepareSearch(word, v.getId()))
		getListWord(word, v.getId());
	}

	private boolean prepareSearch(String word, int buttonId) {
	    // Empty or whitespace-only input, such as "  ", starts no search.
	    return !(word.trim().equals(""));
	}

    };

    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);

	setContentView(R.layout.fuzzy_search);
	init(savedInstanceState);
    }

    private int pos;
    private boolean restore;
    private boolean restoreFromHelp;

    private void init(Bundle saveData) {
	// Stays CANCELED unless a row is tapped, so leaving with Back reports no choice.
	setResult(RESULT_CANCELED);
	restore = false;
	restoreFromHelp = false;
	app = Start.getStart();
	// Without the application object there is no dictionary to search, so the screen closes before
	// any view is set up.
	if (app == null) {
	    finish();
	} else {
	    dict = app.getDictionary();
            // Setup title window
	    title = (TextView) findViewById(R.id.titleTextCenter);
            title.setTextColor(0xFFFFFFFF);
	    title.setText(ClientState.getTitle());
	    window = (EditText) findViewById(R.id.windowSearch);
	    fuzzyButton = (Button) findViewById(R.id.btn_fuzzy);
	    regexpButton = (Button) findViewById(R.id.btn_mask);

	    fuzzyButton.setOnClickListener(buttonClick);
	    regexpButton.setOnClickListener(buttonClick);
	    WindowInput windowInput = ResourseApp.getWindowInput();
	    windowInput.updateInputMethodSettings(window, dict.getLanguage());
	    // A long press deletes everything before the cursor: with "hello" and the cursor after
	    // "he", the field becomes "llo". With the cursor at the end, or the field unfocused, it
	    // clears the whole text; returning true consumes the press.
	    new ButtonBackSpace(this, R.id.btn_backspace, window) {
		@Override
		protected boolean handleLongClick() {
		    int end = window.getSelectionEnd();
		    String s = window.getText().toString();
		    if (!s.equals("")) {
			if (end < s.length() && window.isFocused())
			    s = s.substring(end);
			else
			    s = "";
			window.setText(s);
		    }
		    return true;
		}
	    };

	    // getDictionary returns the static fuzzy at call time, so a result assigned by the
	    // background thread shows up on the next notifyDataSetChanged.
	    fuzzyAdapter = new Adp(this) {
		@Override
		protected IPlaySound getPlayer() {
		    return app;
		}

		@Override
		protected EditText getInputWindow() {
		    return window;
		}

		@Override
		protected Dictionary getDictionary() {
		    return fuzzy;
		}
	    };

	    // restoreConfig is read only when a previous result still exists; it refills the query and
	    // the saved row, which is then selected.
	    if ((fuzzy != null) && restoreConfig()) {
		setListAdapter(fuzzyAdapter);
		getListView().setSelection(pos);
	    }
	    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView parent, View view,
			int position, long id) {
		    WordItem item = (WordItem) fuzzyAdapter.getItem(position);
		    if (item != null) {
			// Row ids refer to the filtered dictionary, so they are mapped back to the word id in
			// the full dictionary before the item is returned.
			int id_base = fuzzy.getOriginalWordId(item.getId());
			item.setWordId(id_base);
			setResult(RESULT_OK,
				new Intent().putExtra("item", item));
			// Tells onStop to save the query and this row, so reopening shows the same list.
			restore = true;
			pos = position;
			finish();
		    }
		}
	    });

	    progress = new WindowTranslate.ProgressHandler(this, null);
	    // Cancelling the dialog interrupts the search thread; setFuzzyState then discards its
	    // result.
	    progress.setCancelListener(new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
		    if (fuzzythread != null)
			fuzzythread.interrupt();
		}
	    });

	    window.requestFocus();
	}
    }

    protected void onStop() {
	// restore is false unless a row was chosen, and saving false clears the flag so the next open
	// starts empty.
	saveConfig(restore);
	super.onStop();
    }

    private boolean restoreConfig() {
	boolean done = false;
	SharedPreferences pref = getSharedPreferences("Start",
		Context.MODE_PRIVATE);
	boolean rest = pref.getBoolean("restore", false);
	if (rest) {
	    window.setText(pref.getString("word", ""));
	    pos = pref.getInt("pos", 0);
	    done = true;
	}
	return done;
    }

    private void saveConfig(boolean restore) {
	SharedPreferences pref = getSharedPreferences("Start",
		Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = pref.edit();
	editor.putBoolean("restore", restore);
	// Word and position are written only with the flag set; stale values may remain, but
	// restoreConfig ignores them while the flag is false.
	if (restore) {
	    editor.putString("word", window.getText().toString());
	    editor.putInt("pos", pos);
	}
	editor.commit();
    }

    private void getListWord(final String word, final int button) {
	// Shows the progress dialog; POST_EXECUTE later sends HIDE_TRANSLATION_PROGRESS to hide it.
	progress.sendMessage(progress.obtainMessage(WindowTranslate.SHOW_TRANSLATION_PROGRESS));
	fuzzythread = new Thread(new Runnable() {
	    public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		setFuzzyState(word, button);
		// Sent even when the search threw or was cancelled, so the progress dialog is always
		// hidden.
		postHandler.sendMessage(Message.obtain(postHandler,
			POST_EXECUTE));
	    }
	});
	fuzzythread.start();
    }

    private void setFuzzyState(String word, int button) {
	try {
	    Dictionary tmpFuzzy = null;
	    switch (button) {
	    case R.id.btn_fuzzy:
		tmpFuzzy = dict.getFuzzyFilter(word, DISTANCE, MAX_COUNT);
		break;
	    case R.id.btn_mask:
		String f = word;
		// Hyphens become spaces. Input without any of * ? | is wrapped as a substring pattern:
		// "ice-cream" becomes "*ice cream*", while "c?t" is passed unchanged.
		f = f.replace("-", " ");
		if ((f.length() > 0) && (f.indexOf('*') == -1)
			&& (f.indexOf('?') == -1) && (f.indexOf('|') == -1))
		    f = "*" + f + "*";
		tmpFuzzy = dict.getPatternFilter(f);
		break;
	    }
	    // A cancelled search keeps the previous result instead of the new one.
	    if (!fuzzythread.isInterrupted())
		fuzzy = tmpFuzzy;
	} catch (sldExceptionResource e) {
	    e.printStackTrace();
	} catch (sldExceptionInternal e) {
	    e.printStackTrace();
	}
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
	// Help
	menu.add(0, HELP, 0, R.string.shdd_search_menu_help).setShortcut('1',
		'h').setIcon(android.R.drawable.ic_menu_help);
	return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
	// Every selected menu item opens the help screen; HELP is the only item added.
	restoreFromHelp = true;
	startActivity(new Intent(this, HelpSearch.class));
	return super.onOptionsItemSelected(item);
    }

    private static final int HELP = Menu.FIRST;
}
