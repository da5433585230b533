/*
 * Shows web content in a title-less WebView with zoom controls, chosen by the intent extras "tag"
 * and "url". For "img" it wraps the URL in a minimal HTML page with one img element. For "table"
 * it passes the url extra to ClientState.translation.getTableTranslation and shows the returned
 * HTML. Any other tag loads an empty page.
 */
package com.evrivo.collins.english_russian.gem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebImage extends Activity
{
	WebView web;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which Android enforces for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web_image);
		web = (WebView)findViewById(R.id.webImage);
		WebSettings ws = web.getSettings();
		ws.setBuiltInZoomControls(true);
		load();
	}

	private void load()
	{
		Intent intent = getIntent();
		if(intent != null){
			String tag = intent.getStringExtra("tag");
			StringBuilder out = new StringBuilder();
			String url = intent.getStringExtra("url");
			if(tag.equals("img")){
				out.append("<html>");
				out.append("<img src=\"").append(url);
				out.append("\">");
				out.append("</html>");
			}else if(tag.equals("table")){
				out.append(ClientState.translation.getTableTranslation(url));
			}
			// Relative references in the HTML resolve against this base URL; no history URL is
			// passed.
			web.loadDataWithBaseURL("fake:/translation",out.toString(),"text/html","UTF-8", null);
		}
	}
}
