// Stand-in for the outside dictionary engine (com.evrivo.engine), written for this project:
// the listener that receives an article as chunks (state 0 start, 1 chunk, 2 end).
package com.evrivo.engine;

public interface sldTranslatorListener {
    boolean translate(sldInfo info, sldTree tree, char[] text, int state, int n);

    boolean getRegistrationData(int dictId, int[] data);

    void saveRegistrationData(int dictId, int[] data);
}
