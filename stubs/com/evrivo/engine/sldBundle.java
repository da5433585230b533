// Stand-in for the outside dictionary engine (com.evrivo.engine), written for this project:
// the bundle of bases a shop sells together; it only opens its container and refuses every serial.
package com.evrivo.engine;

public class sldBundle implements IProtectedResource {
    private sldPRC prc;

    public void open(String path, String name, sldTranslatorListener[] listeners, sldPRC prc)
            throws sldExceptionResource {
        prc.open(path, name);
        this.prc = prc;
    }

    public void close() throws sldExceptionResource {
        if (prc != null)
            prc.close();
    }
}
