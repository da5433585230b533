package com.evrivo.collins.english_russian.gem;

import android.content.SharedPreferences;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A dictionary language. The code is the engine's: the four letters of the short name packed
 * big-endian into an int ('engl' for English). One instance per language, so Direction may compare
 * by reference. The from* lookups give null for an unknown language.
 */
public enum Language {
	English("engl", "en", "Eng", "English"),
	German("germ", "de", "Ger", "German"),
	French("fren", "fr", "Fre", "French"),
	Spanish("span", "es", "Spa", "Spanish"),
	Russian("russ", "ru", "Rus", "Russian"),
	Italian("ital", "it", "Ita", "Italian");

	private final String shortName;
	private final String medium;
	private final String screen;
	private final String full;
	private final int code;

	private Language(String shortName, String medium, String screen, String full) {
		this.shortName = shortName;
		this.medium = medium;
		this.screen = screen;
		this.full = full;
		int c = 0;
		for (int i = 0; i < 4; i++)
			c = (c << 8) | shortName.charAt(i);
		code = c;
	}

	public int getCode() {
		return code;
	}

	/** Form shown beside a word, as in "Eng-Rus". */
	public String getFormForEnterWordScreen() {
		return screen;
	}

	/** "EN" */
	public String getShortForm() {
		return medium.toUpperCase();
	}

	/** "en" */
	public String getMediumForm() {
		return medium;
	}

	/** "English" */
	public String getFullForm() {
		return full;
	}

	public static Language fromCode(int code) {
		for (Language l : values())
			if (l.code == code)
				return l;
		return null;
	}

	/** By the two-letter code, as in "en". */
	public static Language fromCode(String code) {
		for (Language l : values())
			if (l.medium.equalsIgnoreCase(code))
				return l;
		return null;
	}

	/** By the four-letter short name, as in "engl". */
	public static Language fromShortName(String name) {
		for (Language l : values())
			if (l.shortName.equalsIgnoreCase(name))
				return l;
		return null;
	}

	/** By the full name, as in "English". */
	public static Language fromName(String name) {
		for (Language l : values())
			if (l.full.equalsIgnoreCase(name == null ? null : name.trim()))
				return l;
		return null;
	}

	public void save(DataOutputStream os) throws IOException {
		os.writeInt(code);
	}

	public static Language load(DataInputStream dis) throws IOException {
		return fromCode(dis.readInt());
	}

	public void saveToXml(SharedPreferences.Editor e, int i, String suffix) {
		e.putInt("Language" + suffix + i, code);
	}

	public static Language loadFromXml(SharedPreferences sp, int i, String suffix) {
		return fromCode(sp.getInt("Language" + suffix + i, 0));
	}
}
