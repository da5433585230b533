package com.evrivo.collins.english_russian.gem;

import com.evrivo.engine.sldExceptionInternal;
import com.evrivo.engine.sldExceptionResource;

import java.io.IOException;

/**
 * Morphology state and sound id lookup for a query.
 */
public interface IDictionaryLookup2 {
    MorphoState getMorphoState(String query)
	    throws sldExceptionResource, sldExceptionInternal;

    int getSoundId(String query) throws IOException;

}
