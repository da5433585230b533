package com.evrivo.collins.english_russian.gem;

import android.content.Context;

public final class Utils {
	private Utils() {
	}

	/** Drops the stress marks (combining acute and grave accents) that an input word may carry. */
	public static String removeStress(String word) {
		if (word == null)
			return null;
		return word.replace("\u0301", "").replace("\u0300", "");
	}

	/** A boolean kept in a string resource as "true" or "false". */
	public static boolean getBoolean(Context ctx, int resId) {
		// Whitespace around the value is trimmed; anything but "true" in any case gives false.
		return Boolean.parseBoolean(ctx.getString(resId).trim());
	}
}
