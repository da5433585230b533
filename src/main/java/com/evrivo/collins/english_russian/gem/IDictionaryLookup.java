package com.evrivo.collins.english_russian.gem;

import com.evrivo.engine.sldExceptionInternal;
import com.evrivo.engine.sldExceptionResource;

import java.io.IOException;

/**
 * Word lookup by query string: input filtering, exact match and index search.
 * Morphology state and sound id lookup for a query.
 */
public interface IDictionaryLookup {

    String filterInput(String query);

    boolean isExactMatch(String query);

    int getWordExactId(String query);

    int getWordIndex(String query) throws sldExceptionResource,
	    sldExceptionInternal;

    MorphoState getMorphoState(String query)
	    throws sldExceptionResource, sldExceptionInternal;

    int getSoundId(String query) throws IOException;

}
