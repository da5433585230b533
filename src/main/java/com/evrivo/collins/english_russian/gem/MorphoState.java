/*
 * Holds the result of one morphology lookup, as filled in by MorphoBase.getMorphoInfo. It keeps
 * the word, its dictionary index, whether the dictionary matched it exactly, its base forms, and
 * the dictionary id chosen for translating a base form. getTranslationState folds these into one
 * of the Morphology STATE_ constants.
 */
package com.evrivo.collins.english_russian.gem;

import com.evrivo.morphology.WordForm;

public class MorphoState {
    String word;
    int wordIndex;
    boolean exactMatch;
    WordForm [] forms;
    boolean sameAsWord;
    boolean distinctForms;
    int soundId = -1;
    /**
     * -1 means no base form was picked for translation.
     */
    int translateIndex = -1;
    protected MorphoState() {
        
    }
    /**
     * Copies each WordForm into a new array, so changes to the copy's forms leave the source
     * untouched. A null forms array stays null.
     */
    public MorphoState(MorphoState state) {
        this.word = state.word;
        this.wordIndex = state.wordIndex;
        this.exactMatch = state.exactMatch;
        this.sameAsWord = state.sameAsWord;
        this.distinctForms = state.distinctForms;
        if(state.forms != null) {
            forms = new WordForm[state.forms.length];
            for(int i = 0; i < state.forms.length; i++) {
                forms[i] = new WordForm(state.forms[i]);
            }
        }
        this.translateIndex = state.translateIndex;
        this.soundId = state.soundId;
        
    }
    public MorphoState(String word, int wordIndex, boolean exactMatch) {
        this.word = word;
        this.wordIndex = wordIndex;
        this.exactMatch = exactMatch;
    }
    /**
     * True only when base forms were found and the word itself was not an exact dictionary match.
     */
    public boolean invalidatesList() {

        return forms != null && forms.length > 0 && !exactMatch;
    }
    /**
     * sameAsWord with exactMatch gives 0 and sameAsWord alone gives 4. Otherwise exactMatch gives
     * 1, and a set translateIndex gives 5, else 4.
     */
    public int getTranslationState() {
        boolean morphoTranslated = translateIndex != -1;
        if(this != null) {
            // the word is its own base form
            if (sameAsWord) {
                if (exactMatch) {
                    return Morphology.STATE_WORD_YES_AND_BASEFORM_NO;
                } else {
                    return Morphology.STATE_BASEFORM_YES_AND_TRANSLATE_NO;
                }
            } else {
                if (exactMatch) { 
                    return Morphology.STATE_WORD_YES_AND_BASEFORM_YES;  
                } else {
                    if (morphoTranslated) {
                        return Morphology.STATE_BASEFORM_YES_AND_TRANSLATE_YES; 
                    } else {
                        return Morphology.STATE_BASEFORM_YES_AND_TRANSLATE_NO; 
                    }
                }
            }
        } else {
            return Morphology.STATE_WORD_YES_AND_BASEFORM_NO; 
        }
    }
}
