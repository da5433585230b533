// Stand-in for the outside dictionary engine (com.evrivo.engine), written for this project:
// images kept in the base as records.
package com.evrivo.engine;

import java.io.InputStream;

public interface IMultimediaDictionary {
    InputStream getResourceInputStream(String type, int index) throws sldExceptionResource;
}
