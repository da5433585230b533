// Stand-in for the outside dictionary engine (com.evrivo.engine), written for this project:
// the root of the engine's errors.
package com.evrivo.engine;

public class sldException extends Exception {
    public sldException(String message) {
        super(message);
    }
}
