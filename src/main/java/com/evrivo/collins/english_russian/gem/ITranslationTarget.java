/*
 * Receiver of translated text, which can be appended piece by piece or cleared.
 */
package com.evrivo.collins.english_russian.gem;

public interface ITranslationTarget {
    public void append(String text);

    public void clear();
}
