// Stand-in for the outside dictionary engine (com.evrivo.engine), written for this project:
// what a base tells of itself. Text codes: 0 name, 2 title, 5 direction name, 7 language name,
// 9 provider, 10 web address.
package com.evrivo.engine;

public interface IDictionaryInfo {
    int getDictID();

    int getLanguageCode();

    int getPairLanguageCode();

    int getNumberOfWords();

    String getText(int languageCode, int textCode);
}
