/*
 * Opens a pair of morphology bases from one path and two string resource IDs, and answers
 * base-form queries for a word. Each MorphoBase uses the native core when ClientState reports it
 * loaded, and the Java core otherwise. Only the constructor taking listeners opens the bases.
 * getMorphoInfo then combines base forms with dictionary lookups into a MorphoState, and close
 * closes both cores.
 */
package com.evrivo.collins.english_russian.gem;

import android.content.Context;

import com.evrivo.engine.sldException;
import com.evrivo.engine.sldExceptionInternal;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.morphology.WordForm;
import com.evrivo.wrappers.morphology.IMorphologyCore;
import com.evrivo.wrappers.morphology.JNIMorphoData;
import com.evrivo.wrappers.morphology.JavaMorphoData;

public class Morphology {

    private static final String TAG = "Morphology";

    /**
     * Values returned by MorphoState.getTranslationState.
     */
    public static final int STATE_WORD_YES_AND_BASEFORM_NO      = 0;
    public static final int STATE_WORD_YES_AND_BASEFORM_YES     = 1;
    public static final int STATE_WORD_NO_AND_BASEFORM_NO       = 2;
    public static final int STATE_WORD_NO_AND_BASEFORM_YES      = 3;
    public static final int STATE_BASEFORM_YES_AND_TRANSLATE_NO = 4;
    public static final int STATE_BASEFORM_YES_AND_TRANSLATE_YES= 5;
    
    private MorphoBase morphoBase;

    /**
     * A word containing any of these characters is not sent to the morphology core.
     */
    static final char[] separator = { ' ', '-', '.', '\\', '|', '/', '[', ']',
            ';', ':', ',' };

    private String baseID1;
    private String baseID2;
    
    // path to the morphology base
    private String pathBase;
        
    public class MorphoBase {
        private IMorphologyCore morpho;
        private MorphoBase pairMorpho;
        private boolean active;
        
        public MorphoBase() {
            morpho = ClientState.isMorphologyJNILoaded() ? 
                    new JNIMorphoData() : new JavaMorphoData();
        }
        /**
         * With an empty id1 the core is dropped and the base stays inactive. An sldException is
         * printed and also leaves it inactive. When withPair is true, the pair base is opened with
         * id2 and linked back to this one, with withPair false, so the pairing goes only one level
         * deep.
         */
        private void open(String path, String id1, String id2,
                MorphoBase pair, sldTranslatorListener[] listeners,
                boolean withPair) {
            pairMorpho = pair;
            active = false;
            if (id1.compareTo("") != 0) {
                try {
                    morpho.open(path, id1, listeners, new sldPRCFile());
                    active = true;
                } catch (sldException e) {
                    e.printStackTrace();
                }
            } else {
                morpho = null;
            }
            if (withPair) {
                pairMorpho.open(path, id2, "", this, listeners, false);
            }
        }
        
        public IMorphologyCore getMorhoData() {
            return morpho;
        }
        
        public MorphoBase getPair() {
            return pairMorpho;
        }
        
        public MorphoState getMorphoInfo(final String wordIn, IDictionaryLookup mDictionary) throws sldExceptionResource, sldExceptionInternal { 
            MorphoState state = null;
            // Returns null unless morphology is enabled and active, a core exists and the word is
            // not blank. It also returns null when the word contains a separator or has no base
            // forms.
            if(ClientState.isMorphologyEnabled() && ClientState.isMorphologyActive() && morpho != null && wordIn != null && wordIn.trim().length() != 0) { 
                // Stress marks are removed before lookup, and the cleaned word is what gets stored
                // in the state.
                String word = Utils.removeStress(wordIn);
                WordForm[] forms = checkWordSeparator(word) ? null : morpho.getBaseForms(word);
                if (forms != null && forms.length != 0) {
                    boolean sameSearch;
                    state = new MorphoState(word, mDictionary.getWordIndex(word), mDictionary.isExactMatch(word));                         
                    // Starts true and is ANDed per form, so it stays true only if every base form
                    // equals the word, ignoring case and surrounding whitespace.
                    state.sameAsWord = true;
                    for (int i = 0; i < forms.length; i++) {
                        sameSearch = word.toLowerCase().trim().compareTo(forms[i].word.toLowerCase().trim()) == 0;
                        state.sameAsWord &= sameSearch;
                        // Set if any form differs from the first form, and this comparison is
                        // case-sensitive.
                        state.distinctForms |= forms[0].word.compareTo(forms[i].word) != 0;
                        int id = mDictionary.getWordExactId(forms[i].word);
                        // A form is marked for translation only if it differs from the word and
                        // the dictionary has an exact id for it. The first such id becomes
                        // translateIndex.
                        forms[i].translate =  !sameSearch && (id != -1);
                        if (forms[i].translate && state.translateIndex == -1)
                            state.translateIndex = id;
                    }
                    // With more than one distinct base form no single index is kept. For forms "a"
                    // and "b" both found in the dictionary, translateIndex returns to -1 and the
                    // state reads as 4, not 5.
                    if (state.distinctForms)
                        state.translateIndex = -1;                            
                    state.forms = forms;
                }
            }
            return state;
        } 
        boolean checkWordSeparator(String word) {
            int  i, len = separator.length;
            for(i = 0; i < len; i++) {
                if(word.indexOf(separator[i]) != -1){
                    return true;
                }
            }
            return false;
        }
        
        public boolean isActive() {
            return morpho != null && active;
        }
    }
    
    /**
     * Only this constructor opens the bases. After the two-argument one, morphoBase has a core
     * that has not been opened and no pair.
     */
    public Morphology(Context context, String pathBase, sldTranslatorListener[] listeners) {
        this(context, pathBase);
        init(context, listeners);
    }
    
    public Morphology(Context context, String pathBase) {
        this.pathBase = pathBase;
        morphoBase = new MorphoBase();
    }
    
    /**
     * Both IDs come from string resources, and the second base is created here as the pair.
     */
    private void init(Context context, sldTranslatorListener[] listeners){
        baseID1 = context.getString(R.string.shdd_morph_id1);
        baseID2 = context.getString(R.string.shdd_morph_id2);
        morphoBase.open(pathBase, baseID1, baseID2, new MorphoBase(), listeners, true);
    }

    public void close() {
        // Nothing is closed while ClientState reports morphology inactive.
        if (ClientState.isMorphologyActive()) {
            if (morphoBase.morpho != null) try {
                morphoBase.morpho.close();
            } catch (sldExceptionResource e) {
                e.printStackTrace();
            }
            // With the two-argument constructor pairMorpho is null here.
            if (morphoBase.pairMorpho != null && morphoBase.pairMorpho.morpho != null) try {
                morphoBase.pairMorpho.morpho.close();
            } catch (sldExceptionResource e) {
                e.printStackTrace();
            }
        }
    }

    public MorphoBase getMorphoBase(){
        return morphoBase;
    }
    
}
