// Stand-in for the outside dictionary engine (com.evrivo.engine), written for this project:
// the word list's filter state, comparison and script test.
package com.evrivo.engine;

public interface IDictionary2 extends IDictionary {
    boolean doFilter(char[] word);

    int getFilterState();

    void setFilterState(int state);

    void saveFilterState();

    void restoreFilterState();

    boolean hasSearchIndex();

    int strWCMP(char[] a, char[] b);

    /**
     * 1 when every letter of the text belongs to the alphabet of the direction's language
     * (index 0 source, 1 target), 0 when one does not, -1 when the text has no letters.
     */
    int testStringForLanguage(char[] text, int index);
}
