/*
 * Opens web addresses in an external viewer and builds the purchase link for the current product.
 * getInetAdres removes spaces and high characters from an address, then starts an ACTION_VIEW
 * intent through the activity. getBuyLink reads the brand, a flag resource and the serial prefix
 * from WindowRegister. It then either picks a fixed shop address by prefix or builds a query from
 * the shell_all number, the prefix and the current language. The built link is kept in static
 * fields shared by all callers.
 */
package com.evrivo.collins.english_russian.gem;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

public class WindowBuy 	{
	/**
	 * Maps each brand resource value to the shell number used in the purchase query; getBuyLink
	 * looks it up by the exact brand text.
	 */
	public static final HashMap<String, Integer> shell_all = new HashMap<String, Integer>();
	static
	{
	shell_all.put("Van Dale", 4830);
	shell_all.put("Duden", 4355);
	shell_all.put("Harrap", 4360);
	shell_all.put("Merriam-Webster", 4356);
	shell_all.put("Oxford", 4357);
	shell_all.put("PONS", 4358);
	shell_all.put("VOX", 4359);
	shell_all.put("EvriVo", 3733);
	shell_all.put("AKADEMIAI KIADO", 4771);
	shell_all.put("Langenscheidt", 4895);
	shell_all.put("Berlitz", 4894);
	shell_all.put("Slovari_XXI_veka", 5779);
	shell_all.put("Mondadori", 5780);
	shell_all.put("Enciclopedia_Catalana", 5781);
	shell_all.put("Collins", 5959);
	}

	private static String shell_id;
	private static String lang;
	/**
	 * Holds the last link built outside the flag branch; getBuyLink returns it whenever the flag
	 * branch finds no matching prefix, or null if no such link has been built yet.
	 */
	private static String fullAdressBuy;
	
	public static void getInetAdres(Start app, String url)
	{
		Uri uri = Uri.parse(url);
		getInetAdres(app, uri);
	}
	public static void getInetAdres(Start app, Uri uri)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The address is cleaned first, so a URL from the about page that contains stray spaces
		// still opens.
		uri = prepareUri( uri );
		intent.setData(uri);
		app.startActivity(intent);
	}

	// drops spaces and characters from U+00FF upwards from the address
	private static Uri prepareUri ( Uri uri )
	{
		String u = uri.toString();
	
		int len = u.length();
		char buf[] = new char[len];
		int i_in = 0;
		int i_out = 0;
		
		for ( ; i_in < len ; i_in++ )
		{
			if((u.charAt(i_in) < 255) && u.charAt(i_in) != ' ')
				buf[i_out++] = u.charAt(i_in);
		}
		
		return Uri.parse( new String( buf, 0, i_out ) );
	}

	public static String getBuyLink(Context app)
	{
		boolean pdsaai = Utils.getBoolean( app, R.string.shdd_pdassi );
		String brand = app.getString( R.string.shdd_bernd_dictonary );
		// getPrefix returns A1 followed by the bundle or dictionary id, so substring(2) leaves
		// just that id.
		String snPrefix = WindowRegister.getPrefix(app).substring(2);
		
		if( pdsaai )
		{
			if( brand.equals( "Langenscheidt" ) )
			{
				if( snPrefix.equals( "02AD" ) || snPrefix.equals( "02AE" ) )
					return "http://am.shop.example/123203";
				else if( snPrefix.equals( "02AF" )  || snPrefix.equals( "02B0" ) )
					return "http://am.shop.example/123204";
				else if( snPrefix.equals( "02B1" )  || snPrefix.equals( "02B2" ) )
					return "http://am.shop.example/123205";
				else if( snPrefix.equals( "02B3" )  || snPrefix.equals( "02B4" ) )
					return "http://am.shop.example/123206";
			}
		}
		else
		{
			// String.valueOf turns a brand that is missing from the map into the text null in the
			// query.
			shell_id = String.valueOf(shell_all.get(brand));
			lang = ClientState.getCurrentLanguage().getFullForm();
			fullAdressBuy = "http://go.vendor.example/fcgid/go.fcg?shell=" + shell_id + "&base=" + snPrefix + "&lang=" + lang;
			
		}
		
		return fullAdressBuy;
	}
}
