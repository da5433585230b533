// Stand-in for the outside dictionary engine (com.evrivo.engine), written for this project:
// a base of two directions, read only through the sldPRC that open() is handed. Records:
// "VERS" 0 two unsigned shorts (major, minor); "DIRH" d, direction d's header (see sldHeader.read),
// its sorted words (int count, then each word and its free-in-demo flag) and its info names
// (short count, names); "ART"+d i and "INF"+d i, article i and info article i of direction d
// (short chunk count, then per chunk: language byte, style byte (1 bold, 2 italic, 4 underline,
// 8 large, 16 small), text); "IMGS" i, an image file. Strings are DataOutput UTF.
package com.evrivo.engine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class sldDecoder implements IPairDictionary, IDictionary2, IBrandDictionary,
        IMultimediaDictionary, IProtectedResource {
    private static final int RUSSIAN = sldHeader.languageCode("russ");
    private sldPRC prc;
    private sldTranslatorListener[] listeners;
    private int direction;
    private sldHeader header;
    private String[] words;
    private boolean[] free;
    private String[] infoNames;
    private sldDecoder pair;
    private final sldStr str = new sldStr();
    private int filterState, savedFilterState;

    public void open(String path, String name, sldTranslatorListener[] listeners, sldPRC prc)
            throws sldExceptionResource, sldExceptionStr {
        prc.open(path, name);
        sldResource r = new sldResource();
        prc.getResource(r, "VERS", 0);
        String version = HexUtils.readUnsignedShort(r.data, 0) + "." + HexUtils.readUnsignedShort(r.data, 2);
        load(prc, listeners, 0, version);
        pair = new sldDecoder();
        try {
            pair.load(prc, listeners, 1, version);
            pair.pair = this;
        } catch (sldExceptionResource e) {
            pair = null; // a base of one direction
        }
    }

    private void load(sldPRC prc, sldTranslatorListener[] listeners, int direction, String version)
            throws sldExceptionResource, sldExceptionStr {
        this.prc = prc;
        this.listeners = listeners;
        this.direction = direction;
        DataInputStream in = record("DIRH", direction);
        try {
            header = sldHeader.read(in);
            header.version = version;
            header.words = in.readInt();
            words = new String[header.words];
            free = new boolean[header.words];
            for (int i = 0; i < words.length; i++) {
                words[i] = in.readUTF();
                free[i] = in.readBoolean();
            }
            infoNames = new String[in.readUnsignedShort()];
            for (int i = 0; i < infoNames.length; i++)
                infoNames[i] = in.readUTF();
        } catch (IOException e) {
            throw new sldExceptionStr("bad header of direction " + direction);
        }
    }

    private DataInputStream record(String type, int index) throws sldExceptionResource {
        sldResource r = new sldResource();
        synchronized (prc) {
            prc.getResource(r, type, index);
        }
        return new DataInputStream(new ByteArrayInputStream(r.data, 0, r.size));
    }

    /** Sends article index of the record type to the listener of the slot; a null type sends no chunks. */
    private void deliver(int slot, String type, int index) throws sldExceptionResource {
        sldTranslatorListener l = listeners != null && slot < listeners.length ? listeners[slot] : null;
        if (l == null)
            return;
        sldInfo info = new sldInfo(header.dictId);
        DataInputStream in = type != null ? record(type, index) : null;
        try {
            int n = in != null ? in.readUnsignedShort() : 0;
            l.translate(info, new sldTree(), new char[1], 0, n);
            for (int i = 0; i < n; i++) {
                int lang = in.readUnsignedByte(), style = in.readUnsignedByte();
                sldTree tree = new sldTree(lang, 0, (style & 1) != 0, (style & 2) != 0, (style & 4) != 0,
                        (style >> 3) & 3, 0);
                if (!l.translate(info, tree, sldStr.chars(in.readUTF()), 1, n))
                    break;
            }
            l.translate(info, new sldTree(), new char[1], 2, n);
        } catch (IOException e) {
            throw new sldExceptionResource(516);
        }
    }

    public IPairDictionary getPair() {
        return pair;
    }

    public IDictionaryInfo getInfo() {
        return header;
    }

    public sldStr getStringManager() {
        return str;
    }

    public int getWordByText(char[] text) {
        int lo = 0, hi = words.length;
        while (lo < hi) {
            int m = (lo + hi) >>> 1;
            if (sldStr.compare(sldStr.chars(words[m]), text, true) < 0)
                lo = m + 1;
            else
                hi = m;
        }
        return Math.min(lo, words.length - 1);
    }

    /** A locked article (not free in demo) goes to slot 1, the demo message: registration never succeeds. */
    public char[] getWordCharsByIndex(int index, int translate) throws sldExceptionResource, sldExceptionInternal {
        if (index < 0 || index >= words.length)
            throw new sldExceptionInternal("no word " + index);
        if (translate != 0)
            deliver(free[index] ? 0 : 1, free[index] ? "ART" + direction : null, index);
        return sldStr.chars(words[index]);
    }

    public int getNumberOfInfo() {
        return infoNames.length;
    }

    public CharSequence getInfoName(int index) throws sldExceptionResource {
        if (index < 0 || index >= infoNames.length)
            throw new sldExceptionResource(516);
        return infoNames[index];
    }

    public void getInfoText(int index) throws sldExceptionResource {
        getInfoName(index);
        deliver(2, "INF" + direction, index);
    }

    public InputStream getResourceInputStream(String type, int index) throws sldExceptionResource {
        return record(type, index);
    }

    /** The list has a single filter state: a word never switches it. */
    public boolean doFilter(char[] word) {
        return false;
    }

    public int getFilterState() {
        return filterState;
    }

    public void setFilterState(int state) {
        filterState = state;
    }

    public void saveFilterState() {
        savedFilterState = filterState;
    }

    public void restoreFilterState() {
        filterState = savedFilterState;
    }

    public boolean hasSearchIndex() {
        return false;
    }

    public int strWCMP(char[] a, char[] b) {
        return str.strWCMP(a, b);
    }

    public int testStringForLanguage(char[] text, int index) {
        int lang = index == 0 ? header.language : header.pairLanguage;
        Character.UnicodeScript script = lang == RUSSIAN ? Character.UnicodeScript.CYRILLIC
                : Character.UnicodeScript.LATIN;
        int letters = 0;
        for (int i = 0; i < sldStr.strWLen(text); i++) {
            if (Character.isLetter(text[i])) {
                if (Character.UnicodeScript.of(text[i]) != script)
                    return 0;
                letters++;
            }
        }
        return letters == 0 ? -1 : 1;
    }

    public void close() throws sldExceptionResource {
        if (prc != null)
            prc.close();
    }
}
