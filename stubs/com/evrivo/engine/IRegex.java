// Stand-in for the outside dictionary engine (com.evrivo.engine), written for this project:
// confirms each word that a RegexFilter matched.
package com.evrivo.engine;

public interface IRegex {
    boolean wordFound(char[] word, int length);
}
