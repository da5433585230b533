// Stand-in for the outside dictionary engine (com.evrivo.engine), written for this project:
// a sorted word list; getWordCharsByIndex(i, 1) also sends article i to the listeners.
package com.evrivo.engine;

public interface IDictionary {
    IDictionaryInfo getInfo();

    sldStr getStringManager();

    /** Index of the nearest word at or after the text under strWCMP (the last word past the end). */
    int getWordByText(char[] text) throws sldExceptionResource, sldExceptionInternal;

    /** The zero-terminated word; translate 1 also delivers its article. */
    char[] getWordCharsByIndex(int index, int translate) throws sldExceptionResource, sldExceptionInternal;
}
