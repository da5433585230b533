// Stand-in for the outside dictionary engine (com.evrivo.engine), written for this project:
// access to the records of a base container (type of four characters, index).
package com.evrivo.engine;

public interface sldPRC {
    void open(String path, String name) throws sldExceptionResource;

    void getResource(sldResource r, String type, int index) throws sldExceptionResource;

    void close() throws sldExceptionResource;
}
