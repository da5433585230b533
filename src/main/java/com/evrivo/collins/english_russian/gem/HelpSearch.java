/*
 * Full-screen help page: sets the shared title bar to the help menu label and renders the search
 * help HTML string in a WebView.
 */
package com.evrivo.collins.english_russian.gem;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

public class HelpSearch extends Activity {
    WebView webHelp;

    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.help);
	init();
    }

    private void init() {
	webHelp = (WebView) findViewById(R.id.helpWeb);
        // Setup title window
	TextView title = (TextView) findViewById(R.id.titleTextCenter);
        title.setTextColor(0xFFFFFFFF);
	title.setText(R.string.shdd_search_menu_help);
	webHelp.loadDataWithBaseURL("file:///",
		getString(R.string.shdd_search_help), "text/html", "UTF-8", null);
    }
    


    protected void onDestroy() {
	// Destroying the WebView releases its resources when the screen closes.
	if (webHelp != null)
	    webHelp.destroy();
	super.onDestroy();
    }

}
