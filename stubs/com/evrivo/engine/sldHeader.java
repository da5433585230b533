// Stand-in for the outside dictionary engine (com.evrivo.engine), written for this project:
// the header of one direction (or of a sound base), read from its record; the version comes from
// the base's "VERS" record.
package com.evrivo.engine;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;

public class sldHeader implements IDictionaryInfo {
    int dictId, language, pairLanguage, words;
    String version = "0.0";
    HashMap<Integer, String> texts = new HashMap<Integer, String>();

    /** The int code of a four-letter language name such as "engl" or "russ". */
    public static int languageCode(String name) {
        int code = 0;
        for (int i = 0; i < 4; i++)
            code = (code << 8) | (name.charAt(i) & 0xFF);
        return code;
    }

    /** Reads dict id, language, pair language, then the texts (count, then code and text each). */
    static sldHeader read(DataInputStream in) throws IOException {
        sldHeader h = new sldHeader();
        h.dictId = in.readInt();
        h.language = in.readInt();
        h.pairLanguage = in.readInt();
        for (int n = in.readUnsignedShort(); n > 0; n--)
            h.texts.put(in.readUnsignedShort(), in.readUTF());
        return h;
    }

    sldHeader withWords(int count) {
        sldHeader h = new sldHeader();
        h.dictId = dictId;
        h.language = language;
        h.pairLanguage = pairLanguage;
        h.version = version;
        h.texts = texts;
        h.words = count;
        return h;
    }

    public int getDictID() {
        return dictId;
    }

    public int getLanguageCode() {
        return language;
    }

    public int getPairLanguageCode() {
        return pairLanguage;
    }

    public int getNumberOfWords() {
        return words;
    }

    /** The base keeps one set of texts, whatever the interface language asked for. */
    public String getText(int languageCode, int textCode) {
        return texts.get(textCode);
    }

    public String getFileVersion() {
        return version;
    }
}
