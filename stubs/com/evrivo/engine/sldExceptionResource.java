// Stand-in for the outside dictionary engine (com.evrivo.engine), written for this project:
// a base record could not be opened or read (516 missing or unreadable, 515 not opened, 517 close).
package com.evrivo.engine;

public class sldExceptionResource extends sldException {
    public sldExceptionResource(int code) {
        super("resource error " + code);
    }
}
