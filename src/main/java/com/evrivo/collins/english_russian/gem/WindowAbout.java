/*
 * Shows the about screen in a WebView that shares the activity with the word list and the input
 * field. The constructor finds the views, and init makes Back return home, enables JavaScript,
 * routes link taps through MyWeb and hides the layout. createAboutUI hides the list, input,
 * backspace and speak controls, shows the layout, and builds one HTML page in the about buffer
 * from string resources, the package version and the dictionary, sound and morphology info
 * objects. addWebAuthorInfo writes into the same buffer, so it only makes sense while a page is
 * being built. close detaches and destroys the WebView.
 */
package com.evrivo.collins.english_russian.gem;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.evrivo.engine.IDictionaryInfo;

public class WindowAbout
{
	private Start app;
	private LinearLayout webAboutLayout;
	private WebView webAbout;
	private IDictionaryInfo info;
	private IDictionaryInfo soundInfo = null;
	private IDictionaryInfo morphology = null;
	/**
	 * Reused on every call to createAboutUI, so it is emptied at the start of each build;
	 * addWebAuthorInfo also appends to it.
	 */
	private StringBuffer about = new StringBuffer();
	
	public WindowAbout(Start in_app)
	{
		app = in_app;
		webAboutLayout = (LinearLayout)app.findViewById(R.id.webAboutLayout);
		webAbout	   = (WebView)app.findViewById(R.id.webAbout);
		init();
	}
	
	public void close()
	{
		// The view is removed from its parent before destroy, because a WebView must be detached
		// before it is destroyed.
		webAboutLayout.removeView(webAbout);
		webAbout.destroy();
	}
	public LinearLayout getLayout()
	{
		return webAboutLayout;
	}

	private void init()
	{
		webAbout.setOnKeyListener
		(
			new View.OnKeyListener()
			{
				public boolean onKey (View v, int key, KeyEvent event)
				{
					boolean handled = false;
					
					// Back returns to the home screen and consumes the key; every other key is
					// left to the WebView.
					if (key == KeyEvent.KEYCODE_BACK)
					{
						app.goHome();
						handled = true;							
					}
					return handled;
				}
			}
		);
		
		WebSettings settings = webAbout.getSettings();
		settings.setJavaScriptEnabled(true);
		// Without this client, tapped links would load inside the about view; MyWeb sends them to
		// an external viewer instead.
		webAbout.setWebViewClient(new MyWeb());

		webAboutLayout.setVisibility(View.GONE);
	}
	
