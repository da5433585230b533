package com.evrivo.wrappers.morphology;

import com.evrivo.engine.IDictionaryInfo;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldPRC;
import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.morphology.WordForm;

/**
 * A morphology base: the base forms of a word, with the names of the forms it was found as.
 */
public interface IMorphologyCore
    {
        /**
         * Reads the base named by DictPath and DictName through PrcFile, and reports a failure as
         * sldExceptionResource.
         */
        void open(String DictPath, String DictName, sldTranslatorListener[] translateListeners,
                  sldPRC PrcFile) throws sldExceptionResource;

        void close() throws sldExceptionResource;

        /**
         * Returns null when the word is no known form.
         */
        WordForm[] getBaseForms(String word);

        /**
         * Gives the base's ids, language codes and texts.
         */
        IDictionaryInfo getInfo();
    }
