// Stand-in for the outside dictionary engine (com.evrivo.engine), written for this project:
// the common part of the filters: a view of some words of a list, by their indexes in it.
package com.evrivo.engine;

import java.util.ArrayList;

abstract class ListFilter implements IFilteredDictionary {
    protected final IDictionary base;
    protected int[] hits = new int[0];

    ListFilter(IDictionary base) {
        this.base = base;
    }

    protected String word(int index) throws sldExceptionResource, sldExceptionInternal {
        char[] c = base.getWordCharsByIndex(index, 0);
        return new String(c, 0, sldStr.strWLen(c));
    }

    protected static String text(char[] c) {
        return new String(c, 0, sldStr.strWLen(c)).toLowerCase();
    }

    protected void setHits(ArrayList<Integer> list) {
        hits = new int[list.size()];
        for (int i = 0; i < hits.length; i++)
            hits[i] = list.get(i);
    }

    /** Edit distance (insert, delete, replace), case-insensitive. */
    protected static int distance(String a, String b) {
        a = a.toLowerCase();
        b = b.toLowerCase();
        int[] row = new int[b.length() + 1];
        for (int j = 0; j < row.length; j++)
            row[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            int diag = row[0];
            row[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int up = row[j];
                row[j] = Math.min(Math.min(up, row[j - 1]) + 1, diag + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                diag = up;
            }
        }
        return row[b.length()];
    }

    public int getOriginalWordId(int id) {
        return id >= 0 && id < hits.length ? hits[id] : -1;
    }

    public IDictionaryInfo getInfo() {
        return ((sldHeader) base.getInfo()).withWords(hits.length);
    }

    public sldStr getStringManager() {
        return base.getStringManager();
    }

    /** The view's smallest word at or after the text, else its last word. */
    public int getWordByText(char[] text) throws sldExceptionResource, sldExceptionInternal {
        int best = -1;
        char[] bestWord = null;
        for (int i = 0; i < hits.length; i++) {
            char[] w = base.getWordCharsByIndex(hits[i], 0);
            if (sldStr.compare(w, text, true) >= 0 && (bestWord == null || sldStr.compare(w, bestWord, true) < 0)) {
                best = i;
                bestWord = w;
            }
        }
        return best != -1 ? best : hits.length - 1;
    }

    public char[] getWordCharsByIndex(int index, int translate) throws sldExceptionResource, sldExceptionInternal {
        if (index < 0 || index >= hits.length)
            throw new sldExceptionInternal("no word " + index);
        return base.getWordCharsByIndex(hits[index], translate);
    }
}
