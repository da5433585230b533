// Stand-in for the outside morphology engine (com.evrivo.morphology), written for this project:
// one base form of a word with the names of the forms it was found as.
package com.evrivo.morphology;

public class WordForm {
    public String word;
    public String[] formNames;
    /** Set by the app: the base form has its own entry to translate. */
    public boolean translate;

    public WordForm() {
    }

    public WordForm(WordForm other) {
        word = other.word;
        formNames = other.formNames != null ? other.formNames.clone() : null;
        translate = other.translate;
    }
}
