// Stand-in for the outside dictionary engine (com.evrivo.engine), written for this project:
// a request the base cannot answer, such as a word index out of range.
package com.evrivo.engine;

public class sldExceptionInternal extends sldException {
    public sldExceptionInternal(String message) {
        super(message);
    }
}
