// Stand-in for the outside dictionary engine (com.evrivo.engine), written for this project:
// zero-terminated strings: exact and case-insensitive comparison, and the search form of a word.
package com.evrivo.engine;

public class sldStr {
    public static int strWLen(char[] s) {
        int i = 0;
        while (s != null && i < s.length && s[i] != 0)
            i++;
        return i;
    }

    public static int strWCmp(char[] a, char[] b) {
        return compare(a, b, false);
    }

    /** The dictionary's order: case-insensitive. */
    public int strWCMP(char[] a, char[] b) {
        return compare(a, b, true);
    }

    /** Copies src up to its zero into dst, zero-terminated, without the stress marks (or the given chars). */
    public void split(char[] src, char[] dst, char[] drop) {
        String skip = drop != null ? new String(drop) : "\u0301\u0300";
        int n = 0, len = strWLen(src);
        for (int i = 0; i < len && n < dst.length - 1; i++)
            if (skip.indexOf(src[i]) < 0)
                dst[n++] = src[i];
        dst[n] = 0;
    }

    static int compare(char[] a, char[] b, boolean fold) {
        int la = strWLen(a), lb = strWLen(b);
        for (int i = 0; i < la && i < lb; i++) {
            char x = a[i], y = b[i];
            if (fold) {
                x = Character.toLowerCase(x);
                y = Character.toLowerCase(y);
            }
            if (x != y)
                return x - y;
        }
        return la - lb;
    }

    static char[] chars(String s) {
        char[] c = new char[s.length() + 1];
        s.getChars(0, s.length(), c, 0);
        return c;
    }
}
