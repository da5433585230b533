/*
 * Holds process-wide static references to the Start activity and to the window and button objects
 * built from it, and offers string lookups over its resources. createInstance must run first: it
 * stores the Start and builds every widget, after which the static getters return those objects
 * and clearResourse can close two windows. getLocalizeMorphologyTitle builds a localized title
 * that names a dictionary's language, and clearCache empties a directory.
 */
package com.evrivo.collins.english_russian.gem;

import android.content.Context;

import com.evrivo.engine.IDictionaryInfo;

import java.io.File;
import java.util.Locale;

public final class ResourseApp
{

	/**
	 * Set once init has built the widgets, so clearResourse does nothing before createInstance.
	 */
	private static boolean initFlag = false;
	/** singleton instance */
	private static ResourseApp instance;
	
	private static Start app;
	/**
	 * Each call replaces app and rebuilds every widget against the new Start.
	 */
	public static void createInstance(Start app){
		
		ResourseApp.app =app;
		instance = new ResourseApp(app);
	}
	private static ButtonBackSpace backSpace;
	private static WindowInput windowInput;
	private static WindowTranslate windowTranslate;
	private static TitleWindow title;
	private static WindowAbout windowAbout;
	private static ButtonSpeak speak;

	
	
	/**
	 * @return reference Start
	 */
	public static Start getApp()
	{
		return app;
	}

	/**
	 * Return instance
	 * @return reference ResourseApp
	 */
	public static ResourseApp getInstance()
	{
		return instance;
	}
	
	private ResourseApp(Start context)
	{
		init(context);
	}

	/**
	 * loading base resourse
	 */
	private void init(Start context)
	{
		windowInput = new WindowInput(context);
		windowTranslate = new WindowTranslate(context);
		// Built after windowInput because it takes that view's id.
		backSpace = new ButtonBackSpace(context, R.id.Button, windowInput.getId());
		title = new TitleWindow(context, R.id.TitleWindow);
		windowAbout = new WindowAbout(context);
		speak = new ButtonSpeak(context);
		initFlag = true;
	}

	public static void clearResourse()
	{
		if (initFlag)
		{
			windowTranslate.close();
			windowAbout.close();
		}
	}


	/**
	 * Resolves through the stored Start, so createInstance must have run before any call.
	 */
	public synchronized static  String getResourseString(int id)
	{

		return getResourseString(app, id);
	}

	public synchronized static  String getResourseString(Context ctx, int id)
	{

		return ctx.getString(id);
	}
	
	public synchronized static String getResourseFormatString(int id,Object ...formatsArg)
	{
		return app.getString(id, formatsArg);
	}

	public synchronized static  WindowAbout getWindowAbout()
	{
		return windowAbout;
	}

	public synchronized static TitleWindow getTitleWindow()
	{
		return title;
	}

	public synchronized static WindowInput getWindowInput()
	{
		return windowInput;
	}
	public synchronized static WindowTranslate getWindowTranslate()
	{
		return windowTranslate;
	}
	public synchronized static  ButtonBackSpace getButtonBackSpace()
	{
		return backSpace;
	}
	
	public synchronized static ButtonSpeak getButtonSpeak()
	{
		return speak;
	}
	
	public  static String getLocalizeMorphologyTitle(IDictionaryInfo info)
	{
		// The German-specific title applies only when the brand string equals one of three
		// HardcodedConstants values and the device language is de; in every case the localized
		// language name fills the format argument.
		String brandName = getResourseString(R.string.shdd_bernd_dictonary);
		int resid = R.string.shdd_translate_morph_title;
		if((brandName.equals(HardcodedConstants.LANGENSCHEIDT) || brandName.equals(HardcodedConstants.MONDADORI) || brandName.equals(HardcodedConstants.BERLITZ))
				 && Locale.getDefault().getLanguage().equals("de"))
		{
			resid = R.string.shdd_translate_morph_title_lsch;
		}
		
		return getResourseFormatString(resid,getLocalizeLanguage(info));
	}
	
	private static String getLocalizeLanguage(IDictionaryInfo info)
	{
	
		// The dictionary's own text for the current language code is the fallback name. It is also
		// what the Language is looked up by when the info reports a language code of -1; otherwise
		// the numeric code is used.
		String language = info.getText(ClientState.getCurrentLanguage().getCode(), 7);
		Language lc = null;
		if(info.getLanguageCode() == -1){
			lc = Language.fromName(language);
		}else{
			lc = Language.fromCode(info.getLanguageCode());
		}
		 
	    String languageOfDirection = null;
		// English, German, French, Spanish and Russian use the app's own strings, and any other
		// language keeps the dictionary's text.
		switch (lc)
		{
		    case English: languageOfDirection = getResourseString(R.string.shdd_translate_morph_en); break;
		    case German:  languageOfDirection = getResourseString(R.string.shdd_translate_morph_de); break;
		    case French:  languageOfDirection = getResourseString(R.string.shdd_translate_morph_fr); break;
		    case Spanish: languageOfDirection = getResourseString(R.string.shdd_translate_morph_es); break;
		    case Russian: languageOfDirection = getResourseString(R.string.shdd_translate_morph_ru); break;
		    default: languageOfDirection = language; break;
		}
	    
		
		return languageOfDirection;
	}
	/**
	 * Deletes only the direct children, and File.delete leaves non-empty subdirectories in place;
	 * a null listing from a non-directory or an I/O error is skipped.
	 */
	public static void clearCache(File dir)
	{
		
		File childs[] = dir.listFiles();
		if(childs != null)
		{
			int length = childs.length;
			for(int i = 0 ; i < length; i++)
			{
				childs[i].delete();
			}
		}
	}
	

}