	public void createAboutUI()
	{
		Dictionary dict = app.getDictionary();
		int direction;
		// The result of this brand check selects the language code used for the info texts and the
		// direction name; every other brand uses the current language.
		if (app.getString(R.string.shdd_bernd_dictonary).equals("Mondadori")) 
			direction = Language.Italian.getCode();
		else direction = ClientState.getCurrentLanguage().getCode();
		
		ClientState.setMode(HardcodedConstants.MODE_ABOUT);
		info = dict.getInfo();
		soundInfo = dict.getSoundInfo();

		app.getListView().setVisibility(View.GONE);
		ResourseApp.getWindowInput().getId().setVisibility(View.GONE);
		ResourseApp.getButtonBackSpace().getId().setVisibility(View.GONE);
		ResourseApp.getButtonSpeak().visible(false);
		webAboutLayout.setVisibility(View.VISIBLE);
		// Blanks the view at once, so the previous page does not show while the new one is built.
		webAbout.loadData("", "text/html", "UTF-8");
		webAbout.requestFocus();
		ResourseApp.getTitleWindow().setTitleText(R.string.shdd_about);
		// The buffer is a field, so without this a second visit would append a new page to the
		// first one.
		about.delete(0,about.length());

		about.append("<HTML><BODY>");
		about.append("<style>");
		about.append("img.sound { float: right; margin:0px 0px 0px 2px; }\n\n");
		about.append("</style>");

		// The title comes from the resource when it is set, otherwise from info text index 0 for
		// the chosen direction.
		about.append("<B><p align=\"center\">")
			 .append(TextUtils.isEmpty(app.getString(R.string.shdd_about_name))? info.getText(direction, 0) : app.getString(R.string.shdd_about_name))
			 .append("</p></B>");
		String brandName = app.getString(R.string.shdd_bernd_dictonary);
		// -1 marks a brand without a logo; only the two listed brands get an image.
		int brandResId = -1;
		if (brandName.equals("Langenscheidt")) brandResId = R.drawable.logo_lang_about;
		else if (brandName.equals("Berlitz")) brandResId = R.drawable.logo_berlitz_about;

		if (brandResId != -1) {
			Bitmap bmp = BitmapFactory.decodeResource(app.getResources(), brandResId);
			// The logo is inlined as a base64 PNG data URI, and the sound class floats it to the
			// right.
			about.append("<img class='sound' src=\"data:image/png;base64,");
			about.append (Translation.BitmapToStr(bmp));
			about.append ("\"/><BR>");
		}
		// A missing package name only skips the version line; the rest of the page is still built.
		try {
			about.append(app.getString(R.string.shdd_about_version, app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName)).append("<BR>");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (dict.getVersion() != null) {
			about.append(app.getString(R.string.shdd_database_version, dict.getVersion() )).append("<BR><BR>");
		}

		if( Start.isTrialMode( app ) )
			about.append("<font color=\"#FF0000\">").append(app.getString(R.string.IDS_UNREGISTERED_TRIAL)).append("<BR><BR></font>");
		else
		{
			if( ClientState.isRegistered() )
				about.append(app.getString(R.string.IDS_REGISTERED)).append("<BR><BR>");
			else
				about.append("<font color=\"#FF0000\">").append(app.getString(R.string.IDS_UNREGISTERED2)).append("<BR><BR></font>");
		}
		about.append("</BODY></HTML>");
		
		// text between a pair of '$' becomes a link
		String webtex = app.getString(R.string.shdd_about_web_text_brand);
		if(!webtex.equals("") )
		{
			// The text is copied with a trailing '\0' so that the loop can stop on that character
			// rather than on the length.
			char text[] = new char[webtex.length()+1];
			webtex.getChars(0,webtex.length(),text,0);
			text[webtex.length()] = '\0';
			int i = 0;
			boolean link = false;
			String linkText = "";
			
			while (text[i] != '\0') {
				if(text[i] == '$')
				{
					if(link)
					{
						about.append("\">");
						about.append(linkText);
						about.append("</a>");
						linkText = "";
						link = false;
						i++;
						continue;
					}
					else
					{
						// An opening '$' starts the href and is itself skipped, so the next
						// character is handled in this same pass.
						i++;
						about.append("<a href=\"http://");
						link = true;
					}
					
				}
				// Newlines become line breaks and are not added to the link text.
				if(text[i] == '\n')
					about.append("<BR>");
				else
				{
					if(link)
						linkText += text[i];
					// Every character is written as a numeric entity, for example 'A' becomes
					// "&#65;". Markup characters in the string therefore show literally, and any
					// script renders regardless of page encoding.
					about.append("&#").append((int)text[i]).append(";");
				}
				i++;
			}
			about.append("<BR><BR>");
		}
		about.append(app.getString(R.string.shdd_about_copyRight, "Sample Publishing Ltd")).append("<BR>");
		about.append(app.getString(R.string.shdd_about_web)).append(" ");
		
		about.append("<a href=\"");
		String webtex1 = app.getString(R.string.shdd_about_web_text1);
		if(webtex1.startsWith("http"))
			about.append(webtex1);
		else
			about.append("http://").append(webtex1);
		about.append("\">");
		about.append(app.getString(R.string.shdd_about_web_text1));
		about.append("</a><BR>");
	
		about.append(app.getString(R.string.shdd_about_support)).append(" ");
		// The boolean flag resource decides which support address is shown.
		addWebAuthorInfo(app.getString(Utils.getBoolean( app, R.string.shdd_pdassi ) ? R.string.shdd_about_support_pdassi : R.string.shdd_about_support_text1));
		
		// For one brand the direction text is info index 2 in the current language; other brands
		// use the dictionary's direction name for the chosen code.
		about.append(app.getString(R.string.shdd_about_activeDirection, app.getString(R.string.shdd_bernd_dictonary).equals("Van Dale") ? info.getText(ClientState.getCurrentLanguage().getCode(), 2) : app.getDictionary().getDirectionName(direction))).append("<BR>");
		about.append(app.getString(R.string.shdd_about_articles, info.getNumberOfWords())).append("<BR><BR>");
		String dictAuthor = info.getText( direction, 0);
		about.append(dictAuthor).append("<BR>");
			
		dictAuthor = info.getText( ClientState.getCurrentLanguage().getCode(), 9 );
		about.append(app.getString(R.string.shdd_about_provider, dictAuthor)).append("<BR>");
		
		// dic author
		addWebAuthorInfo(info.getText( ClientState.getCurrentLanguage().getCode(), 10 ));

		// The sound block is added only when the dictionary has sound info.
		if( soundInfo !=null)
		{
			String name = app.getString(R.string.shdd_sound_name);
			if (TextUtils.isEmpty(name)) 
				name = soundInfo.getText( ClientState.getCurrentLanguage().getCode(), 0);
			about.append(name).append("<BR>");
			dictAuthor = soundInfo.getText( ClientState.getCurrentLanguage().getCode(), 9 );
			about.append(app.getString(R.string.shdd_about_provider, dictAuthor)).append("<BR>");
			about.append(app.getString(R.string.shdd_about_words, soundInfo.getNumberOfWords())).append("<BR><BR>");
		}

		// morphology info
		morphology = dict.getMorphoInfo();
		// Morphology is listed only when the user setting is on and the dictionary has morphology
		// info.
		if(ClientState.isMorphologyActive() && morphology != null)
		{
			about.append(ResourseApp.getLocalizeMorphologyTitle(morphology)).append("<BR>");
			dictAuthor = morphology.getText( ClientState.getCurrentLanguage().getCode(), 9 );
			about.append(app.getString(R.string.shdd_about_provider, dictAuthor)).append("<BR>");
			addWebAuthorInfo(morphology.getText( ClientState.getCurrentLanguage().getCode(), 10 ));
		}

		webAbout.loadDataWithBaseURL("file:///",about.toString(), "text/html", "UTF-8", null);
	}

	private void addWebAuthorInfo(String value)
	{
		if( value ==null) value = "Not found Info";
		about.append("<a href=\"");
		if(value.startsWith("http"))
			about.append(value);
		else
			about.append("http://").append(value);
		about.append("\">");
		about.append(value);
		about.append( "</a><BR><BR>");

	}
	
	/**
	 * Returning true stops the WebView from loading the URL itself; each tapped link goes to
	 * WindowBuy.getInetAdres, which opens it in an external viewer.
	 */
	final class MyWeb extends WebViewClient
	{
        @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
        	WindowBuy.getInetAdres(app, url);
            return true;
        }
	}
}
