// Stand-in for the outside dictionary engine (com.evrivo.engine), written for this project:
// what the engine says of the article it is delivering.
package com.evrivo.engine;

public class sldInfo {
    /** Dictionary id of the article's base. */
    public int dictId;

    public sldInfo(int dictId) {
        this.dictId = dictId;
    }
}
