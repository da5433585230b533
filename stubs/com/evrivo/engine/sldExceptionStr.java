// Stand-in for the outside dictionary engine (com.evrivo.engine), written for this project:
// a base whose texts are malformed.
package com.evrivo.engine;

public class sldExceptionStr extends sldException {
    public sldExceptionStr(String message) {
        super(message);
    }
}
