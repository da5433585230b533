// Stand-in for the outside dictionary engine (com.evrivo.engine), written for this project:
// a view of some words of a list.
package com.evrivo.engine;

public interface IFilteredDictionary extends IDictionary {
    /** The index in the full list of the view's word id. */
    int getOriginalWordId(int id);
}
