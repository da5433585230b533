package com.evrivo.collins.english_russian.gem;

import com.evrivo.engine.sldExceptionInternal;
import com.evrivo.engine.sldExceptionResource;

/**
 * Word lookup by query string: input filtering, exact match and index search.
 */
public interface IDictionaryLookup extends IDictionaryLookup2 {

    String filterInput(String query);

    boolean isExactMatch(String query);

    int getWordExactId(String query);

    int getWordIndex(String query) throws sldExceptionResource,
	    sldExceptionInternal;

}
